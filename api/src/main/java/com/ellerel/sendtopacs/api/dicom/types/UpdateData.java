/*
 * Pairs a list of files with a list of per-study tag updates, and both lists are created empty on
 * first read so callers can add to them directly. toString prints the raw fields, so a list that
 * was never read or set shows as null.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.sendtopacs.api.files.types.FileData;

import java.util.ArrayList;
import java.util.List;

public class UpdateData {
    private List<FileData> files;
    private List<UpdateDicomData> studiesTags;

    //<editor-fold desc="Getters & Setters">
    public List<FileData> getFiles() {
        // The returned list is the field itself; after setFiles(null) the next call starts a new
        // empty list.
        if (null == files) {
            files = new ArrayList<FileData>();
        }
        return files;
    }

    public void setFiles(List<FileData> files) {
        this.files = files;
    }

    public List<UpdateDicomData> getStudiesTags() {
        if (null == studiesTags) {
            studiesTags = new ArrayList<UpdateDicomData>();
        }
        return studiesTags;
    }

    public void setStudiesTags(List<UpdateDicomData> studiesTags) {
        this.studiesTags = studiesTags;
    }
    //</editor-fold>

    @Override
    public String toString() {
        return "{files='" + files + '\''
                + ", studiesTags='" + studiesTags + '\''
                + '}';
    }
}
