/*
 * Decompresses DICOM files by running the bundled gdcmconv tool, tracking progress in the
 * inherited job status. The list entry point resets the status, rejects an empty list, makes one
 * random temp directory for the run and hands every file to the per-file convert on a parallel
 * stream that shares an AtomicInteger counter. Each file is filtered, written to a '.dec' path,
 * and on success its record is repointed at the output with the SOP class and transfer syntax read
 * back from it.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.sendtopacs.api.exception.SendException;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decompress extends StatusService<FileDataExtDicom> {

    private static final Logger LOG = LoggerFactory.getLogger(Decompress.class);

    public Decompress() {
        getStatus().setJobType("DECOMPRESS");
    }

    public void convert(List<FileDataExtDicom> files) {
        initStatus();
        LOG.debug("Decompress data:{}", files);
        getStatus().setStarted(DateTimeUtils.currentDateTime());

        // An empty list marks the job failed and completed before throwing, so status readers see
        // a finished job with an error.
        if (Common.isEmpty(files)) {
            String message = "No files to decompress";
            LOG.error("{}:{}", message, files);
            getStatus().setError(message);
            getStatus().setCompleted(DateTimeUtils.currentDateTime());
            throw new SendException(message);
        }

        getStatus().setTotal(files.size());
        Path tempRootDir = getRootTempDir();
        // All files of one call share this random subdirectory; the root is passed along too, for
        // Utils.getTempPath.
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();
        files.parallelStream().forEach(fileData -> convert(fileData, tempRootDir, tempDir, processedFiles));
        // Files finish in any order, so the last count set by a worker need not be the total.
        getStatus().setProcessed(processedFiles.get());
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    private boolean includeFile(FileDataExtDicom fileData, Path filePath) {
        // Only DICOM-typed files that exist and whose name Config.skipFileName does not reject are
        // candidates.
        if (!"DICOM".equals(fileData.getFileType()) || Config.skipFileName(filePath) || !PathUtils.pathExist(filePath)) {
            return false;
        }
        // A SOP class listed in SKIP_SOP_CLASS, or the PDF one, excludes the file; an empty class
        // decides nothing here.
        if (!fileData.getSopClassUid().isEmpty()
            && (ConfigConstants.SKIP_SOP_CLASS.contains(fileData.getSopClassUid()) || ConfigConstants.SOP_CLASS_PDF.equals(fileData.getSopClassUid()))) {
            return false;
        }
        // Example: an empty transfer syntax keeps the file, since it cannot be matched, while one
        // found in VIDEO_TS_LIST drops it.
        return fileData.getTransferSyntax().isEmpty() || !ConfigConstants.VIDEO_TS_LIST.contains(fileData.getTransferSyntax());
    }

    public void convert(FileDataExtDicom fileData, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        // A closed service records the error and returns without counting the file, so the
        // processed total ends below the file count.
        if (isCloseService()) {
            getStatus().setError("Force to close");
            return;
        }
        Path dicomPath = Paths.get(Utils.getFile(fileData));
        if (!includeFile(fileData, dicomPath)) {
            LOG.debug("Skip decompress file:{}", fileData);
            getStatus().setProcessed(processedFiles.incrementAndGet());
            return;
        }
        // Output path built by Utils.getTempPath from the run's temp directories and the '.dec'
        // suffix.
        Path newPath = Utils.getTempPath(tempRootDir, tempDir, dicomPath, ".dec");
        ConvertStatus statusResult = convert(dicomPath, newPath);
        // Attributes are read back only after a successful run; a null result means the written
        // file could not be parsed, which the branch below counts as failed.
        BaseAttributes tags = statusResult == ConvertStatus.CONVERT_SUCCESS ? Utils.getAttributes(newPath) : null;
        if (tags != null) {
            fileData.setName(newPath.getFileName().toString());
            fileData.setPath(newPath.toString());
            // (0008,0016) SOP Class UID
            fileData.setSopClassUid(tags.getString(Tag.SOPClassUID, ""));
            // (0002,0010) Transfer Syntax UID
            fileData.setTransferSyntax(tags.getString(Tag.TransferSyntaxUID, ""));
            tags.clear();
            getStatus().setCompletedFile(fileData);
        } else if (statusResult != ConvertStatus.CONVERT_SKIP) {
            // A failed conversion, or an output that cannot be read back
            getStatus().setFailedFile(fileData);
        } else {
            LOG.debug("Skip decompress file:{}", fileData);
        }
        getStatus().setProcessed(processedFiles.incrementAndGet());
    }

    public ConvertStatus convert(Path dicomPath, Path dicomConvertedPath) {
        String transferSyntax = "";
        String sopClass = "";
        BaseAttributes attributes = Utils.getAttributes(dicomPath);
        if (attributes != null) {
            transferSyntax = attributes.getString(Tag.TransferSyntaxUID, "");
            sopClass = attributes.getString(Tag.SOPClassUID, "");
            attributes.clear();
        }
        // The file's own header is checked again: if it cannot be read, both strings stay empty
        // and the file is skipped rather than failed. The PDF SOP class is compared
        // case-insensitively here, unlike in includeFile.
        if (transferSyntax.isEmpty() || sopClass.isEmpty() || ConfigConstants.SOP_CLASS_PDF.equalsIgnoreCase(sopClass)
            || ConfigConstants.VIDEO_TS_LIST.contains(transferSyntax)) {
            LOG.debug("No decompression required for:{}", dicomPath);
            return ConvertStatus.CONVERT_SKIP;
        }
        if (gdcmconv("-w", dicomPath, dicomConvertedPath)) {
            return ConvertStatus.CONVERT_SUCCESS;
        } else {
            return ConvertStatus.CONVERT_FAILED;
        }
    }

    /**
     * Runs the program's gdcmconv with one option, such as -w (decompress) or -J (JPEG lossless),
     * and tells whether it wrote the output file.
     */
    public static boolean gdcmconv(String option, Path dicomPath, Path dicomConvertedPath) {
        // Both paths are wrapped in double quotes inside one command string, so a character that
        // would end or break a quoted argument rejects the call before anything runs.
        if (!isQuotableArgument(dicomPath) || !isQuotableArgument(dicomConvertedPath)) {
            LOG.error("Invalid path for decompression:{} -> {}", dicomPath, dicomConvertedPath);
            return false;
        }
        // Any old output is removed first, so the existence check at the end reflects only this
        // run.
        PathUtils.deletePath(dicomConvertedPath);
        String cmd = "\"" + Config.getAppDirectory().resolve("gdcm").resolve("gdcmconv.exe") + "\" " + option + " \""
            + dicomPath + "\" \"" + dicomConvertedPath + "\"";
        ProcessData procData = new ProcessData();
        procData.setCmd(cmd);
        // The tool gets at most ten seconds; success is judged only by whether the output file
        // exists afterwards.
        procData.setMaxWaitSec(10L);
        CmdUtils.cmd(procData);
        LOG.debug("CMD result:{}", procData);
        return PathUtils.pathExist(dicomConvertedPath);
    }

    private static boolean isQuotableArgument(Path path) {
        if (path == null) {
            return false;
        }
        String value = path.toString();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\r' || c == '\n' || c == '\0') {
                return false;
            }
        }
        // A trailing backslash would sit just before the closing quote, where Windows argument
        // parsing reads it as escaping that quote.
        return !value.endsWith("\\");
    }
}
