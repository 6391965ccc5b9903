/*
 * Tracks the outcome of a job over items of type T, keeping a completed list and a failed list on
 * top of the inherited BaseJobStatus state. Single additions lock on the list they touch, so
 * several threads can report results at once, while the list getters hand back the live lists.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class JobStatus<T> extends BaseJobStatus {
    /**
     * Both lists exist from construction, so adds and toString need no null check unless a setter
     * replaces a list with null.
     */
    private List<T> completedFiles = new ArrayList<T>();
    private List<T> failedFiles = new ArrayList<T>();

    //<editor-fold desc="Getters & Setters">
    public List<T> getCompletedFiles() {
        // The lock is held only while the reference is read; a caller that iterates the returned
        // list while other threads still add to it must lock on that list itself.
        synchronized (completedFiles) {
            return completedFiles;
        }
    }

    public void setCompletedFiles(List<T> completedFiles) {
        this.completedFiles = completedFiles;
    }

    public void setCompletedFile(T completedFile) {
        synchronized (completedFiles) {
            completedFiles.add(completedFile);
        }
    }

    public List<T> getFailedFiles() {
        synchronized (failedFiles) {
            return failedFiles;
        }
    }

    public void setFailedFiles(List<T> failedFiles) {
        this.failedFiles = failedFiles;
    }

    public void setFailedFile(T failedFile) {
        synchronized (failedFiles) {
            failedFiles.add(failedFile);
        }
    }
    //</editor-fold>

    @Override
    public String toString() {
        // When the inherited error and completed values are both empty by Common.isEmpty, only
        // counts are shown, e.g. 3 completed and 1 failed items print as completedFiles=3,
        // failedFiles=1. Otherwise the full lists and the parent's toString are printed.
        if (Common.isEmpty(getError()) && Common.isEmpty(getCompleted())) {
            return "{"
                    + "jobType='" + getJobType() + '\''
                    + ", processed=" + getProcessed()
                    + ",completedFiles=" + completedFiles.size()
                    + ", failedFiles=" + failedFiles.size()
                    + '}';
        }
        return "{"
                + "completedFiles=" + completedFiles
                + ", failedFiles=" + failedFiles
                + ", " + super.toString()
                + '}';
    }
}
