/*
 * Turns image, video and PDF files into DICOM instances of one study and one series, using ToDicom
 * and tracking progress in the inherited job status. The batch entry point builds StudyData and
 * SeriesData once from the request, then converts every file on a parallel stream; each worker
 * takes a number from a shared AtomicInteger that becomes its instance number. Per file, a type
 * and extension check decides whether to convert, InstanceData is filled from the file's creation
 * time, size and type, and on success the file record is repointed at the new DICOM file.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.converter.types.FileInfoData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.exception.SendException;
import com.ellerel.sendtopacs.api.files.FileConverter;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomConvert extends StatusService<FileDataExtDicom> {

    private static final Logger LOG = LoggerFactory.getLogger(DicomConvert.class);

    public DicomConvert() {
        getStatus().setJobType("CONVERT_TO_DICOM");
    }

    public void convert(DicomConvertData data) {
        initStatus();
        LOG.debug("Convert to DICOM data:{}", data);
        getStatus().setStarted(DateTimeUtils.currentDateTime());

        // A null request or empty file list marks the job failed through completeWithError and
        // then throws.
        if (data == null || data.getFiles().isEmpty()) {
            String message = "No files to convert to DICOM";
            LOG.error("{}:{}", message, data);
            completeWithError(message);
            throw new SendException(message);
        }
        getStatus().setTotal(data.getFiles().size());
        Path tempRootDir = getRootTempDir();
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();
        // Built once, so every file of this call shares one study UID and one series UID.
        StudyData studyData = getStudyData(data);
        SeriesData seriesData = getSeriesData(data);
        data.getFiles().parallelStream().forEach(
            fileData -> convert(data, fileData, studyData, seriesData, tempRootDir, tempDir, processedFiles));
        // Files finish in any order, so the last index set above need not be the count.
        getStatus().setProcessed(processedFiles.get());
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    private void updateDemo(StudyData study) {
        // Outside demo mode the study is left as given; in demo mode the patient family name,
        // study ID and description are overwritten.
        if (!InfoService.isDemo()) {
            return;
        }
        study.getPatientName().setFamilyName("SendToPACS");
        study.setStudyId("DEMO");
        study.setStudyDescription("SendToPACS DEMO");
    }

    private StudyData getStudyData(DicomConvertData data) {
        // Missing date and time are written back into the request itself, so the series and any
        // instance without a file time reuse the same values.
        if (data.getStudyDate().isEmpty()) {
            data.setStudyDate(DateTimeUtils.currentDate());
        }
        if (data.getStudyTime().isEmpty()) {
            data.setStudyTime(DateTimeUtils.currentTime());
        }
        StudyData study = new StudyData();
        study.setStudyId(data.getStudyId());
        study.setStudyDate(data.getStudyDate());
        study.setStudyTime(data.getStudyTime());
        String charset = data.getCharset();
        // An empty request charset falls back to the charset of the PACS device chosen by
        // deviceId.
        if (charset.isEmpty()) {
            charset = getSettings().getPacsDevice(data.getDeviceId()).getCharset();
        }
        study.setCharset(charset);

        study.setPatientBirthDate(data.getPatientBirthDate());
        study.setPatientId(data.getPatientId());
        study.setPatientName(data.getPatientName());
        study.setPatientSex(data.getPatientSex());
        study.setStationAet(getSettings().getSettings().getStation().getAet());
        study.setStudyDescription(data.getStudyDescription());
        study.setAccessionNumber(data.getAccessionNumber());
        study.setStudyUID(data.getStudyUid());
        WorklistData wl = data.getWorklist();
        study.setWorklist(wl);

        // The study UID comes from the request first, then from the worklist when ToDicom.hasWl
        // accepts it, and is generated last.
        if (study.getStudyUID().isEmpty() && ToDicom.hasWl(wl)) {
            study.setStudyUID(wl.getStudyUID());
        }
        if (study.getStudyUID().isEmpty()) {
            study.setStudyUID(DicomUID.getStudyUID());
        }

        updateDemo(study);
        return study;
    }

    private SeriesData getSeriesData(DicomConvertData data) {
        SeriesData series = new SeriesData();
        series.setSeriesNumber(data.getSeriesNumber());
        series.setSeriesDate(data.getStudyDate());
        series.setSeriesTime(data.getStudyTime());
        series.setModality(data.getModality());
        // A series UID is generated from the series number when the new object holds none.
        if (series.getSeriesUID().isEmpty()) {
            series.setSeriesUID(DicomUID.getSeriesUID(series.getSeriesNumber()));
        }
        return series;
    }

    private InstanceData getInstanceData(DicomConvertData data, FileDataExt fileData, Path filePath, int index) {
        InstanceData instance = new InstanceData();
        // The index arrives zero-based, so the instance number is the one-based order in which
        // workers claimed the file, not its position in the list.
        instance.setInstanceNumber(index + 1);
        instance.setInstanceUID(DicomUID.getImageUID(instance.getInstanceNumber()));

        // Content date and time come from the file's creation time, reformatted by pattern; if it
        // cannot be read, the study date and time are used.
        FileTime fileTime = getFileDateTime(filePath);
        if (fileTime != null) {
            String dateTimeStr = fileTime.toString();
            instance.setContentDate(DateTimeUtils.reformatISODateTime(dateTimeStr, "yyyy-MM-dd"));
            instance.setContentTime(DateTimeUtils.reformatISODateTime(dateTimeStr, "HH:mm:ss"));
        } else {
            instance.setContentDate(data.getStudyDate());
            instance.setContentTime(data.getStudyTime());
        }

        // The upper-cased extension selects the SOP class from settings; columns and rows come
        // from FileConverter's video width and height.
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        instance.setSopClassUID(getSettings().getSopClass(ext));
        FileInfoData info = FileConverter.getBasicInfo(filePath);
        instance.setColumns(info.getVideoWidth());
        instance.setRows(info.getVideoHeight());

        String type = fileData.getFileType();
        String ts = fileData.getTransferSyntax();
        // Example: an IMAGE with an empty transfer syntax gets TS_50, a PDF gets TS_DEFAULT, and a
        // VIDEO is resolved by Config.getVideoTsByExt; any other type sets none here.
        if ("IMAGE".equals(type)) {
            instance.setTransferSyntaxUID(getTs(ts, ConfigConstants.TS_50));
        }
        if ("VIDEO".equals(type)) {
            instance.setTransferSyntaxUID(Config.getVideoTsByExt(filePath, ext, ts));
        }
        if ("PDF".equals(type)) {
            instance.setTransferSyntaxUID(getTs(ts, ConfigConstants.TS_DEFAULT));
        }
        instance.setDataType(type);
        return instance;
    }

    private static String getTs(String ts, String defaultTs) {
        // Returns the default when ts is empty or already equal to it; otherwise keeps the
        // requested ts.
        if (ts.isEmpty() || ts.equals(defaultTs)) {
            return defaultTs;
        }
        return ts;
    }

    private static FileTime getFileDateTime(Path filePath) {
        try {
            // Only the creation time is read; an IOException yields null, logged at trace level,
            // and the caller falls back to the study date and time.
            return Files.readAttributes(filePath, BasicFileAttributes.class).creationTime();
        } catch (IOException e) {
            LOG.trace(e.getMessage(), e);
            return null;
        }
    }

    public void convert(DicomConvertData data, FileDataExtDicom fileData, StudyData studyData, SeriesData seriesData, Path tempRootDir, Path tempDir,
        AtomicInteger processedFiles) {
        if (isCloseService()) {
            getStatus().setError("Force to close");
            return;
        }
        // The counter is taken before the skip checks, so skipped files still use up instance
        // numbers: with three files where one is skipped, the others might be numbered 1 and 3.
        int index = processedFiles.incrementAndGet();
        Path filePath = Paths.get(Utils.getFile(fileData));
        if (skippFile(fileData, filePath)) {
            LOG.debug("Skip convert to DICOM file:{}", fileData);
            getStatus().setProcessed(index);
            return;
        }
        Path dicomPath = Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, "dcm");
        // Subtracting one undoes the one-based counter, since getInstanceData adds one back.
        InstanceData instanceData = getInstanceData(data, fileData, filePath, index - 1);
        // A file with no transfer syntax counts as processed without being recorded as completed
        // or failed.
        if (instanceData.getTransferSyntaxUID().isEmpty()) {
            LOG.debug("Skip convert to DICOM file:{}", fileData);
            getStatus().setProcessed(index);
            return;
        }
        instanceData.setFilePathIn(filePath.toFile());
        instanceData.setFilePathOut(dicomPath.toFile());
        ConvertStatus statusResult = convert(studyData, seriesData, instanceData, filePath, dicomPath);
        // On success the record points at the DICOM output, so later steps see a DICOM file with
        // this instance's SOP class and transfer syntax.
        if (statusResult == ConvertStatus.CONVERT_SUCCESS) {
            fileData.setName(dicomPath.getFileName().toString());
            fileData.setPath(dicomPath.toString());
            fileData.setFileType("DICOM");
            fileData.setSopClassUid(instanceData.getSopClassUID());
            fileData.setTransferSyntax(instanceData.getTransferSyntaxUID());
            getStatus().setCompletedFile(fileData);
        } else if (statusResult == ConvertStatus.CONVERT_FAILED) {
            fileData.setMessage(statusResult.getMessage());
            getStatus().setFailedFile(fileData);
        }
        getStatus().setProcessed(index);
    }

    /**
     * Returns true to skip. DICOM-typed, name-rejected and missing files are skipped, and IMAGE,
     * VIDEO and PDF types go on. Other types are judged by extension: a supported PDF, image or
     * video extension goes on, a DICOM extension or content that Utils.isDicom detects is skipped,
     * and anything else goes on.
     */
    private boolean skippFile(FileDataExt item, Path filePath) {
        String fileType = item.getFileType();
        if ("DICOM".equals(fileType) || Config.skipFileName(filePath) || !PathUtils.pathExist(filePath)) {
            return true;
        }
        if ("IMAGE".equals(fileType) || "VIDEO".equals(fileType) || "PDF".equals(fileType)) {
            return false;
        }
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        ConfigData data = Config.getConfig();
        if (data.getSupportPdfFileExt().contains(ext) || data.getSupportImageFileExt().contains(ext) || data.getSupportVideoFileExt().contains(ext)) {
            return false;
        }
        return data.getSupportDICOMFileExt().contains(ext) || Utils.isDicom(filePath);
    }

    /**
     * A false result from ToDicom.convertToDicom gives CONVERT_FAILED with a null message, and an
     * exception gives CONVERT_FAILED carrying its message, which the caller copies onto the file
     * record.
     */
    public ConvertStatus convert(StudyData studyData, SeriesData seriesData, InstanceData instanceData, Path sourcePath, Path dicomPath) {
        try {
            if (!ToDicom.convertToDicom(studyData, seriesData, instanceData)) {
                LOG.error("Failed to convert to DICOM StudyData:{}, SeriesData:{}, InstanceData:{}  {}-> {}", studyData, seriesData, instanceData, sourcePath,
                    dicomPath);
                return ConvertStatus.CONVERT_FAILED.setMessage(null);
            }
            return ConvertStatus.CONVERT_SUCCESS;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return ConvertStatus.CONVERT_FAILED.setMessage(e.getMessage());
        }
    }
}
