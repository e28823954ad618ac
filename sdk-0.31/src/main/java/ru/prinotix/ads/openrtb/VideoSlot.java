/*
 * Describes one video ad placement for a bid request. The public constructor fills defaults, the
 * setters adjust them, and toJSON checks the values before writing them as a JSON video object,
 * with numeric codes in place of the enums. writeToParcel and the Parcel constructor carry the
 * same fields across Android parcels and must read them back in exactly the order they were
 * written. Equality and hashing cover the impression id and every setting except the extension
 * object.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSlot extends Slot implements Parcelable {
	/**
	 * Special start-delay values for setStartDelay; toJSON rejects anything below PAUSE_ROLL, so
	 * -3 through 0 and any positive delay are accepted.
	 */
	public static final int PRE_ROLL = 0;
	public static final int GENERIC_MID_ROLL = -1;
	public static final int GENERIC_POST_ROLL = -2;
	public static final int PAUSE_ROLL = -3;
	
	/**
	 * Each constant carries the numeric code written under the "linearity" key by toJSON, for
	 * example LINEAR as 1.
	 */
	public static enum Linearity {
		LINEAR(1), NON_LINEAR(2);
		private final int value;
		private Linearity (int value) { this.value = value; }
	}
	
	/**
	 * Codes listed under "protocol" by toJSON, which writes them in declaration order because
	 * EnumSet iterates that way.
	 */
	private static enum Protocol {
		VAST1(1), VAST2(2), VAST3(3), VAST1WRAPPER(4), VAST2WRAPPER(5), VAST3WRAPPER(6);
		private final int value;
		private Protocol (int value) { this.value = value; }
	}
	
	/**
	 * Codes listed under "delivery" by toJSON.
	 */
	private static enum DeliveryMethod {
		STREAMING(1), PROGRESSIVE(2);
		private final int value;
		private DeliveryMethod (int value) { this.value = value; }		
	}
	
	private List<String> allowedMimeTypes;
	private Linearity linearity;
	private int minDuration;
	private int maxDuration;
	private EnumSet<Protocol> responseProtocols;
	private int width;
	private int height;
	private int startDelay;
	private int minBitrate;
	private int maxBitrate;
	/**
	 * Only a false value is sent, as "boxingallowed": 0; true leaves the key out of the JSON.
	 */
	private boolean boxingAllowed = true;
	private EnumSet<DeliveryMethod> deliveryMethods;
	/**
	 * Optional object sent under "ext"; null omits the key and is parceled as a single zero byte.
	 */
	private JSONObject extension;
	
	/**
	 * Defaults are MP4 only, linear, a maxduration of 300 with no minimum, VAST3 and its wrapper
	 * as response protocols, and progressive delivery. Width and height are stored as given and
	 * pass through pxToDp only when serialized.
	 */
	public VideoSlot(int width, int height) {
		super();
		// The slot's impression is created here with a reference back to the slot; hashCode and
		// equals compare slots by its id.
		setImpression(new Impression(this));
		this.allowedMimeTypes = new ArrayList<String>();
		this.allowedMimeTypes.add("video/mp4");
		this.linearity = Linearity.LINEAR;
		this.width = width;
		this.height = height;
		this.maxDuration = 300;
		this.responseProtocols = EnumSet.of(Protocol.VAST3, Protocol.VAST3WRAPPER);
		this.deliveryMethods = EnumSet.of(DeliveryMethod.PROGRESSIVE);
	}
	
	/**
	 * Mirror of writeToParcel, so every read must stay in the same position as its write. If the
	 * stored extension string is not valid JSON, the JSONObject constructor throws, and CREATOR
	 * wraps that in a RuntimeException.
	 */
	protected VideoSlot(Parcel in) throws JSONException {
		this.allowedMimeTypes = new ArrayList<String>();
		in.readList(this.allowedMimeTypes, null);
		this.linearity = (Linearity) in.readValue(null);
		this.minDuration = in.readInt();
		this.maxDuration = in.readInt();
		this.responseProtocols = (EnumSet<Protocol>) in.readValue(Protocol.class.getClassLoader());
		this.width = in.readInt();
		this.height = in.readInt();
		this.startDelay = in.readInt();
		this.minBitrate = in.readInt();
		this.maxBitrate = in.readInt();
		this.boxingAllowed = (in.readByte() != 0);
		this.deliveryMethods = (EnumSet<DeliveryMethod>) in.readValue(DeliveryMethod.class.getClassLoader());
		// A zero flag byte means no extension was written, so no string follows it.
		this.extension = (in.readByte() == 0) ? null : new JSONObject(in.readString());
	}
	
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;		
	}
	
	public void setLinearity(Linearity linearity) {
		this.linearity = linearity;
	}
	
	public void setMinDuration(int minDuration) {
		this.minDuration = minDuration;		
	}
	
	public void setMaxDuration(int maxDuration) {
		this.maxDuration = maxDuration;		
	}
	
	public void setStartDelay(int startDelay) {
		this.startDelay = startDelay;
	}
	
	public int getStartDelay() {
		return this.startDelay;
	}
	
	public void setMinBitrate(int minBitrate) {
		this.minBitrate = minBitrate;		
	}
	
	public void setMaxBitrate(int maxBitrate) {
		this.maxBitrate = maxBitrate;
	}	
	
	void setExtension(JSONObject extension) {
		this.extension = extension;
	}
	
	/**
	 * All checks run before the object is built, so a rejected value throws
	 * InvalidRequestException and no partial JSON is returned. Zero passes for durations and
	 * bitrates: zero bitrates are left out of the output, while zero durations are still written.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {	
		if(this.width <= 0 || this.height <= 0) {
			throw new InvalidRequestException("Invalid banner size: " + this.width + "x" + this.height);
		}
		if(this.minDuration < 0) {
			throw new InvalidRequestException("Minimal duration cannot be negative (set 0 for blank)");
		}
		if(this.maxDuration < 0) {
			throw new InvalidRequestException("Maximum duration cannot be negative (set 0 for blank)");
		}
		// -4 and below fail; -3 (PAUSE_ROLL) is the lowest value accepted.
		if(this.startDelay <= -4) {
			throw new InvalidRequestException("Invalid start delay: " + this.startDelay);
		}
		if(this.minBitrate < 0 || this.maxBitrate < 0) {
			throw new InvalidRequestException("Invalid bitrate limits: " + this.minBitrate + "-" + this.maxBitrate);
		}
		
		// For new VideoSlot(640, 360) with no other changes, the result has mimes ["video/mp4"],
		// linearity 1, minduration 0, maxduration 300, protocol [3, 6], both sizes after pxToDp,
		// startdelay 0 and delivery [2], with no bitrate, boxingallowed or ext keys.
		JSONObject json = new JSONObject();
		json.put("mimes", new JSONArray(this.allowedMimeTypes));
		json.put("linearity", this.linearity.value);
		json.put("minduration", this.minDuration);
		json.put("maxduration", this.maxDuration);
		JSONArray protocols = new JSONArray();
		for(Protocol p : this.responseProtocols) {
			protocols.put(p.value);
		}
		json.put("protocol", protocols);
		json.put("w", pxToDp(this.width));
		json.put("h", pxToDp(this.height));
		json.put("startdelay", this.startDelay);
		// Zero stands for no limit, so the key is omitted rather than sent as 0.
		if(this.minBitrate != 0) {
			json.put("minbitrate", this.minBitrate);			
		}
		if(this.maxBitrate != 0) {
			json.put("maxbitrate", this.maxBitrate);			
		}
		if(!this.boxingAllowed) {
			json.put("boxingallowed", 0);
		}
		JSONArray deliveries = new JSONArray();
		for(DeliveryMethod m : this.deliveryMethods) {
			deliveries.put(m.value);
		}
		json.put("delivery", deliveries);
		if(this.extension != null) {
			json.put("ext", this.extension);
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.allowedMimeTypes);
		dest.writeValue(this.linearity);
		dest.writeInt(this.minDuration);
		dest.writeInt(this.maxDuration);
		dest.writeValue(this.responseProtocols);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeInt(this.startDelay);
		dest.writeInt(this.minBitrate);
		dest.writeInt(this.maxBitrate);
		dest.writeByte((byte) (this.boxingAllowed ? 1 : 0));
		dest.writeValue(this.deliveryMethods);
		if (this.extension == null) {
			dest.writeByte((byte) 0);
        } else {
        	dest.writeByte((byte) 1);
            dest.writeString(this.extension.toString());
        }
	}
	
	public static final Parcelable.Creator<VideoSlot> CREATOR = new Parcelable.Creator<VideoSlot> () {
        // Turns the checked JSONException from the constructor into an unchecked exception,
        // because createFromParcel cannot declare it.
        public VideoSlot createFromParcel(Parcel in) {
        	try {
				return new VideoSlot(in);
			} catch (JSONException e) {
				throw new RuntimeException("Cannot deserialize BidRequest");
			}
        }

        public VideoSlot[] newArray(int size) {
            return new VideoSlot[size];
        }
    };

	@Override
	public String toString() {
		return "VideoSlot ["
				+ (allowedMimeTypes != null ? "allowedMimeTypes="
						+ allowedMimeTypes + ", " : "")
				+ (linearity != null ? "linearity=" + linearity + ", " : "")
				+ "minDuration=" + minDuration + ", maxDuration=" + maxDuration
				+ ", "
				+ (responseProtocols != null ? "responseProtocols="
						+ responseProtocols + ", " : "") + "width=" + width
				+ ", height=" + height + ", startDelay=" + startDelay
				+ ", minBitrate=" + minBitrate + ", maxBitrate=" + maxBitrate
				+ ", boxingAllowed=" + boxingAllowed + ", "
				+ (deliveryMethods != null ? "deliveryMethods="
						+ deliveryMethods + ", " : "")
				+ (extension != null ? "extension=" + extension : "") + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the impression id enters the hash, not the impression object, to match the id
		// comparison in equals.
		result = prime * result + ((getImpression() == null) ? 0 : getImpression().getId().hashCode());
		result = prime
				* result
				+ ((allowedMimeTypes == null) ? 0 : allowedMimeTypes.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (boxingAllowed ? 1231 : 1237);
		result = prime
				* result
				+ ((deliveryMethods == null) ? 0 : deliveryMethods.hashCode());
		result = prime * result + height;
		result = prime * result
				+ ((linearity == null) ? 0 : linearity.hashCode());
		result = prime * result + maxBitrate;
		result = prime * result + maxDuration;
		result = prime * result + minBitrate;
		result = prime * result + minDuration;
		result = prime
				* result
				+ ((responseProtocols == null) ? 0 : responseProtocols
						.hashCode());
		result = prime * result + startDelay;
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if(obj == null) {
			return false;
		}
		if ( !(obj instanceof VideoSlot) ) {
			return false;
		}
		VideoSlot other = (VideoSlot) obj;
		// Slots with equal settings but different impression ids are not equal. As in hashCode, a
		// slot without an impression matches only another slot without one.
		if (getImpression() == null || other.getImpression() == null) {
			if (getImpression() != other.getImpression())
				return false;
		} else if ( !other.getImpression().getId().equals(this.getImpression().getId()) ) {
			return false;
		}
		if (allowedMimeTypes == null) {
			if (other.allowedMimeTypes != null)
				return false;
		} else if (!allowedMimeTypes.equals(other.allowedMimeTypes))
			return false;
		if (boxingAllowed != other.boxingAllowed)
			return false;
		if (deliveryMethods == null) {
			if (other.deliveryMethods != null)
				return false;
		} else if (!deliveryMethods.equals(other.deliveryMethods))
			return false;
		if (height != other.height)
			return false;
		if (linearity == null) {
			if (other.linearity != null)
				return false;
		} else if (linearity != other.linearity)
			return false;
		if (maxBitrate != other.maxBitrate)
			return false;
		if (maxDuration != other.maxDuration)
			return false;
		if (minBitrate != other.minBitrate)
			return false;
		if (minDuration != other.minDuration)
			return false;
		if (responseProtocols == null) {
			if (other.responseProtocols != null)
				return false;
		} else if (!responseProtocols.equals(other.responseProtocols))
			return false;
		if (startDelay != other.startDelay)
			return false;
		if (width != other.width)
			return false;
		return true;
	}
	
}
