/*
 * Wraps one VAST linear creative as a playable video ad. It can download the chosen media file
 * into the SDK cache directory on an AsyncTask, and it hands the player the remote URL, a
 * SimpleWebServer URL for the partly written file, or the finished file's path. Caching state
 * lives in one LocalFileState object. cache() creates it, and cancelCaching() or a cancelled
 * download clears it. Each DownloadTask compares the field against its own captured copy, so a
 * stale task leaves a newer state alone. Playback callbacks queue impression, click, skip and
 * timed tracking URLs on EventsTracker, and the ad round-trips through a Parcel that keeps only a
 * completed cache file.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.prinotix.ads.vast.Linear;
import ru.prinotix.ads.vast.MediaFile;
import ru.prinotix.ads.vast.TrackingEvent;
import ru.prinotix.ads.vast.VASTImpression;
import ru.prinotix.ads.vast.VideoClick;

class LinearVideoAd extends VideoAd {

    /**
     * Shared by all instances so each file this process creates gets its own name; getUniqueFile()
     * is synchronized so two callers never read the same value before the increment.
     */
    private static int nextFileId = 0;

    private Linear linear;
    private List<VASTImpression> vastImpressions;
    private List<TrackingEvent> trackingEvents;
    private VideoClick videoClick;
    private MediaFile mediaFile;
    /**
     * Null means caching never started or was cancelled; after completion or failure it stays
     * non-null.
     */
    private LocalFileState localFileState;
    /**
     * Guards onImpression() so impressions are queued once, and is parcelled so a recreated ad
     * does not queue them again.
     */
    private boolean impressionReported;
    /**
     * Set through setRequestHashCode(); onClick() uses it to delete this request's entry from
     * AdsCache.
     */
    private int requestHash;

    /**
     * Returns null when AdsManager has no cache directory; otherwise names run pv_ad_0.mp4,
     * pv_ad_1.mp4 and so on.
     */
    private static synchronized File getUniqueFile() {
        File dir = AdsManager.getInstance().getCacheDir();
        if (dir != null)
            return new File(dir, "pv_ad_" + (nextFileId++) + ".mp4");
        else
            return null;
    }

    /**
     * Progress and outcome of one caching attempt, read by isCaching(), isCached(),
     * getCachingProgress() and getUri().
     */
    private class LocalFileState {
        File cacheFile;
        float loadingProgress;
        boolean loadingFinished;
        boolean loadingFailedWithError;
        DownloadTask activeDownloadTask;
    }

    private class DownloadTask extends AsyncTask<Void, Float, Void> {

        private String url;
        private CacheFileInfo info;
        /** The state this download was started for; cancelCaching() and a new cache() replace the field. */
        private final LocalFileState state = localFileState;

        public DownloadTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the thread that called execute(), before doInBackground. It truncates the
            // file to empty and registers it with CacheList as incomplete, with size -1, which
            // doInBackground later replaces.
            if (localFileState != null) {
                localFileState.cacheFile.delete();
                try {
                    localFileState.cacheFile.createNewFile();
                    info = new CacheFileInfo(localFileState.cacheFile, -1, "video/mp4", false);
                    CacheList.getInstance().addFileInfo(info);
                } catch (IOException e) {
                    AdsLog.e("Cannot create cache file", e);
                    // Marks the state failed so isCaching() returns false, and tells the listeners,
                    // as onPostExecute does not run for a cancelled task.
                    cancel(true);
                    localFileState.loadingFailedWithError = true;
                    for (AdListener l : listeners)
                        l.onAdCachingFailed(LinearVideoAd.this);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL downloadUrl = new URL(url);
                URLConnection connection = downloadUrl.openConnection();
                // A connect or read stall longer than 15 seconds throws, and the catch below
                // treats that as a failed download.
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                connection.connect();

                // getContentLength() gives -1 when no length is sent; 3 MiB is then used only as
                // the progress divisor, so larger files hit the 0.99 cap early.
                int fileLength = connection.getContentLength();
                if (fileLength == -1)
                    fileLength = 3 * 1024 * 1024;

                input = new BufferedInputStream(connection.getInputStream());
                output = new BufferedOutputStream(new FileOutputStream(state.cacheFile), 8096);

                // Records the length used for progress, which may be the fallback, in the
                // CacheList entry.
                if (info != null) info.setContentSize(fileLength);

                byte data[] = new byte[8096];
                long total = 0;
                int count, readCount = 0;
                while ((count = input.read(data)) != -1) {
                    // Checked once per chunk; the chunk just read is not written once the task is
                    // cancelled.
                    if (isCancelled()) break;
                    total += count;
                    readCount++;
                    // Publishes on every 100th read. For example, 1,572,864 bytes of a
                    // 3,145,728-byte length gives 0.5. min() keeps each value at or below 0.99, so
                    // only the final call reports 1.
                    if (readCount % 100 == 0)
                        publishProgress(Math.min(0.99f, (float) total / (float) fileLength));
                    output.write(data, 0, count);
                }

                // Also reached after a cancel break, but AsyncTask does not deliver progress for a
                // cancelled task.
                publishProgress(1f);

            } catch (Exception e) {
                // Any failure marks the captured state failed and removes the partial file, so
                // onPostExecute reports onAdCachingFailed.
                AdsLog.e("Failed to cache video from " + url, e);
                if (state != null) {
                    state.loadingFailedWithError = true;
                    state.cacheFile.delete();
                }
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception ignore) {
                }

                // The CacheList entry is marked complete whether the download succeeded, failed or
                // was cancelled.
                if (info != null)
                    info.setComplete(true);

                // A cancelled download drops its file and clears its state if still current, so
                // isCached() and isCaching() both return false; a newer download's state stays.
                if (isCancelled()) {
                    if (state != null) {
                        state.cacheFile.delete();
                        if (localFileState == state) localFileState = null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // The state may already be cleared by cancelCaching(), or replaced by a new cache().
            if (localFileState != null && localFileState == state) {
                AdsLog.v("Video download progress: " + values[0]);
                localFileState.loadingProgress = values[0];
                for (AdListener l : listeners)
                    l.onAdCacheProgress(LinearVideoAd.this, localFileState.loadingProgress);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs only for tasks that were not cancelled, and reads the current field rather than
            // the captured state.
            if (localFileState != null) {
                localFileState.activeDownloadTask = null;
                if (localFileState.loadingFailedWithError) {
                    AdsLog.e("Video caching error");
                    // Iterates a copy so a listener that removes itself during the callback does
                    // not disturb the loop.
                    List<AdListener> tmpList = new ArrayList<AdListener>(listeners);
                    for (AdListener l : tmpList)
                        l.onAdCachingFailed(LinearVideoAd.this);
                } else {
                    AdsLog.d("Video caching complete");
                    localFileState.loadingFinished = true;
                    List<AdListener> tmpList = new ArrayList<AdListener>(listeners);
                    for (AdListener l : tmpList)
                        l.onAdCached(LinearVideoAd.this);
                }
            }
        }
    }

    /**
     * The media file is chosen at once, so the Linear must already hold at least one media file.
     */
    LinearVideoAd(Linear vastLinear, List<VASTImpression> vastImpressions, List<TrackingEvent> vastEvents, VideoClick vastVideoClick) {
        this.linear = vastLinear;
        this.vastImpressions = vastImpressions;
        this.trackingEvents = vastEvents;
        this.videoClick = vastVideoClick;
        this.mediaFile = selectBestMediaFile();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a byte 1 comes before each
     * non-null list, and a byte 0 stands for null.
     */
    private LinearVideoAd(Parcel in) {
        linear = (Linear) in.readValue(Linear.class.getClassLoader());
        if (in.readByte() == 1) {
            vastImpressions = new ArrayList<VASTImpression>();
            in.readList(vastImpressions, VASTImpression.class.getClassLoader());
        } else {
            vastImpressions = null;
        }
        if (in.readByte() == 1) {
            trackingEvents = new ArrayList<TrackingEvent>();
            in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
        } else {
            trackingEvents = null;
        }
        videoClick = (VideoClick) in.readValue(VideoClick.class.getClassLoader());
        mediaFile = (MediaFile) in.readValue(MediaFile.class.getClassLoader());
        // Only a finished cache is written, so the restored state is complete, at progress 1, with
        // no download task.
        if (in.readByte() != 0) {
            localFileState = new LocalFileState();
            localFileState.cacheFile = new File(in.readString());
            localFileState.loadingFinished = true;
            localFileState.loadingProgress = 1f;
        }
        impressionReported = in.readByte() != 0;
        requestHash = in.readInt();
    }

    private MediaFile selectBestMediaFile() {
        // Takes the first media file; an empty list makes get(0) throw.
        return linear.getMediaFiles().get(0);
    }

    @Override
    public float getCachingProgress() {
        return localFileState != null ? localFileState.loadingProgress : 0f;
    }

    @Override
    public boolean isCaching() {
        return localFileState != null && !localFileState.loadingFinished && !localFileState.loadingFailedWithError;
    }

    @Override
    public boolean isCached() {
        return localFileState != null && localFileState.loadingFinished;
    }

    @Override
    public void cache() {
        // Does nothing while any state exists, including a failed one, so repeated calls never
        // start a second download.
        if (localFileState == null) {
            File cacheFile = getUniqueFile();
            if (cacheFile == null) {
                AdsLog.w("Cannot cache video ad: check that sd card is writable and you've declared WRITE_EXTERNAL_STORAGE permission");
                // Posting to the current thread's Looper delivers the failure after cache()
                // returns, like the asynchronous download path.
                new Handler().post(new Runnable() {
                    public void run() {
                        for (AdListener l : listeners)
                            l.onAdCachingFailed(LinearVideoAd.this);
                    }
                });
                return;
            }
            AdsLog.d("Caching video from " + mediaFile.getUrl() + " to " + cacheFile.getAbsolutePath());
            localFileState = new LocalFileState();
            localFileState.cacheFile = cacheFile;
            // The state is assigned before the task is built, so the task's captured state field
            // refers to this new state.
            localFileState.activeDownloadTask = new DownloadTask(mediaFile.getUrl());
            localFileState.activeDownloadTask.execute();
        }
    }

    @Override
    public void cancelCaching() {
        if (localFileState != null) {
            AdsLog.d("Cancelling video ad caching");
            // Acts only while a download is running; once onPostExecute clears the task, the
            // cached file and state are kept.
            if (localFileState.activeDownloadTask != null) {
                // Clearing the state here makes isCaching() and isCached() false at once;
                // doInBackground's finally also deletes the file after it stops.
                localFileState.activeDownloadTask.cancel(true);
                localFileState.activeDownloadTask = null;
                localFileState.cacheFile.delete();
                localFileState = null;
            }
        }
    }

    @Override
    public int canSkipAfter() {
        return (int) linear.canSkipAfter();
    }

    @Override
    protected int getDuration() {
        return (int) linear.getDuration();
    }

    @Override
    protected String getUri() {
        // The order matters: a partial file is served through the local web server, a finished
        // file by path, and otherwise the remote media URL is used.
        if (isCaching()) {
            SimpleWebServer.launchIfNotRunning();
            return SimpleWebServer.getUrl(localFileState.cacheFile);
        } else if (isCached()) {
            return localFileState.cacheFile.getAbsolutePath();
        } else {
            return mediaFile.getUrl();
        }
    }

    @Override
    void setRequestHashCode(int hashCode) {
        this.requestHash = hashCode;
    }

    @Override
    int getRequestHashCode() {
        return requestHash;
    }

    @Override
    protected void onImpression() {
        if (!impressionReported) {
            impressionReported = true;
            // All impression URLs are queued, and forceSend() is called after each one rather than
            // once at the end.
            for (VASTImpression impression : vastImpressions) {
                AdsLog.v("Reporting impression: " + impression.getUrl());
                EventsTracker.getInstance().addEvent(impression.getUrl());
                EventsTracker.getInstance().forceSend();
            }
        }
    }

    @Override
    protected boolean onClick(Context context) {
        // Returns false when there is no click-through URL or when opening it throws. In the
        // second case, no click tracking URLs are queued.
        if (videoClick != null && !TextUtils.isEmpty(videoClick.getClickThroughUrl())) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoClick.getClickThroughUrl()));
                context.startActivity(browserIntent);
                for (String trackingUrl : videoClick.getClickTrackingUrls()) {
                    AdsLog.v("Reporting click event: " + trackingUrl);
                    EventsTracker.getInstance().addEvent(trackingUrl);
                }
                // After a click, the cached ad for this request is dropped from AdsCache.
                AdsCache.getInstance().deleteCache(requestHash);
                return true;
            } catch (Exception e) {
                AdsLog.e("Cannot proceed click event", e);
            }
        }
        return false;
    }

    @Override
    protected void onSkip() {
        for (TrackingEvent event : trackingEvents) {
            // Only SKIP events are sent here, and setReported() keeps a repeated skip from queuing
            // them again.
            if (event.getEvent() == TrackingEvent.Event.SKIP && !event.isReported()) {
                AdsLog.v("Reporting skip event: " + event.getUrl());
                EventsTracker.getInstance().addEvent(event.getUrl());
                event.setReported(true);
            }
        }
    }

    @Override
    protected String getClickThroughUrl() {
        return videoClick != null ? videoClick.getClickThroughUrl() : null;
    }

    @Override
    public void reportEvents(long currentPosition) {
        boolean requiresForceSend = false;
        for (TrackingEvent event : trackingEvents) {
            // Each unreported event that isAfterTime() matches for this duration and position is
            // queued once and then marked.
            if (!event.isReported() && event.isAfterTime(getDuration(), currentPosition)) {
                AdsLog.v("Reporting video ad event " + event);
                event.setReported(true);
                EventsTracker.getInstance().addEvent(event.getUrl());
                if (event.getEvent() == TrackingEvent.Event.START)
                    requiresForceSend = true;
            }
        }
        // A single forceSend() after the loop, and only when a START event was among those queued.
        if (requiresForceSend) EventsTracker.getInstance().forceSend();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(linear);
        if (vastImpressions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(vastImpressions);
        }
        if (trackingEvents == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(trackingEvents);
        }
        dest.writeValue(videoClick);
        dest.writeValue(mediaFile);
        // An unfinished or failed download is not parcelled, so the restored ad has no cache
        // state.
        if (localFileState != null && localFileState.loadingFinished) {
            dest.writeByte((byte) 1);
            dest.writeString(localFileState.cacheFile.getAbsolutePath());
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeByte((byte) (impressionReported ? 1 : 0));
        dest.writeInt(requestHash);
    }

    /**
     * Parcelable creator required by Android, delegating to the private Parcel constructor.
     */
    public static final Parcelable.Creator<LinearVideoAd> CREATOR = new Parcelable.Creator<LinearVideoAd>() {
        public LinearVideoAd createFromParcel(Parcel in) {
            return new LinearVideoAd(in);
        }

        public LinearVideoAd[] newArray(int size) {
            return new LinearVideoAd[size];
        }
    };
}
