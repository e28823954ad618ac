package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.StandInAdServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * MRAID jobs end to end: a banner shown as a host shows it, its page (the SDK's bridge script and
 * the creative's) run in Rhino, the creative calls mraid.*, the stand-in server gets the tracking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoPage.class)
public class MraidJobsTest {

    private final StandInAdServer server = new StandInAdServer();
    private Activity activity;
    private BannerAdView bannerView;
    private BannerAd ad;
    private ExtendedWebView webView;
    private RhinoPage page;
    private List<TrackingEvent> events;

    @Before
    public void setUp() throws Exception {
        server.start();
        Sdk.initialize();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RhinoPage.showWindow(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A 320 x 50 banner whose creative runs script; its page has loaded. */
    private void show(String script) {
        FrameLayout root = new FrameLayout(activity);
        bannerView = new BannerAdView(activity);
        bannerView.setPlacementId("mraid");
        root.addView(bannerView, new FrameLayout.LayoutParams(320, 50));
        activity.setContentView(root);
        events = new ArrayList<>();
        for (TrackingEvent.Event event : TrackingEvent.Event.values()) {
            events.add(new TrackingEvent(event, server.track(event.name(), "1", "mraid")));
        }
        ad = new BannerAd(null, "<html><body><div>Ad</div><script>" + script + "</script></body></html>", events);
        Testing.showBannerAd(bannerView, ad);
        webView = ad.getWebView().getWebView();
        page = (RhinoPage) Shadow.extract(webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ad.getBaseUrl());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether the ad has handed its event's tracking URL to the EventsTracker. */
    private boolean reported(TrackingEvent.Event event) {
        return events.get(event.ordinal()).isReported();
    }

    @Test
    public void expandShowsTheBannerInItsOwnActivityUntilBack() throws Exception {
        show("var states = []; mraid.addEventListener('stateChange', function (s) { states.push(s); });"
                + "mraid.addEventListener('ready', function () {"
                + " mraid.setExpandProperties({width: 300, height: 250});"
                + " mraid.setOrientationProperties({forceOrientation: 'landscape'}); mraid.expand(); });");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedBannerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ExpandedBannerActivity> expanded = Robolectric.buildActivity(ExpandedBannerActivity.class, intent).setup();
        RhinoPage.showWindow(expanded.get());
        idle();

        assertSame(expanded.get(), ad.getWebView().getCurrentActivity());
        assertEquals(300, webView.getLayoutParams().width);
        assertEquals(250, webView.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, expanded.get().getRequestedOrientation());
        ViewGroup expandedBanner = (ViewGroup) webView.getParent();
        View closeImage = null;
        for (int i = 0; i < expandedBanner.getChildCount(); i++) {
            if (expandedBanner.getChildAt(i) instanceof ImageView) closeImage = expandedBanner.getChildAt(i);
        }
        assertEquals(View.VISIBLE, closeImage.getVisibility());
        page.eval("mraid.useCustomClose(true)");
        idle();
        assertEquals(View.GONE, closeImage.getVisibility());
        assertEquals("default,expanded", page.eval("states.join()"));

        expanded.get().onBackPressed();
        assertTrue(expanded.get().isFinishing());
        expanded.pause().stop().destroy();
        page.draw();
        idle();
        assertSame(activity, ad.getWebView().getCurrentActivity());
        assertEquals("default,expanded,default", page.eval("states.join()"));
        assertTrue(reported(TrackingEvent.Event.MRAID_EXPAND) && reported(TrackingEvent.Event.MRAID_COLLAPSE));
    }

    @Test
    public void resizeMovesTheBannerIntoABoxOverTheAppUntilItsCloseRegionIsTapped() {
        show("mraid.addEventListener('ready', function () { mraid.setResizeProperties({width: 300, height: 250,"
                + " offsetX: 10, offsetY: 400, customClosePosition: 'bottom-left', allowOffscreen: false}); mraid.resize(); });");
        page.draw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup box = (ViewGroup) webView.getParent();
        assertSame(activity.getWindow().getDecorView(), box.getParent().getParent());
        assertEquals("resized", page.eval("mraid.getState()"));
        // Pushed back on screen: the max size is 320 x 446.
        assertEquals("{\"x\":10,\"y\":196,\"width\":300,\"height\":250}", page.eval("JSON.stringify(mraid.getCurrentPosition())"));
        View closeRegion = box.getChildAt(box.getChildCount() - 1);
        int[] rules = ((RelativeLayout.LayoutParams) closeRegion.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM] & rules[RelativeLayout.ALIGN_PARENT_LEFT]);

        closeRegion.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(bannerView.getChildAt(0), webView.getParent());
        assertEquals("default", page.eval("mraid.getState()"));
        assertEquals(page.eval("JSON.stringify(mraid.getDefaultPosition())"), page.eval("JSON.stringify(mraid.getCurrentPosition())"));
        assertTrue(reported(TrackingEvent.Event.MRAID_RESIZE) && reported(TrackingEvent.Event.MRAID_COLLAPSE));
    }
}
