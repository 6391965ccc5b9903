/*
 * Holds one tag update request: the ids of the files to change, and the patient and study values
 * to write into them. Each value getter returns its field unchanged, with no normalising.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag values to apply to the listed files. Unlike its siblings, the getters return null for a field
 * that was not sent, so only the fields given become tag changes.
 */
public class UpdateDicomData {
    private List<String> fileIds;
    /**
     * Charset value sent with the update; like every value field here, it stays null when omitted.
     */
    private String charset;
    private String patientId;
    /**
     * Patient name is held as a structured PersonData, not as a string.
     */
    private PersonData patientName;
    /**
     * Birth date is kept as a plain string, and its format is not checked here.
     */
    private String patientBirthDate;
    /**
     * Sex is kept exactly as sent, and no allowed values are enforced here.
     */
    private String patientSex;
    private String studyId;
    private String accessionNumber;
    private String studyDescription;

    //<editor-fold desc="Getters & Setters">
    public List<String> getFileIds() {
        // This is the only getter that never yields null. A null list is replaced by a stored
        // empty one, so callers can add ids to the list they get back.
        if (null == fileIds) {
            fileIds = new ArrayList<>();
        }
        return fileIds;
    }

    public void setFileIds(List<String> fileIds) {
        this.fileIds = fileIds;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public PersonData getPatientName() {
        return patientName;
    }

    public void setPatientName(PersonData patientName) {
        this.patientName = patientName;
    }

    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public String getPatientSex() {
        return patientSex;
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getStudyId() {
        return studyId;
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getStudyDescription() {
        return studyDescription;
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // Prints the raw fields, so absent values appear as null, and fileIds is null until it is
        // set or first read.
        return "{fileIds=" + fileIds
                + ", charset='" + charset + '\''
                + ", patientId='" + patientId + '\''
                + ", patientName=" + patientName
                + ", patientBirthDate='" + patientBirthDate + '\''
                + ", patientSex='" + patientSex + '\''
                + ", studyId='" + studyId + '\''
                + ", accessionNumber='" + accessionNumber + '\''
                + ", studyDescription='" + studyDescription + '\''
                + '}';
    }
}
