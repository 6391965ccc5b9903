/*
 * Holds the patient and study attributes shared by DICOM conversion requests, and each String
 * field is annotated with its DICOM (group,element) tag; DicomConvertData extends it with device,
 * worklist and file data. Setters store values unchanged, while each String getter returns the
 * field passed through Common.getString. So what a getter yields can differ from what toString
 * prints, since toString reads the raw fields. The patient name is the only object-valued field
 * and is created on first read, and seriesNumber is the only field with a non-default starting
 * value.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.utils.Common;

/**
 * A plain mutable holder with no synchronized access to any field, so filling and reading one
 * instance from several threads needs outside locking.
 */
public class BaseDicomData {
    /**
     * Character set
     */
    private String charset; // 0x00080005
    /**
     * Accession Number
     */
    private String accessionNumber; // 0x00080050
    /**
     * Patient ID
     */
    private String patientId; // 0x00100020
    /**
     * Patient Name
     */
    private PersonData patientName; // 0x00100010
    /**
     * Patient Birth Date YYYYMMDD
     */
    private String patientBirthDate; // 0x00100030
    /**
     * Patient Sex M/F/O
     */
    private String patientSex; // 0x00100040
    /**
     * Study UID
     */
    private String studyUid; // 0x0020000D
    /**
     * Study ID
     */
    private String studyId; // 0x00200010
    /**
     * Study Date YYYYMMDD
     */
    private String studyDate; // 0x00080020
    /**
     * Study Time HHMMSS
     */
    private String studyTime; // 0x00080030
    /**
     * Study Description
     */
    private String studyDescription; // 0x00081030
    /**
     * Modality
     */
    private String modality; // 0x00080060
    /**
     * Series number
     */
    private int seriesNumber = 1; // 0x00200011

    //<editor-fold desc="Getters & Setters">
    public String getCharset() {
        // The value goes through Common.getString on every read rather than being normalized when
        // set, so the field keeps whatever was passed to setCharset, including null.
        return Common.getString(charset);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getAccessionNumber() {
        return Common.getString(accessionNumber);
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public String getPatientId() {
        return Common.getString(patientId);
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public PersonData getPatientName() {
        // Because of the lazy creation this getter never returns null, and it returns the same
        // instance on later calls; a caller can fill the returned PersonData in place and the
        // changes stay in this object.
        if (null == patientName) {
            patientName = new PersonData();
        }
        return patientName;
    }

    public void setPatientName(PersonData patientName) {
        // Null is accepted here; the next getPatientName call then creates a fresh, empty
        // PersonData.
        this.patientName = patientName;
    }

    public String getPatientBirthDate() {
        return Common.getString(patientBirthDate);
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public String getPatientSex() {
        return Common.getString(patientSex);
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getStudyUid() {
        return Common.getString(studyUid);
    }

    public void setStudyUid(String studyUid) {
        this.studyUid = studyUid;
    }

    public String getStudyId() {
        return Common.getString(studyId);
    }

    public void setStudyId(String studyId) {
        this.studyId = studyId;
    }

    public String getStudyDate() {
        return Common.getString(studyDate);
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public String getStudyTime() {
        return Common.getString(studyTime);
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getStudyDescription() {
        return Common.getString(studyDescription);
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public int getSeriesNumber() {
        // Starts at 1, not 0, so an object whose series number is never set reports series 1.
        return seriesNumber;
    }

    public void setSeriesNumber(int seriesNumber) {
        this.seriesNumber = seriesNumber;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // Reads the fields directly, not through the getters, so unset Strings print as null.
        // patientName prints as null until getPatientName or setPatientName has supplied an
        // object. Modality is printed without the quotes the other String fields get.
        return "{" + "charset='" + charset + '\''
                + ", patientId='" + patientId + '\''
                + ", accessionNumber='" + accessionNumber + '\''
                + ", patientName=" + patientName
                + ", patientBirthDate='" + patientBirthDate + '\''
                + ", patientSex='" + patientSex + '\''
                + ", studyUid='" + studyUid + '\''
                + ", studyId='" + studyId + '\''
                + ", studyDate='" + studyDate + '\''
                + ", studyTime='" + studyTime + '\''
                + ", studyDescription='" + studyDescription + '\''
                + ", modality=" + modality
                + ", seriesNumber=" + seriesNumber
                + '}';
    }
}
