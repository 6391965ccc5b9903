/*
 * Holds a display copy of one mosaic module's license data, adding to the base id and name the
 * licensed serial, which is set after construction.
 */
package com.ellerel.license.modules.types;

import com.ellerel.license.util.CommonUtils;

/**
 * Mosaic module license data: the licensed serial.
 */
public class ModuleMosaicData extends BaseModuleData {
    private String serial;

    public ModuleMosaicData(int id, String name) {
        super(id, name);
    }

    public String getSerial() {
        return CommonUtils.getString(serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + ", serial='" + serial + '\'' + '}';
    }
}
