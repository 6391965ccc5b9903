package com.ellerel.uid;

/**
 * Thrown for following conditions
 * <ul>
 *     <li> when no numbers are present in product version</li>
 *     <li> when trying to create STUDY UID from UIDGenerator.generateUID</li>
 *     <li> or when UID number components overflow, thus leaving no random numbers</li>
 * </ul>
 */
public final class UIDGeneratorException extends RuntimeException {
    /**
     * Only code in this package creates it, and it is unchecked for callers.
     */
    UIDGeneratorException(String message) {
        super(message);
    }
}
