/*
 * Carries the remote endpoint for a DICOM echo: the application entity title, host and port, with
 * String getters passed through Common.getString and toString printing the raw fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

public class EchoServiceData {
    private String remoteAET;
    private String remoteHost;
    private int remotePort;

    //<editor-fold desc="Getter & Setter">
    public String getRemoteAET() {
        return Common.getString(remoteAET);
    }

    public void setRemoteAET(String remoteAET) {
        this.remoteAET = remoteAET;
    }

    public String getRemoteHost() {
        return Common.getString(remoteHost);
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        // A plain int with no initializer or range check, so an unset port reads as 0.
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
    //</editor-fold>

    @Override
    public String toString() {
        return "{remoteAET='" + remoteAET + '\''
                + ", remoteHost='" + remoteHost + '\''
                + ", remotePort=" + remotePort
                + '}';
    }
}
