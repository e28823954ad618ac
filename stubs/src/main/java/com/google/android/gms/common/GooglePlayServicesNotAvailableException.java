/*
 * Stand-in for Google Play services' exception of the same name: the device service can't run
 * here (README, "Stand-ins").
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    /**
     * Unlike Play services, the code isn't kept in an errorCode field.
     */
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available, error " + errorCode);
    }
}
