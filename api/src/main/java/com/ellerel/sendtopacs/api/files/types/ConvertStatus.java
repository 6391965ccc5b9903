package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

/**
 * Each constant is a single shared instance; a message set on it is kept per thread, so parallel
 * jobs each read their own.
 */
public enum ConvertStatus {
    CONVERT_FAILED("Failed"),
    CONVERT_SKIP("Skip"),
    CONVERT_SUCCESS("Success");

    private final String name;
    private final ThreadLocal<String> message = new ThreadLocal<>();

    ConvertStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public String getMessage() {
        return Common.getString(message.get());
    }

    /**
     * Returns the constant itself to allow chaining after choosing a status.
     */
    public ConvertStatus setMessage(String message) {
        this.message.set(message);
        return this;
    }
}
