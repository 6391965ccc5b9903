/*
 * Supplies LicConfigData with fixed station values and a license file named SendToPACS.lic inside
 * the given folder, so each test's temporary folder holds its own license.
 */
package com.ellerel.license.service;

import com.ellerel.license.service.type.LicConfigData;

import java.nio.file.Path;

/**
 * Station-like license settings with the license file in a test folder.
 */
class TestLicConfig implements LicConfigData {
    private final Path dir;
    private final String url;

    TestLicConfig(Path dir, String url) {
        this.dir = dir;
        this.url = url;
    }

    @Override
    public Path getLicFilePath() {
        return dir.resolve("SendToPACS.lic");
    }

    @Override
    public String getLicServerUrl() {
        return url;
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
}
