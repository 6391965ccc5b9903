/*
 * Holds the settings shared by devices: id, aet, address and port, description, charset and
 * whether the device is selected. The class only stores these values and validates none of them.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

/**
 * Common device settings. String getters pass the fields through Common.getString, while toString
 * prints the raw fields. Field names equal property names, because settings are written from the
 * fields and read through the setters.
 */
public class BaseDeviceData {
    /**
     * Kept exactly as set; uniqueness is not checked here.
     */
    private String id;
    private String aet;
    private String address;
    /**
     * A plain int, so it is 0 when never set, and the setter accepts any value, including ones
     * outside the TCP port range.
     */
    private int port;
    private String description;
    private String charset;
    /**
     * False unless set; because the getter uses the "is" prefix, the property is named selected.
     */
    private boolean selected;

    public String getId() {
        return Common.getString(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAet() {
        return Common.getString(aet);
    }

    public void setAet(String aet) {
        this.aet = aet;
    }

    public String getAddress() {
        return Common.getString(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDescription() {
        return Common.getString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCharset() {
        return Common.getString(charset);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Built from the fields, not the getters, so null strings print as "null".
        return "{" +
                "id='" + id + '\'' +
                ", aet='" + aet + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", description='" + description + '\'' +
                ", charset='" + charset + '\'' +
                ", selected=" + selected +
                '}';
    }
}
