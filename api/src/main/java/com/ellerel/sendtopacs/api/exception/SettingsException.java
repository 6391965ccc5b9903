/*
 * Unchecked error with a message only, so callers need no throws clause.
 */
package com.ellerel.sendtopacs.api.exception;

public class SettingsException extends RuntimeException {
    public SettingsException(String message) {
        super(message);
    }
}
