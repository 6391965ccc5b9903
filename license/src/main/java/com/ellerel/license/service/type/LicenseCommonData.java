/*
 * Holds license fields that are shared by stored license data and displayed license info:
 * connection limit, software, serial, update and validity strings. It adds these to the inherited
 * party records. Its string getters pass stored values through CommonUtils.getString.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.util.CommonUtils;

public class LicenseCommonData extends LicenseUserCommonData {

    /**
     * Starts at 1, so an instance that is never configured allows one connection.
     */
    private int maxConnection = 1;
    private String software;
    private String serial;
    private String updateTo;
    private String validTo;

    public int getMaxConnection() {
        return maxConnection;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public String getSoftware() {
        return CommonUtils.getString(software);
    }

    public void setSoftware(String software) {
        this.software = software;
    }

    public String getSerial() {
        return CommonUtils.getString(serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUpdateTo() {
        return CommonUtils.getString(updateTo);
    }

    public void setUpdateTo(String updateTo) {
        this.updateTo = updateTo;
    }

    public String getValidTo() {
        return CommonUtils.getString(validTo);
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    /**
     * Leaves out surrounding braces so that subclasses can embed this text inside their own
     * braces, as LicenseData and LicenseInfoData do.
     */
    @Override
    public String toString() {
        return "maxConnection=" + maxConnection
                + ", software='" + software + '\''
                + ", serial='" + serial + '\''
                + ", updateTo='" + updateTo + '\''
                + ", validTo='" + validTo + '\''
                + ", " + super.toString();
    }
}
