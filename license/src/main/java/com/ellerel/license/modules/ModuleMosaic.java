/*
 * Mosaic module that can never be used: isEnabled always returns false and connect always throws,
 * so LicenseModules never keeps it active. It still records the serial from a license entry for
 * data snapshots.
 */
package com.ellerel.license.modules;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.modules.types.ModuleMosaicData;
import com.ellerel.license.util.CommonUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleMosaic extends BaseModule {
    private static final Logger log = LoggerFactory.getLogger(ModuleMosaic.class);
    private ModuleMosaicData moduleData;

    public ModuleMosaic() {
    }

    public ModuleMosaic(int id, String name) {
        super(id, name);
    }

    /**
     * Overrides the base flag, so the setEnabled calls below have no effect on what this method
     * returns.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    private void initModuleData() {
        if (moduleData == null) {
            moduleData = new ModuleMosaicData(getId(), getName());
        }
    }

    /**
     * Passes null to the base class instead of the entry; only the trimmed ss value, empty if
     * absent, is stored here.
     */
    @Override
    public void setModuleData(Map<?, ?> moData) {
        super.setModuleData(null);
        initModuleData();
        if (moData == null) {
            return;
        }
        String model = CommonUtils.getMapString(moData, "ss", "").trim();
        moduleData.setSerial(model);

        boolean isValid = validModule();
        setEnabled(isValid);
    }

    private static boolean validModule() {
        // only currently inactive
        return false;
    }

    /**
     * Always refuses the connection, after marking the module disabled.
     */
    @Override
    public void connect(String clientId) {
        setEnabled(false);
        log.error("{} module not active", getName());
        throw new LicenseException(getName() + " module not active");
    }

    @Override
    public BaseModuleData getDataCopy() {
        ModuleMosaicData data = new ModuleMosaicData(getId(), getName());
        if (moduleData != null) {
            data.setSerial(moduleData.getSerial());
        }
        return data;
    }

    @Override
    public String toString() {
        if (moduleData != null) {
            return moduleData.toString();
        }
        return super.toString();
    }
}
