/*
 * Parses a bid response JSON object into its request id and one SeatBid per "seatbid" entry, then
 * lets callers look up a bid by impression id; getBid asks each seat bid in array order and
 * returns the first non-null match, or null when none has one.
 */
package ru.prinotix.ads.openrtb;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidResponse {

    private String requestId;
    private List<SeatBid> seatBids;

    public BidResponse(JSONObject json) throws JSONException, UnsupportedEncodingException {

        requestId = json.getString("id");
        seatBids = new ArrayList<SeatBid>();
        JSONArray arr = json.getJSONArray("seatbid");

        for (int i = 0; i < arr.length(); i++) {
            seatBids.add(new SeatBid(arr.getJSONObject(i)));
        }
    }
    
    public String getRequestId() {
        return requestId;
    }

    public Bid getBid(String impressionId) {
        for (SeatBid sb: seatBids) {
            Bid bid = sb.getBid(impressionId);
            if (bid != null) {
                return bid;
            }
        }
        return null;
    }
}
