/*
 * License change callback that InfoService.getLicense registers on the shared LicenseService. Only
 * a whole-license update does anything, refreshing client demo state through ClientServices;
 * module and client updates are ignored.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.service.type.LicenseChanges;
import com.ellerel.sendtopacs.api.client.ClientServices;

public class Changes implements LicenseChanges {
    @Override
    public void onModuleUpdated(int moduleId) {

    }

    @Override
    public void onModuleClientsUpdated(int moduleId, String clientId) {

    }

    @Override
    public void onClientUpdated(String clientId) {
    }

    @Override
    public void onLicenseUpdate() {
        ClientServices.updateClientDemo();

    }
}
