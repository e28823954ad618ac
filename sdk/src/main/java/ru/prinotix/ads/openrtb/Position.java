/*
 * Ad placement positions, each paired with the integer code that is sent over the wire.
 */
package ru.prinotix.ads.openrtb;

public enum Position {
	     UNKNOWN(0),
	     DEFINATLY_VISIBLE(1),
	     MAYBE_VISIBLE(2),
	     BELOW_THE_FOLD(3),
	     HEADER(4),
	     FOOTER(5),
	     SIDEBAR(6),
	     FULLSCREEN(7);
	
	private final int val;
	
	private Position(int val) {
		this.val = val;
	}
	
	/*package*/ int getValue() {
		return val;
	}
	
	/**
	 * Linear search by code; an unmatched code such as 8 yields null, not UNKNOWN.
	 */
	public static Position fromVal(int val) {
		Position[] values = values();
		for (int i=0; i<values.length; i++) if (values[i].val==val) return values[i];
		return null;
	}
	
	
}
