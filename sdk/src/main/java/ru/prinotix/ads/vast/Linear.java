/*
 * Reads a VAST Linear element into its duration, skip setting, media files, click data and
 * tracking events, and carries the result across Android Parcels. fromXml must start on the Linear
 * start tag and walks its children to the matching end tag. MediaFile and Tracking children go to
 * their own factories, and unknown children are skipped. canSkip and canSkipAfter turn the skip
 * setting into times, preferring an absolute offset over a percentage of duration. writeToParcel
 * and the Parcel constructor must use one field order.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains VAST linear creative
 */
public class Linear implements Parcelable {

    /** XML Factory */
    public static Linear fromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, InvalidVASTException {
        Linear linear = new Linear();

        xpp.require(XmlPullParser.START_TAG, null, "Linear");

        // The skip offset is read only when the tag has a skipoffset attribute; without one both
        // skip fields stay -1 and the creative can't be skipped.
        String skipoffset = XmlUtils.readAttribute(xpp, "skipoffset", null);
        if (skipoffset != null) {

            try {
                // A time such as 00:00:05 gives skipOffset 5000 ms. When TimeParser throws, a
                // value like 20% gives skipPercent 20. A value matching neither lets
                // PercentParser's IllegalArgumentException leave fromXml.
                linear.skipOffset = TimeParser.parseTime(skipoffset);
            }
            catch (Exception e) {
                linear.skipPercent = PercentParser.parsePercent(skipoffset);
            }
        }

        // Text events are passed over. Each branch below must leave the parser on its child's end
        // tag, so that the END_TAG ending this loop is the Linear end tag.
        while (XmlUtils.next(xpp) != XmlPullParser.END_TAG) {
            if (xpp.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = xpp.getName();

            // Duration and MediaFiles are matched case-sensitively, while TrackingEvents and
            // VideoClicks ignore case.
            if (name.equals("Duration")) {
                linear.duration = TimeParser.parseTime(XmlUtils.readText(xpp));
            }
            else if (name.equals("MediaFiles")) {
                // nextTag stops at each MediaFile start tag and finally at the MediaFiles end tag.
                // A single file that MediaFile.fromXml rejects throws InvalidVASTException and
                // fails the whole Linear.
                while (xpp.nextTag() != XmlPullParser.END_TAG) {
                    linear.mediaFiles.add(MediaFile.fromXml(xpp));
                }
            }
            else if (name.equalsIgnoreCase("TrackingEvents")) {
                while (xpp.nextTag() != XmlPullParser.END_TAG) {
                    TrackingEvent event = TrackingEvent.fromXml(xpp);
                    // Unknown or unplaceable events come back as null and are dropped.
                    if (event != null)
                        linear.trackingEvents.add(event);
                }
            }
            else if (name.equalsIgnoreCase("VideoClicks")) {
                // A repeated VideoClicks element replaces the earlier one.
                linear.clicks = VideoClick.fromXml(xpp);
            }
            else {
                XmlUtils.skip(xpp);
            }
        }

        return linear;
    }

    private long duration;
    /**
     * -1 means no absolute skip offset; canSkip and canSkipAfter check this field before
     * skipPercent.
     */
    private long skipOffset = -1;
    private float skipPercent = -1;
    private List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
    private VideoClick clicks;
    private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();

    private Linear() {
    }

    private Linear(Parcel in) {
        duration = in.readLong();
        skipOffset = in.readLong();
        skipPercent = in.readFloat();
        // A 0x01 flag byte written by writeToParcel says a list follows; otherwise the field is
        // set to null.
        if (in.readByte() == 0x01) {
            mediaFiles = new ArrayList<MediaFile>();
            in.readList(mediaFiles, MediaFile.class.getClassLoader());
        } else {
            mediaFiles = null;
        }
        clicks = (VideoClick) in.readValue(VideoClick.class.getClassLoader());
        if (in.readByte() == 0x01) {
            trackingEvents = new ArrayList<TrackingEvent>();
            in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
        } else {
            trackingEvents = null;
        }
    }

    /** Get duration of creative */
    public long getDuration() {
        return duration;
    }

    /**
     * @return true if creative can be skipped after currentTime milliseconds
     */
    public boolean canSkip(long currentTime) {
        // The check is strictly later than the threshold. With duration 30000 and skipPercent 20
        // the threshold is 6000, so 6000 gives false and 6001 gives true. With no skip setting the
        // ad is never skippable.
        if (skipOffset != -1)
            return currentTime > skipOffset;
        else if (skipPercent != -1) {
            return currentTime > (duration * skipPercent / 100);
        }
        else {
            return false;
        }
    }

    /** @return The duration may need to elapse before the skip icon is displayed */
    public long canSkipAfter() {
        if (skipOffset != -1) {
            return skipOffset;
        } else if (skipPercent != -1) {
            // Rounds the percentage threshold to whole milliseconds, e.g. 15000 * 33 / 100 = 4950;
            // -1 means the creative has no skip.
            return Math.round(duration * skipPercent / 100);
        }

        return -1;
    }

    /** List of media files */
    public List<MediaFile> getMediaFiles() {
        return Collections.unmodifiableList(mediaFiles);
    }

    /** Click though/through event */
    public VideoClick getClicks() {
        return clicks;
    }

    public List<TrackingEvent> getTrackingEvents() {
        // Returns the stored list itself, so reported flags set on its events stay with this
        // Linear.
        return trackingEvents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        dest.writeLong(skipOffset);
        dest.writeFloat(skipPercent);
        if (mediaFiles == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(mediaFiles);
        }
        dest.writeValue(clicks);
        if (trackingEvents == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(trackingEvents);
        }
    }

    public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
        @Override
        public Linear createFromParcel(Parcel in) {
            return new Linear(in);
        }

        @Override
        public Linear[] newArray(int size) {
            return new Linear[size];
        }
    };

    @Override
    public String toString() {
        return "Linear [duration=" + duration
                + ", skipOffset=" + skipOffset
                + ", skipPercent=" + skipPercent
                + ", mediaFiles=" + mediaFiles
                + ", clicks=" + clicks
                + ", trackingEvents=" + trackingEvents + "]";
    }
}
