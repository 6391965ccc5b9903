/*
 * Holds a display copy of one 3D module's license values, which are filled through setters after
 * the id and name are given to the constructor. maxConnection, maxConnectionName, validTo and
 * updateTo have getters, but connected can only be set and is read only by toString. toString
 * places the base class fields inside its own braces.
 */
package com.ellerel.license.modules.types;

import com.ellerel.license.util.CommonUtils;

/**
 * 3D module license data: connection limit, dates and the number of connected clients.
 */
public class Module3dData extends BaseModuleData {
    /**
     * Stays 0 until setMaxConnection is called; nothing in this class checks it against connected.
     */
    private int maxConnection;
    private String maxConnectionName;
    private int connected;
    private String validTo;
    private String updateTo;

    public Module3dData(int id, String name) {
        super(id, name);
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public String getMaxConnectionName() {
        return CommonUtils.getString(maxConnectionName);
    }

    public void setMaxConnectionName(String maxConnectionName) {
        this.maxConnectionName = maxConnectionName;
    }

    public void setConnected(int connected) {
        this.connected = connected;
    }

    public String getValidTo() {
        return CommonUtils.getString(validTo);
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getUpdateTo() {
        return CommonUtils.getString(updateTo);
    }

    public void setUpdateTo(String updateTo) {
        this.updateTo = updateTo;
    }

    @Override
    public String toString() {
        return "{" + super.toString()
                + ", maxConnection=" + maxConnection
                + ", maxConnectionName='" + maxConnectionName + '\''
                + ", connected=" + connected
                + ", validTo='" + validTo + '\''
                + ", updateTo='" + updateTo + '\'' + '}';
    }
}
