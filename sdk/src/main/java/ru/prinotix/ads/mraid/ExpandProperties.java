/*
 * Holds the width, height and custom-close flag of an MRAID expand request, either as full-screen
 * defaults or read from JSON. FULLSCREEN (-1) marks a side that should fill the screen; the JSON
 * constructor and normalize both fold sizes into it, so callers test only that one value.
 */
package ru.prinotix.ads.mraid;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONObject;

public class ExpandProperties implements Serializable {
	private static final long serialVersionUID = -5378100299357638445L;

	public static final int FULLSCREEN = -1;

	private int width;
	private int height;
	private boolean useCustomClose;

	public ExpandProperties(Context context) {
		this.width = FULLSCREEN;
		this.height = FULLSCREEN;
		this.useCustomClose = false;
	}

	public ExpandProperties(JSONObject json) throws Exception {
		// All three keys are required, since getInt and getBoolean throw when a key is missing or
		// cannot be converted.
		width = json.getInt("width");
		height = json.getInt("height");
		useCustomClose = json.getBoolean("useCustomClose");

		if (width <= 0)
			width = FULLSCREEN;
		if (height <= 0)
			height = FULLSCREEN;
	}

	public void normalize(Context context) {
		// Example: on a screen 360 dip wide, a requested width of 360 becomes FULLSCREEN.
		if (width == WindowUtils.getScreenWidthDip(context))
			width = FULLSCREEN;
		/*
		 * The reported screen height may or may not include the status bar,
		 * so both variants are treated as full screen.
		 */
		if ((height == WindowUtils.getScreenHeightDip(context, false))
				|| (height == WindowUtils.getScreenHeightDip(context, true)))
			height = FULLSCREEN;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isUseCustomClose() {
		return useCustomClose;
	}

	public void setUseCustomClose(boolean useCustomClose) {
		this.useCustomClose = useCustomClose;
	}
}
