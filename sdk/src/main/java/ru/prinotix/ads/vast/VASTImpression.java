/*
 * Parses one Impression element into an optional id and a required URL, and carries both across
 * process boundaries as a Parcelable. fromXml builds instances from XML, and the parcel
 * constructor restores them.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTImpression implements Parcelable {
	public String getId() {
		return id;
	}
	public String getUrl() {
		return url;
	}

	static VASTImpression fromXml (XmlPullParser xpp) 
			throws XmlPullParserException, IOException, InvalidVASTException	{

		VASTImpression impression = new VASTImpression();

		// Throws XmlPullParserException unless the parser is on an Impression start tag, so
		// callers must dispatch on the tag name before calling.
		xpp.require(XmlPullParser.START_TAG, null, "Impression");

		impression.id = XmlUtils.readAttribute(xpp, "id", null);
		impression.url = XmlUtils.readText(xpp);

		// TextUtils.isEmpty treats both null and "" as missing, so an impression with no text
		// fails the whole parse instead of yielding an entry without a URL.
		if (TextUtils.isEmpty(impression.url)) {
			throw new InvalidVASTException("Impression element must have an url");
		}

		return impression;
	}

	private String id;
	private String url;

	private VASTImpression() {

	}

	/**
	 * Reads id and then url, the same order writeToParcel writes them; changing either side alone
	 * would swap the two fields.
	 */
	private VASTImpression(Parcel src) {
		id = src.readString();
		url = src.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(url);		
	}

	public static final Parcelable.Creator<VASTImpression> CREATOR = 
			new Parcelable.Creator<VASTImpression>() {

		@Override
		public VASTImpression createFromParcel(Parcel source) {
			return new VASTImpression(source);
		}

		@Override
		public VASTImpression[] newArray(int size) {
			return new VASTImpression[size];
		}
	};

	@Override
	public String toString() {
		return "VASTImpression [id=" + id + ", url=" + url + "]";
	}
}
