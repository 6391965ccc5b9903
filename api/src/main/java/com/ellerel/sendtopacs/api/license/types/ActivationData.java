/*
 * JSON activation request body for InfoService.registerLicense. On top of the library's activation
 * fields it adds registerTo, which registerLicense copies into the end user's name.
 */
package com.ellerel.sendtopacs.api.license.types;

import com.ellerel.license.service.type.LicenseActivationData;
import com.ellerel.utils.Common;

/*
 * Activation data parsed from a JSON request body
 */
public class ActivationData extends LicenseActivationData {
    private String registerTo;

    public String getRegisterTo() {
        return Common.getString(registerTo);
    }

    public void setRegisterTo(String registerTo) {
        this.registerTo = registerTo;
    }
}
