/*
 * Mutable holder for the values LicenseRequest sends with every request (software, version,
 * release date) and the URL it posts to. It also holds host, product ID and lock flag, which have
 * setters but no getters and are read only by toString. Getters pass the stored strings through
 * CommonUtils.getString.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.util.CommonUtils;

/**
 * The running software as the license server sees it (name, version, release date, server URL),
 * plus the PC identifiers and lock flag of the license loaded last.
 */
public class LicenseBasicData {
    private String software;
    private String version;
    private String releaseDate;
    private String url;
    private String host;
    private String productID;
    private boolean lockSerial;

    /**
     * Resets the machine binding to empty strings and false rather than null; software, version,
     * release date and URL keep their values.
     */
    public void clearPidHostLock() {
        this.host = "";
        this.productID = "";
        this.lockSerial = false;
    }

    public String getSoftware() {
        return CommonUtils.getString(software);
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getVersion() {
        return CommonUtils.getString(version);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReleaseDate() {
        return CommonUtils.getString(releaseDate);
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * LicenseRequest.post builds its URI from this value, so an empty or malformed URL surfaces
     * there as "License server not reachable".
     */
    public String getUrl() {
        return CommonUtils.getString(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setLockSerial(boolean lockSerial) {
        this.lockSerial = lockSerial;
    }

    @Override
    public String toString() {
        return "{software='" + software + '\''
                + ", version='" + version + '\''
                + ", releaseDate='" + releaseDate + '\''
                + ", url='" + url + '\''
                + ", host='" + host + '\''
                + ", productID='" + productID + '\''
                + ", lockSerial=" + lockSerial + '}';
    }
}
