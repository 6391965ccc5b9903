/*
 * Request naming the device to forward to and the files to send there.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Forward request: the PACS device to send to and the files to send.
 */
public class JobData {
    private String deviceId;
    private List<FileData> files;

    public String getDeviceId() {
        return Common.getString(deviceId);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<FileData> getFiles() {
        // Never returns null: a null list is replaced by an empty one that is stored, so additions
        // to it are kept.
        if (null == files) {
            files = new ArrayList<>();
        }
        return files;
    }

    public void setFiles(List<FileData> files) {
        this.files = files;
    }

    @Override
    public String toString() {
        // Prints the raw field, which is null until the list is set or first read.
        return "{deviceId='" + deviceId + '\'' + ", files=" + files + '}';
    }
}
