/*
 * Immutable id and name of one module, set once in the constructor.
 */
package com.ellerel.license.modules.types;

import com.ellerel.license.util.CommonUtils;

/**
 * Copy of a module's license data for display.
 */
public class BaseModuleData {
    private final int id;
    private final String name;

    public BaseModuleData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return CommonUtils.getString(name);
    }

    @Override
    public String toString() {
        // Uses the raw field, so a null name prints as null, unlike getName.
        return "id=" + id + ", name='" + name + '\'';
    }
}
