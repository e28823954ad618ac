/*
 * Parses a VAST Creative element into an optional Linear and a list of companion ads, handing each
 * child element to Linear.fromXml or CompanionAd.fromXml and skipping all others. The parser must
 * sit on the Creative start tag, and parsing ends at its matching end tag.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One VAST Creative, holding an optional Linear and optional companions.
 */
public class Creative {
	private Linear linear;
	private List<CompanionAd> companions;
	
	public static Creative fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		Creative creative = new Creative();
		// Throws XmlPullParserException unless the current event is a Creative start tag; the null
		// namespace matches any namespace.
		parser.require(XmlPullParser.START_TAG, null, "Creative");
		// A repeated Linear replaces the earlier one.
		while(XmlUtils.next(parser) != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if(name.equalsIgnoreCase("Linear")) {
				creative.linear = Linear.fromXml(parser);
			} else if(name.equalsIgnoreCase("CompanionAds")) {
				// A second CompanionAds tag starts a new list, discarding companions parsed from
				// the earlier one.
				creative.companions = new ArrayList<CompanionAd>();
				while(parser.nextTag() != XmlPullParser.END_TAG) {
					// CompanionAd.fromXml requires a Companion start tag, so any other child
					// element here throws.
					creative.companions.add(CompanionAd.fromXml(parser));
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		// An empty CompanionAds tag still creates the list, so it alone satisfies this check.
		if(creative.linear == null && creative.companions == null) {
			throw new InvalidVASTException("Neither Linear nor CompanionAds tag is present inside Creative tag");
		}
		return creative;		
	}
	
	private Creative() {
		
	}

	public Linear getLinear() {
		return linear;
	}
	
	/**
	 * Never null, and read-only.
	 */
	public List<CompanionAd> getCompanions() {
		if(companions != null) {
			return Collections.unmodifiableList(companions);
		}
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		// Absent parts are left out, so a creative with only companions prints "Creative
		// [companions=[...]]".
		return "Creative ["
				+ (linear != null ? "linear=" + linear + ", " : "")
				+ (companions != null ? "companions=" + companions : "") + "]";
	}
	
	
}
