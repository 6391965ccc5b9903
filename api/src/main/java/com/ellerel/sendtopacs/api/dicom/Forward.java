/*
 * Sends a job's DICOM files to a configured PACS device through a StoreSCU and records per-file
 * results in the inherited job status. send filters the job to existing, non-skipped DICOM files
 * and builds a sender from the station and device settings. It then echoes the device and streams
 * the files, with a callback marking each one completed or failed. The sender is kept in a field,
 * so a second send is refused while it is active and close can shut it down. It is closed in a
 * finally block once a transfer is attempted.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.StoreSCU;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.sendtopacs.api.dicom.types.JobData;
import com.ellerel.sendtopacs.api.exception.SendException;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Forward extends StatusService<FileData> {
  private static final Logger LOG = LoggerFactory.getLogger(Forward.class);
  /**
   * Default English texts for message keys; translateMessage looks error messages up here before
   * trying the shared worklist messages.
   */
  private static final Map<String, String> TRANSLATE_ITEMS = new HashMap<>(9);
  private StoreSCU sender;

  static {
    TRANSLATE_ITEMS.put("dicom.forward.failedSend", "Failed to send:");
    TRANSLATE_ITEMS.put("dicom.forward.failedSendFiles", "Failed to send files");
    TRANSLATE_ITEMS.put("dicom.forward.fileDoNotExist", "File do not exist");
    TRANSLATE_ITEMS.put("dicom.forward.fileIsDirectory", "File is directory");
    TRANSLATE_ITEMS.put("dicom.forward.fileNotReadable", "File not readable");
    TRANSLATE_ITEMS.put("dicom.forward.failedToParse", "Failed to parse file:");
    TRANSLATE_ITEMS.put("dicom.forward.missingSOPClass", "Missing SOP Class UID:");
    TRANSLATE_ITEMS.put("dicom.forward.missingSOPInstance", "Missing SOP Instance UID:");
  }

  public Forward() {
    getStatus().setJobType("FORWARD");
  }

  private void setNothingToDo(JobData data) {
    LOG.error("No files to send:{}", data);
    String message = Language.translate("dicom.forward.nothingSend", "No files to send");
    completeWithError(message);
    throw new SendException(message);
  }

  public void send(JobData data) {
    // Only one transfer may run per instance; the check uses the sender left by a previous or
    // concurrent send.
    if(sender != null && sender.isActive()) {
      LOG.error("FORWARD already running");
      throw new SendException("FORWARD already running");
    }
    initStatus();
    LOG.debug("Forward data:{}", data);
    getStatus().setStarted(DateTimeUtils.currentDateTime());
    if(data == null) {
      setNothingToDo(data);
      return;
    }
    List<FileData> files = filterDICOMFiles(data.getFiles());
    if(files.isEmpty()) {
      setNothingToDo(data);
      return;
    }

    getStatus().setTotal(data.getFiles().size());
    try {
      setSender(data.getDeviceId());
      // The device must answer an echo first; otherwise no files are sent and the job ends with an
      // error.
      if(sender.echo(10_000)) {
        sendFiles(sender, files);
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
      } else {
        completeWithError(WorklistService.translateCommonMessage("Filed echo"));
        LOG.error("Filed echo");
      }
    } catch(Exception ex) {
      LOG.error("Failed send files", ex);
      completeWithError(translateMessage(ex.getMessage()));
    } finally {
      // Runs on success, failure and the echo-failure path, so the sender is closed whichever way
      // the attempt ends.
      closeSender();
    }
  }

  private List<FileData> filterDICOMFiles(List<FileData> data) {
    return data.stream().filter(item -> {
      if(!includeFile(item)) {
        LOG.debug("Skip forward file:{}", item);
        return false;
      }
      return true;
    }).collect(Collectors.toList());
  }

  /**
   * A file is included only when it is typed DICOM, not excluded by Config.skipFileName and
   * present on disk.
   */
  private boolean includeFile(FileData item) {
    if(!"DICOM".equals(item.getFileType())) {
      return false;
    }
    Path filePath = Paths.get(Utils.getFile(item));
    return !Config.skipFileName(filePath) && PathUtils.pathExist(filePath);
  }

  private void setSender(String deviceId) {
    StationSettings settings = getSettings();
    PacsDeviceData pacs = settings.getPacsDevice(deviceId);
    ConnectionConfig config = new ConnectionConfig();
    config.setLocalAET(settings.getSettings().getStation().getAet());
    config.setRemoteAET(pacs.getAet());
    config.setRemoteHost(pacs.getAddress());
    config.setRemotePort(pacs.getPort());
    config.setConnectTimeout(7_200_000);
    config.setAcceptTimeout(10_000);
    config.setReleaseTimeout(10_000);
    config.setImplVersionName("MDSENDTOPACS");
    config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
    sender = new StoreSCU(config);
  }

  private void closeSender() {
    if(sender != null) {
      sender.close();
    }
  }

  /**
   * Closes any sender as well as setting the close flag that other work polls.
   */
  @Override
  public void close() {
    closeSender();
    super.close();
  }

  private void sendFiles(final StoreSCU sender, final List<FileData> fileItems) {
    final AtomicInteger processedFiles = new AtomicInteger();
    // The callback receives each file with its error text. An empty error marks the file
    // completed; otherwise it is failed with the translated error. The processed count rises in
    // both cases.
    sender.query(Utils.getFiles(fileItems),
        (file, error) -> {
          if(!Common.isEmpty(error)) {
            FileData item = Utils.getFileDataByFile(fileItems, file);
            item.setMessage(translateMessage(error));
            getStatus().setFailedFile(item);
          } else {
            getStatus().setCompletedFile(Utils.getFileDataByFile(fileItems, file));
          }
          getStatus().setProcessed(processedFiles.incrementAndGet());
        },
        7_200_000);
  }

  /**
   * An empty lookup result means the message has no entry in TRANSLATE_ITEMS, so the shared
   * worklist translations are tried instead.
   */
  private static String translateMessage(String message) {
    String result = Language.getTranslated(message, TRANSLATE_ITEMS);
    if(result.isEmpty()) {
      result = WorklistService.translateCommonMessage(message);
    }
    return result;
  }
}
