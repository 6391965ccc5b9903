/*
 * Carries license details prepared for display, adding the connection count, version, release date
 * and module descriptions to the common license fields. Unlike LicenseData, the yes/no properties
 * here are plain booleans. It also keeps its own productID and host, because it extends
 * LicenseCommonData rather than LicenseData. The string getters pass stored values through
 * CommonUtils.getString.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LicenseInfoData extends LicenseCommonData {
    /**
     * A separate string that starts at "0". It is independent of the inherited int maxConnection,
     * which starts at 1, and setting one does not change the other.
     */
    private String maxConnectionName = "0";
    private int connected;
    private String version;
    private String releaseDate;
    private boolean rebranded;
    private boolean usedAsModule;
    private boolean docker;
    private boolean online;
    /**
     * Starts true, so an instance reports demo until setDemo(false) is called.
     */
    private boolean demo = true;
    /**
     * A single string, kept apart from the modules list. Neither is derived from the other in this
     * class.
     */
    private String moduleNames;
    private List<BaseModuleData> modules;
    private String productID;
    private String host;

    public String getMaxConnectionName() {
        return CommonUtils.getString(maxConnectionName);
    }

    public void setMaxConnectionName(String maxConnectionName) {
        this.maxConnectionName = maxConnectionName;
    }

    public int getConnected() {
        return connected;
    }

    public void setConnected(int connected) {
        this.connected = connected;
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

    public boolean isRebranded() {
        return rebranded;
    }

    public void setRebranded(boolean rebranded) {
        this.rebranded = rebranded;
    }

    public boolean isUsedAsModule() {
        return usedAsModule;
    }

    public void setUsedAsModule(boolean usedAsModule) {
        this.usedAsModule = usedAsModule;
    }

    public boolean isDocker() {
        return docker;
    }

    public void setDocker(boolean docker) {
        this.docker = docker;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getModuleNames() {
        return CommonUtils.getString(moduleNames);
    }

    public void setModuleNames(String moduleNames) {
        this.moduleNames = moduleNames;
    }

    /**
     * Replaces a null list with a new empty one and keeps it. After setModules(null), the next
     * call therefore returns an empty list.
     */
    public List<BaseModuleData> getModules() {
        if (modules == null)
            modules = new ArrayList<>();
        return modules;
    }

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show through getModules.
     */
    public void setModules(List<BaseModuleData> modules) {
        this.modules = modules;
    }

    public String getProductID() {
        return CommonUtils.getString(productID);
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getHost() {
        return CommonUtils.getString(host);
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Prints the raw fields, so a module list that was never read or set shows as null.
     */
    @Override
    public String toString() {
        return "{maxConnectionName='" + maxConnectionName + '\''
                + ", connected=" + connected
                + ", version='" + version + '\''
                + ", releaseDate='" + releaseDate + '\''
                + ", rebranded=" + rebranded
                + ", usedAsModule=" + usedAsModule
                + ", docker=" + docker
                + ", online=" + online
                + ", demo=" + demo
                + ", moduleNames='" + moduleNames + '\''
                + ", modules=" + modules
                + ", productID='" + productID + '\''
                + ", host='" + host + '\''
                + ", " + super.toString() + '}';
    }
}
