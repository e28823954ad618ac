package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains information about VAST tracking event
 */
public class TrackingEvent implements Parcelable {

    /** XML Factory; null, with the element skipped, for an event it doesn't know or can't place */
    public static TrackingEvent fromXml(XmlPullParser xpp) throws XmlPullParserException, IOException, InvalidVASTException {
        TrackingEvent trackingEvent = new TrackingEvent();

        xpp.require(XmlPullParser.START_TAG, null, "Tracking");

        // A missing or unrecognised event name gives null; that one element is skipped.
        trackingEvent.event = Event.fromValue(XmlUtils.readAttribute(xpp, "event", null));
        if (trackingEvent.event == null) {
            XmlUtils.skip(xpp);
            return null;
        }

        // Each event sets either an absolute offsetTimeMs or a percentage of duration in
        // offsetPercent. isAfterTime uses the time whenever it is not -1.
        switch (trackingEvent.event) {
            case CREATIVE_VIEW:
                trackingEvent.offsetTimeMs = 0;
                break;

            case START:
                trackingEvent.offsetTimeMs = 0;
                break;

            case FIRST_QUARTILE:
                // This is a percent of duration. offsetTimeMs stays -1, so isAfterTime uses it.
                trackingEvent.offsetPercent = 25;
                break;

            case MIDPOINT:
                trackingEvent.offsetPercent = 50;
                break;

            case THIRD_QUARTILE:
                trackingEvent.offsetPercent = 75;
                break;

            case COMPLETE:
                trackingEvent.offsetPercent = 100;
                break;

            case PROGRESS:
                // A progress offset may be a time or a whole percentage. A missing offset defaults
                // to 0 ms; any other offset skips the element.
                String offset = XmlUtils.readAttribute(xpp, "offset", "00:00:00");

                try {
                    trackingEvent.offsetTimeMs = TimeParser.parseTime(offset);
                }
                catch (Exception e) {
                    try {
                        trackingEvent.offsetPercent = PercentParser.parsePercent(offset);
                    }
                    catch (IllegalArgumentException unreadable) {
                        XmlUtils.skip(xpp);
                        return null;
                    }
                }
                break;

            case SKIP:
                trackingEvent.offsetTimeMs = -1;
                // 200 percent makes isAfterTime true only once playback reaches twice the
                // duration. With duration 30000, that is 60000 ms.
                trackingEvent.offsetPercent = 200;
                break;

            // Handled in VASTDocument class
            case VI_ON_VAST_LOAD:
                // offsetTimeMs stays -1 and the percent stays 0, so isAfterTime is true at any
                // non-negative time.
                break;

            case VI_ON_VAST_EMPTY:
                break;

            default:
                break;
        }

        // The text is read after the switch, because PROGRESS needs the offset attribute while the
        // parser is still on the start tag.
        trackingEvent.url = XmlUtils.readText(xpp);

        if (TextUtils.isEmpty(trackingEvent.url)) {
            throw new InvalidVASTException("Tracking event must have an url");
        }

        return trackingEvent;
    }

    public static enum Event {
        CREATIVE_VIEW("creativeView"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MIDPOINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        PROGRESS("progress"),
        /**
         * Either name maps to SKIP.
         */
        SKIP("skip", "onSkipAd"),
        VI_ON_VAST_LOAD("onVastLoad"),
        VI_ON_VAST_EMPTY("onVastEmpty");

        private final String[] values;

        Event(String... values) {
            this.values = values;
        }

        /**
         * Matching ignores case. A null or unknown value returns null.
         */
        public static Event fromValue(String value) {
            Event[] events = Event.values();

            for (int i = 0; i < events.length; i++) {
                Event event = events[i];
                for (String strVal : event.values) {
                    if (strVal.equalsIgnoreCase(value))
                        return event;
                }
            }

            return null;
        }
    }

    private Event event;
    private String url;
    private boolean reported;
    /**
     * -1 means no absolute offset, and isAfterTime then falls back to the percent.
     */
    private long offsetTimeMs = -1;
    private float offsetPercent;

    private TrackingEvent() {
    }

    /**
     * Fields are read in writeToParcel order. The reported flag survives parceling.
     */
    private TrackingEvent(Parcel in) {
        event = (Event) in.readValue(null);
        url = in.readString();
        reported = in.readByte() != 0x00;
        offsetTimeMs = in.readLong();
        offsetPercent = in.readFloat();
    }

    /** The event for which the player must fire the "tracking" URI. */
    public Event getEvent() {
        return event;
    }

    /** The URI for pinging user on event */
    public String getUrl() {
        return url;
    }

    /** Checks current time against tracking event conditions and returns true if it's
     * required to report event
     */
    public boolean isAfterTime(long durationMs, long currentTimeMs) {
        if (offsetTimeMs != -1) {
            return offsetTimeMs <= currentTimeMs;
        }
        else {
            // With durationMs 30000 and 25 percent, the event is due at 7500 ms.
            return (durationMs *offsetPercent / 100) <= currentTimeMs;
        }
    }

    /** True if event successfuly reported */
    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(event);
        dest.writeString(url);
        dest.writeByte((byte) (reported ? 0x01 : 0x00));
        dest.writeLong(offsetTimeMs);
        dest.writeFloat(offsetPercent);
    }

    public static final Parcelable.Creator<TrackingEvent> CREATOR = new Parcelable.Creator<TrackingEvent>() {
        public TrackingEvent createFromParcel(Parcel in) {
            return new TrackingEvent(in);
        }

        public TrackingEvent[] newArray(int size) {
            return new TrackingEvent[size];
        }
    };

    @Override
    public String toString() {
        return "TrackingEvent [event=" + event + ", url=" + url + "]";
    }
}
