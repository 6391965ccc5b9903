package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;

/**
 * Timeouts in milliseconds; none of them may be negative.
 */
public class TimeoutConfig {

    /**
     * The maximum number of milliseconds the client will wait for a connection to be established.
     * The default is 10 seconds.
     */
    private int connectTimeout = 10 * 1000;

    /**
     * The maximum number of milliseconds to wait for a DICOM Associate request to be sent.
     * The default is 10 seconds.
     */
    private int requestTimeout = 10 * 1000;

    /**
     * The maximum number of milliseconds the server will wait for a DICOM association request.
     * The default is 10 seconds.
     */
    private int acceptTimeout = 10 * 1000;

    /**
     * The maximum number of milliseconds to wait for a DICOM release.
     * Defaults to 0.
     */
    private int releaseTimeout;

    /**
     * The maximum of milliseconds the client will try to send data through the connection.
     * Defaults to 0.
     */
    private int sendTimeout;

    /**
     * Timeout for sending a dicom file over association.
     * Defaults to 0.
     */
    private int storeTimeout;

    /**
     * The maximum number of milliseconds the client will wait for a response to a request.
     * Defaults to 0.
     */
    private int responseTimeout;

    /**
     * Timeout for a retrieve.
     * Defaults to 0.
     */
    private int retrieveTimeout;

    /**
     * Whether the retrieve timeout is used as a total timeout.
     */
    private boolean retrieveTimeoutTotal;

    /**
     * The maximum number of milliseconds the server will wait for incoming PDUs.
     * Defaults to 0.
     */
    private int idlTimeout;

    /**
     * Leaves the defaults: connect, request and accept at 10000 ms, and every other timeout at 0.
     */
    public TimeoutConfig() {
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        // Validation runs before assignment, so a rejected value keeps the previous timeout; every
        // setter here follows the same order.
        validateTimeout(connectTimeout, "connect timeout");
        this.connectTimeout = connectTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        validateTimeout(requestTimeout, "request timeout");
        this.requestTimeout = requestTimeout;
    }

    public int getAcceptTimeout() {
        return acceptTimeout;
    }

    public void setAcceptTimeout(int acceptTimeout) {
        validateTimeout(acceptTimeout, "accept timeout");
        this.acceptTimeout = acceptTimeout;
    }

    /**
     * Release timeout
     */
    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    public void setReleaseTimeout(int releaseTimeout) {
        validateTimeout(releaseTimeout, "release timeout");
        this.releaseTimeout = releaseTimeout;
    }

    /**
     * Send timeout
     */
    public int getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(int sendTimeout) {
        validateTimeout(sendTimeout, "send timeout");
        this.sendTimeout = sendTimeout;
    }

    /**
     * Timeout for sending a dicom file over association
     */
    public int getStoreTimeout() {
        return storeTimeout;
    }

    public void setStoreTimeout(int storeTimeout) {
        validateTimeout(storeTimeout, "store timeout");
        this.storeTimeout = storeTimeout;
    }

    /**
     * Timeout for waiting a response over association
     */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        validateTimeout(responseTimeout, "response timeout");
        this.responseTimeout = responseTimeout;
    }

    public int getRetrieveTimeout() {
        return retrieveTimeout;
    }

    public void setRetrieveTimeout(int retrieveTimeout) {
        // Whether this limits the whole retrieve depends on isRetrieveTimeoutTotal.
        validateTimeout(retrieveTimeout, "retrieve timeout");
        this.retrieveTimeout = retrieveTimeout;
    }

    public boolean isRetrieveTimeoutTotal() {
        return retrieveTimeoutTotal;
    }

    public void setRetrieveTimeoutTotal(boolean retrieveTimeoutTotal) {
        // Not validated; both values are allowed.
        this.retrieveTimeoutTotal = retrieveTimeoutTotal;
    }

    public int getIdlTimeout() {
        return idlTimeout;
    }

    public void setIdlTimeout(int idlTimeout) {
        validateTimeout(idlTimeout, "idl timeout");
        this.idlTimeout = idlTimeout;
    }

    /**
     * Only negatives are rejected. Zero passes, and so does Integer.MAX_VALUE (2147483647 ms,
     * about 24.8 days); there is no upper bound.
     */
    private void validateTimeout(int value, String timeoutName) {
        if (value < 0)
            throw new DicomToolServiceException("Invalid " + timeoutName + ": value='" + value + "'");
    }

    @Override
    public String toString() {
        // No surrounding braces: ConnectionConfig and ReceiverConfig add their own around this
        // text.
        return "connectTimeout=" + connectTimeout +
                ", requestTimeout=" + requestTimeout +
                ", acceptTimeout=" + acceptTimeout +
                ", releaseTimeout=" + releaseTimeout +
                ", sendTimeout=" + sendTimeout +
                ", storeTimeout=" + storeTimeout +
                ", responseTimeout=" + responseTimeout +
                ", retrieveTimeout=" + retrieveTimeout +
                ", retrieveTimeoutTotal=" + retrieveTimeoutTotal +
                ", idlTimeout=" + idlTimeout;
    }
}
