/*
 * Parses a VAST Wrapper element, keeping its impressions, the URL of the next VAST document,
 * tracking events from Linear creatives and CustomTracking extensions, and the Linear click block.
 * One of the open methods then loads that next document, either fetched over HTTP from the stored
 * URL or passed in as a string, parses it with VASTDocument and stores its ad. getAd stays null
 * until an open call succeeds, so fromXml must run first and then open.
 */
package ru.prinotix.ads.vast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wrapper {

	public static Wrapper fromXml (XmlPullParser xpp) 
			throws XmlPullParserException, IOException, InvalidVASTException {
		 final Wrapper wrapper = new Wrapper();

		xpp.require(XmlPullParser.START_TAG, null, "Wrapper");
		
		while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {
			
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String tagName = xpp.getName();
			
			// Tag names here are compared case-insensitively, unlike VideoClick, which matches its
			// children exactly.
			if (tagName.equalsIgnoreCase("Impression")) {
				wrapper.impressions.add(VASTImpression.fromXml(xpp));
				
			} else if (tagName.equalsIgnoreCase("VASTAdTagURI")) {
				// A second VASTAdTagURI replaces the first.
				wrapper.nextVastUrl = XmlUtils.readText(xpp);
			
			} else if (tagName.equalsIgnoreCase("Creatives")) {
				
				// Each Creative, then each of its children: a Linear's tracking events and clicks
				// are read, anything else is skipped.
				while (xpp.nextTag() != XmlPullParser.END_TAG) {
		
					// nextTag throws when it meets non-whitespace text, so this nested walk
					// expects element-only content inside Creatives, Creative and Linear.
					while (xpp.nextTag() != XmlPullParser.END_TAG) {
						if (xpp.getName().equalsIgnoreCase("Linear")) {
	
							while (xpp.nextTag() != XmlPullParser.END_TAG) {
								String innerTagName = xpp.getName();
								if (innerTagName.equalsIgnoreCase("TrackingEvents")) {

									while (xpp.nextTag() != XmlPullParser.END_TAG) {
										TrackingEvent event = TrackingEvent.fromXml(xpp);
										if (event != null)
											wrapper.trackingEvents.add(event);
									}
						
								} else if (innerTagName.equalsIgnoreCase("VideoClicks")) {
									// Only the last VideoClicks block is kept.
									wrapper.clicks = VideoClick.fromXml(xpp);
						
								} else {
									XmlUtils.skip(xpp);
								}
							}
						} else {
							XmlUtils.skip(xpp);
						}
					}
				}
			} else if (tagName.equalsIgnoreCase("Extensions")) {
				// Extension events land in the same list as Linear tracking events, in document
				// order.
				VIExtensions.parseExtensions(xpp, new VIExtensions.ParserListener() {
					@Override
					public void onNewTrackingEvent(TrackingEvent event) {
						wrapper.trackingEvents.add(event);						
					}
				});
				
			} else {
				XmlUtils.skip(xpp);
			}
		}
		
		return wrapper;
	}

	private List<VASTImpression> impressions = new ArrayList<VASTImpression>();
	private String nextVastUrl;
	private VASTAd ad;
	private VideoClick clicks;
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
	
	private Wrapper() {}
	
	/**
	 * Example: a 204 passes the 200–299 check, while a 404 becomes an exception that is rethrown
	 * below as InvalidVASTException naming the URL.
	 */
	public String open() throws InvalidVASTException {
		HttpURLConnection connection = null;
		InputStream input = null;
		
		String xml = null;
		
		try {			
			connection = (HttpURLConnection) new URL(nextVastUrl).openConnection();
			// Connecting and reading each give up after 15 seconds, and a timeout surfaces as the
			// same InvalidVASTException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setUseCaches(false);			
			connection.setDoInput(true);			
				
			// Check the connection status
			int status = connection.getResponseCode();                
			if(status < 200 || status >= 300) {
				throw new Exception("Server responded with code " + status);
			}
	
			input = connection.getInputStream();
			
			Writer writer = new StringWriter();			
			char[] buffer = new char[8192];
			// The body is decoded as UTF-8 whatever charset the server declares, and is copied
			// 8192 characters at a time.
			Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			int n;
			
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			
			xml = writer.toString();
			// ad is assigned only after the document parses; on failure it keeps its previous
			// value.
			VASTDocument doc = VASTDocument.fromString(xml);
			ad = doc.getAd();
			
			return xml;
		}
		catch (Exception ex) {
			// Status, I/O and parse failures all end up here, with the original exception kept as
			// the cause.
			throw new InvalidVASTException("Cannot open VAST wrapper on url " + nextVastUrl, ex);
		}
		finally {
			// Each release sits in its own try, so a failure closing the stream still lets the
			// connection disconnect.
			try { input.close(); } catch (Exception ignored) { }
			try { connection.disconnect(); } catch (Exception ignored) { }
		}
	}

	/**
	 * Skips the network and parses a response the caller already has, returning that same string.
	 */
	public String open(String response) 
			throws InvalidVASTException {
		VASTDocument doc = VASTDocument.fromString(response);
		ad = doc.getAd();
		
		return response;
	}
	
	public String getNextVastUrl() {
		return nextVastUrl;
	}
	
	public VASTAd getAd() {
		return ad;
	}
	
	/**
	 * Returns the live list, whereas getImpressions returns a read-only view.
	 */
	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}
	
	public VideoClick getClicks() {
		return clicks;
	}
	
	public List<VASTImpression> getImpressions() {
		return Collections.unmodifiableList(impressions);
	}

	@Override
	public String toString() {
		return "Wrapper [impression=" + impressions + ", nextVastUrl="
				+ nextVastUrl + ", clicks=" + clicks + ", trackingEvents="
				+ trackingEvents + "]";
	}

}
