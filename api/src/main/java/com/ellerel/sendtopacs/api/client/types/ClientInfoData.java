/*
 * Carries a client's identity, licence path, working and temp directories, the accepted file
 * extensions per kind of file, the supported video transfer syntaxes, model lists and about
 * information. String getters pass their fields through Common.getString, while collection getters
 * hand back the stored collection itself, so a caller that adds to it changes this object. Every
 * collection starts empty, and each setter stores the given reference as is, so a null passed in
 * replaces the empty default.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientInfoData {

    private String clientId;

    private String licPath;

    private String workingDir;

    private String tempDir;

    /**
     * Extension sets start as empty HashSets, so duplicates collapse and order is not kept; the
     * same holds for the other four sets below.
     */
    private Set<String> supportImageFileExt = new HashSet<>();

    private Set<String> supportVideoFileExt = new HashSet<>();

    private Set<String> supportPdfFileExt = new HashSet<>();

    private Set<String> supportArchiveFileExt = new HashSet<>();

    private Set<String> supportDICOMFileExt = new HashSet<>();

    /**
     * The lists below keep insertion order and duplicates, unlike the extension sets.
     */
    private List<VideoTsData> supportVideoTs = new ArrayList<>();

    private List<String> rootModels = new ArrayList<>();

    private List<String> modelLevels = new ArrayList<>();

    private InfoData about;

    public String getClientId() {
        return Common.getString(clientId);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getLicPath() {
        return Common.getString(licPath);
    }

    public void setLicPath(String licPath) {
        this.licPath = licPath;
    }

    public String getWorkingDir() {
        return Common.getString(workingDir);
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getTempDir() {
        return Common.getString(tempDir);
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * Returns the live set, not a copy; the other collection getters in this class do the same.
     */
    public Set<String> getSupportImageFileExt() {
        return supportImageFileExt;
    }

    /**
     * Stores the caller's set by reference, so later changes the caller makes show through here.
     */
    public void setSupportImageFileExt(Set<String> supportImageFileExt) {
        this.supportImageFileExt = supportImageFileExt;
    }

    public Set<String> getSupportVideoFileExt() {
        return supportVideoFileExt;
    }

    public void setSupportVideoFileExt(Set<String> supportVideoFileExt) {
        this.supportVideoFileExt = supportVideoFileExt;
    }

    public Set<String> getSupportPdfFileExt() {
        return supportPdfFileExt;
    }

    public void setSupportPdfFileExt(Set<String> supportPdfFileExt) {
        this.supportPdfFileExt = supportPdfFileExt;
    }

    public Set<String> getSupportArchiveFileExt() {
        return supportArchiveFileExt;
    }

    public void setSupportArchiveFileExt(Set<String> supportArchiveFileExt) {
        this.supportArchiveFileExt = supportArchiveFileExt;
    }

    public Set<String> getSupportDICOMFileExt() {
        return supportDICOMFileExt;
    }

    public void setSupportDICOMFileExt(Set<String> supportDICOMFileExt) {
        this.supportDICOMFileExt = supportDICOMFileExt;
    }

    public List<VideoTsData> getSupportVideoTs() {
        return supportVideoTs;
    }

    public void setSupportVideoTs(List<VideoTsData> supportVideoTs) {
        this.supportVideoTs = supportVideoTs;
    }

    public List<String> getRootModels() {
        return rootModels;
    }

    public void setRootModels(List<String> rootModels) {
        this.rootModels = rootModels;
    }

    public List<String> getModelLevels() {
        return modelLevels;
    }

    public void setModelLevels(List<String> modelLevels) {
        this.modelLevels = modelLevels;
    }

    /**
     * Unlike the string getters, this returns the raw reference, which is null until setAbout is
     * called.
     */
    public InfoData getAbout() {
        return about;
    }

    public void setAbout(InfoData about) {
        this.about = about;
    }

    @Override
    public String toString() {
        // Reads the raw fields rather than the getters, so an unset string field prints as null
        // whatever its getter would return.
        return "{" +
            "clientId='" + clientId + '\'' +
            ", licPath='" + licPath + '\'' +
            ", workingDir='" + workingDir + '\'' +
            ", tempDir='" + tempDir + '\'' +
            ", supportImageFileExt=" + supportImageFileExt +
            ", supportVideoFileExt=" + supportVideoFileExt +
            ", supportPdfFileExt=" + supportPdfFileExt +
            ", supportArchiveFileExt=" + supportArchiveFileExt +
            ", supportDICOMFileExt=" + supportDICOMFileExt +
            ", supportVideoTs=" + supportVideoTs +
            ", rootModels=" + rootModels +
            ", modelLevels=" + modelLevels +
            ", about=" + about +
            '}';
    }
}
