/*
 * Holds the station settings shared by the DICOM services; getRootTempDir reads the temp directory
 * from them, so setSettings must run before it.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.settings.StationSettings;

import java.nio.file.Path;

public class BaseService {

    private StationSettings settings;

    public void setSettings(StationSettings settings) {
        this.settings = settings;
    }

    public StationSettings getSettings() {
        return settings;
    }

    public Path getRootTempDir() {
        return settings.getPrivateConfigData().getTempDir();
    }
}
