/*
 * Stand-in for Google Play services' advertising-ID client: the device service can't run here, so
 * it answers as a device without Play services (README, "Stand-ins").
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class AdvertisingIdClient {

    /** The status code Play services report when they are missing from the device. */
    private static final int SERVICE_MISSING = 1;

    /**
     * Always throws, unlike Play services, which refuses main-thread calls and otherwise returns
     * the device's Info.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
