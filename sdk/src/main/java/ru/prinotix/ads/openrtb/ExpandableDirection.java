/*
 * Maps each direction a banner may expand in to its OpenRTB integer code. getValue returns that
 * code for the request instead of the constant's ordinal.
 */
package ru.prinotix.ads.openrtb;

/**
 * Directions in which a banner may expand, from the OpenRTB 2 code list. BannerSlot sends them as
 * "expdir", each as its code. The constants travel in Parcels as Serializable values.
 */
public enum ExpandableDirection {
	LEFT(1),
	RIGHT(2),
	UP(3),
	DOWN(4),
	FULL_SCREEN(5);
	
	private final int val;
	
	private ExpandableDirection(int val) {
		this.val = val;
	}
	
	/**
	 * The OpenRTB code, which is what goes into the request.
	 */
	/*package*/ int getValue() {
		return val;
	}
}
