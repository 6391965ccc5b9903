package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.VRs;

/**
 * Settings for opening an association to a remote AE, optionally through a proxy.
 */
public class ConnectionConfig extends BaseConfig {

    /**
     * calling AE info
     */
    private String localHost;
    /**
     * called AE info
     */
    private String remoteAET, remoteHost;
    /**
     * proxy info
     */
    private String proxyHost;
    /**
     * Zero until set, and setProxyPort also accepts 0.
     */
    private int proxyPort;
    /**
     * called port number
     */
    private int remotePort = 104;

    public ConnectionConfig() {
        super();
    }

    /**************************calling AE************************************************************/

    /**
     * Local host name or IP address to use as source for TCP/IP connections.
     */
    public String getLocalHost() {
        return Utils.getString(localHost);
    }

    /**
     * @param localHost null or a non-empty host
     */
    public void setLocalHost(String localHost) {
        // Null is allowed and clears the local host; only an empty string is rejected.
        if (localHost != null && Utils.isEmpty(localHost))
            throw new DicomToolServiceException("Invalid local Host: value='" + localHost + "'");
        this.localHost = localHost;
    }

    /**************************remote AE*************************************************************/

    /**
     * Remote Application Entity Title.
     */
    public String getRemoteAET() {
        return Utils.getString(remoteAET);
    }

    /**
     * @param remoteAET null or a valid AE value
     */
    public void setRemoteAET(String remoteAET) {
        // Null skips the AE check, so the remote AET can be unset again.
        if (remoteAET != null && !VRs.validVrAE(remoteAET))
            throw new DicomToolServiceException("Invalid remote AET: VR.AE, value='" + remoteAET + "'");
        this.remoteAET = remoteAET;
    }

    public String getRemoteHost() {
        return Utils.getString(remoteHost);
    }

    public void setRemoteHost(String remoteHost) {
        // There is no null exemption here, unlike setLocalHost: the remote host is required.
        if (Utils.isEmpty(remoteHost))
            throw new DicomToolServiceException("Invalid remote Host: value='" + remoteHost + "'");
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        // Zero and negatives are rejected, and the decimal text must also pass the unsigned short
        // check; the default 104 passes.
        if (remotePort <= 0 || !VRs.validShortUnsigned(Integer.toString(remotePort)))
            throw new DicomToolServiceException("Invalid remote port: value='" + remotePort + "'");
        this.remotePort = remotePort;
    }

    /**************************proxy******************************************************************/

    /**
     * Host name or IP address of a proxy.
     */
    public String getProxyHost() {
        return Utils.getString(proxyHost);
    }

    /**
     * @param proxyHost
     */
    public void setProxyHost(String proxyHost) {
        // Stored without any check, so null or empty is accepted.
        this.proxyHost = proxyHost;
    }

    /**
     * TCP port number to use for connecting the proxy.
     */
    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        // Unlike the remote port, 0 is accepted here; it is also the default.
        if (proxyPort < 0 || !VRs.validShortUnsigned(Integer.toString(proxyPort)))
            throw new DicomToolServiceException("Invalid Proxy port: value='" + proxyPort + "'");
        this.proxyPort = proxyPort;
    }

    @Override
    public String toString() {
        return "{" +
                "localHost='" + localHost + '\'' +
                ", remoteAET='" + remoteAET + '\'' +
                ", remoteHost='" + remoteHost + '\'' +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", remotePort=" + remotePort +
                ", " + super.toString() + '}';
    }
}
