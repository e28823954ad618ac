/*
 * Converts view and screen geometry from pixels to density-independent pixels for reporting to
 * MRAID creatives. ViewPosition carries a rectangle with value equality and a JavaScript literal
 * form. The static helpers read display metrics from the context's resources. Where a position or
 * height is meant to be measured below the status bar, they subtract the status bar height in
 * pixels before converting.
 */
package ru.prinotix.ads.mraid;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

public class WindowUtils {

	/**
	 * A rectangle in dip. toString gives a JavaScript object literal, for example
	 * {x:0,y:50,width:320,height:50}.
	 */
	public static class ViewPosition {
		public int x;
		public int y;
		public int width;
		public int height;

		public ViewPosition(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public boolean isValid() {
			// A view that has not been laid out has zero width or height, which makes its position
			// invalid.
			return width > 0 && height > 0;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof ViewPosition))
				return false;
			ViewPosition other = (ViewPosition) o;
			return x == other.x && y == other.y && width == other.width && height == other.height;
		}

		@Override
		public int hashCode() {
			int result = x;
			result = 31 * result + y;
			result = 31 * result + width;
			result = 31 * result + height;
			return result;
		}

		@Override
		public String toString() {
			return "{x:" + x + ",y:" + y + ",width:" + width + ",height:" + height + "}";
		}
	}

	/**
	 * The view's position on screen (getLocationOnScreen) below the status bar, the area of the
	 * max size, and its size, in dip.
	 */
	public static ViewPosition getViewPositionDip(Context context, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The status bar is subtracted in pixels before conversion. A view at 75 px on screen with
		// a 25 px status bar at density 2.0 gives y = (75 - 25) / 2 = 25.
		return new ViewPosition(pxToDip(context, location[0]), pxToDip(context, location[1] - getStatusBarHeightPx(context)),
				pxToDip(context, view.getWidth()), pxToDip(context, view.getHeight()));
	}

	public static int getScreenWidthDip(Context context) {
		return pxToDip(context, context.getResources().getDisplayMetrics().widthPixels);
	}

	/**
	 * The display height in dip; without the status bar when withStatusBar is false.
	 */
	public static int getScreenHeightDip(Context context, boolean withStatusBar) {
		int heightPx = context.getResources().getDisplayMetrics().heightPixels;
		if (!withStatusBar) {
			// Subtracting before conversion rounds only once. A 1920 px display with a 48 px bar
			// at density 3.0 gives 624 dip.
			heightPx -= getStatusBarHeightPx(context);
		}
		return pxToDip(context, heightPx);
	}

	/**
	 * The system's status_bar_height dimension, or 0 when the system does not define it.
	 */
	public static int getStatusBarHeightPx(Context context) {
		Resources resources = context.getResources();
		// getIdentifier looks the name up at run time and returns 0 when no such resource exists.
		int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resId == 0)
			return 0;
		return resources.getDimensionPixelSize(resId);
	}

	/**
	 * Rounds to the nearest dip. For example, 301 px at density 2.0 gives 151.
	 */
	private static int pxToDip(Context context, int px) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Float division before rounding keeps the half: 3 px at density 2.0 is 1.5, which
		// Math.round makes 2.
		return Math.round(px / metrics.density);
	}
}
