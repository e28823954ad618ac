/*
 * Builds a media file description from a MediaFile element's attributes and its text URL, rejects
 * files the player cannot use, and carries the result across Android Parcels. fromXml matches
 * attributes by name, ignoring case, then reads the element text as the url, then calls
 * checkValidity. checkValidity throws InvalidVASTException unless delivery is progressive, width
 * and height are non-zero and the url is non-empty. Objects rebuilt from a Parcel are not checked
 * again; writeToParcel and the Parcel constructor share one field order.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains information about media file used in VAST
 */
public class MediaFile implements Parcelable {

    /** XML factory */
    static MediaFile fromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, InvalidVASTException {
        MediaFile mediaFile = new MediaFile();

        // Throws XmlPullParserException unless the parser sits on a MediaFile start tag.
        xpp.require(XmlPullParser.START_TAG, null, "MediaFile");

        // Unknown attributes are ignored; if a name repeats, the last value wins.
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attr = xpp.getAttributeName(i);

            if (attr.equalsIgnoreCase("delivery")) {
                // Any value other than progressive, in any case, becomes STREAMING and is then
                // rejected by checkValidity.
                mediaFile.delivery = DeliveryMethod.fromValue(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("type")) {
                mediaFile.type = xpp.getAttributeValue(i);
            }
            else if (attr.equalsIgnoreCase("width")) {
                // Integer.parseInt throws NumberFormatException on text such as 640px or an empty
                // value. Nothing catches it here, so parsing stops.
                mediaFile.width = Integer.parseInt(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("height")) {
                mediaFile.height = Integer.parseInt(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("codec")) {
                mediaFile.codec = xpp.getAttributeValue(i);
            }
            else if (attr.equalsIgnoreCase("id")) {
                mediaFile.id = xpp.getAttributeValue(i);
            }
            else if (attr.equalsIgnoreCase("bitrate")) {
                mediaFile.bitrate = Integer.parseInt(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("minBitrate")) {
                mediaFile.minBitrate = Integer.parseInt(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("maxBitrate")) {
                mediaFile.maxBitrate = Integer.parseInt(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("scalable")) {
                // Boolean.parseBoolean gives true only for true in any case; yes or 1 give false.
                mediaFile.scalable = Boolean.parseBoolean(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("maintainAspectRatio")) {
                mediaFile.maintainAspectRatio = Boolean.parseBoolean(xpp.getAttributeValue(i));
            }
            else if (attr.equalsIgnoreCase("apiFramework")) {
                mediaFile.apiFramework = xpp.getAttributeValue(i);
            }
        }

        // The URL text is read after the attributes, because attributes can only be read while the
        // parser is on the start tag.
        mediaFile.url = XmlUtils.readText(xpp);

        // Either throws InvalidVASTException or returns true, so any MediaFile that fromXml
        // returns has passed all three checks.
        mediaFile.checkValidity();

        return mediaFile;
    }

    /** Delivery method, supported values are streaming and progressive */
    private static enum DeliveryMethod {
        STREAMING("streaming"),
        PROGRESSIVE("progressive");

        private final String value;

        DeliveryMethod(String value) {
            this.value = value;
        }

        /**
         * For example, Progressive gives PROGRESSIVE, while streaming or any unknown word gives
         * STREAMING.
         */
        public static DeliveryMethod fromValue(String value) {
            if (value.equalsIgnoreCase(PROGRESSIVE.value))
                return PROGRESSIVE;
            else
                return STREAMING;
        }
    }

    private String id;
    /**
     * Null when the delivery attribute is missing, which checkValidity rejects just like
     * streaming.
     */
    private DeliveryMethod delivery;
    private String type;
    private int bitrate;
    private int minBitrate;
    private int maxBitrate;
    /**
     * Width and height stay 0 when their attributes are absent, and checkValidity rejects that.
     */
    private int width;
    private int height;
    private boolean scalable;
    private boolean maintainAspectRatio;
    private String codec;
    private String apiFramework;
    private String url;

    private MediaFile() {
    }

    private MediaFile(Parcel in) {
        id = in.readString();
        // delivery was stored with writeValue, so it is read back with readValue at the same
        // position.
        delivery = (DeliveryMethod) in.readValue(null);
        type = in.readString();
        bitrate = in.readInt();
        minBitrate = in.readInt();
        maxBitrate = in.readInt();
        width = in.readInt();
        height = in.readInt();
        // Booleans travel as one byte, 0x01 for true and 0x00 for false, matching writeToParcel.
        scalable = in.readByte() != 0x00;
        maintainAspectRatio = in.readByte() != 0x00;
        codec = in.readString();
        apiFramework = in.readString();
        url = in.readString();
    }

    /** We support only progressive media files with non zero width/height so check it after parsing file */
    private boolean checkValidity() throws InvalidVASTException {
        // A null delivery also fails this test.
        if (delivery != DeliveryMethod.PROGRESSIVE) {
            throw new InvalidVASTException("Streaming video ads are not supported");
        }

        // Only zero is rejected, so a negative width or height from the attribute passes.
        if (width == 0 || height == 0) {
            throw new InvalidVASTException("Width and height must be greater than 0, got: " + width + "x" + height);
        }

        // TextUtils.isEmpty is true for both null and an empty string.
        if (TextUtils.isEmpty(url)) {
            throw new InvalidVASTException("Empty media file url");
        }

        return true;
    }

    /** Media file id */
    public String getId() {
        return id;
    }

    /** Denotes the average bitrate of the media file. */
    public int getBitrate() {
        return bitrate;
    }

    /** Denotes the minimum bitrate of the media file. */
    public int getMinBitrate() {
        return minBitrate;
    }

    /** Denotes the maximum bitrate of the media file. */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /** The width of the digital video asset in pixels. */
    public int getWidth() {
        return width;
    }

    /** The height of the digital video asset in pixels. */
    public int getHeight() {
        return height;
    }

    /** Indicating if a player should rescale media files therein provided as needed to maintain
     "aspect ratio". */
    public boolean isScalable() {
        return scalable;
    }

    /** Indicating if a player should maintain aspect ratio on rescaled media files. */
    public boolean isMaintainAspectRatio() {
        return maintainAspectRatio;
    }

    /** Codec value is provided as an optional parameter for a given media file. */
    public String getCodec() {
        return codec;
    }

    /** The resource for this media file */
    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. A new field has to be added
        // at the same place in both.
        dest.writeString(id);
        dest.writeValue(delivery);
        dest.writeString(type);
        dest.writeInt(bitrate);
        dest.writeInt(minBitrate);
        dest.writeInt(maxBitrate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeByte((byte) (scalable ? 0x01 : 0x00));
        dest.writeByte((byte) (maintainAspectRatio ? 0x01 : 0x00));
        dest.writeString(codec);
        dest.writeString(apiFramework);
        dest.writeString(url);
    }

    /**
     * Android uses this creator to rebuild MediaFile objects, including the ones Linear reads back
     * with readList.
     */
    public static final Parcelable.Creator<MediaFile> CREATOR = new Parcelable.Creator<MediaFile>() {
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };

    @Override
    public String toString() {
        return "MediaFile [id=" + id
                + ", delivery=" + delivery
                + ", type=" + type
                + ", bitrate=" + bitrate
                + ", minBitrate=" + minBitrate
                + ", maxBitrate=" + maxBitrate
                + ", width=" + width
                + ", height=" + height
                + ", scalable=" + scalable
                + ", maintainAspectRatio=" + maintainAspectRatio
                + ", codec=" + codec
                + ", apiFramework=" + apiFramework
                + ", url=" + url + "]";
    }
}
