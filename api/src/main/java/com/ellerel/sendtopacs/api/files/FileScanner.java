/*
 * Collects files to send from the given paths, walking directories, expanding archives into
 * temporary folders, and recording each accepted file plus per-study DICOM details in a
 * ScannedData result. Files with a supported extension take their configured type; other files not
 * on the skip list are probed as DICOM, and a non-empty extension that fails the probe is added to
 * the skip list. Archives are extracted with 7-Zip when its path exists, else by the built-in ZIP
 * reader, and their contents are scanned recursively, then merged while dropping duplicate file
 * ids. Temporary copies are deleted once they prove unusable.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.ScannedDicomData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileScanner {
    private static final Logger LOG = LoggerFactory.getLogger(FileScanner.class);

    private FileScanner() {
    }

    /**
     * Empty entries are skipped; clean is false, so the temp directory itself is not removed from
     * this entry point.
     */
    public static ScannedData getFiles(List<String> findFiles, Path tempDirectory) {
        ScannedData result = new ScannedData();
        findFiles.stream()
                .filter(file -> !Common.isEmpty(file))
                .forEach(file -> scanFiles(result, Paths.get(file), tempDirectory, false));
        LOG.debug("Scanned data:{}", result);
        return result;
    }

    /**
     * A missing path is logged and ignored rather than ending the whole scan.
     */
    public static void scanFiles(ScannedData result, Path filePath, Path tempDirectory, boolean clean) {
        if (!PathUtils.pathExist(filePath)) {
            LOG.error("File not found:{}", filePath);
            return;
        }
        if (filePath.toFile().isFile()) {
            prepareFile(result, filePath, tempDirectory, clean);
        } else {
            try (Stream<Path> stream = Files.walk(filePath)) {
                // sorted buffers the whole walk before any file is handled, so files and folders
                // deleted by prepareFile cannot disturb the traversal; Files.walk also yields
                // folders, hence the isFile filter.
                stream
                        .sorted(Comparator.reverseOrder())
                        .filter(itemPath -> itemPath.toFile().isFile())
                        .forEach(itemPath -> prepareFile(result, itemPath, tempDirectory, clean));
            } catch (Exception e) {
                // A failed walk is logged and whatever was already added stays in the result.
                LOG.error("Failed read directory:{}", filePath, e);
            }
        }
    }

    private static void prepareFile(ScannedData result, Path filePath, Path tempDirectory, boolean clean) {
        // Upper-casing with Locale.ROOT makes scan.zip and SCAN.ZIP give the same key, ZIP.
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        if (Config.skipFileName(filePath)) {
            LOG.debug("Skip file:{}", filePath);
            return;
        }
        // Each archive gets its own randomly named folder, and its contents are scanned with that
        // folder as their temp directory, so extracted files count as temporary and can be
        // deleted.
        if (Config.getConfig().getSupportArchiveFileExt().contains(ext)) {
            Path tmpDir = tempDirectory.resolve(Config.generateRandomName());
            PathUtils.createDirectory(tmpDir);
            unzip(filePath, tmpDir, ext);
            if (!PathUtils.isDirEmpty(tmpDir)) {
                ScannedData resultTemp = new ScannedData();
                // Nested archives are handled by this recursion, each level creating its folder
                // inside the parent's.
                scanFiles(resultTemp, tmpDir, tmpDir, clean);
                mergeResults(result, resultTemp, tmpDir);
            } else {
                PathUtils.deletePath(tmpDir);
            }
            // The archive itself is deleted only when it lies inside the temp directory, that is,
            // when it came out of an outer archive.
            cleanFiles(filePath, tempDirectory, clean);
            return;
        }
        // Stays true for files that are neither a supported type nor DICOM, so such temporary
        // leftovers are deleted below.
        boolean removeFile = true;
        if (Config.isSupportedFileExt(ext)) {
            FileDataExtDicom item = setFileDataDicom(filePath, Config.getFileType(ext));
            addFile(result, item, filePath);
            removeFile = false;
        } else if (!Config.getConfig().getSkipFileExt().contains(ext)) {
            LOG.warn("File unknown extension:{}, try check as DICOM:{}", ext, filePath);
            if (Utils.isDicom(filePath)) {
                FileDataExtDicom item = setFileDataDicom(filePath, "DICOM");
                addFile(result, item, filePath);
                removeFile = false;
            } else if (!ext.isEmpty()) {
                // Adding the extension to the configured skip set spares later files with it the
                // DICOM probe; an empty extension is never added, so files without one are always
                // probed.
                Config.getConfig().getSkipFileExt().add(ext);
            }
        }
        if (removeFile) {
            cleanFiles(filePath, tempDirectory, clean);
        }
    }

    private static void addFile(ScannedData result, FileDataExtDicom item, Path filePath) {
        // The id is derived from the path string by Utils.getCRC, so listing the same path twice
        // adds it once.
        if (!result.hasFileId(item.getId())) {
            result.getFiles().add(item);
            setDicomStudyData(result, item, filePath);
        }
    }

    private static void cleanFiles(Path filePath, Path tempDirectory, boolean clean) {
        // A substring test on the path string decides whether a file is temporary; files outside
        // the temp directory are never deleted here, and with clean set the temp directory is also
        // removed if now empty.
        if (filePath.toString().contains(tempDirectory.toString())) {//remove temp
            PathUtils.deletePath(filePath);
            if (clean) {
                PathUtils.deleteEmptyDirectory(tempDirectory);
            }
        }
    }

    private static void mergeResults(ScannedData result, ScannedData resultTemp, Path tmpDir) {
        // An archive yielding no usable files has its folder deleted at once.
        if (resultTemp.getFiles().isEmpty()) {
            PathUtils.deleteDirectory(tmpDir, true);
            return;
        }
        // Files already known by id are skipped; each study either merges into an existing entry
        // through updatedExistingStudy or is appended.
        result.getFiles().addAll(resultTemp.getFiles()
                .stream()
                .filter(item -> !result.hasFileId(item.getId()))
                .collect(Collectors.toList()));
        for (ScannedDicomData study : resultTemp.getStudies()) {
            if (!result.updatedExistingStudy(study)) {
                result.getStudies().add(study);
            }
        }
    }

    private static void setDicomStudyData(ScannedData result, FileDataExtDicom item, Path filePath) {
        // Only files typed DICOM get study data and the syntax and class UIDs; other types stop
        // here.
        if (!"DICOM".equals(item.getFileType())) {
            return;
        }
        BaseAttributes attr = Utils.getAttributes(filePath);
        // Unreadable attributes leave the item listed but without DICOM details.
        if (attr == null) {
            return;
        }
        String studyUid = attr.getString(Tag.StudyInstanceUID, "");
        String charset = attr.getString(Tag.SpecificCharacterSet, "");
        String modality = attr.getString(Tag.Modality, "");
        int seriesNumber = Common.getInt(attr.getString(Tag.SeriesNumber, ""));
        // A file without StudyInstanceUID is still listed but joins no study; otherwise it joins a
        // matching study or starts a new one holding its id.
        if (!studyUid.isEmpty() && !result.updatedExistingStudy(studyUid, modality, charset, seriesNumber, item.getId())) {
            ScannedDicomData study = getDicomData(attr, studyUid, modality, charset, seriesNumber);
            study.getFileIds().add(item.getId());
            result.getStudies().add(study);
        }
        item.setTransferSyntax(attr.getString(Tag.TransferSyntaxUID, ""));
        item.setSopClassUid(attr.getString(Tag.SOPClassUID, ""));
        // The parsed attributes are cleared only after every needed value has been copied out.
        attr.clear();
    }

    /**
     * Missing tags become empty strings, and dates and times go through the dicom Utils reformat
     * helpers.
     */
    private static ScannedDicomData getDicomData(BaseAttributes attr, String studyUid, String modality, String charset, int seriesNumber) {
        ScannedDicomData item = new ScannedDicomData();
        item.setStudyUid(studyUid);
        item.setModality(modality);
        item.setCharset(charset);
        item.setSeriesNumber(seriesNumber);
        item.setAccessionNumber(attr.getString(Tag.AccessionNumber, ""));
        item.setPatientBirthDate(com.ellerel.dicom.Utils.reformatDate(attr.getString(Tag.PatientBirthDate, "")));
        item.setPatientId(attr.getString(Tag.PatientID, ""));
        item.setPatientName(new PersonData().setName(attr.getString(Tag.PatientName, "")));
        item.setPatientSex(attr.getString(Tag.PatientSex, ""));
        item.setStudyDate(com.ellerel.dicom.Utils.reformatDate(attr.getString(Tag.StudyDate, "")));
        item.setStudyTime(com.ellerel.dicom.Utils.reformatTime(attr.getString(Tag.StudyTime, "")));
        item.setStudyDescription(attr.getString(Tag.StudyDescription, ""));
        item.setStudyId(attr.getString(Tag.StudyID, ""));
        return item;
    }

    /**
     * The id depends only on the path string, so the same file reached by a relative and an
     * absolute path gets two ids.
     */
    public static FileData setFileData(Path filePath, String fileType) {
        FileData data = new FileData();
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        return data;
    }

    public static FileDataExtDicom setFileDataDicom(Path filePath, String fileType) {
        FileDataExtDicom data = new FileDataExtDicom();
        data.setId(Utils.getCRC(filePath.toString()));
        data.setFileType(fileType);
        data.setName(filePath.getFileName().toString());
        data.setPath(filePath.toString());
        return data;
    }

    public static void unzip(Path fileZip, Path tempDirectory, String ext) {
        // 7-Zip is tried first for any archive type; only ZIP falls back, so other types without
        // 7-Zip leave an empty folder that prepareFile deletes.
        if (unzipWith7z(fileZip, tempDirectory)) {//7zip success with all archive types
            return;
        }
        if (!"ZIP".equals(ext)) {//basic support only for the zip archive
            return;
        }
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip.toFile()))) {
            // Each entry path is normalized and must start with the normalized target, so a name
            // like ../x that resolves outside the folder is skipped.
            Path targetDir = tempDirectory.normalize();
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                Path newFile = tempDirectory.resolve(zipEntry.getName()).normalize();
                if (!newFile.startsWith(targetDir)) {//entry would land outside the target directory
                    LOG.warn("Skip zip entry outside target directory:{}", zipEntry.getName());
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    PathUtils.createDirectory(newFile);
                    zipEntry = zis.getNextEntry();
                    continue;
                }
                // Parent folders are created because an entry can arrive without its own directory
                // entry.
                PathUtils.createDirectory(newFile.getParent());
                unzipItem(zis, newFile);
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (Exception e) {
            LOG.error("Failed to unzip {}->{}", fileZip, tempDirectory, e);
            // On any failure the whole target folder is removed, discarding partly extracted
            // files.
            PathUtils.deleteDirectory(tempDirectory, true);
        }
    }

    private static void unzipItem(ZipInputStream zis, Path newFile) throws IOException {
        // Copies the current entry in 1024 byte chunks until read reports no more data for it.
        byte[] buffer = new byte[1024];
        try (FileOutputStream fos = new FileOutputStream(newFile.toFile())) {
            int len;
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }

    private static boolean unzipWith7z(Path fileZip, Path tempDirectory) {
        // Without a 7-Zip executable at an existing path this returns false, letting unzip fall
        // back.
        if (!PathUtils.pathExist(Config.getConfig().getZip7Path())) {
            return false;
        }
        // Paths are quoted so spaces survive, and -y answers every prompt with yes so the run does
        // not wait for input.
        String cmd = "\"" + Config.getConfig().getZip7Path() + "\" e \"" + fileZip.toAbsolutePath() + "\" -o\"" + tempDirectory + "\" -spf -y";
        ProcessData procData = new ProcessData();
        procData.setCmd(cmd);
        procData.setMaxWaitSec(5 * 60);
        CmdUtils.cmd(procData);
        // Success is judged only by empty standard error, not by an exit code; any error text
        // sends a ZIP to the built-in reader.
        if (!procData.getStdErr().trim().isEmpty()) {
            LOG.error("Failed to decompress:{}", procData);
            return false;
        }
        LOG.debug("CMD result:{}", procData);
        return true;
    }
}
