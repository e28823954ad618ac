/*
 * A checked exception whose message names the problem with a request. Code that calls toJSON must
 * catch or declare it.
 */
package ru.prinotix.ads.openrtb;

/**
 * Thrown by the toJSON methods of the request objects when the request cannot be sent as it is
 * (no impression, a slot without size or placement id, a negative bid floor and the like). The
 * message says what is missing.
 */
public class InvalidRequestException extends Exception {

	private static final long serialVersionUID = -3893716250484177913L;

	public InvalidRequestException(String detailMessage) {
		super(detailMessage);
	}
}
