/*
 * Holds one study's patient and study attributes, each tagged with its DICOM (group,element) tag,
 * plus a station AE title and an optional worklist entry. It repeats most of BaseDicomData's
 * fields without extending it and has no modality or series number. So moving values between the
 * two types means copying each field. String getters pass the stored value through
 * Common.getString, the patient name is created on first read, and toString prints the raw fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.utils.Common;

/**
 * No field is synchronized or validated, and dates and times are stored as given, with no check of
 * their layout.
 */
public class StudyData {
    private String patientId; // 0x00100020
    private String charset; // 0x00080005
    private String stationAet;
    private String studyUID; // 0x0020000D
    private String accessionNumber; // 0x00080050
    private PersonData patientName; // 0x00100010
    private String patientBirthDate; // 0x00100030
    private String patientSex; // 0x00100040
    private String studyId; // 0x00200010
    private String studyDate; // 0x00080020
    private String studyTime; // 0x00080030
    private String studyDescription; // 0x00081030
    private WorklistData worklist;

    //<editor-fold desc="Getters & Setters">

    public String getPatientId() {
        return Common.getString(patientId);
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getCharset() {
        return Common.getString(charset);
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getStationAet() {
        return Common.getString(stationAet);
    }

    public void setStationAet(String stationAet) {
        this.stationAet = stationAet;
    }

    public String getStudyUID() {
        return Common.getString(studyUID);
    }

    public void setStudyUID(String studyUID) {
        this.studyUID = studyUID;
    }

    public String getAccessionNumber() {
        return Common.getString(accessionNumber);
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public PersonData getPatientName() {
        // Never returns null: the PersonData is made on first read and the same instance comes
        // back afterwards, so edits to it stay in this study. After setPatientName(null), the next
        // read starts again from an empty object.
        if (null == patientName) {
            patientName = new PersonData();
        }
        return patientName;
    }

    public void setPatientName(PersonData patientName) {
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

    public WorklistData getWorklist() {
        // Returns null until setWorklist is given an entry, so callers need a null check before
        // using it.
        return worklist;
    }

    public void setWorklist(WorklistData worklist) {
        this.worklist = worklist;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // Reads the fields directly, so an unset String prints as null and patientName prints as
        // null until the name has been read or set. worklist is printed through its own toString.
        return "{"
                + "patientId='" + patientId + '\''
                + ", charset='" + charset + '\''
                + ", stationAet='" + stationAet + '\''
                + ", studyUID='" + studyUID + '\''
                + ", accessionNumber='" + accessionNumber + '\''
                + ", patientName=" + patientName
                + ", patientBirthDate='" + patientBirthDate + '\''
                + ", patientSex='" + patientSex + '\''
                + ", studyId='" + studyId + '\''
                + ", studyDate='" + studyDate + '\''
                + ", studyTime='" + studyTime + '\''
                + ", studyDescription='" + studyDescription + '\''
                + ", worklist=" + worklist
                + '}';
    }
}
