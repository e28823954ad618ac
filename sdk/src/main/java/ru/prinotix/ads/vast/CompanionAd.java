/*
 * Holds one companion banner parsed from a VAST Companion element. fromXml reads its size
 * attributes and child elements, and the getters turn them into pixel sizes, click URLs, tracking
 * events and either a content URL or inline HTML. Sizes are kept as SizeSpec values, so a fixed
 * size or a percentage can be resolved later against a container size. The object can travel in a
 * Parcel, and the nested holder classes are Serializable so that writeValue can store them.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAd implements Parcelable {

	/**
	 * A size given either as a fixed number or as a percentage; fromString sets at most one of dip
	 * and percent, and resourceDensity scales only the fixed form.
	 */
	private static class SizeSpec implements Serializable {
		private static final long serialVersionUID = 1L;
		int dip;
		int percent;
		float resourceDensity = 1f;
		/**
		 * "50%" gives percent 50 and "300" gives dip 300. Any other text, including null, makes
		 * parsing throw, and the method then returns null, which the getters report as -1.
		 */
		public static SizeSpec fromString(String str) {
			try {
				SizeSpec spec = new SizeSpec();
				Pattern percent = Pattern.compile("^(\\d+)%$");
				Matcher m = percent.matcher(str);
				if(m.find()) {
					spec.percent = Integer.parseInt(m.group(1));
					return spec;
				}
				spec.dip = Integer.parseInt(str);
				return spec;
			} catch(Exception ex) {
				return null;
			}
		}
		/**
		 * A nonzero dip wins, so dip 300 at density 1.5 gives 450. Otherwise the percentage of the
		 * container is taken with integer division, so 50% of 1081 gives 540, and "0" or "0%" both
		 * give 0.
		 */
		public int getPixelSize(int containerSizePx) {
			if(dip != 0) {
				return Math.round(dip * resourceDensity);
			}
			return (containerSizePx * percent) / 100;
		}
		
	}
	private static class StaticResource implements Serializable {
		private static final long serialVersionUID = 1L;
		String type;
		String url;
	}
	
	private static class HTMLResource implements Serializable {
		private static final long serialVersionUID = 1L;
		String url;
		String html;
	}
	
	
	private SizeSpec width;
	private SizeSpec height;
	private StaticResource staticResource;
	private HTMLResource htmlResource;
	private String companionClickThrough;
	private String companionClickTracking;

	private List<TrackingEvent> trackingEvents;
	
	private CompanionAd() {
		this.trackingEvents = new ArrayList<TrackingEvent>();
	}
	
	/**
	 * Reads the fields in the exact order writeToParcel writes them.
	 */
	private CompanionAd(Parcel in) {
		this.width = (SizeSpec) in.readValue(SizeSpec.class.getClassLoader());
		this.height = (SizeSpec) in.readValue(SizeSpec.class.getClassLoader());
		this.companionClickThrough = in.readString();
		this.companionClickTracking = in.readString();
		// A flag byte of 1 means a tracking list follows; otherwise the list stays null.
		if(in.readByte() == 1) {
			this.trackingEvents = new ArrayList<TrackingEvent>();
			in.readList(this.trackingEvents, TrackingEvent.class.getClassLoader());
		} else {
			this.trackingEvents = null;
		}
		this.staticResource = (StaticResource) in.readValue(StaticResource.class.getClassLoader());
		this.htmlResource = (HTMLResource) in.readValue(HTMLResource.class.getClassLoader());
	}
	
	public static CompanionAd fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		CompanionAd companion = new CompanionAd();
		parser.require(XmlPullParser.START_TAG, null, "Companion");
		// Density defaults to 1 and is applied only after all attributes are read, so it takes
		// effect wherever it sits among them. A non-numeric density throws NumberFormatException
		// out of this method.
		float adDensity = 1.0f;
		for(int i=0; i<parser.getAttributeCount(); i++) {
			if(parser.getAttributeName(i).equalsIgnoreCase("width")) {
				companion.width = SizeSpec.fromString(parser.getAttributeValue(i));
			} else if(parser.getAttributeName(i).equalsIgnoreCase("height")) {
				companion.height = SizeSpec.fromString(parser.getAttributeValue(i));
			} else if(parser.getAttributeName(i).equalsIgnoreCase("density")) {
				adDensity = Float.parseFloat(parser.getAttributeValue(i));
			}
		}
		if(companion.width != null) {
			companion.width.resourceDensity = adDensity;
		}
		if(companion.height != null) {
			companion.height.resourceDensity = adDensity;
		}
		// Walks the children until XmlUtils.next reports an END_TAG, passing over non-start events
		// and handing unrecognized elements to XmlUtils.skip.
		while(XmlUtils.next(parser) != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if(name.equalsIgnoreCase("StaticResource")) {
				// If the element appears more than once, the last one replaces the earlier ones.
				companion.staticResource = new StaticResource();
				companion.staticResource.type = parser.getAttributeValue(null, "creativeType");
				companion.staticResource.url = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("HTMLResource")) {
				companion.htmlResource = new HTMLResource();
				String content = XmlUtils.readText(parser).trim();
				if(content.startsWith("http://") || content.startsWith("https://")) {
					companion.htmlResource.url = content;
				} else {
					companion.htmlResource.html = content;
				}				
			} else if(name.equalsIgnoreCase("CompanionClickThrough")) {
				companion.companionClickThrough = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("CompanionClickTracking")) {
				companion.companionClickTracking = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("TrackingEvents")) {
				// Each child of TrackingEvents goes to TrackingEvent.fromXml, and null results are
				// dropped.
				while(parser.nextTag() != XmlPullParser.END_TAG) {
					TrackingEvent event = TrackingEvent.fromXml(parser);
					if(event != null)
						companion.trackingEvents.add(event);
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		return companion;			
	}
	
	/**
	 * Returns -1 when the width attribute was absent or unparseable; containerSizePx matters only
	 * for a percentage width.
	 */
	public int getWidth(int containerSizePx) {
		if(this.width == null) return -1;
		return this.width.getPixelSize(containerSizePx);
	}
	
	public int getHeight(int containerSizePx) {
		if(this.height == null) return -1;
		return this.height.getPixelSize(containerSizePx);
	}
	
	public String getClickThrough() {
		return this.companionClickThrough;
	}
	
	public String getClickTracking() {
		return this.companionClickTracking;
	}
	
	public List<TrackingEvent> getTrackingEvents() {
		return this.trackingEvents;
	}
	
	/**
	 * Inline HTML takes precedence and gives null here, with the markup available from getContent.
	 * Otherwise an HTML resource URL comes next, then the static resource URL, so a companion with
	 * both a static image and an HTML URL returns the HTML URL.
	 */
	public String getContentUrl() {
		if(this.htmlResource != null && this.htmlResource.html != null) {
			return null;
		}
		if(this.htmlResource != null && this.htmlResource.url != null) {
			return this.htmlResource.url;
		}
		if(this.staticResource != null) {
			return this.staticResource.url;
		}
		return null;
	}
	
	public String getContent() {
		if(this.htmlResource != null && this.htmlResource.html != null) {
			return this.htmlResource.html;
		}
		return null;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order of writes here is the layout the Parcel constructor reads; a presence byte comes
	 * before the tracking list so that null survives the round trip.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(width);
		dest.writeValue(height);
		dest.writeString(companionClickThrough);
		dest.writeString(companionClickTracking);
		if(trackingEvents == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(trackingEvents);
		}
		dest.writeValue(staticResource);
		dest.writeValue(htmlResource);
	}
	
	public static final Parcelable.Creator<CompanionAd> CREATOR = new Parcelable.Creator<CompanionAd> () {
        public CompanionAd createFromParcel(Parcel in) {
        	return new CompanionAd(in);
        }

        public CompanionAd[] newArray(int size) {
            return new CompanionAd[size];
        }
    };
}
