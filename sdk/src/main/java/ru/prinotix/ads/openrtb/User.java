/*
 * Collects optional targeting facts about the user (year of birth, gender and keywords) and writes
 * them as the user JSON object of an OpenRTB request. Setters replace values outright, and toJSON
 * sends only those that are set. The Parcel form, equals and hashCode all cover the same three
 * fields, in the same order on both Parcel sides.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing OpenRTB request's user object specification: what the host app knows about
 * its user, for targeting.
 */
public class User implements Parcelable {

	/**
	 * The letter, not the name, is sent as "gender".
	 */
	public enum Gender {
		MALE("M"),
		FEMALE("F"),
		OTHER("O");
		
		/**
		 * Private, so only the enclosing class reads it. toJSON sends it as the wire value.
		 */
		private final String val;
		
		private Gender(String val) {
			this.val = val;
		}
	}
	
	/**
	 * Zero, null and an empty list mean unset, and toJSON leaves such fields out.
	 */
	private int yearOfBirth;
	private Gender gender;
	/**
	 * Stays non-null through construction, unparcelling and both setKeywords forms, which toJSON
	 * relies on.
	 */
	private List<String> keywords = new ArrayList<String>();
	
	/**
	 * Package-private, so instances come from BidRequest.getUser().
	 */
	User() {
		
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them, so both must change together.
	 */
	private User(Parcel in) {
		// Read first because writeToParcel writes the year first.
		yearOfBirth = in.readInt();
		// readValue returns the Gender written as a Serializable value, or null when none was set.
		gender = (Gender) in.readValue(Gender.class.getClassLoader());
		keywords = new ArrayList<String>();
		in.readList(keywords, null);
	}
	
	/**
	 * Year of birth as a 4-digit integer. 0 means unknown.
	 * @param yearOfBirth
	 */
	public void setYearOfBirth(int yearOfBirth) {
		// No range check is made. Any value above zero is sent as given, so 1990 gives "yob":1990.
		this.yearOfBirth = yearOfBirth;
	}
	
	public int getYearOfBirth() {
		return yearOfBirth;
	}
	
	/**
	 * Gender of the user. Null means unknown.
	 * @param gender
	 */
	public void setGender(Gender gender) {
		this.gender = gender;
	}
	
	public Gender getGender() {
		return gender;
	}
	
	/**
	 * Keywords describing the user's interests or intent.
	 * @param keywords
	 */
	public void setKeywords(String... keywords) {
		// Copying the varargs into a new ArrayList keeps later changes to the caller's array out
		// and lets the list grow.
		this.keywords = new ArrayList<String>(Arrays.asList(keywords));
	}
	
	/**
	 * Keywords describing the user's interests or intent.
	 * @param keywords
	 */
	public void setKeywords(List<String> keywords) {
		// Copies the list, so later changes by the caller have no effect. Null clears the keywords.
		this.keywords = keywords == null ? new ArrayList<String>() : new ArrayList<String>(keywords);
	}
	
	/**
	 * Get the keywords describing the user.
	 * @return A read-only list of keywords set for the user.
	 */
	public List<String> getKeywords() {
		// The view follows this list only until a setKeywords call swaps in a new one. A view
		// taken earlier keeps the old keywords.
		return Collections.unmodifiableList(keywords);
	}
	
	/**
	 * An untouched User serializes to an empty object.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		// A negative year is left out just like 0.
		if (yearOfBirth > 0) {
			json.put("yob", yearOfBirth);
		}
		if (gender != null) {
			// Sends the one-letter code, so FEMALE gives "gender":"F".
			json.put("gender", gender.val);
		}
		// An empty list is left out rather than sent as an empty array.
		if (keywords.size() > 0) {
			json.put("keywords", new JSONArray(keywords));
		}
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(yearOfBirth);
		// The enum goes through writeValue as a Serializable value, so null round-trips as null.
		dest.writeValue(gender);
		dest.writeList(keywords);
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gender == null) ? 0 : gender.hashCode());
		result = prime * result
				+ ((keywords == null) ? 0 : keywords.hashCode());
		// The year is added as it is. An untouched User always hashes to the same value.
		result = prime * result + yearOfBirth;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof User))
			return false;
		User other = (User) obj;
		// Enum constants are singletons, so comparing by reference is enough and also handles null
		// on either side.
		if (gender != other.gender)
			return false;
		if (keywords == null) {
			if (other.keywords != null)
				return false;
		} else if (!keywords.equals(other.keywords))
			return false;
		if (yearOfBirth != other.yearOfBirth)
			return false;
		return true;
	}
}
