/*
 * Unchecked error with a message and, optionally, the underlying cause.
 */
package com.ellerel.sendtopacs.api.exception;

public class WorklistException extends RuntimeException {
    public WorklistException(String message) {
        super(message);
    }
    public WorklistException(String message, Throwable cause) { super(message, cause); }
}
