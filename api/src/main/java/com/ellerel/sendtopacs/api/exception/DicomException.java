/*
 * Unchecked wrapper whose message is the cause's toString, as Throwable sets it.
 */
package com.ellerel.sendtopacs.api.exception;

public class DicomException extends RuntimeException {
    public DicomException(Throwable cause) { super(cause); }
}
