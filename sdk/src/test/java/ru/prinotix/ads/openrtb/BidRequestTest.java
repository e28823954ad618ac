/*
 * Tests how a BidRequest turns its slots, user, app and blocking settings into OpenRTB JSON. It
 * also tests how slots compare for equality before and after a round trip through an Android
 * Parcel. It checks which incomplete requests toJSON refuses with an InvalidRequestException.
 * Last, it checks how a BidResponse built from JSON hands each impression id its Bid and tracking
 * events. Robolectric supplies the Android classes such as Parcel, and the SDK is initialized
 * before every test.
 */
package ru.prinotix.ads.openrtb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.prinotix.ads.Sdk;
import ru.prinotix.ads.TrackingEvent;

/** The OpenRTB rules: the request's JSON and its validation, and reading a response. */
@RunWith(RobolectricTestRunner.class)
public class BidRequestTest {

    @Before
    public void setUp() {
        Sdk.initialize();
    }

    /**
     * Width 320, height 50 and a placement give a banner that passes the size and placementId
     * checks seen in invalidRequestsAreRefused, so each test changes only what it means to test.
     */
    private static BannerSlot banner(String placementId) {
        BannerSlot slot = new BannerSlot(320, 50);
        slot.setPlacementId(placementId);
        return slot;
    }

    @Test
    public void requestJsonCarriesSlotsAndTargeting() throws Exception {
        BidRequest request = new BidRequest();
        BannerSlot slot = banner("top");
        slot.setPosition(Position.HEADER);
        slot.setBlockedAttributes(Arrays.asList(CreativeAttributes.AUDIO_AUTO_PLAY));
        slot.setPossibleExpandDirections(Arrays.asList(ExpandableDirection.FULL_SCREEN));
        request.addSlot(slot);
        VideoSlot video = new VideoSlot(640, 360);
        video.setPlacementId("preroll");
        request.addSlot(video);
        request.getUser().setYearOfBirth(1990);
        request.getUser().setGender(User.Gender.FEMALE);
        request.getApp().setKeywords("news");
        request.getApp().getContent().setTitle("Front page");
        request.getApp().getContent().setUserRating(4);
        request.setBlockedCategories(Arrays.asList("IAB7"));

        // The request's toString output is parsed back, so this test also holds toString to giving
        // the full request JSON.
        JSONObject json = new JSONObject(request.toString());

        assertEquals(request.getRequestId(), json.getString("id"));
        JSONArray imp = json.getJSONArray("imp");
        // The first slot added to a request gets impression id "1".
        assertEquals("1", imp.getJSONObject(0).getString("id"));
        assertEquals("top", imp.getJSONObject(0).getJSONObject("ext").getString("placement_id"));
        JSONObject bannerJson = imp.getJSONObject(0).getJSONObject("banner");
        // AUDIO_AUTO_PLAY is expected in battr as the number 1, while expdir is compared with the
        // enum's own getValue().
        assertEquals(1, bannerJson.getJSONArray("battr").getInt(0));
        assertEquals(ExpandableDirection.FULL_SCREEN.getValue(), bannerJson.getJSONArray("expdir").getInt(0));
        assertEquals("preroll", imp.getJSONObject(1).getJSONObject("ext").getString("placement_id"));
        assertTrue(imp.getJSONObject(1).has("video"));
        assertEquals(1990, json.getJSONObject("user").getInt("yob"));
        // FEMALE must be written as the single letter "F".
        assertEquals("F", json.getJSONObject("user").getString("gender"));
        assertEquals("Front page", json.getJSONObject("app").getJSONObject("content").getString("title"));
        // The rating was set as the int 4 and is read back through getString, compared with "4".
        assertEquals("4", json.getJSONObject("app").getJSONObject("content").getString("userrating"));
        assertEquals("IAB7", json.getJSONArray("bcat").getString(0));
        // ext.adcampsdkver is pinned to "2.8", so this line changes whenever that value does. The
        // device object is only checked for presence, since nothing in the test sets it.
        assertEquals("2.8", json.getJSONObject("ext").getString("adcampsdkver"));
        assertNotNull(json.getJSONObject("device"));
    }

    /**
     * Writes the object, then rewinds to position 0 so that createFromParcel reads from the start
     * rather than from the end of what was written. It builds the copy and recycles the parcel
     * only once the copy exists.
     */
    private static <T extends Parcelable> T reparcel(T slot, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        slot.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void slotsWithEqualSettingsAreEqualAlsoWhenRebuiltFromAParcel() {
        BannerSlot slot = banner("top");
        // Each slot goes into its own new request, so each is that request's first slot with id
        // "1", and the compared pairs differ in nothing the test sets.
        new BidRequest().addSlot(slot);
        BannerSlot twin = banner("top");
        new BidRequest().addSlot(twin);
        VideoSlot video = new VideoSlot(640, 360);
        new BidRequest().addSlot(video);
        VideoSlot videoTwin = new VideoSlot(640, 360);
        new BidRequest().addSlot(videoTwin);
        assertEquals(slot, twin);
        assertEquals(video, videoTwin);

        assertEquals(slot, reparcel(slot, BannerSlot.CREATOR));
        VideoSlot videoCopy = reparcel(video, VideoSlot.CREATOR);
        assertEquals("1", videoCopy.getId());
        // Only the copy gets a floor of 1 USD, yet it must still equal video, so this holds only
        // while equals leaves the floor out or video already has that floor.
        videoCopy.setBidFloor(BigDecimal.ONE, Currency.getInstance("USD"));
        assertEquals(video, videoCopy);
    }

    /**
     * Passes only if toJSON throws InvalidRequestException with a message containing the given
     * text. The actual message is the assertion's text, so a mismatch shows it.
     */
    private static void assertInvalid(BidRequest request, String message) throws JSONException {
        try {
            request.toJSON();
            fail("expected InvalidRequestException");
        } catch (InvalidRequestException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        assertInvalid(new BidRequest(), "At least one impression");

        // Each case below breaks just one rule. The zero-width banner and the negative floor both
        // carry a placement, so they fail on size and floor rather than on placementId.
        BidRequest noPlacement = new BidRequest();
        noPlacement.addSlot(new BannerSlot(320, 50));
        assertInvalid(noPlacement, "placementId");

        BidRequest noSize = new BidRequest();
        BannerSlot empty = new BannerSlot(0, 50);
        empty.setPlacementId("top");
        noSize.addSlot(empty);
        assertInvalid(noSize, "Invalid banner size");

        BidRequest negativeFloor = new BidRequest();
        BannerSlot slot = banner("top");
        slot.setBidFloor(new BigDecimal("-1"), Currency.getInstance("USD"));
        negativeFloor.addSlot(slot);
        assertInvalid(negativeFloor, "Bid floor cannot be negative");
    }

    @Test
    public void responseGivesEachImpressionItsBidAndTrackingEvents() throws Exception {
        JSONObject bid = new JSONObject()
                .put("id", "b1").put("impid", "1").put("adm", "<div>ad</div>")
                .put("nurl", "http://t/nurl")
                .put("ext", new JSONObject().put("eventOpen", "http://t/open").put("eventUser2", "http://t/u2").put("eventClose", ""));
        JSONObject json = new JSONObject().put("id", "r1")
                .put("seatbid", new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid))));

        BidResponse response = new BidResponse(json);

        assertEquals("r1", response.getRequestId());
        // An impression id that no bid names gives null rather than an exception.
        assertNull(response.getBid("2"));
        Bid found = response.getBid("1");
        assertEquals("<div>ad</div>", found.getAdMarkup());
        List<TrackingEvent> events = found.getTrackingEvents();
        // Four URLs give three events: the empty eventClose yields none, and nurl comes first as
        // CREATIVE_VIEW, ahead of the ext events.
        assertEquals(3, events.size());
        assertEquals(TrackingEvent.Event.CREATIVE_VIEW, events.get(0).getEvent());
        assertEquals("http://t/nurl", events.get(0).getUrl());
        assertEquals(TrackingEvent.Event.MRAID_OPEN, events.get(1).getEvent());
        assertEquals(TrackingEvent.Event.USER_EVENT_2, events.get(2).getEvent());

        try {
            // Without seatbid the constructor throws JSONException, and its message must not be
            // empty.
            new BidResponse(new JSONObject().put("id", "r1"));
            fail("a response without seatbid is refused");
        } catch (JSONException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
