/*
 * Configuration passed to the LicenseService built in InfoService.getLicense. The license file is
 * SendToPACS.lic in the configured license directory, and the server URL comes from Config.
 * Product name, version and release date are fixed. No modules are configured, client expiry is
 * zero seconds, instance locking is off, and a new DecoderConfig is returned on each call.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.DecodeConfig;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.service.type.LicConfigData;
import com.ellerel.sendtopacs.api.settings.Config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class StationConfiguration implements LicConfigData {


    @Override
    public Path getLicFilePath() {
        return Config.getConfig().getLicDir().resolve("SendToPACS.lic");
    }

    @Override
    public String getLicServerUrl() {
        return Config.getConfig().getLicUrl();
    }

    @Override
    public String getSoftware() {
        return "SendToPACS";
    }

    @Override
    public String getVersion() {
        return "2.0.0";
    }

    @Override
    public String getReleaseDate() {
        return "2021-05-18";
    }

    @Override
    public int getClientExpireInSeconds() {
        return 0;
    }

    @Override
    public Map<Integer, BaseModuleConfigData> getModuleConfig() {
        return new LinkedHashMap<>(0);
    }

    @Override
    public DecodeConfig getDecoderConfig() {
        return new DecoderConfig();
    }

    @Override
    public boolean runInstanceLock() {
        return false;
    }
}
