package ru.prinotix.ads;

import android.content.Context;

/**
 * Ad played as a video; subclasses supply timing, content location and playback tracking.
 */
abstract class VideoAd extends Ad {

    /** @return delay after which the ad can be skipped. */
    protected abstract int canSkipAfter();

    /** @return content duration. */
    protected abstract int getDuration();

    /** @return location of the video content to play. */
    protected abstract String getUri();

    /** @return url, or null */
    protected abstract String getClickThroughUrl();

    /** Checks current video playback position and sends needed tracking events if necessary. */
    protected abstract void reportEvents(long currentPosition);

    /** Reports the impression once, when the first frame is shown. */
    protected abstract void onImpression();

    /** Opens the click-through; false when there is none or it can't be opened. */
    protected abstract boolean onClick(Context context);

    protected abstract void onSkip();

    /** The hash of the bid request this ad came from. */
    abstract void setRequestHashCode(int requestHash);

    abstract int getRequestHashCode();

    /** A video ad's impression is its own (VAST), whatever the placement. */
    @Override
    protected void onImpression(String placementID) {
        onImpression();
    }

    /** A VAST video ad has no MRAID creative, so there is nothing to report. */
    @Override
    protected void onMraidEvent(TrackingEvent.Event eventType, String placementID) {
        AdsLog.w("Video ads have no MRAID events, ignoring " + eventType);
    }
}
