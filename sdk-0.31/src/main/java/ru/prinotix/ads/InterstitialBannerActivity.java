package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.prinotix.ads.openrtb.BannerSlot;

/**
 * Activity for displaying banner ads in interstitial mode.
 * It is not required to use this activity, use any kind of Views in any kind of Activities as well.
 * This activity displays loading indicator while ad is being loaded.
 * It closes when the ad is clicked or fails to load.
 * While the ad is loading, the back button is ignored during the first 10 seconds.
 */
public class InterstitialBannerActivity extends Activity {

    public static final String INTENT_PARAM_AD_REQUEST = "ad_request";
    public static final String INTENT_PARAM_AD = "ad";

    /**
     * Fetches and displays a banner ad.
     * @param packageContext Context to launch activity on.
     */
    public static void show(Context packageContext) {
        Intent i = new Intent(packageContext, InterstitialBannerActivity.class);
        packageContext.startActivity(i);
    }

    /**
     * Sends passed request to server and displays the received ad.
     * If request doesn't contain exactly 1 banner slot, IllegalArgumentException will be thrown.
     * @param packageContext Context to launch activity on.
     * @param request Ad request with single banner slot.
     * @throws IllegalArgumentException if request doesn't contain exactly 1 banner slot
     */

    public static void show(Context packageContext, AdRequest request) throws IllegalArgumentException {
        // The count is checked first so that get(0) below is valid. An empty slot list is rejected
        // here.
        if (request.getSlots().size() != 1)
            throw new IllegalArgumentException("Request must contain exactly 1 slot. Perform request manually and call showAd(Ad)");

        if (!(request.getSlots().get(0) instanceof BannerSlot))
            throw new IllegalArgumentException("Request must contain BannerSlot, not " + request.getSlots().get(0).getClass().getSimpleName());

        Intent i = new Intent(packageContext, InterstitialBannerActivity.class);
        // The request travels as a parcelable extra and is read back in onCreate.
        i.putExtra(INTENT_PARAM_AD_REQUEST, request);
        packageContext.startActivity(i);
    }

    /**
     * Displays passed ad.
     * @param packageContext Context to launch activity on.
     * @param ad Ad to display
     * @throws IllegalArgumentException if ad is not of type BannerAd
     */
    public static void show(Context packageContext, Ad ad) throws IllegalArgumentException {
        if (!(ad instanceof BannerAd))
            throw new IllegalArgumentException(InterstitialBannerActivity.class.getSimpleName() + " expects BannerAd, " + ad.getClass().getSimpleName() + " passed");

        Intent i = new Intent(packageContext, InterstitialBannerActivity.class);
        i.putExtra(INTENT_PARAM_AD, ad);
        packageContext.startActivity(i);
    }

    private BannerAdView bannerView;
    private ProgressBar loadingIndicator;
    private long launchTime;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(android.R.color.background_dark);
        setContentView(root);

        bannerView = new BannerAdView(this);

        bannerView.setBannerAdViewListener(adViewListener);
        // The banner stays hidden until onBannerDisplayed, so a half-loaded ad is not shown.
        bannerView.setVisibility(View.INVISIBLE);
        root.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        loadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(loadingIndicator, params);
        loadingIndicator.setVisibility(View.INVISIBLE);

        Intent i = getIntent();
        // If both extras are present, the request wins over the ad. With neither extra, the view
        // loads an ad on its own.
        if (i.hasExtra(INTENT_PARAM_AD_REQUEST)) {
            AdRequest request = i.getParcelableExtra(INTENT_PARAM_AD_REQUEST);
            bannerView.showAd(request);
        }
        else if (i.hasExtra(INTENT_PARAM_AD)) {
            Ad ad = i.getParcelableExtra(INTENT_PARAM_AD);
            bannerView.showAd(ad);
        }
        else
            bannerView.showAd();
        // launchTime starts the window during which back is ignored. onLoadingStarted does not
        // reset it.
        loading = true;
        launchTime = System.currentTimeMillis();
    }

    private BannerAdView.BannerAdViewListener adViewListener = new BannerAdView.BannerAdViewListener() {
        @Override
        public void onLoadingStarted(BannerAdView view) {
            bannerView.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loading = true;
        }

        @Override
        public void onLoadingFailed(BannerAdView view, String errorDescription) {
            // A failed load closes the activity instead of leaving an empty screen.
            loading = false;
            finish();
        }

        @Override
        public void onBannerDisplayed(BannerAdView view) {
            loading = false;
            bannerView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onBannerClicked(BannerAdView view, String url) {
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        if (loading) {
            long now = System.currentTimeMillis();
            if (now - launchTime > 10000) //back is ignored for the first 10 seconds of loading
                super.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

}
