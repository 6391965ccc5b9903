/*
 * Carries the attributes of one series as plain mutable String fields, each with a getter and a
 * setter. Getters pass each field through Utils.getString, while toString prints the raw fields,
 * so an unset field shows as null there.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

public class SeriesData {
    private String seriesDate;
    private String seriesTime;
    private String modality;
    private String bodyPartExamined;
    private String seriesInstanceUID;
    private String seriesNumber;
    private String seriesDescription;
    /**
     * Study identifier stored on the series itself; nothing in this class links it to a StudyData
     * or checks it against one.
     */
    private String studyInstanceUID;

    /**
     * Date and time are kept as separate Strings with no parsing or format check, so any text
     * passed to the setter comes back through Utils.getString.
     */
    public String getSeriesDate() {
        return Utils.getString(seriesDate);
    }

    public void setSeriesDate(String seriesDate) {
        this.seriesDate = seriesDate;
    }

    public String getSeriesTime() {
        return Utils.getString(seriesTime);
    }

    public void setSeriesTime(String seriesTime) {
        this.seriesTime = seriesTime;
    }

    public String getModality() {
        return Utils.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getBodyPartExamined() {
        return Utils.getString(bodyPartExamined);
    }

    public void setBodyPartExamined(String bodyPartExamined) {
        this.bodyPartExamined = bodyPartExamined;
    }

    public String getSeriesInstanceUID() {
        return Utils.getString(seriesInstanceUID);
    }

    public void setSeriesInstanceUID(String seriesInstanceUID) {
        this.seriesInstanceUID = seriesInstanceUID;
    }

    /**
     * The series number is a String, so comparing two values compares text unless a caller parses
     * them; e.g. "10" orders before "2" as text.
     */
    public String getSeriesNumber() {
        return Utils.getString(seriesNumber);
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getSeriesDescription() {
        return Utils.getString(seriesDescription);
    }

    public void setSeriesDescription(String seriesDescription) {
        this.seriesDescription = seriesDescription;
    }

    public String getStudyInstanceUID() {
        return Utils.getString(studyInstanceUID);
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    /**
     * Builds the text from the fields directly, not from the getters, with each value in single
     * quotes; e.g. a fresh instance prints seriesDate='null'.
     */
    @Override
    public String toString() {
        return "{" +
                "seriesDate='" + seriesDate + '\'' +
                ", seriesTime='" + seriesTime + '\'' +
                ", modality='" + modality + '\'' +
                ", bodyPartExamined='" + bodyPartExamined + '\'' +
                ", seriesInstanceUID='" + seriesInstanceUID + '\'' +
                ", seriesNumber='" + seriesNumber + '\'' +
                ", seriesDescription='" + seriesDescription + '\'' +
                ", studyInstanceUID='" + studyInstanceUID + '\'' +
                '}';
    }
}
