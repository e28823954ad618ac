/*
 * Runs BannerAdView inside Robolectric activities against a local StandInAdServer. For each test,
 * the server's bid URL replaces the SDK's through the static AdRequest.customUrl. Robolectric's
 * web views never run a page, so after a bid arrives the tests wait for the creative HTML to reach
 * the web view and then fire the client's onPageFinished themselves; only then does the banner
 * report displayed. Listener callbacks go into the static calls list as short strings, and tests
 * compare that sequence with the bodies and hits the server recorded. InterstitialTest reuses the
 * static helpers.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adserver.StandInAdServer;
import ru.prinotix.ads.openrtb.CreativeAttributes;
import ru.prinotix.ads.openrtb.ExpandableDirection;
import ru.prinotix.ads.openrtb.Position;
import ru.prinotix.ads.openrtb.User;

/**
 * A host app's BannerAdView against the stand-in ad server: loading, failures, re-creation, clicks,
 * user events and the Testing helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest {

    /**
     * Static because Robolectric creates HostActivity, and its listener from recorder() must write
     * where the test can read. setUp clears it so each test's order assertions see only its own
     * callbacks.
     */
    static final List<String> calls = new ArrayList<>();
    private final StandInAdServer server = new StandInAdServer();

    /** A host app: its layout (test res/layout/banner_layout.xml) holds the banner and its placement. */
    public static class HostActivity extends Activity {
        BannerAdView banner;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Layout and view id are both looked up by name at run time. If either is missing,
            // getIdentifier returns 0 and onCreate fails before any test logic runs.
            setContentView(getResources().getIdentifier("banner_layout", "layout", getPackageName()));
            banner = (BannerAdView) findViewById(getResources().getIdentifier("banner", "id", getPackageName()));
            // Set here rather than in a test so that the banner of a re-created activity also
            // reports into calls; the recreation test's click check depends on it.
            banner.setBannerAdViewListener(recorder());
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Lifecycle calls are forwarded by hand; the recreation test checks that pausing the
            // activity reached the web view's onPause.
            banner.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            banner.onPause();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // In the recreation test this runs after saveInstanceState, and the same web view is
            // still expected to turn up in the next activity.
            banner.onDestroy();
        }
    }

    /**
     * Failures carry the ErrorType name and clicks carry the URL, so tests can compare exact lists
     * such as started, failed NO_ADS.
     */
    static BannerAdView.BannerAdViewListener recorder() {
        return new BannerAdView.BannerAdViewListener() {
            public void onLoadingStarted(BannerAdView view) { calls.add("started"); }
            public void onLoadingFailed(BannerAdView view, ErrorType type, String description) { calls.add("failed " + type); }
            public void onBannerDisplayed(BannerAdView view) { calls.add("displayed"); }
            public void onBannerClicked(BannerAdView view, String url) { calls.add("clicked " + url); }
        };
    }

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Sdk.initialize();
        server.start();
        // customUrl is static, so it is set per test and put back to null in tearDown; later tests
        // then never send bids to a stopped server.
        AdRequest.customUrl = server.getBidUrl();
    }

    @After
    public void tearDown() {
        AdRequest.customUrl = null;
        server.stop();
    }

    /**
     * Depth-first search returning the first ExtendedWebView in child order, or null while the SDK
     * has not attached one yet; playPage polls on that null.
     */
    static ExtendedWebView findWebView(View view) {
        if (view instanceof ExtendedWebView) {
            return (ExtendedWebView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a plain View and is
        // rechecked on every pass.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ExtendedWebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the SDK to load the creative into its web view, then plays the page's load. */
    static ExtendedWebView playPage(View root) throws Exception {
        // Two waits in turn: first for a web view to appear under root, which happens only after
        // the bid response, then (in the overload) for its HTML to reach loadDataWithBaseURL.
        Sdk.await(() -> findWebView(root) != null);
        return playPage(findWebView(root));
    }

    static ExtendedWebView playPage(ExtendedWebView webView) throws Exception {
        Sdk.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        // Robolectric's web view never loads a page, so the page-finished callback is fired here
        // by hand. It is what lets a banner report displayed and an interstitial report ready.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        return webView;
    }

    /** The creative's mraid.js call, as the page sends it through the ANDROIDMRAID bridge. */
    static void creativeCalls(ExtendedWebView webView, String command) throws Exception {
        // The SDK registers its bridge on the web view under this name, and the shadow hands back
        // the registered object.
        Object bridge = shadowOf(webView).getJavascriptInterface("ANDROIDMRAID");
        java.lang.reflect.Method execute = bridge.getClass().getMethod("executeCommand", String.class);
        // The bridge is held as a plain Object, so its method is found by reflection;
        // setAccessible keeps invoke from failing if the bridge's class is not public.
        execute.setAccessible(true);
        execute.invoke(bridge, command);
    }

    /** The main looper runs meanwhile: EventsTracker starts its next send from there. */
    static void awaitHit(StandInAdServer server, String prefix) throws Exception {
        // Each try waits only 10 on the server, so control keeps returning to Sdk.await between
        // tries. One long awaitHit would hold the main looper still, and the send would never
        // begin.
        Sdk.await(() -> server.awaitHit(prefix, 10) != null);
    }

    private HostActivity showBanner() throws Exception {
        // setup() runs create through visible, so here the banner is laid out with a size before
        // showAd, unlike in the first test.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.banner.showAd();
        playPage(activity.banner);
        Sdk.await(() -> calls.contains("displayed"));
        return activity;
    }

    @Test
    public void bannerFromXmlSendsTargetingShowsTheBidAndReportsTheImpression() throws Exception {
        // Only create() here, so the ad is requested while the banner has no size. The later
        // start, resume and visible calls must still lead to a bid with a width above zero.
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).create();
        BannerAdView banner = controller.get().banner;
        // Slot settings go on the view and end up in imp.banner. User, app content and blocked
        // categories go on the AdRequest passed to showAd.
        banner.setPosition(Position.HEADER);
        banner.setBlockedAttributes(Arrays.asList(CreativeAttributes.AUDIO_AUTO_PLAY));
        banner.setPossibleExpandDirections(Arrays.asList(ExpandableDirection.FULL_SCREEN));
        AdRequest request = new AdRequest();
        request.getUser().setGender(User.Gender.MALE);
        request.getApp().getContent().getProducer().setName("Studio");
        request.setBlockedCategories(Arrays.asList("IAB25"));

        banner.showAd(request); // as in the host's onCreate: the banner has no size yet
        controller.start().resume().visible();
        ExtendedWebView webView = playPage(banner);
        Sdk.await(() -> calls.contains("displayed"));

        // Exactly one start and one display, with no failure in between.
        assertEquals(Arrays.asList("started", "displayed"), calls);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stand-in ad banner1/1"));
        assertTrue(banner.isShowingAd());
        // The impression is reported as a hit on the bid's nurl for imp 1 of banner1.
        awaitHit(server, "/track/nurl?imp=1&placement=banner1");
        // The body of the only bid request sent in this test, as the server received it.
        JSONObject json = new JSONObject(server.getRequests().get(0));
        JSONObject imp = json.getJSONArray("imp").getJSONObject(0);
        assertEquals("banner1", imp.getJSONObject("ext").getString("placement_id"));
        // The test expects Position.HEADER to go out as pos 4, and MALE below as "M".
        assertEquals(4, imp.getJSONObject("banner").getInt("pos"));
        assertTrue(imp.getJSONObject("banner").getInt("w") > 0);
        assertEquals("M", json.getJSONObject("user").getString("gender"));
        assertEquals("Studio", json.getJSONObject("app").getJSONObject("content").getJSONObject("producer").getString("name"));
        assertEquals("IAB25", json.getJSONArray("bcat").getString(0));
    }

    @Test
    public void failedLoadsTellTheirErrorType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code instead of from XML, so its placement can change between the three loads.
        BannerAdView banner = new BannerAdView(activity);
        banner.setBannerAdViewListener(recorder());
        activity.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        banner.setPlacementId(StandInAdServer.NO_BID_PLACEMENT);
        banner.showAd();
        // Each load gives exactly two callbacks, started then failed, so waiting for 2, 4 and 6
        // entries separates the loads.
        Sdk.await(() -> calls.size() == 2);
        banner.setPlacementId(StandInAdServer.BROKEN_PLACEMENT);
        banner.showAd();
        Sdk.await(() -> calls.size() == 4);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the third load fails with NO_CONNECTION before any request is
        // made. That is why the server sees only 2 bodies.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banner.showAd();
        Sdk.await(() -> calls.size() == 6);

        assertEquals(Arrays.asList("started", "failed NO_ADS", "started", "failed INTERNAL_ERROR",
                "started", "failed NO_CONNECTION"), calls);
        assertEquals(2, server.getRequests().size());
    }

    @Test
    public void bannerKeepsItsAdAcrossActivityRecreation() throws Exception {
        ActivityController<HostActivity> first = Robolectric.buildActivity(HostActivity.class).setup();
        first.get().banner.showAd();
        ExtendedWebView webView = playPage(first.get().banner);
        Sdk.await(() -> calls.contains("displayed"));

        Bundle saved = new Bundle();
        // State is saved between stop and destroy, the order Android uses when it re-creates an
        // activity.
        first.pause().stop().saveInstanceState(saved).destroy();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // The Bundle goes through a real Parcel, so the banner's saved state must survive
        // marshalling; anything that cannot be parceled fails here.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Without this class loader, the SDK's Parcelable values in the restored bundle could not
        // be unmarshalled when the new activity reads them.
        restored.setClassLoader(HostActivity.class.getClassLoader());
        HostActivity second = Robolectric.buildActivity(HostActivity.class).setup(restored).get();

        // The new banner adopts the old web view, whose MutableContextWrapper is now based on the
        // new activity. There is no second bid and no new callback.
        assertTrue(second.banner.isShowingAd());
        assertEquals(BannerAdViewImplementation.State.SHOWING, second.banner.getState());
        assertSame(webView, findWebView(second.banner));
        assertSame(second, ((android.content.MutableContextWrapper) webView.getContext()).getBaseContext());
        assertEquals(Arrays.asList("started", "displayed"), calls);
        assertEquals(1, server.getRequests().size());
        String landing = server.getBaseUrl() + "/landing";
        // A click from the carried-over web view must reach the new activity's listener, which was
        // set in its onCreate.
        creativeCalls(webView, "mraid://open?url=" + URLEncoder.encode(landing, "UTF-8"));
        Sdk.await(() -> calls.size() == 3);
        assertEquals("clicked " + landing, calls.get(2));
    }

    @Test
    public void creativeOpenGoesToTheBrowserAndIsTracked() throws Exception {
        HostActivity activity = showBanner();
        String landing = server.getBaseUrl() + "/landing";

        // The landing URL is URL-encoded into the url parameter, as a creative's mraid.open sends
        // it.
        creativeCalls(findWebView(activity.banner), "mraid://open?url=" + URLEncoder.encode(landing, "UTF-8"));
        Sdk.await(() -> calls.size() == 3);

        // The browser intent is started from the host activity and carries the landing URL as its
        // data.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(landing, browser.getDataString());
        assertEquals("clicked " + landing, calls.get(2));
        // The open is also tracked through the bid's eventOpen URL.
        awaitHit(server, "/track/eventOpen?imp=1&placement=banner1");
    }

    @Test
    public void userEventsReportTheBidsUrls() throws Exception {
        HostActivity activity = showBanner();

        // The three user events map to the bid's eventUser1 to eventUser3 URLs, and each hit is
        // awaited by its own prefix.
        activity.banner.trackUserEvent(BannerAdView.UserEvent.USER_EVENT_1);
        activity.banner.trackUserEvent(BannerAdView.UserEvent.USER_EVENT_2);
        activity.banner.trackUserEvent(BannerAdView.UserEvent.USER_EVENT_3);

        for (String event : new String[] {"eventUser1", "eventUser2", "eventUser3"}) {
            awaitHit(server, "/track/" + event + "?imp=1&placement=banner1");
        }
    }

    @Test
    public void aPageThatFailedToLoadIsNotCached() throws Exception {
        Testing.Callback callback = new Testing.Callback() {
            public void onSuccess(Ad ad) { calls.add("success"); }
            public void onFailure() { calls.add("failure"); }
        };
        // The ad comes from the creative.html asset, with no bid involved.
        Ad ad = Testing.createBannerAd(RuntimeEnvironment.getApplication(), "creative.html");
        // Starts loading the ad into its shared web view; the callback waits for the page's
        // result.
        Testing.cacheBannerAd(ad, callback);
        ExtendedWebView webView = ((BannerAd) ad).getSharedModule().getWebView();
        // An error before the page finishes marks the load as failed, so the following
        // onPageFinished yields failure, not success.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", "about:blank");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // Caching the same ad again must not report a success from the failed page: when checked,
        // calls holds one failure and nothing else.
        Testing.cacheBannerAd(ad, callback);

        assertEquals(Arrays.asList("failure"), calls);
    }

    @Test
    public void testingHelpersLoadCacheAndShowBanners() throws Exception {
        List<Ad> ads = new ArrayList<>();
        Testing.Callback callback = new Testing.Callback() {
            public void onSuccess(Ad ad) { ads.add(ad); }
            public void onFailure() { calls.add("failure"); }
        };
        // Requests a bid for banner2 at 320 x 50; the loaded ad arrives in onSuccess.
        Testing.loadBannerAd("banner2", 320, 50, callback);
        Sdk.await(() -> ads.size() == 1);
        Testing.cacheBannerAd(ads.get(0), callback);
        // Caching completes only once the page load is played. onSuccess then receives the same Ad
        // object a second time.
        playPage(((BannerAd) ads.get(0)).getSharedModule().getWebView());
        Sdk.await(() -> ads.size() == 2);
        // A no-bid placement goes to onFailure.
        Testing.loadBannerAd(StandInAdServer.NO_BID_PLACEMENT, 320, 50, callback);
        Sdk.await(() -> calls.contains("failure"));

        // An ad built from a URL is fetched from the server and keeps that URL as the page's base
        // URL, which is checked below.
        Ad fromUrl = Testing.createBannerAd(RuntimeEnvironment.getApplication(), new URL(server.getBaseUrl() + "/creative.html?placement=page"));
        Ad fromAsset = Testing.createBannerAd(RuntimeEnvironment.getApplication(), "creative.html");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Shows a prepared ad in the host's banner without any bid request.
        Testing.showBannerAd(activity.banner, fromUrl);
        ExtendedWebView webView = playPage(activity.banner);
        Sdk.await(() -> calls.contains("displayed"));

        assertSame(ads.get(0), ads.get(1));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Stand-in ad page/1"));
        assertEquals(server.getBaseUrl() + "/creative.html?placement=page", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(((BannerAd) fromAsset).getContent().contains("Asset creative"));
    }
}
