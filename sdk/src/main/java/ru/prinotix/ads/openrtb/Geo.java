/*
 * Captures a snapshot of the device location for an OpenRTB request and writes it as the geo JSON
 * object. The location is taken once, at construction, from the shared Locator and is never
 * refreshed, so a newer fix needs a new Geo. The Parcel form carries the same snapshot, including
 * a null.
 */
package ru.prinotix.ads.openrtb;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing OpenRTB request's geo object specification: the device's location as Locator
 * knows it when the object is created.
 */
public class Geo implements Parcelable {

	/**
	 * OpenRTB location type 1: GPS/location services, which is where Locator's fixes come from.
	 */
	private static final int TYPE_LOCATION_SERVICES = 1;
	
	/**
	 * Null when Locator has no fix yet. toJSON then sends an empty object.
	 */
	private Location location;
	
	/**
	 * Takes Locator's current fix.
	 * 
	 * @param requestLocationUpdates When true and that fix is missing or not good enough (old or
	 * inaccurate), Locator is also asked to look for a better one, so later requests get it.
	 * Locator throttles these requests itself.
	 */
	Geo(boolean requestLocationUpdates) {
		Locator locator = Locator.getInstance();
		// Taken before any update request, so this object always holds the fix that was current at
		// construction, even a stale one.
		location = locator.getCurrentLocation();
		if (requestLocationUpdates && !locator.hasValidCurrentLocation()) {
			locator.requestLocationUpdates();
		}
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them, so both must change together.
	 */
	private Geo(Parcel in) {
		// Location's class loader resolves the Parcelable type. readValue gives back null when
		// null was written.
		location = (Location) in.readValue(Location.class.getClassLoader());
	}
	
	/**
	 * Get the location this object was created with.
	 * 
	 * @return The location, or null when it was unknown.
	 */
	public Location getLocation() {
		return location;
	}
	
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		if (location != null) {
			// Latitude and longitude go out as doubles in degrees, as Location returns them.
			json.put("lat", location.getLatitude());
			json.put("lon", location.getLongitude());
			// The type is sent only together with coordinates, because all three describe the same
			// fix.
			json.put("type", TYPE_LOCATION_SERVICES);
		}
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Location is Parcelable, and writeValue lets a null location round-trip as null.
		dest.writeValue(location);
	}
	
	public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
		@Override
		public Geo createFromParcel(Parcel in) {
			return new Geo(in);
		}
		@Override
		public Geo[] newArray(int size) {
			return new Geo[size];
		}
	};
}
