/*
 * Holds scanned DICOM files and the per-study summaries built from them, with helpers to look up a
 * file id and to fold new data into a study already listed. Both lists are plain ArrayLists, so
 * any locking is up to the caller.
 */
package com.ellerel.sendtopacs.api.files.types;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ScannedData {
    private List<FileDataExtDicom> files = new ArrayList<>();
    private List<ScannedDicomData> studies = new ArrayList<>();

    public List<FileDataExtDicom> getFiles() {
        return files;
    }

    public void setFiles(List<FileDataExtDicom> files) {
        this.files = files;
    }

    public List<ScannedDicomData> getStudies() {
        return studies;
    }

    public void setStudies(List<ScannedDicomData> studies) {
        this.studies = studies;
    }

    /**
     * Matches on the first study with an equal UID. It appends fileId only if it is absent,
     * overwrites modality and charset, and keeps the larger series number: existing 3 and incoming
     * 5 give 5. It returns false when no study matches and changes nothing.
     */
    public boolean updatedExistingStudy(String studyUid, String modality, String charset, int seriesNumber,
            String fileId) {
        for (ScannedDicomData item : getStudies()) {
            if (item.getStudyUid().equals(studyUid)) {
                if (!item.getFileIds().contains(fileId)) {
                    item.getFileIds().add(fileId);
                }
                item.setModality(modality);
                item.setCharset(charset);
                item.setSeriesNumber(Math.max(item.getSeriesNumber(), seriesNumber));
                return true;
            }
        }
        return false;
    }

    /**
     * A linear scan comparing ids by equals.
     */
    public boolean hasFileId(String fileId) {
        return getFiles().stream().anyMatch(item -> item.getId().equals(fileId));
    }

    /**
     * Same matching as above, but the file id lists are concatenated without checking, so an id
     * present in both lists ends up twice.
     */
    public boolean updatedExistingStudy(ScannedDicomData study) {
        for (ScannedDicomData item : getStudies()) {
            if (item.getStudyUid().equals(study.getStudyUid())) {
                item.setFileIds(Stream.of(item.getFileIds(), study.getFileIds())
                                      .flatMap(Collection::stream)
                                      .collect(Collectors.toList()));
                item.setModality(study.getModality());
                item.setCharset(study.getCharset());
                item.setSeriesNumber(Math.max(item.getSeriesNumber(), study.getSeriesNumber()));
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "{" + "files='" + files + '\'' + ", studies=" + studies + '}';
    }
}
