package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.VideoInfo;
import com.ellerel.converter.VideoTsValidation;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.dicom.StatusService;
import com.ellerel.sendtopacs.api.exception.SendException;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares media for conversion to DICOM: images become baseline JPEG and videos are made to fit
 * the requested video transfer syntax, or the one detected from the file. Each converted file goes
 * to the client temp directory, and its entry is repointed at the copy and given the transfer
 * syntax. Files are converted one at a time, so close can stop the running command.
 */
public class Convert extends StatusService<FileDataExt> {

    private static final Logger LOG = LoggerFactory.getLogger(Convert.class);
    private volatile ProcessData procData;

    public Convert() {
        getStatus().setJobType("CONVERT");
    }

    /**
     * Null data or an empty file list marks the status failed, stamps completion and throws.
     */
    public void convert(ConvertFileData data) {
        initStatus();
        LOG.debug("Convert data:{}", data);
        getStatus().setStarted(DateTimeUtils.currentDateTime());
        if (data == null || data.getFiles().isEmpty()) {
            String message = "No files to convert";
            LOG.error("{}:{}", message, data);
            completeWithError(message);
            throw new SendException(message);
        }
        getStatus().setTotal(data.getFiles().size());
        Path tempRootDir = getRootTempDir();
        Path tempDir = tempRootDir.resolve(Config.generateRandomName());
        AtomicInteger processedFiles = new AtomicInteger();
        String videoTs = data.getTransferSyntax();
        if (videoTs.isEmpty()) {
            videoTs = getSettings().getSettings().getStation().getVideoTs();
        }
        // An unknown syntax gives the default, which is empty (AUTO): detected per file.
        String requestedTs = getSettings().getVideoTs(videoTs);
        data.getFiles().forEach(fileData -> convert(fileData, requestedTs, tempRootDir, tempDir, processedFiles));
        getStatus().setCompleted(DateTimeUtils.currentDateTime());
    }

    /**
     * Files other than images and videos, skip-listed and missing files are counted as processed
     * only. A failure marks the file failed with its message.
     */
    private void convert(FileDataExt fileData, String requestedTs, Path tempRootDir, Path tempDir, AtomicInteger processedFiles) {
        if (isCloseService()) {
            getStatus().setError("Force to close");
            return;
        }
        Path filePath = Paths.get(Utils.getFile(fileData));
        String ext = PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT);
        String fileType = fileData.getFileType().isEmpty() ? Config.getFileType(ext) : fileData.getFileType();
        if (Config.skipFileName(filePath) || !PathUtils.pathExist(filePath)
            || !("IMAGE".equals(fileType) || "VIDEO".equals(fileType))) {
            LOG.debug("Skip convert file:{}", fileData);
            getStatus().setProcessed(processedFiles.incrementAndGet());
            return;
        }
        procData = new ProcessData();
        try {
            ConvertData sourceData = new ConvertData(filePath);
            sourceData.setProcData(procData);
            String ts;
            Path newPath;
            if ("IMAGE".equals(fileType)) {
                ts = ConfigConstants.TS_50;
                newPath = convertImage(sourceData, tempRootDir, tempDir);
            } else {
                ts = requestedTs.isEmpty() ? Config.getCompatibleTs(filePath, ext) : requestedTs;
                newPath = convertVideo(sourceData, ts, tempRootDir, tempDir);
            }
            if (isCloseService()) {
                getStatus().setError("Force to close");
                return;
            }
            if (!PathUtils.pathExist(newPath)) {
                throw new SendException("Failed to convert file");
            }
            fileData.setName(newPath.getFileName().toString());
            fileData.setPath(newPath.toString());
            fileData.setFileType(fileType);
            fileData.setTransferSyntax(ts);
            getStatus().setCompletedFile(fileData);
        } catch (Exception e) {
            LOG.error("Failed to convert:{}", fileData, e);
            fileData.setMessage(e.getMessage());
            getStatus().setFailedFile(fileData);
        }
        getStatus().setProcessed(processedFiles.incrementAndGet());
    }

    /**
     * A file that already starts as a JPEG is kept as it is.
     */
    private static Path convertImage(ConvertData sourceData, Path tempRootDir, Path tempDir) {
        Path filePath = sourceData.getPath();
        if (Utils.isSimpleJpg(filePath)) {
            return filePath;
        }
        Path newPath = Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, "jpg");
        FileConverter.imageToImage(sourceData, new ConvertData(newPath));
        return newPath;
    }

    /**
     * A video that already fits the syntax is kept, or only optimised for streaming when it is an
     * MP4 syntax; any other video is converted into the container of the syntax.
     */
    private static Path convertVideo(ConvertData sourceData, String ts, Path tempRootDir, Path tempDir) {
        Path filePath = sourceData.getPath();
        boolean mp4 = ConfigConstants.TS_102.equals(ts) || ConfigConstants.TS_103.equals(ts);
        if (isCorrectTs(sourceData, ts)) {
            if (!mp4 || VideoInfo.isVideoOptimised(filePath)) {
                return filePath;
            }
            Path newPath = Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, "mp4");
            FileConverter.optimiseVideo(sourceData, new ConvertData(newPath));
            return newPath;
        }
        String ext = ConfigConstants.AUTO_SELECT_VIDEO_EXT_BY_TS.get(ts).toLowerCase(Locale.getDefault());
        ConvertData tmpData = new ConvertData(Utils.getTempPathNewExt(tempRootDir, tempDir, filePath, ext));
        if (ConfigConstants.TS_100.equals(ts)) {
            FileConverter.convertVideo100(sourceData, tmpData);
        } else if (ConfigConstants.TS_101.equals(ts)) {
            FileConverter.convertVideo101(sourceData, tmpData);
        } else if (ConfigConstants.TS_102.equals(ts)) {
            FileConverter.convertVideo102(sourceData, tmpData);
        } else {
            FileConverter.convertVideo103(sourceData, tmpData);
        }
        return tmpData.getPath();
    }

    private static boolean isCorrectTs(ConvertData sourceData, String ts) {
        switch (ts) {
            case ConfigConstants.TS_100:
                return VideoTsValidation.isCorrectTs100(sourceData, false, true);
            case ConfigConstants.TS_101:
                return VideoTsValidation.isCorrectTs101(sourceData, false, true);
            case ConfigConstants.TS_102:
                return VideoTsValidation.isCorrectTs102(sourceData, true);
            default:
                return VideoTsValidation.isCorrectTs103(sourceData, false, true);
        }
    }

    /**
     * Also stops the command that is running.
     */
    @Override
    public void close() {
        super.close();
        ProcessData running = procData;
        if (running != null) {
            running.setExit(true);
        }
    }
}
