// Small stand-in for dcm4che3, written for this project: TCP settings of a local or remote endpoint (no TLS, no proxy).
// The setters of the other timeouts, of the proxy and of TLS are accepted and ignored.
package org.dcm4che3.net;

public class Connection {
    private static final String[] NONE = {};
    private String hostname;
    private int port;
    private int connectTimeout;
    private int acceptTimeout;
    private int releaseTimeout;
    private boolean tcpNoDelay;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Time to wait for the A-ASSOCIATE-AC/RJ; 0 waits without limit.
     */
    public int getAcceptTimeout() {
        return acceptTimeout;
    }

    public void setAcceptTimeout(int acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    /**
     * Time to wait for the A-RELEASE-RP; 0 waits without limit.
     */
    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    public void setReleaseTimeout(int releaseTimeout) {
        this.releaseTimeout = releaseTimeout;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public void setRequestTimeout(int timeout) {
    }

    public void setSendTimeout(int timeout) {
    }

    public void setStoreTimeout(int timeout) {
    }

    public void setResponseTimeout(int timeout) {
    }

    public void setRetrieveTimeout(int timeout) {
    }

    public void setRetrieveTimeoutTotal(boolean total) {
    }

    public void setIdleTimeout(int timeout) {
    }

    public void setHttpProxy(String proxy) {
    }

    public String[] getTlsProtocols() {
        return NONE;
    }

    public void setTlsProtocols(String... protocols) {
    }

    public String[] getTlsCipherSuites() {
        return NONE;
    }

    public void setTlsCipherSuites(String... cipherSuites) {
    }

    public void unbind() {
    }
}
