/*
 * Unchecked exception that BaseAttributeFactory.validate throws when tags are empty or incomplete.
 */
package com.ellerel.dicom.exceptions;

public class IODException extends RuntimeException{

    public IODException(String message) {
        super(message);
    }

    public IODException(String message, Throwable cause) {
        super(message, cause);
    }
}
