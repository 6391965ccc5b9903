package com.ellerel.license.service.type;

/**
 * Listener the host application registers to hear about license, module and client changes.
 */
public interface LicenseChanges {

    void onModuleUpdated(int moduleId);

    void onModuleClientsUpdated(int moduleId, String clientId);

    void onClientUpdated(String clientId);

    void onLicenseUpdate();
}
