/*
 * Holds one tracking URL tied to a video or MRAID event, with a reported flag and an offset that
 * decides when it is due. The offset is either absolute milliseconds or a percent of video
 * duration. Event maps names from ad markup to constants and MRAID commands to their events, and
 * the class is Parcelable, so instances can cross process or component boundaries.
 */
package ru.prinotix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import ru.prinotix.ads.mraid.Command;

public class TrackingEvent implements Parcelable {

	public static enum Event {
		CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"), MIDPOINT("midpoint"), THIRD_QUARTILE("thirdQuartile"), COMPLETE(
				"complete"), PROGRESS("progress"), SKIP("skip", "onSkipAd"), VI_ON_VAST_LOAD("onVastLoad"), VI_ON_VAST_EMPTY("onVastEmpty"), MRAID_RESIZE(true,
				"resize"), MRAID_EXPAND(true, "expand"), MRAID_COLLAPSE(true, "collapse"), MRAID_CLOSE(false, "close"), MRAID_OPEN(true, "open"), MRAID_PLAY_VIDEO(
				true, "playVideo"), MRAID_STORE_PICTURE(true, "storePicture"), MRAID_CREATE_CALENDAR_EVENT(true, "createCalendarEvent"),

		// User be able to track his own events in the code
		USER_EVENT_1(true, "eventUser1"), USER_EVENT_2(true, "eventUser2"), USER_EVENT_3(true, "eventUser3");

		/**
		 * Accepted names for the event; SKIP has two.
		 */
		private final String[] values;
		/**
		 * Repeatable events may fire more than once; the constructor without a flag makes it
		 * false.
		 */
		private final boolean repeatable;

		private Event(String... values) {
			this(false, values);
		}

		private Event(boolean repeatable, String... values) {
			this.values = values;
			this.repeatable = repeatable;
		}

		boolean isRepeatable() {
			return repeatable;
		}

		/**
		 * Case-insensitive, first match in declaration order; "onskipad" gives SKIP, and an
		 * unknown or null value gives null.
		 */
		public static Event fromValue(String value) {
			for (Event event : values()) {
				for (String strVal : event.values) {
					if (strVal.equalsIgnoreCase(value)) {
						return event;
					}
				}
			}
			return null;
		}

		public static Event fromMraidCommand(Command mraidCommand) {
			// Commands with no tracking event fall to default and throw a RuntimeException.
			switch (mraidCommand) {
				case CLOSE:
					return MRAID_CLOSE;
				case CREATECALENDAREVENT:
					return MRAID_CREATE_CALENDAR_EVENT;
				case EXPAND:
					return MRAID_EXPAND;
				case OPEN:
					return MRAID_OPEN;
				case PLAYVIDEO:
					return MRAID_PLAY_VIDEO;
				case RESIZE:
					return MRAID_RESIZE;
				case STOREPICTURE:
					return MRAID_STORE_PICTURE;
				default:
					throw new RuntimeException("Mraid command " + mraidCommand + " doesn't correspond to any tracking event command");
			}
		}
	}

	private Event event;
	private String url;
	private boolean direct;
	private boolean reported;
	/**
	 * -1 means no absolute offset, so isAfterTime uses offsetPercent, which defaults to 0 and is
	 * therefore due at once.
	 */
	private long offsetTimeMs = -1;
	private float offsetPercent;

	public TrackingEvent(Event event, String url) {
		this.event = event;
		this.url = url;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one must be
	 * mirrored in the other.
	 */
	private TrackingEvent(Parcel in) {
		event = (Event) in.readValue(Event.class.getClassLoader());
		url = in.readString();
		direct = in.readByte() != 0;
		reported = in.readByte() != 0;
		offsetTimeMs = in.readLong();
		offsetPercent = in.readFloat();
	}

	public Event getEvent() {
		return event;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDirect() {
		return direct;
	}

	/**
	 * With offsetTimeMs -1, offsetPercent 25 and a 60000 ms video, the threshold is 15000, so this
	 * is true from position 15000 on.
	 */
	public boolean isAfterTime(long videoDurationMs, long videoPositionMs) {
		if (offsetTimeMs != -1) {
			return offsetTimeMs <= videoPositionMs;
		} else {
			return (videoDurationMs * offsetPercent / 100) <= videoPositionMs;
		}
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	@Override
	public String toString() {
		return "TrackingEvent [event=" + event + ", url=" + url + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum goes through writeValue as a Serializable value and is read back with
		// readValue.
		dest.writeValue(event);
		dest.writeString(url);
		dest.writeByte((byte) (direct ? 1 : 0));
		dest.writeByte((byte) (reported ? 1 : 0));
		dest.writeLong(offsetTimeMs);
		dest.writeFloat(offsetPercent);
	}

	public static final Parcelable.Creator<TrackingEvent> CREATOR = new Parcelable.Creator<TrackingEvent>() {

		@Override
		public TrackingEvent createFromParcel(Parcel in) {
			return new TrackingEvent(in);
		}

		@Override
		public TrackingEvent[] newArray(int size) {
			return new TrackingEvent[size];
		}
	};
}
