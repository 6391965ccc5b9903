/*
 * Adds a device id, an optional worklist entry and the list of files to convert to the shared
 * patient and study attributes. The file list is created on first read so callers can add to it
 * directly, and toString wraps the parent's output in an extra pair of braces, e.g.
 * {{charset=...}, deviceId=...}.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class DicomConvertData extends BaseDicomData {
    private String deviceId;
    private WorklistData worklist;
    private List<FileDataExtDicom> files;

    //<editor-fold desc="Getters & Setters">
    public String getDeviceId() {
        return Common.getString(deviceId);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public WorklistData getWorklist() {
        // No lazy default here: the result is null until setWorklist is called.
        return worklist;
    }

    public void setWorklist(WorklistData worklist) {
        this.worklist = worklist;
    }

    public List<FileDataExtDicom> getFiles() {
        // The list returned is the field itself, so adding to it changes this object; after
        // setFiles(null) the next call starts a new empty list.
        if (null == files) {
            files = new ArrayList<FileDataExtDicom>();
        }
        return files;
    }

    public void setFiles(List<FileDataExtDicom> files) {
        this.files = files;
    }
    //</editor-fold>

    @Override
    public String toString() {
        return "{" + super.toString()
                + ", deviceId='" + deviceId + '\''
                + ", worklist=" + worklist
                + ", files=" + files
                + '}';
    }
}
