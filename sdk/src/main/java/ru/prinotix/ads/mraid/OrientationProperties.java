/*
 * Holds the MRAID orientation settings, either from defaults (rotation allowed, nothing forced) or
 * parsed from JSON. Each key may be absent from the JSON and then falls back to the same default.
 */
package ru.prinotix.ads.mraid;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class OrientationProperties implements Serializable {
	private static final long serialVersionUID = 4670338192546996152L;

	public enum Orientation {
		PORTRAIT, LANDSCAPE, NONE
	}

	private boolean allowOrientationChange;
	private Orientation forceOrientation;

	public OrientationProperties() {
		allowOrientationChange = true;
		forceOrientation = Orientation.NONE;
	}

	public OrientationProperties(JSONObject json) throws Exception {
		if (json.has("allowOrientationChange"))
			this.allowOrientationChange = json
					.getBoolean("allowOrientationChange");
		else
			this.allowOrientationChange = true;

		// The string is upper-cased with Locale.US before valueOf, so "landscape" maps to
		// LANDSCAPE; any other name makes valueOf throw IllegalArgumentException out of the
		// constructor.
		if (json.has("forceOrientation"))
			this.forceOrientation = Orientation.valueOf(json.getString(
					"forceOrientation").toUpperCase(Locale.US));
		else
			this.forceOrientation = Orientation.NONE;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public Orientation getForceOrientation() {
		return forceOrientation;
	}

	@Override
	public String toString() {
		return "OrientationProperties [allowOrientationChange="
				+ allowOrientationChange + ", forceOrientation="
				+ forceOrientation + "]";
	}
}
