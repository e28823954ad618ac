/*
 * Base type for banner and video slots, linked back to the Impression that owns them, to which it
 * passes id and bid-floor calls.
 */
package ru.prinotix.ads.openrtb;

import android.content.res.Resources;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

import ru.prinotix.ads.PrinoTixInternal;

public abstract class Slot implements Parcelable {

	protected Slot() {
	}

	private Impression impression;

	/* package */void setImpression(Impression impression) {
		this.impression = impression;
	}

	/* package */Impression getImpression() {
		return impression;
	}
	
	protected String placementId;

	public void setPlacementId(String placementId) {
		this.placementId = placementId;
	}

	public String getPlacementId() {
		return placementId;
	}

	/**
	 * Requires the impression link to be set first, either by the owning code or by Impression's
	 * Parcel constructor; otherwise it throws NullPointerException.
	 */
	public String getId() {
		return impression.getId();
	}
	
	public void setBidFloor(BigDecimal bidFloor, Currency bidFloorCurrency) {
		impression.setBidFloor(bidFloor, bidFloorCurrency);
	}
	
	public abstract JSONObject getExtension();
	
	/**
	 * Divides by the screen density and rounds, e.g. 300 px at density 2.0 gives 150 dp, and 301
	 * px gives 151.
	 */
	protected int pxToDp(int px) {
		Resources r = PrinoTixInternal.getApplicationContext().getResources();
		float dp = px / r.getDisplayMetrics().density;
		return Math.round(dp);
	}


}
