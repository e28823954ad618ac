/*
 * Maps each creative attribute an app may block to its numeric OpenRTB code. The request reads the
 * code through getValue, so the codes, not the order of the constants, decide what is sent.
 */
package ru.prinotix.ads.openrtb;

/**
 * Creative attributes of the OpenRTB 2 code list. BannerSlot sends the blocked ones as "battr",
 * each as its code, not its name. The constants travel in Parcels as Serializable values.
 */
public enum CreativeAttributes {
	AUDIO_AUTO_PLAY(1),
	AUDIO_USER_INITIATED(2),
	EXPANDABLE_AUTOMATIC(3),
	EXPANDABLE_USER_INITIATED_CLICK(4),
	EXPANDABLE_USER_INITIATED_ROLLOVER(5),
	IN_BANNER_VIDEO_AUTO_PLAY(6),
	IN_BANNER_VIDEO_USER_INITIATED(7),
	/**
	 * Pop (e.g., over, under, or upon exit).
	 */
	POP(8),
	PROVOCATIVE_OR_SUGGESTIVE_IMAGERY(9),
	/**
	 * Shaky, flashing, flickering, extreme animation, smileys.
	 */
	SHAKY_FLASHING_FLICKERING_ANIMATION(10),
	SURVEYS(11),
	TEXT_ONLY(12),
	/**
	 * User interactive (e.g., embedded games).
	 */
	USER_INTERACTIVE(13),
	WINDOWS_DIALOG_OR_ALERT_STYLE(14),
	HAS_AUDIO_ON_OFF_BUTTON(15),
	/**
	 * Ad can be skipped (e.g., skip button on pre-roll video).
	 */
	AD_CAN_BE_SKIPPED(16),
	/**
	 * Added to the list in OpenRTB 2.3.
	 */
	FLASH(17);
	
	/**
	 * Set explicitly rather than taken from ordinal(), so reordering or inserting constants
	 * changes no code that is sent. FLASH stays 17 wherever it sits.
	 */
	private final int val;
	
	private CreativeAttributes(int val) {
		this.val = val;
	}
	
	/**
	 * The OpenRTB code, which is what goes into the request.
	 */
	/*package*/ int getValue() {
		return val;
	}
}
