/*
 * Mutable settings for one station: an aet and a modality with non-empty defaults, a list of
 * SOPClassData, videoTs and wifiDevice strings, and three cleanup flags. The string getters pass
 * stored values through Common.getString. The SOP class list is created from
 * ConfigConstants.SOP_CLASS the first time it is read while null, so a station that never had a
 * list set still gets the constant entries, and edits go to its own copy.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class StationData {
    /**
     * These defaults hold until a setter replaces them; a setter may store null, which toString
     * then prints as 'null'.
     */
    private String aet = "SENDTOPACS";
    private String modality = "OT";
    private List<SOPClassData> sopClass;
    private String videoTs;
    private String wifiDevice;
    /**
     * Starts true, while the other two cleanup flags start false.
     */
    private boolean cleanTempAfterClose = true;
    private boolean cleanTempMiddlewareFiles;
    private boolean cleanSendFileFromTheList;

    public String getAet() {
        return Common.getString(aet);
    }

    public void setAet(String aet) {
        this.aet = aet;
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    /**
     * Copies the constant list's elements into a new ArrayList, so adding or removing entries here
     * leaves ConfigConstants.SOP_CLASS unchanged, though the SOPClassData elements themselves are
     * shared with it. Calling setSopClass(null) makes the next read build the copy again.
     */
    public List<SOPClassData> getSopClass() {
        if (sopClass == null) {
            sopClass = new ArrayList<>(ConfigConstants.SOP_CLASS);
        }
        return sopClass;
    }

    public void setSopClass(List<SOPClassData> sopClass) {
        this.sopClass = sopClass;
    }

    public String getVideoTs() {
        return Common.getString(videoTs);
    }

    public void setVideoTs(String videoTs) {
        this.videoTs = videoTs;
    }

    public String getWifiDevice() {
        return Common.getString(wifiDevice);
    }

    public void setWifiDevice(String wifiDevice) {
        this.wifiDevice = wifiDevice;
    }

    public boolean isCleanTempAfterClose() {
        return cleanTempAfterClose;
    }

    public void setCleanTempAfterClose(boolean cleanTempAfterClose) {
        this.cleanTempAfterClose = cleanTempAfterClose;
    }

    public boolean isCleanTempMiddlewareFiles() {
        return cleanTempMiddlewareFiles;
    }

    public void setCleanTempMiddlewareFiles(boolean cleanTempMiddlewareFiles) {
        this.cleanTempMiddlewareFiles = cleanTempMiddlewareFiles;
    }

    public boolean isCleanSendFileFromTheList() {
        return cleanSendFileFromTheList;
    }

    public void setCleanSendFileFromTheList(boolean cleanSendFileFromTheList) {
        this.cleanSendFileFromTheList = cleanSendFileFromTheList;
    }

    @Override
    public String toString() {
        // Prints the sopClass field directly, so it shows null if the getter has not yet run.
        return "{" +
                "aet='" + aet + '\'' +
                ", modality='" + modality + '\'' +
                ", sopClass=" + sopClass +
                ", videoTs='" + videoTs + '\'' +
                ", wifiDevice='" + wifiDevice + '\'' +
                ", cleanTempAfterClose=" + cleanTempAfterClose +
                ", cleanTempMiddlewareFiles=" + cleanTempMiddlewareFiles +
                ", cleanSendFileFromTheList=" + cleanSendFileFromTheList +
                '}';
    }
}
