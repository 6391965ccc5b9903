/*
 * Unchecked exception that carries either a text message or a wrapped cause.
 */
package com.ellerel.sendtopacs.api.exception;

public class SendException extends RuntimeException {
    public SendException(String message) {
        super(message);
    }
    public SendException(Throwable cause) { super(cause); }
}
