/*
 * Mutable name of one party, read null-safe.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.util.CommonUtils;

/**
 * A party named in a license.
 */
public class UserData {
    private String name;

    public String getName() {
        // A name never set, or set to null, reads as an empty string.
        return CommonUtils.getString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "name='" + name + '\'';
    }
}
