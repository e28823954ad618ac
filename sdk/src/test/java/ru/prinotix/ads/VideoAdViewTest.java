package ru.prinotix.ads;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;
import ru.prinotix.ads.resources.Drawables;
import ru.prinotix.ads.resources.Strings;

/** VideoAdView as a host app uses it; the test plays the MediaPlayer's part. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdViewTest {

    /**
     * A fresh server per test instance; setUp starts it and tearDown stops it.
     */
    private final StandInAdServer server = new StandInAdServer();
    /**
     * Listener callbacks in the order they came, shared by all views the test makes.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The cache singleton outlives the application as well, so its flag is reset before the
        // SDK initializes again.
        Sdk.set(AdsCache.class, AdsCache.INSTANCE, "initialized", false);
        Sdk.initialize();
        server.start();
        AdRequest.customUrl = server.getBidUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that no later test reaches a server that has stopped.
        AdRequest.customUrl = null;
    }

    private VideoAdView videoAdView() {
        VideoAdView view = new VideoAdView(activity);
        // A proxy records each callback's name. For onVideoClicked the second argument is added,
        // which the test checks to be the landing URL; the proxy returns whatever calls.add gives
        // back, which matters only for methods that are not void.
        view.setVideoAdViewListener((VideoAdView.VideoAdViewListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {VideoAdView.VideoAdViewListener.class},
                (proxy, method, args) -> calls.add(method.getName() + (method.getName().equals("onVideoClicked") ? " " + args[1] : ""))));
        return view;
    }

    /** Waits for the ad, then the player is prepared and shows its first frame. */
    private VideoView play(VideoAdView view) throws Exception {
        // The ad is loaded in the background; await keeps the looper running until the view has
        // it.
        Sdk.await(() -> view.getAd() != null);
        VideoView video = getField(view, "videoView");
        // A null MediaPlayer is passed, so the view has to cope with null in these callbacks.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The info listener is kept privately inside VideoView, so it is read from mOnInfoListener
        // by reflection.
        MediaPlayer.OnInfoListener info = getField(video, "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return video;
    }

    private static void at(VideoView video, int positionMs) {
        video.seekTo(positionMs);
        // Idling 250 ms of looper time runs the view's position-driven updates after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private void assertTracked(String placement, String... events) throws Exception {
        for (String event : events) {
            // Each event must appear as /track/<event>? with a placement suffix; ads requested
            // with no placement match an empty one.
            Sdk.await(() -> server.getHits().stream().anyMatch(
                    hit -> hit.startsWith("/track/" + event + "?") && hit.endsWith("placement=" + placement)));
        }
    }

    private void assertCalls(String... expected) {
        // Calls are cleared after each check, so the next phase starts from an empty list.
        assertEquals(Arrays.asList(expected), calls);
        calls.clear();
    }

    @Test
    public void showAdPlaysVastVideoWithItsControlsAndTracking() throws Exception {
        // Set before the view is built, so the progress drawable takes the RED appearance's
        // colour.
        AdsManager.getInstance().setGlobalAppearance(Appearance.RED);
        VideoAdView view = videoAdView();
        activity.setContentView(view);
        view.showAd();
        VideoView video = play(view);
        ProgressBar timeBar = getField(view, "timeBar");
        ClipDrawable progress = (ClipDrawable) timeBar.getProgressDrawable();
        assertEquals(0xFFFF3333, ((ShapeDrawable) progress.getDrawable()).getPaint().getColor());
        TextView skipAfter = getField(view, "skipAfter");
        View skip = getField(view, "skipButton");
        // At 1 s of a 10 s bar the countdown reads 0:04, which puts the skip point at 5 s; until
        // then the countdown shows and the skip button stays hidden.
        at(video, 1000);
        assertEquals(VISIBLE, timeBar.getVisibility());
        assertEquals(10000, timeBar.getMax());
        assertEquals(1000, timeBar.getProgress());
        assertEquals(VISIBLE, ((View) getField(view, "adTitle")).getVisibility());
        assertEquals("Host skip in 0:04", skipAfter.getText().toString());
        assertEquals(VISIBLE, skipAfter.getVisibility());
        assertEquals(INVISIBLE, skip.getVisibility());

        // A pause and resume pair must bring the player back to the same position.
        view.onPause();
        view.onResume();
        assertEquals(1000, video.getCurrentPosition());
        // The saved state goes through a real Parcel, so it must survive being written and read
        // back and must carry the media URI to a new view.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(view.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        VideoAdView restored = new VideoAdView(activity);
        restored.onRestoreInstanceState(parcel.readParcelable(VideoAdView.class.getClassLoader()));
        assertEquals(server.getBaseUrl() + "/media/video.mp4",
                shadowOf((VideoView) getField(restored, "videoView")).getVideoURIString());

        // Past the skip point the button and the countdown trade visibility.
        at(video, 8000);
        assertEquals(VISIBLE, skip.getVisibility());
        assertEquals(INVISIBLE, skipAfter.getVisibility());
        // Completion finishes the ad, and every quartile event must have reached the server by
        // then.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTracked("", "impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete");
        assertCalls("onLoadingStarted", "onVideoReady", "onVideoStarted", "onVideoFinished");

        AdRequest wrapped = new AdRequest();
        wrapped.addSlot(AdRequest.AdType.VIDEO, 640, 360, StandInAdServer.WRAPPER_PLACEMENT);
        view.showAd(wrapped);
        at(play(view), 6000);
        // Skipping at 6 s, past the 5 s skip point, must end with onVideoSkipped and a skip hit,
        // not a completion.
        skip.performClick();
        assertTracked("wrapper", "wrapperImpression", "impression", "wrapperStart", "start", "skip");
        assertCalls("onLoadingStarted", "onVideoReady", "onVideoStarted", "onVideoSkipped");

        // A third ad is shown on the same view: reuse must reset its state.
        view.showAd();
        play(view);
        ((View) getField(view, "subcontainer")).performClick();
        // A click on the video area starts an activity for the landing URL, is tracked, stops
        // playback and reports the URL to the listener.
        assertEquals(server.getBaseUrl() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTracked("", "click");
        assertCalls("onLoadingStarted", "onVideoReady", "onVideoStarted", "onVideoClicked " + server.getBaseUrl() + "/landing");
        assertFalse(view.isPlaying());
    }

    private static LinearVideoAd videoAd() throws Exception {
        AdRequest request = new AdRequest(AdRequest.AdType.VIDEO, 640, 360);
        // start runs in the background, so the result is read only after isFinished.
        request.start();
        Sdk.await(request::isFinished);
        return (LinearVideoAd) request.getAd();
    }

    @Test
    public void adBeingCachedStreamsThroughLocalServerThenPlaysFromItsFile() throws Exception {
        LinearVideoAd ad = videoAd();
        List<Float> progress = new ArrayList<>();
        ad.addAdListener(new Ad.AdListener() {
            // The listener records each progress value and -1 for a failure, so a single list
            // shows both the order and any failure.
            public void onAdCacheProgress(Ad adModel, float value) {
                progress.add(value);
            }

            public void onAdCached(Ad adModel) {
            }

            public void onAdCachingFailed(Ad adModel) {
                progress.add(-1f);
            }
        });
        VideoAdView view = videoAdView();
        // showAd comes right after cache(), while the download still runs.
        ad.cache();
        view.showAd(ad);
        VideoView video = getField(view, "videoView");
        String streamed = shadowOf(video).getVideoURIString();
        assertTrue(streamed, streamed.startsWith("http://127.0.0.1:") && !streamed.startsWith(server.getBaseUrl()));
        byte[] media = read(server.getBaseUrl() + "/media/video.mp4");
        // The proxy must give the same bytes as the server itself.
        assertArrayEquals(media, read(streamed));

        Sdk.await(ad::isCached);
        // Only the final progress of 1 is reported in this run, and no failure.
        assertEquals(Arrays.asList(1f), progress);
        view.showAd(ad);
        // Once cached, showing the ad again plays the file directly from the SDK's cache
        // directory.
        File file = new File(shadowOf(video).getVideoURIString());
        assertEquals(media.length, file.length());
        assertTrue(file.getPath(), file.getPath().startsWith(AdsManager.getInstance().getCacheDir().getPath()));
        // None of this process's open file descriptors may point at the cached file, so the
        // download and the proxy have closed it. This needs /proc, so it only runs on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("still open", file.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test
    public void cachingAgainWhileTheCancelledDownloadStillRuns() throws Exception {
        LinearVideoAd ad = videoAd();
        AtomicBoolean first = new AtomicBoolean(true);
        Semaphore held = new Semaphore(0);
        Semaphore release = new Semaphore(0);
        // The first media download waits here, on its way to the stand-in, until released.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // getAndSet lets only the first .mp4 request block; the second download passes
                // through at once.
                if (uri.getPath().endsWith(".mp4") && first.getAndSet(false)) {
                    // Tells the test the first download is now held inside its request.
                    held.release();
                    release.acquireUninterruptibly();
                }
                // With no cached response the connection goes on to the network as normal.
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            // Cancelling and caching again both happen while the first download is still held, so
            // the two downloads overlap.
            ad.cache();
            held.acquire();
            ad.cancelCaching();
            ad.cache();
            release.release();
            Sdk.await(ad::isCached);
        } finally {
            // The default ResponseCache is global to the JVM, so it is reset even when the test
            // fails.
            ResponseCache.setDefault(null);
        }
        // The finished file's length is checked, so a file that both downloads had written into
        // would show up here.
        assertEquals(512, new File(ad.getUri()).length());
    }

    private static byte[] read(String url) throws Exception {
        // A plain URL stream, so the bytes come from whichever server the URL names.
        try (InputStream input = new URL(url).openStream()) {
            return input.readAllBytes();
        }
    }

    @Test
    public void hostResourcesOverrideTextsAndImages() {
        // CUSTOM takes texts and drawables from the host app's resources when they exist.
        AdsManager.getInstance().setGlobalAppearance(Appearance.CUSTOM);
        VideoAdView view = videoAdView();
        TextView skip = getField(view, "skipButton");
        assertEquals("Host skip", skip.getText().toString());
        assertEquals("Host ad", ((TextView) getField(view, "adTitle")).getText().toString());
        // The countdown format is kept raw, with %s filled in later, as in the earlier "Host skip
        // in 0:04".
        assertEquals("Host skip in %s", getField(view, "skipAfterFormat"));
        assertEquals(0xff0000ff, ((ColorDrawable) skip.getBackground()).getColor());
        ProgressBar timeBar = getField(view, "timeBar");
        assertEquals(0xffff0000, ((ColorDrawable) timeBar.getProgressDrawable()).getColor());
        assertEquals("Host skip", Strings.SKIP.getString(activity));
        // No host override exists for this string, so the SDK's own text is used.
        assertEquals("Failed to save image", Strings.DOWNLOAD_FAILED.getString(activity));
        assertEquals(0xff00ff00, ((ColorDrawable) Drawables.CLOSE_BUTTON.getDrawable(activity)).getColor());
    }
}
