/*
 * Mutable holder for configuration values: several file-system paths, a licUrl string, two flags,
 * a monitor interval and seven sets of file extensions or names. cleanLogAfterClose starts true,
 * and the sets start as empty HashSets so callers can add to them without calling a setter first.
 * A set can be replaced whole through its Set setter, or grown one entry at a time through the
 * String overload that several of the sets have. toString reads the interval through its getter,
 * so printing an object can rewrite a small interval.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

public class ConfigData {
    private Path licDir;
    private String licUrl;
    private Path zip7Path;
    private Path tempDir;
    private Path settingsDir;
    private boolean asService = false;
    /**
     * Starts true and stays so unless setCleanLogAfterClose(false) is called.
     */
    private boolean cleanLogAfterClose = true;
    /**
     * Left at 0 until set; getAlternativeMonitorInterval turns that 0 into 10000 on the first
     * read.
     */
    private long alternativeMonitorInterval;
    /**
     * The sets start empty rather than null, so the getters and String overloads work on a new
     * object; HashSet drops duplicate entries and keeps no order.
     */
    private Set<String> skipFileExt = new HashSet<>();
    private Set<String> skipFileNames = new HashSet<>();
    private Set<String> supportImageFileExt = new HashSet<>();
    private Set<String> supportVideoFileExt = new HashSet<>();
    private Set<String> supportPdfFileExt = new HashSet<>();
    private Set<String> supportArchiveFileExt = new HashSet<>();
    private Set<String> supportDICOMFileExt = new HashSet<>();

    public Path getTempDir() {
        return tempDir;
    }

    public void setTempDir(Path tempDir) {
        this.tempDir = tempDir;
    }

    public Path getZip7Path() {
        return zip7Path;
    }

    public void setZip7Path(Path zip7Path) {
        this.zip7Path = zip7Path;
    }

    public String getLicUrl() {
        return licUrl;
    }

    public void setLicUrl(String licUrl) {
        this.licUrl = licUrl;
    }

    public void setLicDir(Path licDir) {
        this.licDir = licDir;
    }

    public Path getLicDir() {
        return licDir;
    }

    public Path getSettingsDir() {
        return settingsDir;
    }

    public void setSettingsDir(Path settingsDir) {
        this.settingsDir = settingsDir;
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller change this configuration.
     */
    public Set<String> getSkipFileExt() {
        return skipFileExt;
    }

    /**
     * Replaces the reference, so the caller's set is now shared and its later edits show through
     * here; passing null makes the getter return null.
     */
    public void setSkipFileExt(Set<String> skipFileExt) {
        this.skipFileExt = skipFileExt;
    }

    public Set<String> getSkipFileNames() {
        return skipFileNames;
    }

    public void setSkipFileNames(Set<String> skipFileNames) {
        this.skipFileNames = skipFileNames;
    }

    /**
     * Unlike the Set overload, this adds one name to the current set instead of replacing it, and
     * adding a name already present changes nothing; after the set has been replaced with null,
     * this throws NullPointerException.
     */
    public void setSkipFileNames(String skipFileNames) {
        this.skipFileNames.add(skipFileNames);
    }

    public Set<String> getSupportImageFileExt() {
        return supportImageFileExt;
    }

    public void setSupportImageFileExt(Set<String> supportImageFileExt) {
        this.supportImageFileExt = supportImageFileExt;
    }

    /**
     * Adds one extension to the existing set, with the same add-not-replace rule as
     * setSkipFileNames(String).
     */
    public void setSupportImageFileExt(String supportImageFileExt) {
        this.supportImageFileExt.add(supportImageFileExt);
    }

    public Set<String> getSupportVideoFileExt() {
        return supportVideoFileExt;
    }

    public void setSupportVideoFileExt(Set<String> supportVideoFileExt) {
        this.supportVideoFileExt = supportVideoFileExt;
    }

    /**
     * Adds to the current set rather than replacing it.
     */
    public void setSupportVideoFileExt(String supportVideoFileExt) {
        this.supportVideoFileExt.add(supportVideoFileExt);
    }

    public Set<String> getSupportPdfFileExt() {
        return supportPdfFileExt;
    }

    public void setSupportPdfFileExt(Set<String> supportPdfFileExt) {
        this.supportPdfFileExt = supportPdfFileExt;
    }

    /**
     * Adds to the current set rather than replacing it.
     */
    public void setSupportPdfFileExt(String supportPdfFileExt) {
        this.supportPdfFileExt.add(supportPdfFileExt);
    }

    public Set<String> getSupportArchiveFileExt() {
        return supportArchiveFileExt;
    }

    public void setSupportArchiveFileExt(Set<String> supportArchiveFileExt) {
        this.supportArchiveFileExt = supportArchiveFileExt;
    }

    /**
     * Adds to the current set rather than replacing it.
     */
    public void setSupportArchiveFileExt(String supportArchiveFileExt) {
        this.supportArchiveFileExt.add(supportArchiveFileExt);
    }

    public Set<String> getSupportDICOMFileExt() {
        return supportDICOMFileExt;
    }

    public void setSupportDICOMFileExt(Set<String> supportDICOMFileExt) {
        this.supportDICOMFileExt = supportDICOMFileExt;
    }

    /**
     * Adds to the current set rather than replacing it.
     */
    public void setSupportDICOMFileExt(String supportDICOMFileExt) {
        this.supportDICOMFileExt.add(supportDICOMFileExt);
    }

    /**
     * Reads and may write: any value at or below 1000, including the unset 0 or a negative number,
     * is stored back as 10000, so later reads and toString see 10000; for example 500 becomes
     * 10000, while 1001 is returned unchanged.
     */
    public long getAlternativeMonitorInterval() {
        // intervals of one second or less fall back to ten seconds
        if (alternativeMonitorInterval <= 1000) {
            alternativeMonitorInterval = 10000;
        }
        return alternativeMonitorInterval;
    }

    /**
     * Stores any value without checks; the floor is applied only when the getter is read.
     */
    public void setAlternativeMonitorInterval(long alternativeMonitorInterval) {
        this.alternativeMonitorInterval = alternativeMonitorInterval;
    }

    public boolean isCleanLogAfterClose() {
        return cleanLogAfterClose;
    }

    public void setCleanLogAfterClose(boolean cleanLogAfterClose) {
        this.cleanLogAfterClose = cleanLogAfterClose;
    }

    public boolean isAsService() {
        return asService;
    }

    public void setAsService(boolean asService) {
        this.asService = asService;
    }

    @Override
    public String toString() {
        // The interval and the sets are read through their getters here, and for the interval this
        // can store 10000 as a side effect of printing.
        return "{" +
                "licDir=" + licDir +
                ", licUrl='" + licUrl + '\'' +
                ", zip7Path=" + zip7Path +
                ", tempDir=" + tempDir +
                ", settingsDir=" + settingsDir +
                ", asService=" + asService +
                ", cleanLogAfterClose=" + cleanLogAfterClose +
                ", alternativeMonitorInterval=" + getAlternativeMonitorInterval() +
                ", skipFileExt=" + getSkipFileExt() +
                ", skipFileNames=" + getSkipFileNames() +
                ", supportImageFileExt=" + getSupportImageFileExt() +
                ", supportVideoFileExt=" + getSupportVideoFileExt() +
                ", supportPdfFileExt=" + getSupportPdfFileExt() +
                ", supportArchiveFileExt=" + getSupportArchiveFileExt() +
                ", supportDICOMFileExt=" + getSupportDICOMFileExt() +
                '}';
    }
}
