/*
 * Passed, together with a description text, to the ad listeners' failure callbacks.
 */
package ru.prinotix.ads;

/**
 * Why an ad could not be shown.
 */
public enum ErrorType {
    NO_CONNECTION, NO_ADS, INTERNAL_ERROR
}
