/*
 * Rewrites patient and study attributes in DICOM files, writing each changed copy to a temporary
 * file and tracking progress in the inherited job status. update validates the request, then
 * handles each study's tag set on parallel threads. getChanges turns the set's non-null fields
 * into ChangeTag entries, getFiles selects the files named by its ids, and convert applies the
 * changes to each file and records the outcome. The temporary directories and the processed
 * counter are shared by all studies.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.ChangeTag;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.dicom.types.UpdateDicomData;
import com.ellerel.sendtopacs.api.exception.SendException;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomUpdate extends StatusService<FileData> {
  private static final Logger LOG = LoggerFactory.getLogger(DicomUpdate.class);

  public DicomUpdate() {
    getStatus().setJobType("DICOM_UPDATE");
  }

  public void update(UpdateData data) {
    initStatus();
    LOG.debug("Update DICOM data:{}", data);
    getStatus().setStarted(DateTimeUtils.currentDateTime());
    // An empty request marks the job finished with an error and also throws, so callers see both
    // the status and the exception.
    if(data == null || data.getFiles().isEmpty() || data.getStudiesTags().isEmpty()) {
      String message = "Nothing to update";
      LOG.error("{}:{}", message, data);
      completeWithError(message);
      throw new SendException(message);
    }
    getStatus().setTotal(data.getFiles().size());
    Path tempRootDir = getRootTempDir();
    Path tempDir = tempRootDir.resolve(Config.generateRandomName());
    // Studies run on parallel-stream threads, so the processed count is an AtomicInteger they all
    // share.
    final AtomicInteger processedFiles = new AtomicInteger();
    List<FileData> files = data.getFiles();
    data.getStudiesTags().parallelStream()
        .forEach(studyTags -> updateStudies(studyTags, files, tempRootDir, tempDir, processedFiles));
    getStatus().setCompleted(DateTimeUtils.currentDateTime());
  }

  private void updateStudies(UpdateDicomData studyTags, List<FileData> files, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
    // A close request makes this study return at once; convert repeats the check per file, so a
    // running study stops before its next file.
    if(isCloseService()) {
      getStatus().setError("Force to close");
      return;
    }
    try {
      List<ChangeTag> changeTag = getChanges(studyTags);
      // A study with no non-null fields yields no changes, so its files are neither updated nor
      // counted as processed.
      if(!changeTag.isEmpty()) {
        getFiles(studyTags.getFileIds(), files).forEach(item -> convert(changeTag, item, tempRootDir, tempDir, processedFiles));
      }
    } catch(Exception ex) {
      // A failure here marks every file of this study as failed with the exception message.
      LOG.error(ex.getMessage(), ex);
      getFiles(studyTags.getFileIds(), files).forEach(item -> {
        item.setMessage(ex.getMessage());
        getStatus().setFailedFile(item);
      });
    }
  }

  /**
   * Each non-null field becomes one ChangeTag: character set first, then patient ID, sex, name and
   * birth date, followed by the study fields from addStudyChanges. The birth date is reformatted
   * to the DICOM date form before use.
   */
  private static List<ChangeTag> getChanges(UpdateDicomData study) {
    List<ChangeTag> items = new ArrayList<>();
    PatientModule patient = new PatientModule();
    SOPCommonModule sopCommonModule = new SOPCommonModule();
    try {
      if(study.getCharset() != null) {
        sopCommonModule.setSpecificCharacterSet(study.getCharset());
        items.add(new ChangeTag(Tag.SpecificCharacterSet, study.getCharset(), true));
      }
      if(study.getPatientId() != null) {
        patient.setID(study.getPatientId());
        items.add(new ChangeTag(Tag.PatientID, study.getPatientId(), true));
      }
      if(study.getPatientSex() != null) {
        patient.setSex(study.getPatientSex());
        items.add(new ChangeTag(Tag.PatientSex, study.getPatientSex(), true));
      }
      // In demo mode the patient family name is forced, creating a name object if needed; this
      // also changes the passed-in study object.
      if(InfoService.isDemo()) {
        if(study.getPatientName() == null) {
          study.setPatientName(new PersonData());
        }
        study.getPatientName().setFamilyName("SendToPACS");
      }
      if(study.getPatientName() != null) {
        patient.setPatientName(study.getPatientName());
        items.add(new ChangeTag(Tag.PatientName, study.getPatientName().collectAllNames(), true));
      }
      if(study.getPatientBirthDate() != null) {
        String birthDate = DateTimeUtils.reformatToDateDicom(study.getPatientBirthDate());
        patient.setBirthDate(birthDate);
        items.add(new ChangeTag(Tag.PatientBirthDate, birthDate, true));
      }
    } finally {
      patient.clear();
      sopCommonModule.clear();
    }
    addStudyChanges(study, items);
    return items;
  }

  private static void addStudyChanges(UpdateDicomData study, List<ChangeTag> items) {
    GeneralStudyModule studyModule = new GeneralStudyModule();
    CommonSeriesModule seriesModule = new CommonSeriesModule("");
    try {
      // Demo mode overwrites the study ID and description on the study object, so both become
      // changes in that mode.
      if(InfoService.isDemo()) {
        study.setStudyId("DEMO");
        study.setStudyDescription("SendToPACS DEMO");
      }
      if(study.getStudyId() != null) {
        studyModule.setStudyID(study.getStudyId());
        items.add(new ChangeTag(Tag.StudyID, study.getStudyId(), true));
      }
      if(study.getAccessionNumber() != null) {
        studyModule.setAccessionNumber(study.getAccessionNumber());
        items.add(new ChangeTag(Tag.AccessionNumber, study.getAccessionNumber(), true));
      }
      if(study.getStudyDescription() != null) {
        studyModule.setDescription(study.getStudyDescription());
        items.add(new ChangeTag(Tag.StudyDescription, study.getStudyDescription(), true));
      }
    } finally {
      studyModule.clear();
      seriesModule.clear();
    }
  }

  /**
   * Keeps the order of files and selects those whose id appears in fileIds; an empty list on
   * either side gives an empty result.
   */
  private static List<FileData> getFiles(List<String> fileIds, List<FileData> files) {
    List<FileData> filesToProcess = new ArrayList<>();
    if(!fileIds.isEmpty() && !files.isEmpty()) {
      files.forEach(item -> {
        if(fileIds.contains(item.getId())) {
          filesToProcess.add(item);
        }
      });
    }
    return filesToProcess;
  }

  public void convert(List<ChangeTag> changes, FileData fileData, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
    if(isCloseService()) {
      getStatus().setError("Force to close");
      return;
    }
    Path filePath = Paths.get(Utils.getFile(fileData));
    // Only existing DICOM files not excluded by Config.skipFileName are updated; others are logged
    // and skipped but still counted.
    if("DICOM".equals(fileData.getFileType()) && !Config.skipFileName(filePath) && PathUtils.pathExist(filePath)) {
      Path dicomPath = Utils.getTempPath(tempRootDir, tempDir, filePath, ".up");
      ConvertStatus statusResult = update(filePath, dicomPath, changes);
      if(statusResult == ConvertStatus.CONVERT_SUCCESS) {
        // On success the entry is redirected to the updated temporary copy, so later steps use the
        // changed file rather than the source.
        fileData.setPath(dicomPath.toString());
        fileData.setName(dicomPath.getFileName().toString());
        fileData.setFileType("DICOM");
        getStatus().setCompletedFile(fileData);
      } else if(statusResult == ConvertStatus.CONVERT_FAILED) {
        fileData.setMessage(statusResult.getMessage());
        getStatus().setFailedFile(fileData);
      }
    } else {
      LOG.debug("Skip update DICOM file:{}", fileData);
    }
    // Counted for every file reached, including skipped ones, but not when a close request
    // returned early above.
    getStatus().setProcessed(processedFiles.incrementAndGet());
  }

  /**
   * Any exception from BaseAttributes.updateData becomes CONVERT_FAILED carrying the exception
   * message instead of propagating.
   */
  public ConvertStatus update(Path sourcePath, Path dicomPath, List<ChangeTag> changeTag) {
    try {
      BaseAttributes.updateData(sourcePath.toFile(), dicomPath.toFile(), changeTag);
      return ConvertStatus.CONVERT_SUCCESS;
    } catch(Exception e) {
      LOG.error("Failed to update DICOM with changes:{}  {}-> {}", changeTag, sourcePath, dicomPath, e);
      return ConvertStatus.CONVERT_FAILED.setMessage(e.getMessage());
    }
  }


}
