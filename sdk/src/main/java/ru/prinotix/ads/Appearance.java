package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

/**
 * This class contains some predefined color themes. You can use those to
 * customize the appearance of the SDK globally with
 * {@link AdsManager#setGlobalAppearance(Appearance)} or set appearance of
 * specific PrinotixMediaView instance with
 * {@link PrinotixMediaView#setAppearance(Appearance)}.
 * 
 */
public enum Appearance {

	/**
	 * Default color theme.
	 */
	DEFAULT,
	/**
	 * Red color theme.
	 */
	RED,
	/**
	 * Blue color theme.
	 */
	BLUE,
	/**
	 * Custom color that allows to replace default drawables using custom
	 * resources. This appearance assumes that you provide custom
	 * "prinotix_skip_button" drawable in drawables folder.
	 */
	CUSTOM;

	/**
	 * Example: density 1.5, 600 dp gives 900 px, rounded to the nearest pixel.
	 */
	static int dpToPx(Resources res, int dp) {
		float density = res.getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	static int pxToDp(Resources res, int px) {
		float density = res.getDisplayMetrics().density;
		return Math.round(px / density);
	}

	private Drawable getCustomDrawable(Context context, String drawableName) {

		int drawableId = context.getResources().getIdentifier(drawableName,
				"drawable", context.getPackageName());
		if (drawableId == 0) {
			throw new RuntimeException("You must provide "
					+ drawableName + " drawable to use CUSTOM appearance.");
		}
		return context.getResources().getDrawable(drawableId);
	}

	/**
	 * Returns the first layer whose id matches, or null if none does.
	 */
	private Drawable getDrawable(LayerDrawable layers, int layerId) {
		int layerCount = layers.getNumberOfLayers();
		for (int i = 0; i < layerCount; i++) {
			int id = layers.getId(i);
			if (id == layerId) {
				return layers.getDrawable(i);
			}
		}
		return null;
	}

	/**
	 * CUSTOM uses the android:id/progress layer of a layer-list "prinotix_progress" if it has one,
	 * or the whole drawable otherwise. This returns null when a layer-list has no such layer.
	 */
	Drawable getProgressDrawable(Context context) {
		if (this == CUSTOM) {
			Drawable customDrawable = getCustomDrawable(context,
					"prinotix_progress");
			if (customDrawable instanceof LayerDrawable) {
				customDrawable = getDrawable(((LayerDrawable) customDrawable),
						android.R.id.progress);
			}
			return customDrawable;
		}
		// CUSTOM returned above, so the default branch only keeps color 0.
		int color = 0;
		switch (this) {
		case DEFAULT:
			color = 0xFFFFC800;
			break;
		case RED:
			color = 0xFFFF3333;
			break;
		case BLUE:
			color = 0xFF33B5E5;
			break;
		default:
			break;
		}
		// Create a new shape drawable with no rounded corners.
		ShapeDrawable activeDrawable = new ShapeDrawable(new RectShape());
		activeDrawable.getPaint().setColor(color);

		// Wrap the shape drawable in a clip drawable with clipping
		// horizontally from left to right.
		return new ClipDrawable(activeDrawable,
				Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
	}

	Drawable getProgressBackgroundDrawable(Context context) {
		if (this == CUSTOM) {
			Drawable customDrawable = getCustomDrawable(context,
					"prinotix_progress");
			// Shares the "prinotix_progress" resource with getProgressDrawable, taking its
			// background layer instead.
			if (customDrawable instanceof LayerDrawable) {
				customDrawable = getDrawable(((LayerDrawable) customDrawable),
						android.R.id.background);
			}
			return customDrawable;
		} else {
			final int color = 0xff333333;
			ShapeDrawable inactiveDrawable = new ShapeDrawable(new RectShape());
			inactiveDrawable.getPaint().setColor(color);
			return inactiveDrawable;
		}
	}

	/**
	 * Keeps alpha, halves red and scales green and blue to 80%. Example: 0x80FF0000 becomes
	 * 0x807F0000.
	 */
	private int shade(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		int a = Color.alpha(color);
		return Color.argb(a, (int) (r * 0.5f), (int) (g * .8f), (int) (b * .8f));
	}

	private Drawable createButtonDrawable(Context context, boolean enabled) {
		int bkgnd = 0, border = 0;
		switch (this) {
		case RED:
			bkgnd = 0x80FF0000;
			border = Color.WHITE;
			break;
		case DEFAULT:
			bkgnd = 0x80000000;
			border = Color.WHITE;
			break;
		case BLUE:
			bkgnd = 0x8033B5E5;
			border = Color.WHITE;
			break;
		default:
			break;
		}
		ShapeDrawable bkgndDrawable = new ShapeDrawable(new RectShape());
		bkgndDrawable.getPaint().setColor(enabled ? bkgnd : shade(bkgnd));
		bkgndDrawable.getPaint().setStyle(Paint.Style.FILL);
		ShapeDrawable borderDrawable = new ShapeDrawable(new RectShape());
		borderDrawable.getPaint().setColor(enabled ? border : shade(border));
		borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
		borderDrawable.getPaint().setStrokeWidth(
				Appearance.dpToPx(context.getResources(), 1));
		// Layers draw in array order, so the border stroke lies on top of the fill.
		Drawable drawables[] = {
				bkgndDrawable, borderDrawable
		};
		return new LayerDrawable(drawables);
	}

	Drawable getSkipButtonDrawable(Context context) {
		if (this == CUSTOM) {
			return getCustomDrawable(context, "prinotix_skip_button");
		}
		StateListDrawable buttonDrawable = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, so the disabled state is
		// checked before the not-pressed state, and the pressed state last.
		buttonDrawable
				.addState(new int[] { -android.R.attr.state_enabled },
						createButtonDrawable(context, false));
		buttonDrawable
				.addState(new int[] { -android.R.attr.state_pressed },
						createButtonDrawable(context, true));
		buttonDrawable
				.addState(new int[] { android.R.attr.state_pressed },
						createButtonDrawable(context, true));
		return buttonDrawable;
	}

	/**
	 * Every theme, CUSTOM included, currently yields white.
	 */
	int getDefaultTextColor() {
		int color = Color.WHITE;
		switch (this) {
		case DEFAULT:
			color = Color.WHITE;
			break;
		case RED:
			color = Color.WHITE;
			break;
		case BLUE:
			color = Color.WHITE;
			break;
		default:
			break;
		}
		return color;
	}

	int getTextStyle(Context context) {
		if (this == CUSTOM) {
			// Returns 0 for themes other than CUSTOM, and also when "PrinotixTextStyle" is not
			// defined.
			return context.getResources().getIdentifier("PrinotixTextStyle",
					"style", context.getPackageName());
		}
		return 0;
	}
}
