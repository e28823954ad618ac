/*
 * Drives the example activity end to end in one test, with ad requests pointed at a local
 * StandInAdServer. Where Robolectric does nothing on its own, the test plays the platform's part
 * by hand: it finishes web view page loads, starts the interstitial activity from the intent that
 * was recorded, and fires the video player's prepared, rendering and completion callbacks. The
 * helpers idle and finishPageLoads poll in bounded loops, so a missing event ends the waiting
 * instead of hanging the test. The server's hits are printed at the end, and the server is stopped
 * in every case.
 */
package ru.prinotix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import adserver.StandInAdServer;
import ru.prinotix.ads.example.ExampleActivity;
import ru.prinotix.ads.example.R;

/**
 * Runs the example app under Robolectric against the stand-in ad server, doing only the host's
 * part (pages loaded, video prepared and finished), and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, both the SDK's and the example's, to the console.
        ShadowLog.stream = System.out;
        StandInAdServer server = new StandInAdServer();
        server.start();
        try {
            // Set before the activity is built, because its onCreate already starts the ad
            // requests.
            AdRequest.customUrl = server.getBidUrl();
            Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            // The banner and the interstitial each load their creative into a web view.
            finishPageLoads(2);
            Intent interstitial = null;
            // Robolectric records started activities instead of launching them. The interstitial
            // intent is therefore polled for, up to 100 rounds, and the activity is then built
            // from it.
            for (int i = 0; i < 100 && interstitial == null; i++) {
                idle();
                interstitial = shadowOf(activity).getNextStartedActivity();
            }
            if (interstitial != null) {
                Robolectric.buildActivity(InterstitialBannerActivity.class, interstitial).setup();
                idle();
            }
            // The video: the player is prepared, shows its first frame, plays to its end.
            VideoAdView video = activity.findViewById(R.id.video);
            for (int i = 0; i < 500 && video.getAd() == null; i++) {
                idle();
            }
            // The player is a private field, reached by reflection. Its listeners are fired
            // directly because the shadow VideoView never prepares or renders media by itself.
            VideoView player = ReflectionHelpers.getField(video, "videoView");
            shadowOf(player).getOnPreparedListener().onPrepared(null);
            MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(player, "mOnInfoListener");
            info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            // Ten steps from 1 s to 10 s. Each step moves the player's position and lets 250 ms of
            // main-looper time pass, so tasks posted with a delay become due.
            for (int position = 1000; position <= 10000; position += 1000) {
                player.seekTo(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            shadowOf(player).getOnCompletionListener().onCompletion(null);
            // Polls until the server has recorded a hit on /track/complete, or until 100 rounds
            // have passed.
            for (int i = 0; i < 100 && server.awaitHit("/track/complete", 0) == null; i++) {
                idle();
            }

            System.out.println("Hits on the stand-in ad server:");
            for (String hit : server.getHits()) {
                System.out.println("  " + hit);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs what is due on the main looper, giving background requests a moment. */
    private static void idle() throws InterruptedException {
        // Runs only what is due now on the paused main looper. The 20 ms sleep gives background
        // request threads time to post their results for the next round.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** The host's part: once the SDK loads that many creative pages, they finish loading. */
    private static void finishPageLoads(int count) throws InterruptedException {
        // Waits up to 500 rounds, about ten seconds of sleeps, for count web views to reach
        // LOADING. If fewer appear, only those are finished.
        for (int i = 0; i < 500 && loading().size() < count; i++) {
            idle();
        }
        for (WebView webView : loading()) {
            // Robolectric web views load nothing, so the SDK's WebViewClient is told by hand that
            // the page finished.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        }
        idle();
    }

    private static List<WebView> loading() {
        List<WebView> webViews = new ArrayList<>();
        // Only module ids 1 to 19 are scanned. getInstance gives null for an id that has no
        // module.
        for (int id = 1; id < 20; id++) {
            SharedBannerModule module = SharedBannerModule.getInstance(id);
            if (module != null && module.getWebViewState() == SharedBannerModule.WebViewState.LOADING) {
                webViews.add(module.getWebView());
            }
        }
        return webViews;
    }
}
