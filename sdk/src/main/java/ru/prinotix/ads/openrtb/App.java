/*
 * Describes the host application for an OpenRTB bid request and turns it into the request's app
 * JSON object. The constructor fills the identity fields from the package manager, and the setters
 * and getContent add targeting data. toJSON writes only the fields that are known. Instances can
 * cross process or activity boundaries as Parcels, because writeToParcel and the Parcel
 * constructor share one field order. equals and hashCode compare all five fields.
 */
package ru.prinotix.ads.openrtb;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.PrinoTixInternal;

/**
 * Class representing OpenRTB request's app object specification: the host application the ad is
 * shown in. Bundle, name and version come from the application context; keywords and content can
 * be provided for targeting.
 */
public class App implements Parcelable {

	/**
	 * Null means unknown, and toJSON leaves such fields out.
	 */
	private String bundle;
	private String name;
	private String version;
	/**
	 * Stays non-null through construction, unparcelling and both setKeywords forms, which toJSON
	 * relies on.
	 */
	private List<String> keywords = new ArrayList<String>();
	private Content content;
	
	/**
	 * Package-private, so instances come from BidRequest. Reads the package name, the application
	 * label and the version name of the host app.
	 */
	App() {
		// PrinoTixInternal must already hold an application context. The bundle is set before the
		// try block, so it survives a failed lookup.
		Context context = PrinoTixInternal.getApplicationContext();
		bundle = context.getPackageName();
		try {
			PackageManager pm = context.getPackageManager();
			CharSequence label = pm.getApplicationLabel(context.getApplicationInfo());
			name = label == null ? null : label.toString();
			// Looks up the app's own package. This is the only call here that declares
			// NameNotFoundException; if it throws, the name read just above is kept.
			version = pm.getPackageInfo(bundle, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The version stays unknown, which only leaves "ver" out of the request.
			AdsLog.w("Cannot get application version", e);
		}
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them, so both must change together.
	 */
	private App(Parcel in) {
		bundle = in.readString();
		name = in.readString();
		version = in.readString();
		keywords = new ArrayList<String>();
		// readList fills the fresh list in place. A null class loader is enough because the items
		// are strings.
		in.readList(keywords, null);
		// readValue returns null for a content that was never fetched; Content's class loader
		// resolves its type otherwise.
		content = (Content) in.readValue(Content.class.getClassLoader());
	}
	
	/**
	 * Keywords describing the application.
	 * @param keywords
	 */
	public void setKeywords(String... keywords) {
		// Copying the varargs into a new ArrayList keeps later changes to the caller's array out
		// and keeps the list growable.
		this.keywords = new ArrayList<String>(Arrays.asList(keywords));
	}
	
	/**
	 * Keywords describing the application.
	 * @param keywords
	 */
	public void setKeywords(List<String> keywords) {
		// Copies the list, so later changes by the caller have no effect. Null clears the keywords.
		this.keywords = keywords == null ? new ArrayList<String>() : new ArrayList<String>(keywords);
	}
	
	/**
	 * Get the keywords describing the application.
	 * @return A read-only list of keywords set for the application.
	 */
	public List<String> getKeywords() {
		// The view follows this list only until a setKeywords call swaps in a new one. A view
		// taken before that keeps showing the old keywords.
		return Collections.unmodifiableList(keywords);
	}
	
	/**
	 * Get the object to provide information about the content shown in the application.
	 */
	public Content getContent() {
		// The content is created on first access, so "content" appears in the JSON only once this
		// has been called.
		if (content == null) {
			content = new Content();
		}
		return content;
	}
	
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		if (name != null) {
			json.put("name", name);
		}
		if (bundle != null) {
			json.put("bundle", bundle);
		}
		if (version != null) {
			json.put("ver", version);
		}
		// An empty keyword list is left out rather than sent as an empty array.
		if (keywords.size() > 0) {
			json.put("keywords", new JSONArray(keywords));
		}
		if (content != null) {
			// Any exception from content.toJSON passes through to this method's caller unchanged.
			json.put("content", content.toJSON());
		}
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bundle);
		dest.writeString(name);
		dest.writeString(version);
		dest.writeList(keywords);
		// A content never fetched round-trips as null.
		dest.writeValue(content);
	}
	
	/**
	 * Android rebuilds Parcelable instances through this public static field named CREATOR.
	 */
	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		@Override
		public App createFromParcel(Parcel in) {
			return new App(in);
		}
		@Override
		public App[] newArray(int size) {
			return new App[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers the same five fields that equals compares, so equal Apps always have equal hash
		// codes.
		result = prime * result + ((bundle == null) ? 0 : bundle.hashCode());
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result
				+ ((keywords == null) ? 0 : keywords.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof App))
			return false;
		App other = (App) obj;
		if (bundle == null) {
			if (other.bundle != null)
				return false;
		} else if (!bundle.equals(other.bundle))
			return false;
		if (content == null) {
			if (other.content != null)
				return false;
		} else if (!content.equals(other.content))
			return false;
		if (keywords == null) {
			if (other.keywords != null)
				return false;
		} else if (!keywords.equals(other.keywords))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
