/*
 * Holds one study's attributes as mutable fields. String getters return Utils.getString of the
 * field. The referring physician is a PersonData that is created empty on first read when unset,
 * so callers can fill its parts through the returned object. toString prints the raw fields
 * instead.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.PersonData;

public class StudyData {
    private String studyDate;
    private String studyTime;
    private String studyAccessionNumber;
    /**
     * The only field that is not a String; see its getter for how it is created on demand.
     */
    private PersonData referringPhysicianName;
    private String studyDescription;
    private String studyInstanceUID;
    private String studyID;
    private String modalitiesInStudy;

    public String getStudyDate() {
        return Utils.getString(studyDate);
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public String getStudyTime() {
        return Utils.getString(studyTime);
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public String getStudyAccessionNumber() {
        return Utils.getString(studyAccessionNumber);
    }

    public void setStudyAccessionNumber(String studyAccessionNumber) {
        this.studyAccessionNumber = studyAccessionNumber;
    }

    /**
     * Creates and keeps an empty PersonData when the field is null, so the result is never null
     * and repeated calls return the same instance until the setter replaces it.
     */
    public PersonData getReferringPhysicianName() {
        if( this.referringPhysicianName == null )
            this.referringPhysicianName = new PersonData();
        return referringPhysicianName;
    }

    /**
     * Stores the caller's object as is; passing null makes the next getReferringPhysicianName
     * create a new empty one, which drops any name filled through the earlier object.
     */
    public void setReferringPhysicianName(PersonData referringPhysicianName) {
        this.referringPhysicianName = referringPhysicianName;
    }

    public String getStudyDescription() {
        return Utils.getString(studyDescription);
    }

    public void setStudyDescription(String studyDescription) {
        this.studyDescription = studyDescription;
    }

    public String getStudyInstanceUID() {
        return Utils.getString(studyInstanceUID);
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getStudyID() {
        return Utils.getString(studyID);
    }

    public void setStudyID(String studyID) {
        this.studyID = studyID;
    }

    /**
     * Kept as one String, not a list, so joining or splitting several values is left to callers;
     * this class stores and returns the text only.
     */
    public String getModalitiesInStudy() {
        return Utils.getString(modalitiesInStudy);
    }

    public void setModalitiesInStudy(String modalitiesInStudy) {
        this.modalitiesInStudy = modalitiesInStudy;
    }

    /**
     * Reads the fields directly, so referringPhysicianName prints as null until a getter or setter
     * has given it a value, and otherwise uses PersonData's own toString without quotes.
     */
    @Override
    public String toString() {
        return "{" +
                "studyDate='" + studyDate + '\'' +
                ", studyTime='" + studyTime + '\'' +
                ", studyAccessionNumber='" + studyAccessionNumber + '\'' +
                ", referringPhysicianName=" + referringPhysicianName +
                ", studyDescription='" + studyDescription + '\'' +
                ", studyInstanceUID='" + studyInstanceUID + '\'' +
                ", studyID='" + studyID + '\'' +
                ", modalitiesInStudy='" + modalitiesInStudy + '\'' +
                '}';
    }
}
