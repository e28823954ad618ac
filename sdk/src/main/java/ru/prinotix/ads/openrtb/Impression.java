/*
 * Models one ad opportunity in an OpenRTB-style bid request, built around a single banner or video
 * slot with an optional bid floor, interstitial flag and extension object. toJSON checks the state
 * and builds the request object, copying the slot's placement id into the extension on the way.
 * Instances cross Android component boundaries as Parcelables: writeToParcel and the private
 * Parcel constructor must handle fields in the same order, and the constructor re-links each
 * restored slot to its new impression.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

class Impression implements Parcelable {
	
	private String id;

	/**
	 * Each constructor sets only one of banner and video; toJSON rejects an impression where both
	 * or neither are set.
	 */
	private BannerSlot banner;
	private VideoSlot video;

	private String displaymanager;
	private String displaymanagerver;
	private boolean interstitial;
	private String tagId;
	/**
	 * Optional floor price; it is always set together with its currency through setBidFloor,
	 * though either may be null.
	 */
	private BigDecimal bidFloor;
	private Currency bidFloorCurrency;
	
	/**
	 * Free-form "ext" object; toJSON creates it when absent and writes placement_id into it, so
	 * the stored object is changed by serialization.
	 */
	private JSONObject extension;

	/*package*/ Slot getSlot() {
		// Video wins when both slots are present, which toJSON would reject anyway.
		if (video!=null) return video;
		else return banner;
	}
	
	public String getId() {
		return id;
	}
	
	/*package*/
	void setId (String id) { this.id = id; }
	
	/*package*/ void setExtension (JSONObject extension) {
		this.extension = extension;
	}
	
	public Impression (BannerSlot banner) {
		this.banner = banner;
	}

	public Impression (VideoSlot video) {
		this.video = video;
	}
	
	public void setInterstitial(boolean interstitial) {
		this.interstitial = interstitial;
	}
	
	public void setBidFloor(BigDecimal bidFloor, Currency bidFloorCurrency) {
		this.bidFloor = bidFloor;
		this.bidFloorCurrency = bidFloorCurrency;
	} 
		
	/**
	 * Validation runs before anything is built: a missing or empty id, zero or two slots, or a
	 * negative floor each throw InvalidRequestException, so a partly built object is never
	 * returned.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		if (TextUtils.isEmpty(id)) {
			throw new InvalidRequestException("Impression object must have an id");
		}
		if (banner==null && video==null) {
			throw new InvalidRequestException("Impression object must have either banner or video");
		} 
		if (banner!=null && video!=null) {
			throw new InvalidRequestException("Impression object cannot include both banner and video at the same time");
		} 
		// The check goes through floatValue, so -0.01 is rejected while zero is allowed.
		if (bidFloor!=null && bidFloor.floatValue()<0) {
			throw new InvalidRequestException("Bid floor cannot be negative");
		} 
		// The lazily created extension is kept in the field, so repeated calls reuse it and simply
		// overwrite placement_id with the current slot's value.
		if (extension==null) {
			extension = new JSONObject();
		}
				
		JSONObject json = new JSONObject();
		json.put("id", id);

		if (banner!=null) {
			json.put("banner",banner.toJSON());
			extension.put("placement_id",banner.getPlacementId());
		}
		if (video!=null) {
			json.put("video", video.toJSON());
			extension.put("placement_id",video.getPlacementId());
		}
		
		if (!TextUtils.isEmpty(displaymanager)) json.put("displaymanager",displaymanager);
		if (!TextUtils.isEmpty(displaymanagerver)) json.put("displaymanagerver",displaymanagerver);
		// OpenRTB encodes the interstitial flag as an integer; it is left out when false.
		if (interstitial) json.put("instl",1);
		if (!TextUtils.isEmpty(tagId)) json.put("tagid", tagId);
		// The floor is sent as a float, so a BigDecimal such as 1.005 goes out as the nearest
		// float value, not the exact decimal.
		if (bidFloor!=null) json.put("bidfloor",bidFloor.floatValue());
		if (bidFloorCurrency!=null) json.put("bidfloorcur",bidFloorCurrency.getCurrencyCode());
		if (extension!=null) json.put("ext", extension);
		
		return json;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here is the wire format; the Parcel constructor reads in exactly this
		// sequence.
		dest.writeString(id);
		dest.writeValue(banner);
		dest.writeValue(video);
		dest.writeString(displaymanager);
		dest.writeString(displaymanagerver);
		dest.writeByte((byte)(interstitial?1:0));
		dest.writeString(tagId);
		dest.writeValue(bidFloor);
		dest.writeValue(bidFloorCurrency);
		// A presence byte precedes the extension so null can be told apart on read; the object
		// travels as its JSON text.
		if (extension==null) dest.writeByte((byte)0); else {
			dest.writeByte((byte)1);
			dest.writeString(extension.toString());
		}
	}	
	
	/*parcelable*/
	private Impression(Parcel in) throws JSONException {
		// Reads in the same order writeToParcel wrote; JSONException comes from re-parsing the
		// extension text.
		id = in.readString();
		banner = (BannerSlot) in.readValue(BannerSlot.class.getClassLoader());
		// The restored slot's back-reference must point at this new instance, since Slot.getId and
		// setBidFloor go through it.
		if (banner!=null) banner.setImpression(this);
		video = (VideoSlot) in.readValue(VideoSlot.class.getClassLoader());
		if (video!=null) video.setImpression(this);
		displaymanager = in.readString();
		displaymanagerver = in.readString();
		interstitial = (in.readByte()!=0);
		tagId = in.readString();
		bidFloor = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
		bidFloorCurrency = (Currency) in.readValue(Currency.class.getClassLoader());
		extension = (in.readByte()==0)?null:new JSONObject(in.readString());
	}

	public static final Parcelable.Creator<Impression> CREATOR = new Parcelable.Creator<Impression>() {
		@Override
		public Impression createFromParcel(Parcel in) {
			// Any failure while reading, including malformed extension JSON, is rethrown as
			// RuntimeException because createFromParcel cannot declare checked exceptions.
			try {
				return new Impression(in);
			} catch (Exception e) {
				throw new RuntimeException("Cannot deserialize Impression", e);
			}
		}
		@Override
		public Impression[] newArray(int size) { return new Impression[size]; }
	};

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((banner == null) ? 0 : banner.hashCode());
		result = prime * result
				+ ((bidFloor == null) ? 0 : bidFloor.hashCode());
		// The currency contributes through its ISO code string, so two Currency objects with the
		// same code hash alike.
		result = prime
				* result
				+ ((bidFloorCurrency == null) ? 0 : bidFloorCurrency
						.getCurrencyCode().hashCode());
		result = prime
				* result
				+ ((displaymanager == null) ? 0 : displaymanager.hashCode());
		result = prime
				* result
				+ ((displaymanagerver == null) ? 0 : displaymanagerver
						.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + (interstitial ? 1231 : 1237);
		result = prime * result + ((tagId == null) ? 0 : tagId.hashCode());
		result = prime * result + ((video == null) ? 0 : video.hashCode());
		return result;
	}

	/**
	 * Compares every field except extension, the same set hashCode uses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Impression))
			return false;
		Impression other = (Impression) obj;
		if (banner == null) {
			if (other.banner != null)
				return false;
		} else if (!banner.equals(other.banner))
			return false;
		if (bidFloor == null) {
			if (other.bidFloor != null)
				return false;
		} else if (!bidFloor.equals(other.bidFloor))
			return false;
		if (bidFloorCurrency == null) {
			if (other.bidFloorCurrency != null)
				return false;
		} else if (!bidFloorCurrency.equals(other.bidFloorCurrency))
			return false;
		if (displaymanager == null) {
			if (other.displaymanager != null)
				return false;
		} else if (!displaymanager.equals(other.displaymanager))
			return false;
		if (displaymanagerver == null) {
			if (other.displaymanagerver != null)
				return false;
		} else if (!displaymanagerver.equals(other.displaymanagerver))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (interstitial != other.interstitial)
			return false;
		if (tagId == null) {
			if (other.tagId != null)
				return false;
		} else if (!tagId.equals(other.tagId))
			return false;
		if (video == null) {
			if (other.video != null)
				return false;
		} else if (!video.equals(other.video))
			return false;
		return true;
	}
	

}
