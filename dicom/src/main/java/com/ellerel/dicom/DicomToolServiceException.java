/*
 * Unchecked exception that the connection and query code throws for missing configuration, failed
 * associations and wrapped checked errors.
 */
package com.ellerel.dicom;

public class DicomToolServiceException extends RuntimeException {
    public DicomToolServiceException(String message) {
        super(message);
    }

    public DicomToolServiceException(Throwable cause) {
        super(cause);
    }

    public DicomToolServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
