/*
 * Parses an MRAID resize request from JSON into a size, an offset, an off-screen permission and a
 * close button position. Every key is required, because each JSONObject getter used here throws
 * when its key is missing.
 */
package ru.prinotix.ads.mraid;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

public class ResizeProperties implements Serializable {
	private static final long serialVersionUID = -8904221827161963889L;

	public enum CloseButtonPosition {
		TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
	}

	private int width;
	private int height;
	private int offsetX;
	private int offsetY;
	private boolean allowOffscreen;
	private CloseButtonPosition closeButtonPosition;

	public ResizeProperties(JSONObject json) throws Exception {
		width = json.getInt("width");
		height = json.getInt("height");
		offsetX = json.getInt("offsetX");
		offsetY = json.getInt("offsetY");
		allowOffscreen = json.getBoolean("allowOffscreen");
		String value = json.getString("customClosePosition");
		// Hyphens become underscores and the text is upper-cased, so "top-right" becomes
		// TOP_RIGHT; an unknown position makes valueOf throw.
		value = value.replace('-', '_');
		closeButtonPosition = CloseButtonPosition.valueOf(value
				.toUpperCase(Locale.US));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public CloseButtonPosition getCloseButtonPosition() {
		return closeButtonPosition;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public boolean isAllowOffscreen() {
		return allowOffscreen;
	}
}
