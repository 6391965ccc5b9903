package com.ellerel.license.exception;

/**
 * Any licensing failure; the message is meant to be shown to the user.
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseException(Throwable cause) {
        super(cause);
    }
}
