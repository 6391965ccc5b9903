package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.sendtopacs.api.dicom.types.BaseDicomData;

import java.util.ArrayList;
import java.util.List;

/**
 * One scanned DICOM study: its patient and study values plus the ids of the files found in it.
 */
public class ScannedDicomData extends BaseDicomData {
    private List<String> fileIds = new ArrayList<>();

    public List<String> getFileIds() {
        if (fileIds == null) {
            fileIds = new ArrayList<>();
        }
        return fileIds;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + ", fileIds=" + fileIds + '}';
    }
}
