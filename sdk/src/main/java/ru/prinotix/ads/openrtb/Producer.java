/*
 * Holds optional facts about a content producer and writes them as the producer JSON object of an
 * OpenRTB request. The setters replace single values, and addCategory appends, so the categories
 * only grow. toJSON includes each field once it is set. The Parcel form, equals and hashCode cover
 * the same four fields, and the Parcel constructor restores exactly what writeToParcel stored.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing OpenRTB request's producer object specification: the producer of the content
 * (e.g. a TV station), which may differ from the publisher. Content.getProducer() creates it.
 */
public class Producer implements Parcelable {

	/**
	 * Null and empty values mean unset, and toJSON leaves such fields out.
	 */
	private String id;
	private String name;
	/**
	 * Stays non-null through construction and unparcelling, which toJSON relies on.
	 */
	private List<String> categories = new ArrayList<String>();
	private String domain;
	
	/**
	 * Package-private, so instances come from Content.getProducer().
	 */
	Producer() {
		
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them, so both must change together.
	 */
	private Producer(Parcel in) {
		id = in.readString();
		name = in.readString();
		categories = new ArrayList<String>();
		// readList appends into the fresh list. A null class loader is enough for String items.
		in.readList(categories, null);
		domain = in.readString();
	}
	
	/**
	 * Content producer or originator ID. Useful if content is syndicated and may be posted on a
	 * site using embed tags.
	 * @param id
	 */
	public void setId(String id) {
		// Passing null unsets the id, and toJSON then leaves it out.
		this.id = id;
	}
	
	/**
	 * Content producer or originator name (e.g., "Warner Bros").
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Add one category describing the producer (IAB taxonomy).
	 * @param category
	 */
	public void addCategory(String category) {
		// Duplicates are kept, and the list keeps the order of the calls. There is no way to
		// remove a category once added.
		categories.add(category);
	}
	
	/**
	 * Highest level domain of the content producer (e.g., "producer.com").
	 * @param domain
	 */
	public void setDomain(String domain) {
		// Passing null unsets the domain, and toJSON then leaves it out.
		this.domain = domain;
	}
	
	/**
	 * An untouched Producer serializes to an empty object.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		if (id != null) {
			json.put("id", id);
		}
		if (name != null) {
			json.put("name", name);
		}
		if (categories.size() > 0) {
			// An empty list is left out rather than sent as an empty array. Calls adding "IAB1"
			// and then "IAB2" give "cat":["IAB1","IAB2"].
			json.put("cat", new JSONArray(categories));
		}
		if (domain != null) {
			json.put("domain", domain);
		}
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		// writeList writes each item with its type tag, which the readList call in the Parcel
		// constructor reads back.
		dest.writeList(categories);
		dest.writeString(domain);
	}
	
	public static final Parcelable.Creator<Producer> CREATOR = new Parcelable.Creator<Producer>() {
		@Override
		public Producer createFromParcel(Parcel in) {
			return new Producer(in);
		}
		@Override
		public Producer[] newArray(int size) {
			return new Producer[size];
		}
	};

	@Override
	public String toString() {
		return "Producer [id=" + id + ", name=" + name + ", categories="
				+ categories + ", domain=" + domain + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Producer))
			return false;
		Producer other = (Producer) obj;
		// Lists compare by content and order, so the same categories added in another order make
		// the producers unequal.
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (domain == null) {
			if (other.domain != null)
				return false;
		} else if (!domain.equals(other.domain))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
