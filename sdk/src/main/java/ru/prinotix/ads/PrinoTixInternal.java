/*
 * Each method forwards to the AdsManager singleton, so every result reflects what AdsManager holds
 * at the time of the call.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;

/**
 * Gives the SDK's sub-packages what AdsManager keeps package-private.
 */
public class PrinoTixInternal {

    public static Context getApplicationContext() {
        return AdsManager.getInstance().getApplicationContext();
    }

    public static boolean isLoggingEnabled() {
        return AdsManager.getInstance().isLoggingEnabled();
    }

    /**
     * For example, 50 dp at density 2.0 gives 100 px.
     */
    public static int dpToPx(Resources resources, int dp) {
        // Math.round rounds halves up: 33 dp at density 1.5 is 49.5, which gives 50 px.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
