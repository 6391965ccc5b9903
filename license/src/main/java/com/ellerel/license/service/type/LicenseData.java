/*
 * Represents a decoded license as an object. mount copies a map with short keys into typed fields,
 * applying a fallback for each key. Yes/no properties are kept as ints, and each has an is-method
 * that is true only when the value is exactly 1. The module list can arrive as a single map or as
 * a list. isDemo takes its answer from whether the license hash is empty.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LicenseData extends LicenseCommonData {
    /**
     * Set by mount from key "lic". calcPublicDataHash sits beside it but is only ever set through
     * its setter.
     */
    private String publicDataHash;
    private String calcPublicDataHash;
    private String productID;
    private String host;
    private String instance;
    private int rebranded;
    private int usedAsModule;
    private int docker;
    private int lockSerial;
    private int online;

    private int onlineUpdate = 1;
    private String onlineExpire;
    private List<Map<String, Object>> modules;

    public String getPublicDataHash() {
        return CommonUtils.getString(publicDataHash);
    }

    public void setPublicDataHash(String publicDataHash) {
        this.publicDataHash = publicDataHash;
    }

    public String getCalcPublicDataHash() {
        return CommonUtils.getString(calcPublicDataHash);
    }

    public void setCalcPublicDataHash(String calcPublicDataHash) {
        this.calcPublicDataHash = calcPublicDataHash;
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

    public String getInstance() {
        return CommonUtils.getString(instance);
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public int getRebranded() {
        return rebranded;
    }

    /**
     * Any value other than 1, such as 0 or 2, reads as false. The same rule holds for
     * usedAsModule, docker, lockSerial and online.
     */
    public boolean isRebranded() {
        return rebranded == 1;
    }

    public void setRebranded(int rebranded) {
        this.rebranded = rebranded;
    }

    public int getUsedAsModule() {
        return usedAsModule;
    }

    public boolean isUsedAsModule() {
        return usedAsModule == 1;
    }

    public void setUsedAsModule(int usedAsModule) {
        this.usedAsModule = usedAsModule;
    }

    public int getDocker() {
        return docker;
    }

    public boolean isDocker() {
        return docker == 1;
    }

    public void setDocker(int docker) {
        this.docker = docker;
    }

    public int getLockSerial() {
        return lockSerial;
    }

    public boolean isLockSerial() {
        return lockSerial == 1;
    }

    public void setLockSerial(int lockSerial) {
        this.lockSerial = lockSerial;
    }

    public int getOnline() {
        return online;
    }

    public boolean isOnline() {
        return online == 1;
    }

    /**
     * onlineUpdate has no is-method and is read only as a raw int.
     */
    public void setOnline(int online) {
        this.online = online;
    }

    public int getOnlineUpdate() {
        return onlineUpdate;
    }

    public void setOnlineUpdate(int onlineUpdate) {
        this.onlineUpdate = onlineUpdate;
    }

    public String getOnlineExpire() {
        return CommonUtils.getString(onlineExpire);
    }

    public void setOnlineExpire(String onlineExpire) {
        this.onlineExpire = onlineExpire;
    }

    /**
     * Creates and keeps an empty list if none was stored, including when setModules was given
     * null. The list therefore persists on the instance.
     */
    public List<Map<String, Object>> getModules() {
        if (modules == null)
            modules = new ArrayList<>();
        return modules;
    }

    /**
     * A single Map becomes a one-element fixed-size list, and adding to it throws
     * UnsupportedOperationException. Any other value is cast unchecked to a list of maps. A
     * mismatched element type only fails later, when an element is read as a map.
     */
    @SuppressWarnings("unchecked")
    public void setModules(Object modules) {
        if (modules instanceof Map)
            this.modules = Arrays.asList((Map<String, Object>) modules);
        else
            this.modules = (List<Map<String, Object>>) modules;
    }

    /**
     * A license counts as a demo when its public data hash is empty. mount supplies "" as the
     * fallback for key "lic", so a map without that key gives a demo.
     */
    public boolean isDemo() {
        return getPublicDataHash().isEmpty();
    }

    /**
     * Fills this instance from a map of short-keyed license data.
     *
     * @param data lic data
     */
    public void mount(Map<String, Object> data) {
        setPublicDataHash(CommonUtils.getMapString(data, "lic", ""));
        setMaxConnection(CommonUtils.getMapInt(data, "a", 1));
        setSoftware(CommonUtils.getMapString(data, "s", ""));
        setProductID(CommonUtils.getMapString(data, "p", ""));
        setHost(CommonUtils.getMapString(data, "h", ""));

        setSerial(CommonUtils.getMapString(data, "ss", ""));
        setUpdateTo(CommonUtils.getMapString(data, "u", ""));
        setValidTo(CommonUtils.getMapString(data, "v", ""));
        setInstance(CommonUtils.getMapString(data, "i", ""));
        setRebranded(CommonUtils.getMapInt(data, "re", 0));
        setUsedAsModule(CommonUtils.getMapInt(data, "rm", 0));
        setDocker(CommonUtils.getMapInt(data, "dc", 0));
        setDocker(CommonUtils.getMapInt(data, "dc", 0));
        setLockSerial(CommonUtils.getMapInt(data, "lss", 0));
        setOnline(CommonUtils.getMapInt(data, "o", 0));
        setOnlineUpdate(CommonUtils.getMapInt(data, "ou", 0));
        setOnlineExpire(CommonUtils.getMapString(data, "oe", ""));
        setModules(CommonUtils.getMapObject(data, "mm", null));
    }

    /**
     * Leaves out both hash fields, and prints modules as null if it was never set or read.
     */
    @Override
    public String toString() {
        return "{productID='" + productID + '\''
                + ", host='" + host + '\''
                + ", instance='" + instance + '\''
                + ", rebranded=" + rebranded
                + ", usedAsModule=" + usedAsModule
                + ", docker=" + docker
                + ", lockSerial=" + lockSerial
                + ", online=" + online
                + ", onlineUpdate=" + onlineUpdate
                + ", onlineExpire='" + onlineExpire + '\''
                + ", modules=" + modules
                + ", " + super.toString() + '}';
    }
}
