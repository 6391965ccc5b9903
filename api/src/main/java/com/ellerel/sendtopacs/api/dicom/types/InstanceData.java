/*
 * Describes one DICOM instance being processed: its identifying UIDs, instance number, content
 * date and time, image size as columns and rows, a data type, and the input and output File paths.
 * The class only stores values. Nothing here checks that the type 1 UIDs are present, that dates
 * and times match their documented layout or that the files exist. Most String getters pass the
 * field through Common.getString, and toString prints the raw fields.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

import java.io.File;

/**
 * Every int field starts at 0 and every File field at null, so an unset instance number or image
 * size cannot be told apart from an explicit 0.
 */
public class InstanceData {
    /**
     * SOPClass UID. Values - type 1
     */
    private String sopClassUID; // 0x00080016
    /**
     * Transfer Syntax UID. Values - type 1
     */
    private String transferSyntaxUID;
    /**
     * SOPInstance UID. Values - type 1
     */
    private String instanceUID;
    /**
     * Instance Number
     */
    private int instanceNumber;
    /**
     * Content Date -> YYYYMMDD
     */
    private String contentDate;
    /**
     * Content Time -> HHMMSS
     */
    private String contentTime;
    /**
     * Instance columns
     */
    private int columns;
    /**
     * Instance rows
     */
    private int rows;
    /**
     * File input path
     */
    private File filePathIn;
    /**
     * File output path
     */
    private File filePathOut;
    /**
     * Data type
     */
    private String dataType;

    //<editor-fold desc="Getters & Setters">
    public String getSopClassUID() {
        return Common.getString(sopClassUID);
    }

    public void setSopClassUID(String sopClassUID) {
        this.sopClassUID = sopClassUID;
    }

    public String getTransferSyntaxUID() {
        return Common.getString(transferSyntaxUID);
    }

    public void setTransferSyntaxUID(String transferSyntaxUID) {
        this.transferSyntaxUID = transferSyntaxUID;
    }

    public String getInstanceUID() {
        return Common.getString(instanceUID);
    }

    public void setInstanceUID(String instanceUID) {
        this.instanceUID = instanceUID;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getContentDate() {
        return contentDate;
    }

    public void setContentDate(String contentDate) {
        this.contentDate = contentDate;
    }

    public String getContentTime() {
        return Common.getString(contentTime);
    }

    public void setContentTime(String contentTime) {
        this.contentTime = contentTime;
    }

    public int getColumns() {
        // Columns and rows are stored independently with no check that either is positive; in
        // DICOM terms columns is the image width in pixels and rows the height.
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public File getFilePathIn() {
        // The File is returned as stored, so it is null until setFilePathIn is called;
        // getFilePathOut behaves the same way.
        return filePathIn;
    }

    public void setFilePathIn(File filePathIn) {
        // Only the reference is kept; no path is resolved or checked for existence when it is set.
        this.filePathIn = filePathIn;
    }

    public File getFilePathOut() {
        return filePathOut;
    }

    public void setFilePathOut(File filePathOut) {
        this.filePathOut = filePathOut;
    }

    public String getDataType() {
        return Common.getString(dataType);
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // The print order differs from the declaration order: dataType comes before the two file
        // paths and is printed without quotes.
        return "{" + "sopClassUID='" + sopClassUID + '\''
                + ", transferSyntaxUID='" + transferSyntaxUID + '\''
                + ", instanceUID='" + instanceUID + '\''
                + ", instanceNumber=" + instanceNumber
                + ", contentDate='" + contentDate + '\''
                + ", contentTime='" + contentTime + '\''
                + ", columns=" + columns
                + ", rows=" + rows
                + ", dataType=" + dataType
                + ", filePathIn=" + filePathIn
                + ", filePathOut=" + filePathOut
                + '}';
    }
}
