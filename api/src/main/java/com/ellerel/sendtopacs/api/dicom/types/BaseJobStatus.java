/*
 * Holds one job's progress as a mutable bean. The running job sets its type, times, error and
 * counts. Readers get the strings through Common.getString and the two counters as stored.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

/**
 * Progress of one job: its type, start and completion times, an error and the processed and total
 * counts. String getters pass the fields through Common.getString.
 */
public class BaseJobStatus {
    private String jobType;
    private String started;
    private String completed;
    private String error;
    /**
     * Nothing in this class relates this value to total, and the setter accepts any int.
     */
    private int processed;
    /**
     * Stays 0 until a job sets it.
     */
    private int total;

    public String getJobType() {
        return Common.getString(jobType);
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getStarted() {
        return Common.getString(started);
    }

    public void setStarted(String started) {
        this.started = started;
    }

    public String getCompleted() {
        return Common.getString(completed);
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getError() {
        return Common.getString(error);
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getProcessed() {
        return processed;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Reads the fields rather than the getters, so it shows exactly what was set, including
        // null.
        return "{" +
                "jobType='" + jobType + '\'' +
                ", started='" + started + '\'' +
                ", completed='" + completed + '\'' +
                ", error='" + error + '\'' +
                ", processed=" + processed +
                ", total=" + total +
                '}';
    }
}
