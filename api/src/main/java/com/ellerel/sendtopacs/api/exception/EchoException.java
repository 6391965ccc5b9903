/*
 * Unchecked error that carries only a message.
 */
package com.ellerel.sendtopacs.api.exception;

public class EchoException extends RuntimeException {
    public EchoException(String message) {
        super(message);
    }
}
