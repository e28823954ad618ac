/*
 * Preloads an interstitial through InterstitialBannerActivity.preload, which sends a bid request
 * and loads the creative into a web view not yet on screen. The ad is then shown from a plain host
 * activity. Robolectric only records the started intent, so show() builds
 * InterstitialBannerActivity from that intent. The preload listener's callbacks go into calls, and
 * page loading, bridge calls and hit waits reuse BannerAdViewTest's helpers.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;

/** An interstitial preloaded from the stand-in ad server, shown, and closed. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final StandInAdServer server = new StandInAdServer();
    /**
     * Belongs to the test instance; the preload listener below writes here.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        Sdk.initialize();
        server.start();
        AdRequest.customUrl = server.getBidUrl();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdRequest.customUrl = null;
        server.stop();
    }

    private final InterstitialBannerActivity.OnPreloadListener listener = new InterstitialBannerActivity.OnPreloadListener() {
        public void onInterstitialAdReady(Ad ad) { calls.add("ready"); }
        public void onInterstitialAdFailed(ErrorType type, String description) { calls.add("failed " + type); }
    };

    /** Preloads an interstitial, playing the page load of its hidden web view. */
    private BannerAd preload(String placementId) throws Exception {
        AdRequest request = new AdRequest();
        InterstitialBannerActivity.preload(request, placementId, listener);
        // The ad is set on the request before its page loads. ready comes only after playPage
        // fires onPageFinished.
        Sdk.await(() -> request.isFinished() && request.getAd() != null);
        BannerAd ad = (BannerAd) request.getAd();
        BannerAdViewTest.playPage(ad.getSharedModule().getWebView());
        Sdk.await(() -> calls.contains("ready"));
        return ad;
    }

    private InterstitialBannerActivity show(Ad ad) {
        InterstitialBannerActivity.show(host, ad);
        // The intent that InterstitialBannerActivity.show started from the host.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialBannerActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search returning the first view with a click listener. The first test takes that
     * as the close button, so a clickable view earlier in the tree would be picked instead.
     */
    private static View findClickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findClickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void preloadedInterstitialShowsFullScreenAndClosesWithItsCloseButton() throws Exception {
        BannerAd ad = preload("inter1");

        InterstitialBannerActivity activity = show(ad);
        // The impression hit, for imp 1 of inter1, comes once the ad is shown.
        BannerAdViewTest.awaitHit(server, "/track/nurl?imp=1&placement=inter1");
        // Shown in an interstitial, the ad's MRAID engine reports INTERSTITIAL as its placement
        // type.
        assertEquals(MraidEngine.PlacementType.INTERSTITIAL, ad.getSharedModule().getMraidEngine().getPlacementType());
        View closeButton = findClickable(activity.getWindow().getDecorView());
        closeButton.performClick();

        assertTrue(activity.isFinishing());
        // Closing reports the bid's eventClose URL.
        BannerAdViewTest.awaitHit(server, "/track/eventClose?imp=1&placement=inter1");
        JSONObject slot = new JSONObject(server.getRequests().get(0)).getJSONArray("imp").getJSONObject(0).getJSONObject("banner");
        // The preloaded slot asks for the full screen width in pixels.
        assertEquals(host.getResources().getDisplayMetrics().widthPixels, slot.getInt("w"));
    }

    @Test
    public void interstitialClosesOnClickAndOnFailure() throws Exception {
        // An open from the creative starts the browser from the interstitial activity itself and
        // finishes that activity.
        InterstitialBannerActivity clicked = show(preload("inter1"));
        String landing = server.getBaseUrl() + "/landing";
        BannerAdViewTest.creativeCalls(BannerAdViewTest.findWebView(clicked.getWindow().getDecorView()),
                "mraid://open?url=" + URLEncoder.encode(landing, "UTF-8"));
        Sdk.await(clicked::isFinishing);
        assertEquals(landing, shadowOf(clicked).getNextStartedActivity().getDataString());

        // Built with only HTML and nulls for the other arguments, so no bid stands behind it.
        BannerAd broken = new BannerAd(null, "<html></html>", null);
        InterstitialBannerActivity failed = show(broken);
        ExtendedWebView webView = broken.getSharedModule().getWebView();
        assertFalse(failed.isFinishing());
        // A load error on the shown page finishes the activity at once, with no looper run in
        // between.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "about:blank");
        assertTrue(failed.isFinishing());

        // The overload without an AdRequest. A no-bid placement reaches onInterstitialAdFailed as
        // NO_ADS.
        InterstitialBannerActivity.preload(StandInAdServer.NO_BID_PLACEMENT, listener);
        Sdk.await(() -> calls.contains("failed NO_ADS"));
    }
}
