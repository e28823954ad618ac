/*
 * Describes one video ad placement for an OpenRTB-style request. It holds the video limits an app
 * sets through the setters, checks them in toJSON and turns them into the request's video JSON,
 * and can be passed through a Parcel. The public constructor fills in defaults and ties a new
 * Impression to the slot. The Parcel constructor and writeToParcel must read and write fields in
 * the same order. Equality and hashing rest on the impression id and the video limits, not on the
 * extension or placementId.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSlot extends Slot implements Parcelable {

    /**
     * Start-delay positions. toJSON accepts start delays down to PAUSE_ROLL, which is -3, and
     * rejects -4 or lower; zero and positive delays pass through unchanged.
     */
    public static final int PRE_ROLL = 0;
    public static final int GENERIC_MID_ROLL = -1;
    public static final int GENERIC_POST_ROLL = -2;
    public static final int PAUSE_ROLL = -3;

    /**
     * Video linearity.
     */
    public enum Linearity {

        /**
         * Each constant's value is what toJSON writes under "linearity", for example 1 for LINEAR.
         */
        LINEAR(1),
        NON_LINEAR(2);

        private final int value;

        private Linearity(int value) {
            this.value = value;
        }
    }

    /**
     * The values go into the "protocol" array. An EnumSet iterates in declaration order, so the
     * default set of VAST3 and VAST3WRAPPER gives [3, 6].
     */
    private enum Protocol {
        VAST1(1), VAST2(2), VAST3(3), VAST1WRAPPER(4), VAST2WRAPPER(5), VAST3WRAPPER(6);

        private final int value;

        private Protocol(int value) {
            this.value = value;
        }

    }

    /**
     * The values go into the "delivery" array, so the default of PROGRESSIVE alone gives [2].
     */
    private enum DeliveryMethod {
        STREAMING(1), PROGRESSIVE(2);

        private final int value;

        private DeliveryMethod(int value) {
            this.value = value;
        }
    }

    /**
     * Starts empty. The public constructor adds "video/mp4", and the Parcel constructor replaces
     * the list with what it reads.
     */
    private List<String> allowedMimeTypes = new ArrayList<String>();
    private Linearity linearity = Linearity.LINEAR;
    private int minDuration;
    private int maxDuration;
    private EnumSet<Protocol> responseProtocols;
    private int width;
    private int height;
    private int startDelay;
    private int minBitrate;
    private int maxBitrate;
    /**
     * Only a false value reaches the JSON, where it is written as "boxingallowed": 0.
     */
    private boolean boxingAllowed = true;
    private EnumSet<DeliveryMethod> deliveryMethods;
    /**
     * Stays null until getExtension or setExtension sets it; toJSON sends a copy of it under
     * "ext".
     */
    private JSONObject extension;

    /**
     * After this the slot has one MIME type, linear playback, durations from 0 to 300, VAST3 and
     * its wrapper, progressive delivery, boxing allowed, and a start delay and bitrates of 0.
     */
    public VideoSlot(int width, int height) {
        super();
        setImpression(new Impression(this));
        allowedMimeTypes.add("video/mp4");
        this.width = width;
        this.height = height;
        this.maxDuration = 300;
        this.responseProtocols = EnumSet.of(Protocol.VAST3, Protocol.VAST3WRAPPER);
        this.deliveryMethods = EnumSet.of(DeliveryMethod.PROGRESSIVE);
    }

    protected VideoSlot(Parcel in) throws JSONException {
        // The impression id leads, so getId and setBidFloor work on a slot rebuilt on its own.
        setImpression(new Impression(this));
        getImpression().setId(in.readString());
        // A fresh list is needed because readList appends into the list it is given.
        allowedMimeTypes = new ArrayList<String>();
        in.readList(allowedMimeTypes, null);
        linearity = (Linearity) in.readValue(Linearity.class.getClassLoader());
        minDuration = in.readInt();
        maxDuration = in.readInt();
        // readValue returns the EnumSet that writeValue stored, and this cast to the element type
        // is unchecked.
        responseProtocols = (EnumSet<Protocol>) in.readValue(Protocol.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
        startDelay = in.readInt();
        minBitrate = in.readInt();
        maxBitrate = in.readInt();
        boxingAllowed = in.readByte() != 0;
        deliveryMethods = (EnumSet<DeliveryMethod>) in.readValue(DeliveryMethod.class.getClassLoader());
        // Each nullable string is preceded by a presence byte: 0 means null and no string follows,
        // which matches writeToParcel. The extension text is parsed back, and malformed text
        // throws JSONException, which CREATOR wraps.
        extension = in.readByte() == 0 ? null : new JSONObject(in.readString());
        placementId = in.readByte() == 0 ? null : in.readString();
    }

    /**
     * The sizes are checked only in toJSON, where a zero or negative side fails.
     */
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
    	return startDelay;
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

    @Override
    public JSONObject getExtension() {
        if (extension == null)
            extension = new JSONObject();
        return extension;
    }

    /**
     * Validates every limit before building anything and throws InvalidRequestException with the
     * bad values. For example, a default 640x360 slot gives mimes ["video/mp4"], linearity 1,
     * minduration 0, maxduration 300, protocol [3, 6], startdelay 0, delivery [2] and an ext
     * object, with w and h passed through pxToDp.
     */
    JSONObject toJSON() throws InvalidRequestException, JSONException {
        if (width <= 0 || height <= 0)
            throw new InvalidRequestException("Invalid banner size: " + width + "x" + height);
        if (minDuration < 0)
            throw new InvalidRequestException("Minimal duration cannot be negative (set 0 for blank)");
        if (maxDuration < 0)
            throw new InvalidRequestException("Maximum duration cannot be negative (set 0 for blank)");
        if (startDelay <= -4)
            throw new InvalidRequestException("Invalid start delay: " + startDelay);
        if (minBitrate < 0 || maxBitrate < 0)
            throw new InvalidRequestException("Invalid bitrate limits: " + minBitrate + "-" + maxBitrate);

        JSONObject json = new JSONObject();
        json.put("mimes", new JSONArray(allowedMimeTypes));
        json.put("linearity", linearity.value);
        json.put("minduration", minDuration);
        json.put("maxduration", maxDuration);
        JSONArray protocols = new JSONArray();
        for (Protocol p : responseProtocols) {
            protocols.put(p.value);
        }
        json.put("protocol", protocols);
        json.put("w", pxToDp(width));
        json.put("h", pxToDp(height));
        json.put("startdelay", startDelay);
        // Zero means no limit here, so the key is left out rather than sent as 0.
        if (minBitrate != 0)
            json.put("minbitrate", minBitrate);
        if (maxBitrate != 0)
            json.put("maxbitrate", maxBitrate);
        if (!boxingAllowed)
            json.put("boxingallowed", 0);
        JSONArray deliveries = new JSONArray();
        for (DeliveryMethod m : deliveryMethods) {
            deliveries.put(m.value);
        }
        json.put("delivery", deliveries);
        JSONObject extFinal;
        // The stored extension is copied through its text, so adding placement_id does not change
        // the object that getExtension hands out.
        if (this.extension == null)
            extFinal = new JSONObject();
        else
            extFinal = new JSONObject(this.extension.toString());
        // org.json removes the key when the value is null, so a slot without a placementId sends
        // ext without that key.
        extFinal.put("placement_id", placementId);
        json.put("ext", extFinal);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; a change on one side needs
        // the same change on the other.
        dest.writeString(getImpression().getId());
        dest.writeList(allowedMimeTypes);
        dest.writeValue(linearity);
        dest.writeInt(minDuration);
        dest.writeInt(maxDuration);
        dest.writeValue(responseProtocols);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(startDelay);
        dest.writeInt(minBitrate);
        dest.writeInt(maxBitrate);
        dest.writeByte((byte) (boxingAllowed ? 1 : 0));
        dest.writeValue(deliveryMethods);
        if (extension == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeString(extension.toString());
        }
        if (placementId == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeString(placementId);
        }
    }

    public static final Parcelable.Creator<VideoSlot> CREATOR = new Parcelable.Creator<VideoSlot>() {
        @Override
        public VideoSlot createFromParcel(Parcel in) {
            try {
                // The checked JSONException from parsing the extension becomes an unchecked
                // RuntimeException, because createFromParcel cannot throw it.
                return new VideoSlot(in);
            } catch (JSONException e) {
                throw new RuntimeException("Cannot deserialize BidRequest");
            }
        }

        @Override
        public VideoSlot[] newArray(int size) {
            return new VideoSlot[size];
        }
    };

    @Override
    public String toString() {
        // Null reference fields are left out of the text rather than printed as null; placementId
        // and the impression id are not shown.
        return "VideoSlot [" + (allowedMimeTypes != null ? "allowedMimeTypes=" + allowedMimeTypes + ", " : "") + (linearity != null ? "linearity=" + linearity + ", " : "") + "minDuration=" + minDuration + ", maxDuration=" + maxDuration + ", " + (responseProtocols != null ? "responseProtocols=" + responseProtocols + ", " : "") + "width=" + width + ", height=" + height + ", startDelay=" + startDelay + ", minBitrate=" + minBitrate + ", maxBitrate=" + maxBitrate + ", boxingAllowed=" + boxingAllowed + ", " + (deliveryMethods != null ? "deliveryMethods=" + deliveryMethods + ", " : "") + (extension != null ? "extension=" + extension : "") + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals: the impression id and every video limit, leaving out
        // extension and placementId. The values 1231 and 1237 are the hashes Boolean gives for
        // true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getImpression() == null) ? 0 : getImpression().getId().hashCode());
        result = prime * result + ((allowedMimeTypes == null) ? 0 : allowedMimeTypes.hashCode());
        result = prime * result + (boxingAllowed ? 1231 : 1237);
        result = prime * result + ((deliveryMethods == null) ? 0 : deliveryMethods.hashCode());
        result = prime * result + height;
        result = prime * result + ((linearity == null) ? 0 : linearity.hashCode());
        result = prime * result + maxBitrate;
        result = prime * result + maxDuration;
        result = prime * result + minBitrate;
        result = prime * result + minDuration;
        result = prime * result + ((responseProtocols == null) ? 0 : responseProtocols.hashCode());
        result = prime * result + startDelay;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof VideoSlot))
            return false;
        VideoSlot other = (VideoSlot) obj;
        // TextUtils.equals treats two null ids as equal.
        if (!TextUtils.equals(other.getImpression().getId(), getImpression().getId()))
            return false;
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
        // Enum constants are singletons, so comparing references is enough.
        if (linearity != other.linearity)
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
