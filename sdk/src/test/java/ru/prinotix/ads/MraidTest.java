/*
 * Each test writes a creative as inline script and wraps it in a BannerAd whose tracking list has
 * one event per TrackingEvent.Event. The ad is shown in a 320 x 50 BannerAdView through
 * Testing.showBannerAd. The web view's shadow is RhinoPage, so page.eval reads the creative's
 * JavaScript state and page.sent holds what the SDK sent to the page. Tests then act on the views
 * or the page, run the main looper with idle() so posted work runs, and check intents, dialogs,
 * toasts, views, reported events and server hits.
 */
package ru.prinotix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import ru.prinotix.ads.resources.Strings;

/**
 * MRAID end to end: a banner shown as a host shows it, its page (the SDK's bridge script
 * and the creative's) running in Rhino, the creative calling mraid.* and hearing back; the ad
 * reports its tracking events; the stand-in ad server serves the media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoPage.class)
public class MraidTest {

    /**
     * These fields are filled afresh by showLoading in every test.
     */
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
        showLoading(script);
        // The ad's base URL is given as the finished page. idle then lets the bridge's setup and
        // ready reach the creative.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ad.getBaseUrl());
        idle();
    }

    private void showLoading(String script) {
        FrameLayout root = new FrameLayout(activity);
        bannerView = new BannerAdView(activity);
        bannerView.setPlacementId("mraid");
        // Fixed 320 x 50 pixel layout params; the sizes and positions the creative is told come
        // from these.
        root.addView(bannerView, new FrameLayout.LayoutParams(320, 50));
        activity.setContentView(root);
        events = new ArrayList<>();
        // One event per enum constant, in values() order, so events.get(ordinal) in reported()
        // finds the right one.
        for (TrackingEvent.Event event : TrackingEvent.Event.values()) {
            // Each tracking URL carries the constant's name, which lets hits() count by name.
            events.add(new TrackingEvent(event, server.track(event.name(), "1", "mraid")));
        }
        ad = new BannerAd(null, "<html><body><div>Ad</div><script>" + script + "</script></body></html>", events);
        Testing.showBannerAd(bannerView, ad);
        webView = ad.getSharedModule().getWebView();
        // The RhinoPage shadow that Robolectric attached to this web view through the class's
        // @Config.
        page = (RhinoPage) Shadow.extract(webView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Whether the ad has handed its event's tracking URL to the EventsTracker. */
    private boolean reported(TrackingEvent.Event event) {
        // Set once the ad hands the URL to EventsTracker, apart from whether the server has been
        // hit yet.
        return events.get(event.ordinal()).isReported();
    }

    /** The stand-in's tracking hits whose event name starts with prefix. */
    private long hits(String prefix) {
        // Counts only hits the server has recorded so far, so a send not yet finished is not
        // included.
        return server.getHits().stream().filter(hit -> hit.startsWith("/track/" + prefix)).count();
    }

    @Test
    public void theCreativeIsToldTheContainerStateAndItsChanges() {
        // The creative logs every stateChange, viewableChange and sizeChange with its arguments.
        // On ready it also logs its state, placement type, viewability, the four sizes as JSON,
        // and which of five features mraid.supports accepts.
        show("var log = []; ['stateChange', 'viewableChange', 'sizeChange'].forEach(function (e) {"
                + " mraid.addEventListener(e, function () { log.push(e + ' ' + Array.prototype.join.call(arguments, ' ')); }); });"
                + "mraid.addEventListener('ready', function () { log.push(['ready', mraid.getState(), mraid.getPlacementType(),"
                + " mraid.isViewable(), JSON.stringify([mraid.getScreenSize(), mraid.getMaxSize(), mraid.getDefaultPosition(),"
                + " mraid.getCurrentPosition()]), ['sms', 'tel', 'calendar', 'storePicture', 'inlineVideo'].filter(mraid.supports)].join(' ')); });");
        // Hiding and then showing the banner gives one viewableChange each. Raising the height to
        // 100 gives a sizeChange after layout.
        bannerView.setVisibility(View.INVISIBLE);
        idle();
        bannerView.setVisibility(View.VISIBLE);
        bannerView.getLayoutParams().height = 100;
        bannerView.requestLayout();
        idle();

        // Viewability and state arrive before ready, and of the five features only inlineVideo is
        // supported.
        assertEquals("viewableChange true\nstateChange default\n"
                + "ready default inline true [{\"width\":320,\"height\":470},{\"width\":320,\"height\":446},"
                + "{\"x\":0,\"y\":32,\"width\":320,\"height\":50},{\"x\":0,\"y\":32,\"width\":320,\"height\":50}] inlineVideo\n"
                + "viewableChange false\nviewableChange true\nsizeChange 320 100", page.eval("log.join('\\n')"));
        // The default position follows the new height too, not only the current position.
        assertEquals("{\"x\":0,\"y\":32,\"width\":320,\"height\":100}", page.eval("JSON.stringify(mraid.getDefaultPosition())"));
    }

    @Test
    public void theBannerIsNotViewableWhileItIsHiddenUnderAShownParent() {
        show("");
        View root = (View) bannerView.getParent();
        // Only the parent is hidden and shown again; the banner itself stays INVISIBLE, so showing
        // the parent must not make it viewable.
        bannerView.setVisibility(View.INVISIBLE);
        root.setVisibility(View.INVISIBLE);
        root.setVisibility(View.VISIBLE);
        idle();

        assertEquals("false", page.eval("String(mraid.isViewable())"));
    }

    @Test
    public void eachRotationIsToldToTheCreativeOnce() {
        // Rhino has no DOM: the creative's own stand-ins count the orientationchange events.
        show("var turns = 0; var document = {createEvent: function () { return {initEvent: function () {}}; }};"
                + "window.dispatchEvent = function () { turns++; };");
        // Two changes, landscape then portrait, each followed by a layout pass.
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            Configuration config = new Configuration(activity.getResources().getConfiguration());
            config.orientation = orientation;
            // Sent through the decor view to the window's views without re-creating the activity.
            activity.getWindow().getDecorView().dispatchConfigurationChanged(config);
            bannerView.requestLayout();
            idle();
        }
        bannerView.requestLayout(); // a later layout pass: no more rotations
        idle();

        // Two events counted by the creative's dispatchEvent: neither rotation was told twice, and
        // the extra layout pass added none.
        assertEquals("2", page.eval("String(turns)"));
    }

    @Test
    public void expandShowsTheBannerInItsOwnActivityUntilBack() throws Exception {
        // On ready the creative asks for a 300 x 250 expand forced to landscape, and expand()
        // should start ExpandedBannerActivity from the host.
        show("var states = []; mraid.addEventListener('stateChange', function (s) { states.push(s); });"
                + "mraid.addEventListener('ready', function () {"
                + " mraid.setExpandProperties({width: 300, height: 250});"
                + " mraid.setOrientationProperties({forceOrientation: 'landscape'}); mraid.expand(); });");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpandedBannerActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent; the assertions below show it took over the ad's web
        // view.
        ActivityController<ExpandedBannerActivity> expanded = Robolectric.buildActivity(ExpandedBannerActivity.class, intent).setup();
        RhinoPage.showWindow(expanded.get());
        idle();

        // While expanded, the shared module's current activity is the expanded one; it returns to
        // the host after destroy.
        assertSame(expanded.get(), ad.getSharedModule().getCurrentActivity());
        assertEquals(300, webView.getLayoutParams().width);
        assertEquals(250, webView.getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, expanded.get().getRequestedOrientation());
        // The close image is the second child of the web view's container.
        ImageView closeImage = (ImageView) ((ViewGroup) webView.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, closeImage.getVisibility());
        // useCustomClose(true) hides the SDK's close image.
        page.eval("mraid.useCustomClose(true)");
        idle();
        assertEquals(View.GONE, closeImage.getVisibility());
        assertEquals("default,expanded", page.eval("states.join()"));

        // Back finishes the expanded activity. Its destroy returns the banner to default and
        // reports both expand and collapse.
        expanded.get().onBackPressed();
        assertTrue(expanded.get().isFinishing());
        expanded.pause().stop().destroy();
        idle();
        assertSame(activity, ad.getSharedModule().getCurrentActivity());
        assertEquals("default,expanded,default", page.eval("states.join()"));
        assertTrue(reported(TrackingEvent.Event.MRAID_EXPAND) && reported(TrackingEvent.Event.MRAID_COLLAPSE));
    }

    @Test
    public void backIsIgnoredForThreeSecondsWhileTheExpandedBannerLoads() throws Exception {
        showLoading("");
        // The intent is made by hand from the MraidBannerAdView's saved state. The page was never
        // finished, so the banner is still loading.
        Intent intent = new Intent(activity, ExpandedBannerActivity.class)
                .putExtra(ExpandedBannerActivity.INTENT_PARAM_STATE, ((MraidBannerAdView) bannerView.getChildAt(0)).saveToBundle());
        ExpandedBannerActivity expanded = Robolectric.buildActivity(ExpandedBannerActivity.class, intent).setup().get();
        // Within 3 s of the start, back is swallowed.
        expanded.onBackPressed();
        assertFalse(expanded.isFinishing());
        Thread.sleep(3000); // the SDK's own classes read the real clock, not Robolectric's
        expanded.onBackPressed();
        assertTrue(expanded.isFinishing());
    }

    @Test
    public void resizeMovesTheBannerIntoABoxOverTheAppUntilItsCloseRegionIsTapped() throws Exception {
        // offsetY 400 plus height 250 reaches 650, past the max height of 446, and allowOffscreen
        // is false. The box is therefore moved up to y = 446 − 250 = 196, while x stays 10, and
        // the close region goes bottom-left.
        show("mraid.addEventListener('ready', function () { mraid.setResizeProperties({width: 300, height: 250,"
                + " offsetX: 10, offsetY: 400, customClosePosition: 'bottom-left', allowOffscreen: false}); mraid.resize(); });");
        page.draw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup box = (ViewGroup) webView.getParent();
        // The box hangs two levels below the decor view rather than inside the banner.
        assertSame(activity.getWindow().getDecorView(), box.getParent().getParent());
        assertEquals("resized", page.eval("mraid.getState()"));
        // Pushed back on screen: the max size is 320 x 446.
        assertEquals("{\"x\":10,\"y\":196,\"width\":300,\"height\":250}", page.eval("JSON.stringify(mraid.getCurrentPosition())"));
        // The close region is the box's last child.
        View closeRegion = box.getChildAt(box.getChildCount() - 1);
        int[] rules = ((RelativeLayout.LayoutParams) closeRegion.getLayoutParams()).getRules();
        // RelativeLayout.TRUE is -1 and an unset rule is 0, so the AND equals TRUE only when both
        // the bottom and the left rule are set.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM] & rules[RelativeLayout.ALIGN_PARENT_LEFT]);

        // Tapping it puts the web view back into the banner's container and returns the state to
        // default.
        closeRegion.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(bannerView.getChildAt(0), webView.getParent());
        assertEquals("default", page.eval("mraid.getState()"));
        assertEquals(page.eval("JSON.stringify(mraid.getDefaultPosition())"), page.eval("JSON.stringify(mraid.getCurrentPosition())"));
        assertTrue(reported(TrackingEvent.Event.MRAID_RESIZE) && reported(TrackingEvent.Event.MRAID_COLLAPSE));
        // One resize, one collapse on the server.
        Sdk.await(() -> hits("MRAID_") == 2);
        // An extra second shows that no second collapse arrives later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, hits("MRAID_COLLAPSE"));
    }

    @Test
    public void mraidCloseCollapsesAResizedBannerThenClosesIt() throws Exception {
        // Resize to 300 x 250 at the banner's own origin, with an error listener collecting any
        // failure.
        show("var errors = []; mraid.addEventListener('error', function (m, a) { errors.push(a + ': ' + m); });"
                + "mraid.addEventListener('ready', function () { mraid.setResizeProperties({width: 300, height: 250,"
                + " offsetX: 0, offsetY: 0}); mraid.resize(); });");
        page.draw();
        idle();
        // From resized, close only collapses: the state goes back to default, a collapse is sent,
        // and close is not reported.
        page.eval("mraid.close()");
        idle();
        assertEquals("default", page.eval("mraid.getState()"));
        assertFalse(reported(TrackingEvent.Event.MRAID_CLOSE));
        Sdk.await(() -> hits("MRAID_COLLAPSE") == 1);
        // From default, close takes the ad out of the banner without any error.
        page.eval("mraid.close()");
        idle();
        assertFalse(bannerView.isShowingAd());
        assertEquals("", page.eval("errors.join()"));
        Sdk.await(() -> hits("MRAID_CLOSE") == 1);
        // An extra second shows that neither event is sent twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(hits("MRAID_COLLAPSE"), hits("MRAID_CLOSE")));
    }

    @Test
    public void closeTakesTheBannerAway() {
        // close() right on ready takes the banner away at once, with no error and with MRAID_CLOSE
        // reported.
        show("var errors = []; mraid.addEventListener('error', function (m, a) { errors.push(a + ': ' + m); });"
                + "mraid.addEventListener('ready', function () { mraid.close(); });");
        assertFalse(bannerView.isShowingAd());
        assertEquals("", page.eval("errors.join()"));
        assertTrue(reported(TrackingEvent.Event.MRAID_CLOSE));
    }

    @Test
    public void playVideoShowsItFullScreenUntilItEndsOrFails() {
        String video = server.getBaseUrl() + "/media/video.mp4";
        // The video URL is served by the local server; playVideo starts FullscreenVideoActivity
        // with it as an extra.
        show("mraid.addEventListener('ready', function () { mraid.playVideo('" + video + "'); });");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video, intent.getStringExtra(FullscreenVideoActivity.INTENT_PARAM_SOUCE_URL));
        assertTrue(reported(TrackingEvent.Event.MRAID_PLAY_VIDEO));
        // Each pass builds a fresh player from the same intent; both completion and error must
        // finish it.
        for (boolean completes : new boolean[] {true, false}) {
            FullscreenVideoActivity player = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
            // The VideoView is the first child of the layout set as content.
            ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
            ShadowVideoView videoView = shadowOf((VideoView) root.getChildAt(0));
            assertEquals(video, videoView.getVideoURIString());
            if (completes) {
                // A null MediaPlayer is passed, and the listener's reaction is checked only
                // through isFinishing.
                videoView.getOnCompletionListener().onCompletion(null);
            } else {
                videoView.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            assertTrue(player.isFinishing());
        }
    }

    @Test
    public void storePictureAsksThenSavesThePicture() throws Exception {
        String picture = server.getBaseUrl() + "/media/picture.png";
        show("mraid.addEventListener('ready', function () { mraid.storePicture('" + picture + "'); });");
        // storePicture first asks for confirmation in a dialog with the SDK's prompt and its
        // cancel and save labels.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Strings.DOWNLOAD_IMAGE_PROMT.getString(activity), shadowOf(dialog).getMessage());
        assertEquals(Strings.DOWNLOAD_IMAGE_CANCEL.getString(activity), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Strings.DOWNLOAD_IMAGE_SAVE.getString(activity), save.getText());
        // Saving downloads the picture from the server, shows the started and finished toasts, and
        // hands the file to the media scanner.
        save.performClick();
        Sdk.await(() -> ShadowToast.showedToast(Strings.DOWNLOAD_FINISHED.getString(activity)));
        assertTrue(ShadowToast.showedToast(Strings.DOWNLOAD_STARTED.getString(activity)));
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The saved file's name ends with the picture's own name after an underscore, and the file
        // exists on disk.
        assertTrue(saved.endsWith("_picture.png") && new File(saved).isFile());
        assertTrue(server.getHits().contains("/media/picture.png"));
        assertTrue(reported(TrackingEvent.Event.MRAID_STORE_PICTURE));
    }

    @Test
    public void createCalendarEventOpensTheCalendarFilledIn() {
        show("mraid.addEventListener('ready', function () { mraid.createCalendarEvent({description: 'Big sale',"
                + " location: 'Main street', start: '2030-01-02T10:00:00+03:00', end: '2030-01-02T11:30Z'}); });");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        // The description is used for both the title and the description.
        assertEquals("Big sale", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Big sale", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Main street", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // 10:00 at +03:00 is 07:00 UTC, given as the begin time in epoch milliseconds.
        assertEquals(Instant.parse("2030-01-02T07:00:00Z").toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(Instant.parse("2030-01-02T11:30:00Z").toEpochMilli(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(reported(TrackingEvent.Event.MRAID_CREATE_CALENDAR_EVENT));
    }

    @Test
    public void aFailedOrUnknownCallIsCompletedThenReportedToTheCreative() {
        show("var errors = []; mraid.addEventListener('error', function (m, a) { errors.push(a + ': ' + m); });"
                + "mraid.addEventListener('ready', function () { mraid.open(); mraid.resize(); });");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://bogus?x=1"));
        // Any other URL is left to the web view.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/?q=a|b"));
        idle();
        // After onDestroy the banner is detached, so the next close fails.
        bannerView.onDestroy();
        page.eval("mraid.close()");
        idle();

        assertEquals("open: Missing required parameter url\n"
                + "resize: Resize properties must be set before calling resize()\n"
                + "bogus: Command not found: bogus\n"
                + "close: Cannot perform mraid on detached banner.", page.eval("errors.join('\\n')"));
        // The SDK first marks the close call complete and then fires the error; these are the last
        // two strings sent to the page, in that order.
        assertEquals(Arrays.asList("window.mraidbridge.nativeCallComplete('close');",
                "window.mraidbridge.fireErrorEvent('Cannot perform mraid on detached banner.', 'close');"),
                page.sent.subList(page.sent.size() - 2, page.sent.size()));
        // Failed calls report no tracking event.
        assertFalse(reported(TrackingEvent.Event.MRAID_OPEN) || reported(TrackingEvent.Event.MRAID_RESIZE));
    }
}
