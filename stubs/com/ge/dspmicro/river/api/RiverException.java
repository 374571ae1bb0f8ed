package com.ge.dspmicro.river.api;

/**
 * Stand-in for the gateway's river API (not served by any registry): the unchecked error of a river.
 */
public class RiverException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RiverException(String message) {
        super(message);
    }

    public RiverException(Throwable cause) {
        super(cause);
    }

    public RiverException(String message, Throwable cause) {
        super(message, cause);
    }
}
