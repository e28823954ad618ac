/*
 * Describes one banner placement for an OpenRTB bid request: its size, position, blocking lists,
 * mime types, expand directions and an extension object. toJSON checks the size and placementId,
 * then turns the slot into the request's banner object. The Parcelable methods carry the same
 * fields between components. Each slot creates its own Impression that points back to it, and the
 * impression id travels through the parcel and takes part in equals and hashCode.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerSlot extends Slot implements Parcelable {

	private int width;
	private int height;
	private int position;
	/**
	 * The three string lists start empty, and toJSON leaves out any of them while it is empty.
	 */
	private List<String> blockedCategories = new ArrayList<String>();
	private List<String> blockedAdvertisiers = new ArrayList<String>();
	private List<String> allowedMimeTypes = new ArrayList<String>();
	/**
	 * Unlike the string lists, these two stay null until set; null and empty both leave their key
	 * out of the JSON.
	 */
	private List<CreativeAttributes> blockedAttributes;
	private List<ExpandableDirection> possibleExpandDirections;
	private JSONObject extension;

	public BannerSlot(int width, int height) {
		setImpression(new Impression(this));
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, and each nullable field but the
	 * impression id is preceded by a 0/1 flag byte. Any change must be made in both places.
	 */
	protected BannerSlot(Parcel in) throws JSONException {
		setImpression(new Impression(this));
		getImpression().setId(in.readString());
		width = in.readInt();
		height = in.readInt();
		blockedCategories = new ArrayList<String>();
		// A null class loader is enough here because these lists hold only strings.
		in.readList(blockedCategories, null);
		blockedAdvertisiers = new ArrayList<String>();
		in.readList(blockedAdvertisiers, null);
		allowedMimeTypes = new ArrayList<String>();
		in.readList(allowedMimeTypes, null);
		// The extension travels as JSON text and is parsed again, so a malformed string throws
		// JSONException, which CREATOR turns into a RuntimeException.
		extension = in.readByte() == 0 ? null : new JSONObject(in.readString());
		placementId = in.readByte() == 0 ? null : in.readString();
		position = in.readInt();
		if (in.readByte() == 1) {
			blockedAttributes = new ArrayList<CreativeAttributes>();
			in.readList(blockedAttributes, CreativeAttributes.class.getClassLoader());
		} else {
			blockedAttributes = null;
		}
		if (in.readByte() == 1) {
			possibleExpandDirections = new ArrayList<ExpandableDirection>();
			in.readList(possibleExpandDirections, ExpandableDirection.class.getClassLoader());
		} else {
			possibleExpandDirections = null;
		}
	}
	
	public void setPosition(Position position) {
		// Only the integer code is stored; getPosition maps it back through Position.fromVal.
		this.position = position.getValue();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Position getPosition() {
		return Position.fromVal(position);
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the slot.
	 */
	public void setBlockedAttributes(List<CreativeAttributes> blockedAttributes) {
		/*
		 * If NULL is passed, the blocked attributes field is cleared.
		 */
		this.blockedAttributes = blockedAttributes == null ? null
				: new ArrayList<CreativeAttributes>(blockedAttributes);
	}

	/**
	 * Also stores a copy of the caller's list.
	 */
	public void setPossibleExpandDirections(List<ExpandableDirection> possibleExpandDirections) {
		/*
		 * If was passed NULL, possible expand directions field is being
		 * cleared.
		 */
		this.possibleExpandDirections = possibleExpandDirections == null ? null
				: new ArrayList<ExpandableDirection>(possibleExpandDirections);
	}
	
	void setExtension(JSONObject extension) {
		/*
		 * If was passed NULL, slot's extension becomes NULL.
		 */
		this.extension = extension;
	}

	@Override
	public JSONObject getExtension() {
		// Creates an empty extension on first access so callers can add keys to it directly; after
		// this getter has been called, toJSON sends an ext object even when it is empty.
		if (extension == null) {
			extension = new JSONObject();
		}
		return extension;
	}

	JSONObject toJSON() throws InvalidRequestException, JSONException {
		// A non-positive width or height fails first with the size error, before placementId is
		// checked; for example, a 0x50 slot throws "Invalid banner size: 0x50".
		if (width > 0 && height > 0) {
			if (TextUtils.isEmpty(placementId))
				throw new InvalidRequestException(
						"You must specify placementId "
								+ "for banner slot using Slot.setPlacementId(String placementId) before "
								+ "starting the request");

			JSONObject json = new JSONObject();
			
			// Width and height are stored as given and pass through Slot's pxToDp only here, when
			// they are written into the request.
			json.put("w", pxToDp(width));
			json.put("h", pxToDp(height));
			json.put("pos", position);
			if (blockedCategories.size() > 0)
				json.put("btype", new JSONArray(blockedCategories));
			if (blockedAdvertisiers.size() > 0)
				json.put("badv", new JSONArray(blockedAdvertisiers));
			if (allowedMimeTypes.size() > 0)
				json.put("mimes", new JSONArray(allowedMimeTypes));
			if (blockedAttributes != null && blockedAttributes.size() > 0) {
				JSONArray arr = new JSONArray();
				// Enum lists are sent as arrays of the integer values returned by getValue.
				for (CreativeAttributes attribute : blockedAttributes)
					arr.put(attribute.getValue());
				json.put("battr", arr);
			}
			if (possibleExpandDirections != null
					&& possibleExpandDirections.size() > 0) {
				JSONArray arr = new JSONArray();
				for (ExpandableDirection direction : possibleExpandDirections)
					arr.put(direction.getValue());
				json.put("expdir", arr);
			}
			if (extension != null) {
				json.put("ext", extension);
			}
			
			return json;
		} else {
			throw new InvalidRequestException("Invalid banner size: " + width
					+ "x" + height);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null optional field is written as a single 0 byte and nothing else, which lets the
		// reader restore it as null rather than as an empty value.
		dest.writeString(getImpression().getId());
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeList(blockedCategories);
		dest.writeList(blockedAdvertisiers);
		dest.writeList(allowedMimeTypes);
		if (extension == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeString(extension.toString());
		}
		if (placementId == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeString(placementId);
		}
		dest.writeInt(position);
		if (blockedAttributes == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(blockedAttributes);
		}
		if (possibleExpandDirections == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(possibleExpandDirections);
		}
	}
	
	public static final Parcelable.Creator<BannerSlot> CREATOR = new Parcelable.Creator<BannerSlot>() {
		
		@Override
		public BannerSlot[] newArray(int size) {
			return new BannerSlot[size];
		}
		
		@Override
		public BannerSlot createFromParcel(Parcel in) {
			try {
				return new BannerSlot(in);
			} catch (JSONException e) {
				// The JSONException can only come from parsing the extension text again; it is
				// rethrown unchecked because createFromParcel cannot declare it.
				throw new RuntimeException("Cannot deserialize BidRequest");
			}
		}
	};


	@Override
	public String toString() {
		return "BannerSlot [width=" + width + ", height=" + height
				+ ", position=" + position + ", blockedCategories="
				+ blockedCategories + ", blockedAdvertisiers="
				+ blockedAdvertisiers + ", allowedMimeTypes="
				+ allowedMimeTypes + ", extension=" + extension
				+ ", placementId=" + placementId + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the same fields that equals compares, using the usual 31 multiplier, so equal
		// slots get equal hashes; extension, blocked attributes and expand directions are left out
		// of both methods.
		result = prime * result
				+ ((getImpression() == null) ? 0 : getImpression().getId().hashCode());
		result = prime * result
				+ ((allowedMimeTypes == null) ? 0 : allowedMimeTypes.hashCode());
		result = prime
				* result
				+ ((blockedAdvertisiers == null) ? 0 : blockedAdvertisiers
						.hashCode());
		result = prime
				* result
				+ ((blockedCategories == null) ? 0 : blockedCategories
						.hashCode());
		result = prime * result + height;
		result = prime * result + width;
		result = prime * result + position;
		result = prime * result + ((placementId == null) ? 0 : placementId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BannerSlot))
			return false;
		BannerSlot other = (BannerSlot) obj;
		// TextUtils.equals treats two null ids as equal.
		if (!TextUtils.equals(other.getImpression().getId(), getImpression().getId())) {
			return false;
		}
		if (allowedMimeTypes == null) {
			if (other.allowedMimeTypes != null) {
				return false;
			}
		} else if (!allowedMimeTypes.equals(other.allowedMimeTypes))
			return false;
		if (blockedAdvertisiers == null) {
			if (other.blockedAdvertisiers != null) {
				return false;
			}
		} else if (!blockedAdvertisiers.equals(other.blockedAdvertisiers))
			return false;
		if (blockedCategories == null) {
			if (other.blockedCategories != null) {
				return false;
			}
		} else if (!blockedCategories.equals(other.blockedCategories))
			return false;
		if (height != other.height) {
			return false;
		}
		if (width != other.width) {
			return false;
		}
		if (position != other.position) {
			return false;
		}
		if (!TextUtils.equals(placementId, other.placementId))
			return false;
		return true;
	}

}
