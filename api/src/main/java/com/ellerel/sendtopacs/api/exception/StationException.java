/*
 * Unchecked exception holding either a text message or a wrapped cause, so callers need not
 * declare it.
 */
package com.ellerel.sendtopacs.api.exception;

public class StationException extends RuntimeException {
    public StationException(String message) {
        super(message);
    }
    public StationException(Throwable cause) { super(cause); }
}
