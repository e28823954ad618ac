/*
 * Subclasses call applyOrientationProperties with the creative's properties, and it turns them
 * into a single setRequestedOrientation call.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import ru.prinotix.ads.mraid.OrientationProperties;

/**
 * Base of the SDK's full-screen activities: follows the creative's orientation properties.
 */
class OrientationPropertiesActivity extends Activity {

    /**
     * A forced orientation wins; otherwise, when change is not allowed, the current orientation is
     * locked. Null leaves the orientation as it is.
     */
    protected void applyOrientationProperties(OrientationProperties properties) {
        if (properties == null) {
            return;
        }
        switch (properties.getForceOrientation()) {
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                // For example, when change is not allowed and the device is held in landscape, the
                // screen stays landscape.
                if (!properties.isAllowOrientationChange()) {
                    setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // UNSPECIFIED hands the choice back to the system, so the screen rotates
                    // freely again even after an earlier lock.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
        }
    }
}
