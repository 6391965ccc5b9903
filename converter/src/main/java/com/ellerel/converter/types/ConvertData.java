/*
 * Pairs a file path with its media details and processing state: getFileInfo asks VideoInfo for
 * details on first use and caches them, getProcData creates a ProcessData on demand, and reset
 * clears processing state and drops cached details when the path is reported missing.
 */
package com.ellerel.converter.types;

import com.ellerel.converter.VideoInfo;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;

public class ConvertData {
  private Path path;
  private FileInfoData fileInfo;
  private ProcessData procData;

  public ConvertData() {
  }

  public ConvertData(Path path) {
    this.path = path;
  }

  @SuppressWarnings("WeakerAccess")
  public Path getPath() {
    return path;
  }

  public void setPath(Path path) {
    this.path = path;
  }

  /**
   * If VideoInfo.getInfo returns null, the cache stays empty and the lookup repeats on the next
   * call.
   */
  public FileInfoData getFileInfo() {
    if (this.fileInfo == null) {
      this.fileInfo = VideoInfo.getInfo(this.path);
    }
    return this.fileInfo;
  }

  public void setFileInfo(FileInfoData fileInfo) {
    this.fileInfo = fileInfo;
  }

  @SuppressWarnings("WeakerAccess")
  public ProcessData getProcData() {
    if (this.procData == null)
      this.procData = new ProcessData();
    return this.procData;
  }

  public void setProcData(ProcessData procData) {
    this.procData = procData;
  }

  /**
   * Going through getProcData lets reset work even before any processing state has been created.
   */
  public void reset() {
    this.getProcData().reset();
    if (!PathUtils.pathExist(this.path)) {
      //try refresh
      this.fileInfo = null;
    }
  }

  /**
   * Reads the fields directly, so printing never triggers either lazy lookup; unloaded parts show
   * as null.
   */
  @Override
  public String toString() {
    return "{" +
        "path=" + this.path +
        ", fileInfo=" + this.fileInfo +
        ", procData=" + this.procData +
        '}';
  }
}
