package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

/**
 * Each constant is a single shared instance, so a message set on it is seen by every user of that
 * constant.
 */
public enum ConvertStatus {
    CONVERT_FAILED("Failed"),
    CONVERT_SKIP("Skip"),
    CONVERT_SUCCESS("Success");

    private final String name;
    private String message;

    ConvertStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public String getMessage() {
        return Common.getString(message);
    }

    /**
     * Returns the constant itself to allow chaining after choosing a status.
     */
    public ConvertStatus setMessage(String message) {
        this.message = message;
        return this;
    }
}
