package ru.prinotix.ads.openrtb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenRTB protocol SeatBid object.
 * 
 * It is used as one of the fields in bid response. It incapsulate list of Bids, that bidder is ready to buy.
 * 
 */
class SeatBid {

	private List<Bid> bids = new ArrayList<Bid>();
	
	SeatBid(JSONObject json) throws JSONException, UnsupportedEncodingException {
		// The "bid" array is required. A missing array or any malformed bid throws, and the whole
		// seat is lost.
		JSONArray arr = json.getJSONArray("bid");
		for (int i=0; i<arr.length(); i++) {
			bids.add(new Bid(arr.getJSONObject(i)));
		}
	}
	
	/**
	 * <sub>getBids()</sub> 
	 * @return each bid, that the seat is ready to buy
	 */
	public List<Bid> getBids() {
		return Collections.unmodifiableList(bids);
	}
	
	/**
	 * <sub>getBid()</sub> finds the bid made for the given impression
	 * @param impressionId ID of Impression object in AdRequest, for which this bid is made
	 * @return bid for given impression or null
	 */
	public Bid getBid(String impressionId) {
		// Matches case-insensitively and returns the first match when several bids share an
		// impression id. A null argument matches nothing.
		for (Bid b:bids) if (b.getImpressionId().equalsIgnoreCase(impressionId)) return b;
		return null;		
	}
	
}
