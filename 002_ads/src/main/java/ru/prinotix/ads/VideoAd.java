package ru.prinotix.ads;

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

}
