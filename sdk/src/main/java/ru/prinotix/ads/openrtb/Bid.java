/*
 * Parses one bid from an OpenRTB response. The id, impression id and ad markup are required, and
 * tracking URLs are collected into a list of TrackingEvent. The nurl becomes a CREATIVE_VIEW
 * event, and each known key under ext maps to one MRAID or user event.
 */
package ru.prinotix.ads.openrtb;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prinotix.ads.TrackingEvent;

public class Bid {

	private String id;
	private String impressionId;
	private String adMarkup;
	private ArrayList<TrackingEvent> trackingEvents;

	Bid(JSONObject json) throws JSONException, UnsupportedEncodingException {
		id = json.getString("id");
		impressionId = json.getString("impid");
		adMarkup = json.getString("adm");
		trackingEvents = new ArrayList<TrackingEvent>();
		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// skips the event.
		if (!json.isNull("nurl")) {
			trackingEvents.add(new TrackingEvent(TrackingEvent.Event.CREATIVE_VIEW, json.getString("nurl")));
		}
		if (!json.isNull("ext")) {
			JSONObject ext = json.getJSONObject("ext");
			parseTrackingEvent(ext, "eventClose", TrackingEvent.Event.MRAID_CLOSE);
			parseTrackingEvent(ext, "eventExpand", TrackingEvent.Event.MRAID_EXPAND);
			parseTrackingEvent(ext, "eventCollapse", TrackingEvent.Event.MRAID_COLLAPSE);
			parseTrackingEvent(ext, "eventResize", TrackingEvent.Event.MRAID_RESIZE);
			parseTrackingEvent(ext, "eventOpen", TrackingEvent.Event.MRAID_OPEN);
			parseTrackingEvent(ext, "eventUser1", TrackingEvent.Event.USER_EVENT_1);
			parseTrackingEvent(ext, "eventUser2", TrackingEvent.Event.USER_EVENT_2);
			parseTrackingEvent(ext, "eventUser3", TrackingEvent.Event.USER_EVENT_3);
		}
	}

	private void parseTrackingEvent(JSONObject ext, String key, TrackingEvent.Event event) throws JSONException {
		if (!ext.isNull(key)) {
			String val = ext.getString(key);
			// Empty URLs are skipped, so an ext value of "" adds no event; events keep the order
			// of the calls above, with nurl first.
			if (!TextUtils.isEmpty(val)) {
				trackingEvents.add(new TrackingEvent(event, val));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getImpressionId() {
		return impressionId;
	}

	public String getAdMarkup() {
		return adMarkup;
	}
	
	public List<TrackingEvent> getTrackingEvents() {
		if (trackingEvents == null) {
			return Collections.emptyList();
		}
		// Callers get a read-only view, and adding to it throws UnsupportedOperationException.
		return Collections.unmodifiableList(trackingEvents);
	}

}
