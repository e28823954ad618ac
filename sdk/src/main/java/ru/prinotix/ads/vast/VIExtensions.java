/*
 * Walks the children of an Extensions element and reports each tracking event found inside a
 * CustomTracking Extension to the listener, skipping every other child element.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VIExtensions {
	interface ParserListener {
		void onNewTrackingEvent (TrackingEvent event);
	}
	
	static void parseExtensions (XmlPullParser xpp, ParserListener listener) 
			throws XmlPullParserException, IOException, InvalidVASTException {

		while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {

			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tagName = xpp.getName();
			// The type attribute is matched case-insensitively; an absent attribute gives null,
			// which never matches.
			if (tagName.equals("Extension")
					&& "CustomTracking".equalsIgnoreCase(
							xpp.getAttributeValue(null, "type"))) {
				
				while (xpp.nextTag() != XmlPullParser.END_TAG) {
					TrackingEvent event = TrackingEvent.fromXml (xpp);
					// Children that TrackingEvent.fromXml turns into null are dropped silently.
					if (event != null)
						listener.onNewTrackingEvent(event);
				}

			} else {
				XmlUtils.skip(xpp);
			}
		}	
	}
}
