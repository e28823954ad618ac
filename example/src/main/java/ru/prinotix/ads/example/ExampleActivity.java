/*
 * Wires one screen's ads to logging. onCreate initializes the SDK, inflates the layout and gives
 * the banner and the video listeners that only log. On first creation it also asks each ad to show
 * and preloads an interstitial that is shown as soon as it is ready. The activity's onResume,
 * onPause and onDestroy are forwarded to the ad views, so their state follows the screen's.
 */
package ru.prinotix.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import ru.prinotix.ads.Ad;
import ru.prinotix.ads.AdsManager;
import ru.prinotix.ads.BannerAdView;
import ru.prinotix.ads.ErrorType;
import ru.prinotix.ads.InterstitialBannerActivity;
import ru.prinotix.ads.Testing;
import ru.prinotix.ads.VideoAdView;

/**
 * A host app's screen: a banner and a video from its layout, an interstitial, and a creative from
 * its assets. Every listener call is logged.
 */
public class ExampleActivity extends Activity {

    /**
     * One tag for every line the listeners write, so all of the example's output can be filtered
     * by it in logcat.
     */
    static final String TAG = "PrinoTixExample";

    private BannerAdView banner;
    private VideoAdView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the SDK is initialized before the layout inflates the
        // banner and video views.
        AdsManager.getInstance().initialize(this, true, Log.INFO);
        setContentView(R.layout.activity_example);

        banner = (BannerAdView) findViewById(R.id.banner);
        banner.setBannerAdViewListener(new BannerAdView.BannerAdViewListener() {
            public void onLoadingStarted(BannerAdView view) {
                Log.i(TAG, "banner: loading started");
            }

            public void onLoadingFailed(BannerAdView view, ErrorType errorType, String errorDescription) {
                Log.i(TAG, "banner: loading failed, " + errorType + ": " + errorDescription);
            }

            public void onBannerDisplayed(BannerAdView view) {
                Log.i(TAG, "banner: displayed");
            }

            public void onBannerClicked(BannerAdView view, String url) {
                Log.i(TAG, "banner: clicked, " + url);
            }
        });

        video = (VideoAdView) findViewById(R.id.video);
        video.setVideoAdViewListener(new VideoAdView.VideoAdViewListener() {
            public void onLoadingStarted(VideoAdView view) {
                Log.i(TAG, "video: loading started");
            }

            public void onLoadingFailed(VideoAdView view, String error) {
                Log.i(TAG, "video: loading failed, " + error);
            }

            public void onVideoReady(VideoAdView view) {
                Log.i(TAG, "video: ready");
            }

            public void onVideoStarted(VideoAdView view) {
                Log.i(TAG, "video: started");
            }

            public void onVideoSkipped(VideoAdView view) {
                Log.i(TAG, "video: skipped");
            }

            public void onVideoFailed(VideoAdView view, String error) {
                Log.i(TAG, "video: failed, " + error);
            }

            public void onVideoClicked(VideoAdView view, String url) {
                Log.i(TAG, "video: clicked, " + url);
            }

            public void onVideoFinished(VideoAdView view) {
                Log.i(TAG, "video: finished");
            }

            public void onVideoInterrupted(VideoAdView view) {
                Log.i(TAG, "video: interrupted");
            }
        });

        // Ads are requested only on first creation. After a rotation or other recreation the state
        // is restored, and no second banner, video or interstitial is requested.
        if (savedInstanceState == null) {
            banner.showAd();
            video.showAd();
            // The interstitial is not shown here but in onInterstitialAdReady, once preload has an
            // Ad. ExampleActivity.this is needed there because inside the listener, this is the
            // listener.
            InterstitialBannerActivity.preload("example_interstitial", new InterstitialBannerActivity.OnPreloadListener() {
                public void onInterstitialAdReady(Ad ad) {
                    Log.i(TAG, "interstitial: ready, showing it");
                    InterstitialBannerActivity.show(ExampleActivity.this, ad);
                }

                public void onInterstitialAdFailed(ErrorType errorType, String errorDescription) {
                    Log.i(TAG, "interstitial: failed, " + errorType + ": " + errorDescription);
                }
            });
            try {
                // Reads creative.html from the app's assets. Any failure, such as a missing file,
                // is only logged with its message, so onCreate carries on.
                Testing.createBannerAd(this, "creative.html");
                Log.i(TAG, "assets creative: read");
            } catch (Exception e) {
                Log.i(TAG, "assets creative: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad views are resumed after the activity and paused before it, mirroring the order of
        // the activity's own lifecycle calls.
        banner.onResume();
        video.onResume();
    }

    @Override
    protected void onPause() {
        banner.onPause();
        video.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        banner.onDestroy();
        super.onDestroy();
    }
}
