/*
 * Unchecked error that carries only a message; no cause is kept.
 */
package com.ellerel.sendtopacs.api.exception;

public class ClientServiceException extends RuntimeException {
    public ClientServiceException(String message) {
        super(message);
    }
}
