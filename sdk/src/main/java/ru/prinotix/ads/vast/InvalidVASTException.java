/*
 * A checked exception for VAST reading. The second constructor keeps the underlying parser or I/O
 * error as the cause.
 */
package ru.prinotix.ads.vast;

/**
 * A VAST document that can't be read or that lacks what a video ad needs.
 */
public class InvalidVASTException extends Exception {

    private static final long serialVersionUID = 4920165316347384741L;

    public InvalidVASTException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidVASTException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
