/*
 * Defines the settings a license client needs: where the license file and server are, which
 * software version it is checking, and which background checks to run. Implementations must supply
 * the path, URL, software, version and release date. The remaining methods have defaults that an
 * implementation can override.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.DecodeConfig;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.config.Module3dConfigData;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public interface LicConfigData {

    Path getLicFilePath();

    String getLicServerUrl();

    String getSoftware();

    String getVersion();

    String getReleaseDate();

    default int getClientExpireInSeconds() {
        return 120;
    }

    default boolean runInstanceLock() {
        return true;
    }

    default boolean runPeriodicValidation() {
        return true;
    }

    default boolean runPeriodicOnline() {
        return true;
    }

    /**
     * Builds a new insertion-ordered map on each call. Only the entry keyed 256 takes values from
     * this interface's other getters, so overriding getReleaseDate or getClientExpireInSeconds
     * also changes that entry.
     */
    default Map<Integer, BaseModuleConfigData> getModuleConfig() {
        Map<Integer, BaseModuleConfigData> modules = new LinkedHashMap<>();
        modules.put(258, new BaseModuleConfigData(true));
        modules.put(257, new BaseModuleConfigData(true));
        modules.put(8, new BaseModuleConfigData(true));
        modules.put(1, new BaseModuleConfigData(true));
        modules.put(14, new BaseModuleConfigData(true));
        modules.put(256, new Module3dConfigData(true, this.getReleaseDate(), this.getClientExpireInSeconds()));
        return modules;
    }

    /**
     * Returns null unless an implementation overrides it.
     */
    default DecodeConfig getDecoderConfig() {
        return null;
    }
}
