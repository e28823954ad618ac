/*
 * Tests parsing VAST XML with VASTDocument.fromString. A Wrapper's impressions, tracking events
 * and click tracking are merged, wrapper first, with those of the InLine opened from it. Other
 * tests check which Tracking elements are dropped and what a Linear without skipoffset and a
 * companion-only InLine report. The last checks that XML cut off after a tag ends in
 * InvalidVASTException within a time limit.
 */
package ru.prinotix.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.prinotix.ads.Sdk;

/** Reading VAST: what a Wrapper adds to the InLine it leads to; what an InLine's creative gives. */
@RunWith(RobolectricTestRunner.class)
public class VastTest {

    @Test
    public void wrapperImpressionsTrackingAndClicksJoinTheInLines() throws Exception {
        Sdk.initialize();
        VASTDocument document = VASTDocument.fromString("<VAST version=\"3.0\"><Ad><Wrapper><AdSystem>w</AdSystem>"
                + "<VASTAdTagURI>inline</VASTAdTagURI><Impression>w-imp</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents><Tracking event=\"start\">w-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickTracking>w-click</ClickTracking></VideoClicks></Linear></Creative></Creatives>"
                + "<Extensions><Extension type=\"CustomTracking\"><Tracking event=\"complete\">w-complete</Tracking>"
                + "</Extension></Extensions></Wrapper></Ad></VAST>");
        // The InLine's XML is given to open() directly, so the VASTAdTagURI "inline" is never
        // fetched and the test needs no network.
        document.getAd().getWrapper().open("<VAST version=\"3.0\"><Ad><InLine><Impression>i-imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">i-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>landing</ClickThrough><ClickTracking>i-click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" width=\"640\" height=\"360\">video</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");

        List<String> urls = new ArrayList<>();
        document.getImpressions().forEach(impression -> urls.add(impression.getUrl()));
        document.getTrackingEvents().forEach(event -> urls.add(event.getUrl()));
        // Impressions come wrapper first, then the InLine's. Tracking comes as the wrapper's
        // Linear start, then its CustomTracking extension's complete, then the InLine's start.
        assertEquals(Arrays.asList("w-imp", "i-imp", "w-start", "w-complete", "i-start"), urls);
        VideoClick click = document.getClickEvent();
        // The click-through comes from the InLine alone, while click tracking joins both lists,
        // wrapper first.
        assertEquals("landing", click.getClickThroughUrl());
        assertEquals(Arrays.asList("w-click", "i-click"), click.getClickTrackingUrls());
    }

    /**
     * One progressive 640x360 media file, so the Linear creatives in these tests carry media.
     */
    private static final String MEDIA = "<MediaFiles><MediaFile delivery=\"progressive\" width=\"640\" height=\"360\">"
            + "video</MediaFile></MediaFiles>";

    /**
     * Wraps one creative in a single InLine with one Impression, so each test writes only the
     * creative it is about.
     */
    private static VASTDocument inLine(String creative) throws Exception {
        return VASTDocument.fromString("<VAST version=\"3.0\"><Ad><InLine><Impression>imp</Impression><Creatives>"
                + "<Creative>" + creative + "</Creative></Creatives></InLine></Ad></VAST>");
    }

    @Test
    public void trackingWithAnEventNotKnownOrNoneIsLeftOut() throws Exception {
        Sdk.initialize();
        VASTDocument document = inLine("<Linear><Duration>00:00:10</Duration><TrackingEvents>"
                + "<Tracking event=\"pause\">pause</Tracking><Tracking>none</Tracking>"
                + "<Tracking event=\"start\">start</Tracking></TrackingEvents>" + MEDIA + "</Linear>");
        List<String> urls = new ArrayList<>();
        document.getTrackingEvents().forEach(event -> urls.add(event.getUrl()));
        // Of three Tracking elements only start is kept: pause, an event not known here, and one
        // with no event attribute are left out.
        assertEquals(Arrays.asList("start"), urls);
    }

    @Test
    public void linearWithoutSkipOffsetCannotBeSkipped() throws Exception {
        Linear linear = inLine("<Linear id=\"1\"><Duration>00:00:10</Duration>" + MEDIA + "</Linear>").getLinear();
        // The answer -1 marks a Linear that can't be skipped, so canSkip stays false for 5000.
        assertEquals(-1, linear.canSkipAfter());
        assertFalse(linear.canSkip(5000));
    }

    @Test
    public void companionOnlyInLineHasNoClickEvent() throws Exception {
        VASTDocument document = inLine("<CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\">image</StaticResource></Companion></CompanionAds>");
        // The only creative is a companion with no Linear and so no VideoClicks, and getClickEvent
        // must give null.
        assertNull(document.getClickEvent());
    }

    @Test
    public void vastCutOffAfterATagIsRejected() throws Exception {
        // Parsing runs on its own daemon thread and is awaited for at most 10 seconds. A parser
        // that hangs on the cut-off document then fails the test by timeout instead of blocking
        // it, and the stuck thread can't keep the JVM alive.
        FutureTask<VASTDocument> parse = new FutureTask<>(() -> VASTDocument.fromString("<VAST version=\"3.0\"><Ad>"));
        Thread thread = new Thread(parse);
        thread.setDaemon(true);
        thread.start();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> parse.get(10, TimeUnit.SECONDS));
        // The FutureTask wraps what the parse threw, so its cause is checked. A timeout would
        // throw TimeoutException instead and fail assertThrows.
        assertTrue(failure.getCause() instanceof InvalidVASTException);
    }
}
