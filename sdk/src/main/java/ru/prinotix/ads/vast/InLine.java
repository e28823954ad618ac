/*
 * Parses a VAST InLine element into its ad system, title, impressions, creatives and extension
 * tracking events, and rejects the ad unless it holds exactly one creative. Getters then expose
 * that creative's linear part and first companion, along with read-only views of the lists.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InLine {
	private String adSystem;
	private String adTitle;
	private List<VASTImpression> impressions;
	private List<Creative> creatives;
	private List<TrackingEvent> trackingEvents;
	
	private InLine() {
		this.impressions = new ArrayList<VASTImpression>();
		this.creatives = new ArrayList<Creative>();
		this.trackingEvents = new ArrayList<TrackingEvent>();
	}
	
	public static InLine fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		final InLine inline = new InLine();
		parser.require(XmlPullParser.START_TAG, null, "InLine");
		// Children are read until XmlUtils.next reports an END_TAG, and unrecognized elements go
		// to XmlUtils.skip.
		while(XmlUtils.next(parser) != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if(name.equalsIgnoreCase("AdSystem")) {
				inline.adSystem = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("AdTitle")) {
				inline.adTitle = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("Impression")) {
				inline.impressions.add(VASTImpression.fromXml(parser));
			} else if(name.equalsIgnoreCase("Creatives")) {
				// Every child of Creatives is parsed as a Creative, so a second one is collected
				// and then fails the count check below.
				while(parser.nextTag() != XmlPullParser.END_TAG) {
					inline.creatives.add(Creative.fromXml(parser));
				}
			} else if(name.equalsIgnoreCase("Extensions")) {
				// The listener adds each tracking event reported by the extension parser to this
				// InLine's list.
				VIExtensions.parseExtensions(parser, new VIExtensions.ParserListener() {					
					@Override
					public void onNewTrackingEvent(TrackingEvent event) {
						inline.trackingEvents.add(event);
					}
				});
			} else {
				XmlUtils.skip(parser);
			}
		}
		// Zero creatives or two both throw InvalidVASTException, and only after the whole element
		// has been consumed.
		if(inline.creatives.size() != 1) {
			throw new InvalidVASTException("Wrong creatives count: " + inline.creatives.size());
		}
		return inline;		
	}
	
	public String getAdSystem() {
		return adSystem;
	}
	
	public String getAdTitle() {
		return adTitle;
	}
	
	public Linear getLinear() {
		if(this.creatives.size() == 0) return null;
		return creatives.get(0).getLinear();
	}
	
	/**
	 * Returns the first companion of the first creative, or null when there is none.
	 */
	public CompanionAd getCompanion() {
		if(this.creatives.size() == 0) return null;
		List<CompanionAd> companions = creatives.get(0).getCompanions();
		if(companions == null || companions.size() <= 0) return null;
		return companions.get(0);
	}
	
	/**
	 * Read-only view that still reflects the internal list rather than a copy.
	 */
	public List<VASTImpression> getImpressions() {
		return Collections.unmodifiableList(this.impressions);
	}
	
	public List<TrackingEvent> getTackingEvents() {
		return Collections.unmodifiableList(this.trackingEvents);
	}
	
	
}
