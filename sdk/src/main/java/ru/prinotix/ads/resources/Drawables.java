/*
 * Supplies SDK images with an override hook. A drawable resource in the host app, looked up by
 * name at run time, takes the place of the image packaged beside this enum class.
 */
package ru.prinotix.ads.resources;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * This enum holds all SDK images. You may replace any of them by defining a drawable resource of
 * the same name in your application.
 */
public enum Drawables {

    /**
     * The host app's drawable name, then the image shipped beside this class.
     */
    CLOSE_BUTTON("prinotix_close_button", "close_button.png");

    private final String drawableId;
    private final String defaultImage;

    private Drawables(String drawableId, String defaultImage) {
        this.drawableId = drawableId;
        this.defaultImage = defaultImage;
    }

    /**
     * An app-defined resource wins; otherwise the shipped image is scaled for the screen density.
     */
    public Drawable getDrawable(Context context) {
        // Searches the host app's package, so only the app's own resources can override the image.
        int resId = context.getResources().getIdentifier(drawableId, "drawable", context.getPackageName());
        if (resId != 0) {
            // Resources.getDrawable with a theme argument needs API level 21 or later.
            return context.getResources().getDrawable(resId, context.getTheme());
        }
        // The name is resolved relative to this class's package. When the image is not packaged,
        // the caller gets null.
        InputStream input = Drawables.class.getResourceAsStream(defaultImage);
        if (input == null) {
            return null;
        }
        try {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(input));
        } finally {
            try {
                // The stream is closed whether or not decoding succeeded. A failed close is
                // ignored, since decoding has already ended.
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
