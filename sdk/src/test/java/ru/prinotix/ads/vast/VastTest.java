package ru.prinotix.ads.vast;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.prinotix.ads.Sdk;

/** Reading VAST: what a Wrapper adds to the InLine it leads to. */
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
        document.getAd().getWrapper().open("<VAST version=\"3.0\"><Ad><InLine><Impression>i-imp</Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">i-start</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>landing</ClickThrough><ClickTracking>i-click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" width=\"640\" height=\"360\">video</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");

        List<String> urls = new ArrayList<>();
        document.getImpressions().forEach(impression -> urls.add(impression.getUrl()));
        document.getTrackingEvents().forEach(event -> urls.add(event.getUrl()));
        assertEquals(Arrays.asList("w-imp", "i-imp", "w-start", "w-complete", "i-start"), urls);
        VideoClick click = document.getClickEvent();
        assertEquals("landing", click.getClickThroughUrl());
        assertEquals(Arrays.asList("w-click", "i-click"), click.getClickTrackingUrls());
    }
}
