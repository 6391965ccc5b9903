/*
 * Mutable bean that InfoService.about fills from license info and returns to callers. String
 * getters pass the stored value through Common.getString. Distributor, end user and modules
 * getters create an empty object on first read when the field is null, so readers always get an
 * instance. Until set, demo is true, maxConnectionName is "0" and modules is empty. toString feeds
 * the debug log in about and reads the raw fields rather than the getters.
 */
package com.ellerel.sendtopacs.api.license.types;

import com.ellerel.license.service.type.DistributorData;
import com.ellerel.license.service.type.EndUserData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class InfoData {

    /**
     * Numeric limit, kept beside the display name below; toString reports only the name.
     */
    private int maxConnection;
    private String maxConnectionName="0";//max connection name or count if not defined
    private int connected;
    private String software;
    private String functionSoftware;
    private String version;
    private String functionVersion;
    private String releaseDate;
    private String serial;//current module serial
    private String updateTo;//current module day to update
    private String validTo;//current module day to validate
    private boolean rebranded;//is module rebranded
    private boolean usedAsModule;//is module used as Sub module
    private boolean docker;
    private boolean online;
    /**
     * Defaults to true, so an InfoData that about never filled reports a demo license.
     */
    private boolean demo=true;
    private String moduleNames;
    private DistributorData distributor;
    private EndUserData endUser;
    /**
     * Starts empty; InfoService.about replaces it only when the license lists at least one module.
     */
    private List<String> modules=new ArrayList<>(0);

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public String getMaxConnectionName() {
        // Returns the value through Common.getString rather than the raw field, so getters and
        // toString can show the same field differently.
        return Common.getString(maxConnectionName);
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

    public String getSoftware() {
        return Common.getString(software);
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getVersion() {
        return Common.getString(version);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReleaseDate() {
        return Common.getString(releaseDate);
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getSerial() {
        return Common.getString(serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUpdateTo() {
        return Common.getString(updateTo);
    }

    public void setUpdateTo(String updateTo) {
        this.updateTo = updateTo;
    }

    public String getValidTo() {
        return Common.getString(validTo);
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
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
        return Common.getString(moduleNames);
    }

    public void setModuleNames(String moduleNames) {
        this.moduleNames = moduleNames;
    }

    public DistributorData getDistributor() {
        // Created on first read, after which the field is no longer null, so a later toString
        // prints the created object instead of null.
        if (distributor==null){
            distributor=new DistributorData();
        }
        return distributor;
    }

    public void setDistributor(DistributorData distributor) {
        this.distributor = distributor;
    }

    public EndUserData getEndUser() {
        if (endUser==null){
            endUser=new EndUserData();
        }
        return endUser;
    }

    public void setEndUser(EndUserData endUser) {
        this.endUser = endUser;
    }

    public List<String> getModules() {
        // setModules(null) is accepted; this getter then puts back an empty list.
        if (modules==null){
            modules=new ArrayList<>(0);
        }
        return modules;
    }

    public void setModules(List<String> modules) {
        // Keeps the given list itself without copying, so changes the caller makes later show
        // here.
        this.modules = modules;
    }

    public String getFunctionSoftware() {
        return Common.getString(functionSoftware);
    }

    public void setFunctionSoftware(String functionSoftware) {
        this.functionSoftware = functionSoftware;
    }

    public String getFunctionVersion() {
        return Common.getString(functionVersion);
    }

    public void setFunctionVersion(String functionVersion) {
        this.functionVersion = functionVersion;
    }

    @Override
    public String toString() {
        // maxConnectionName is printed under the label maxConnection; the numeric limit and the
        // modules list are not included.
        return "maxConnection=" + maxConnectionName +
                ", connected=" + connected +
                ", software=" + software +
                ", version=" + version +
                ", functionSoftware=" + functionSoftware +
                ", functionVersion=" + functionVersion +
                ", releaseDate=" + releaseDate +
                ", serial=" + serial +
                ", updateTo=" + updateTo +
                ", validTo=" + validTo +
                ", rebranded=" + rebranded +
                ", usedAsModule=" + usedAsModule +
                ", docker=" + docker +
                ", online=" + online +
                ", demo=" + demo +
                ", moduleNames=" + moduleNames +
                ", distributor={" + distributor +
                "}, endUser={" + endUser +
                "}";
    }
}
