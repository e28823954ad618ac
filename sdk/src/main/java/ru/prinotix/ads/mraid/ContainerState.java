/*
 * Lists the five states an MRAID ad container can be in.
 */
package ru.prinotix.ads.mraid;

/**
 * The MRAID state of the ad container. NativeProperty sends the name lower-cased to the creative.
 */
public enum ContainerState {
	LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
