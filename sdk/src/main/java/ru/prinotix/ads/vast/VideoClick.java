/*
 * Reads a VideoClicks element into one click-through URL and a list of click-tracking URLs, and
 * parcels both. A higher-level click block can absorb a deeper one through applyLowerLevelClick:
 * the deeper click-through wins, and tracking URLs accumulate. Callers only see the tracking list
 * through a read-only view.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoClick implements Parcelable {
	
	public static VideoClick fromXml (XmlPullParser xpp) 
			throws XmlPullParserException, IOException {
		VideoClick v = new VideoClick();

		xpp.require(XmlPullParser.START_TAG, null, "VideoClicks");
	
		while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {

			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String tagName = xpp.getName();

			// A later ClickThrough overwrites an earlier one, and each ClickTracking appends, so
			// duplicate tracking URLs are kept.
			if (tagName.equals("ClickThrough")) {
					v.clickThroughUrl = XmlUtils.readText(xpp);
			} else if (tagName.equals("ClickTracking")) {
				v.clickTrackingUrls.add(XmlUtils.readText(xpp));
			} else {
				// Unknown children are skipped whole, which keeps the loop at the VideoClicks
				// level until it reaches that element's end tag.
				XmlUtils.skip(xpp);
			}
		}

		return v;
	}
	
	private String clickThroughUrl;
	private List<String> clickTrackingUrls = new ArrayList<String>();
	
	private VideoClick() {}
	
	/**
	 * Restores in write order, string first and then list; the list is created empty before
	 * readList fills it.
	 */
	private VideoClick(Parcel src) {
		this.clickThroughUrl = src.readString();
		this.clickTrackingUrls = new ArrayList<String>();
		src.readList(this.clickTrackingUrls, null);
	}
	
	/**
	 * Example: if this holds click-through A with tracking [t1] and the lower level holds B with
	 * [t2], the result is B with [t1, t2]. A null or empty lower click-through leaves A in place.
	 */
	void applyLowerLevelClick(VideoClick lowerLevelClick) {
		if (!TextUtils.isEmpty(lowerLevelClick.clickThroughUrl)) {
			clickThroughUrl = lowerLevelClick.clickThroughUrl;
		}
		
		clickTrackingUrls.addAll(lowerLevelClick.clickTrackingUrls);
	}


	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	/**
	 * The view is backed by the live list, so URLs merged later still show through it.
	 */
	public List<String> getClickTrackingUrls() {
		return Collections.unmodifiableList(clickTrackingUrls);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.clickThroughUrl);
		dest.writeList(this.clickTrackingUrls);;
		
	}
	
	public static final Parcelable.Creator<VideoClick> CREATOR = 
			new Parcelable.Creator<VideoClick>() {

		@Override
		public VideoClick createFromParcel(Parcel source) {
			return new VideoClick(source);
		}

		@Override
		public VideoClick[] newArray(int size) {
			return new VideoClick[size];
		}
	};

	@Override
	public String toString() {
		return "VideoClick [clickThroughUrl=" + clickThroughUrl
				+ ", clickTrackingUrls=" + clickTrackingUrls + "]";
	}
}
