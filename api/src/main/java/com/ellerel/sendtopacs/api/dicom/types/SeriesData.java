/*
 * Holds the attributes of one DICOM series: its UID, modality, number, date, time and description.
 * String getters return each field passed through Common.getString, and toString prints the raw
 * fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

public class SeriesData {
    private String seriesUID;
    private String modality;
    /**
     * No initializer, so an unset series number reads as 0, unlike BaseDicomData where the series
     * number starts at 1.
     */
    private int seriesNumber;
    private String seriesDate;
    private String seriesTime;
    private String seriesDescription;

    //<editor-fold desc="Getters & Setters">
    public String getSeriesUID() {
        return Common.getString(seriesUID);
    }

    public void setSeriesUID(String seriesUID) {
        this.seriesUID = seriesUID;
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(int seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getSeriesDate() {
        return Common.getString(seriesDate);
    }

    public void setSeriesDate(String seriesDate) {
        this.seriesDate = seriesDate;
    }

    public String getSeriesTime() {
        return Common.getString(seriesTime);
    }

    public void setSeriesTime(String seriesTime) {
        this.seriesTime = seriesTime;
    }

    public String getSeriesDescription() {
        return Common.getString(seriesDescription);
    }

    public void setSeriesDescription(String seriesDescription) {
        this.seriesDescription = seriesDescription;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // seriesNumber is an int but is printed inside quotes like the String fields, e.g.
        // seriesNumber='2'.
        return "{"
                + "seriesUID='" + seriesUID + '\''
                + ", modality='" + modality + '\''
                + ", seriesNumber='" + seriesNumber + '\''
                + ", seriesDate='" + seriesDate + '\''
                + ", seriesTime='" + seriesTime + '\''
                + ", seriesDescription='" + seriesDescription + '\''
                + '}';
    }
}
