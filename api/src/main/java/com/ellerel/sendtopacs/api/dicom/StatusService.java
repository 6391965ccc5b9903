/*
 * Holds one job status and a close flag for job services. initStatus resets both before a run,
 * completeWithError ends it with a message, and close sets the flag that workers poll through
 * isCloseService.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.utils.DateTimeUtils;

public class StatusService<T> extends BaseService implements AutoCloseable {
  /**
   * Volatile so worker threads see a close request made on another thread.
   */
  private volatile boolean closeService = false;

  public boolean isCloseService() {
    return closeService;
  }

  private final JobStatus<T> status = new JobStatus<>();

  public JobStatus<T> getStatus() {
    return status;
  }

  public void initStatus() {
    closeService = false;
    status.getCompletedFiles().clear();
    status.getFailedFiles().clear();
    status.setCompleted("");
    status.setStarted("");
    status.setError("");
    status.setProcessed(0);
    status.setTotal(0);
  }

  public void completeWithError(String message) {
    status.setError(message);
    status.setCompleted(DateTimeUtils.currentDateTime());
  }

  @Override
  public void close() {
    closeService = true;
  }
}
