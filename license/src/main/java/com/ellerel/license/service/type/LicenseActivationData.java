/*
 * Holds the serial and activation code sent when activating a license, plus the inherited
 * distributor and end-user records. Getters pass each stored value through CommonUtils.getString.
 */
package com.ellerel.license.service.type;

import com.ellerel.license.util.CommonUtils;

public class LicenseActivationData extends LicenseUserCommonData {

    private String serial;
    private String activationCode;

    public String getSerial() {
        return CommonUtils.getString(serial);
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getActivationCode() {
        return CommonUtils.getString(activationCode);
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Prints the raw fields rather than getter results, so a value never set prints as null.
     */
    @Override
    public String toString() {
        return "{serial='" + serial + '\''
                + ", activationCode='" + activationCode + '\''
                + ", " + super.toString() + '}';
    }
}
