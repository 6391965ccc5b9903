/*
 * Holds the settings of a receiving endpoint: host, port, accepted devices and destination
 * directory, on top of the AE title and timeout settings it inherits. Each validating setter
 * throws DicomToolServiceException on bad input before assigning, so a rejected value leaves the
 * earlier one in place.
 */
package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.types.AcceptDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiverConfig extends BaseConfig {

    private String host = "127.0.0.1";
    /**
     * Starts at 0, a value setPort itself rejects, so 0 means no port has been set yet.
     */
    private int port;
    private List<AcceptDevice> acceptDevices;
    private File destinationDirectory;

    public ReceiverConfig() {
        super();
    }

    /**************************local AE******************************************************************/

    /**
     * Host name or IP address of the receiver. Defaults to 127.0.0.1.
     */
    public String getHost() {
        return Utils.getString(host);
    }

    /**
     * @param host non-empty host
     */
    public void setHost(String host) {
        if (Utils.isEmpty(host))
            throw new DicomToolServiceException("Invalid Host: value='" + host + "'");
        this.host = host;
    }

    /**
     * TCP port number of the receiver.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // Zero and negative values are rejected first; VRs.validShortUnsigned then checks the
        // decimal text, e.g. "11112", against its unsigned short rule.
        if (port <= 0 || !VRs.validShortUnsigned(Integer.toString(port)))
            throw new DicomToolServiceException("Invalid remote port: value='" + port + "'");
        this.port = port;
    }

    public List<AcceptDevice> getAcceptDevices() {
        // Created on first read so callers can add devices to the returned list directly, and
        // later calls return that same list; after setAcceptDevices(null), a fresh empty list is
        // created on the next read.
        if (acceptDevices == null)
            acceptDevices = new ArrayList<AcceptDevice>();
        return acceptDevices;
    }

    public void setAcceptDevices(List<AcceptDevice> acceptDevices) {
        this.acceptDevices = acceptDevices;
    }

    /**
     * @return the destinationDirectory
     */
    public File getDestinationDirectory() {
        return destinationDirectory;
    }

    /**
     * @param destinationDirectory an existing directory
     */
    public void setDestinationDirectory(File destinationDirectory) {
        if (!Utils.directoryExist(destinationDirectory))
            throw new DicomToolServiceException("Directory do not exist:" + destinationDirectory);
        this.destinationDirectory = destinationDirectory;
    }

    @Override
    public String toString() {
        // Reads the raw fields rather than the getters, so an unread device list prints as null,
        // not as an empty list.
        return "{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", acceptDevices=" + acceptDevices +
                ", destinationDirectory=" + destinationDirectory +
                ", " + super.toString() + '}';
    }
}
