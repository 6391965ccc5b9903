/*
 * Static wrappers that run image and video conversions through the converter library, each first
 * storing a time limit on the source's process data and then delegating. Failures are logged and
 * turned into a VideoException with a translated message, except the quick MP4 preview, which
 * returns false instead. When the source's process data reports an exit request, the image, frame
 * and preview methods return quietly rather than throwing. setFfmpeg fills in the tool location
 * from an ffmpeg folder under the application directory when it is not yet set.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.converter.Ffmpeg;
import com.ellerel.converter.ImageConvert;
import com.ellerel.converter.VideoConvert;
import com.ellerel.converter.VideoException;
import com.ellerel.converter.VideoInfo;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileConverter {
    private static final Logger LOG = LoggerFactory.getLogger(FileConverter.class);

    private FileConverter() {
    }

    /**
     * Acts only when either tool path is empty, so a pair already configured is not overridden by
     * repeated calls.
     */
    public static void setFfmpeg() {
        if (Common.isEmpty(Ffmpeg.getFfmpegPath()) || Common.isEmpty(Ffmpeg.getFfprobePath())) {
            Ffmpeg.setFfmpegDirectoryPath(Config.getAppDirectory().resolve("ffmpeg"));
        }
    }

    public static FileInfoData getBasicInfo(Path path) {
        return VideoInfo.getInfo(path);
    }

    public static void imageToImage(ConvertData sourceData, ConvertData tmpData) {
        // The 5 second limit is stored on the source's process data, which is handed to the
        // conversion along with the source.
        sourceData.getProcData().setMaxWaitSec(5);
        if (!ImageConvert.convertToJpg(sourceData, tmpData)) {
            // A false result after an exit request counts as cancellation: the method returns
            // without logging or throwing.
            if (sourceData.getProcData().isExit()) {//handle exit
                return;
            }
            LOG.error("Failed to convert image:{}->{}", sourceData, tmpData);
            throw new VideoException(Language.translate("converter.convertImage", "Failed to convert image"));
        }
    }

    public static void setVideoImage(ConvertData sourceData, ConvertData tmpData) {
        // Delegates with timeFrom 0 and an empty extension.
        setVideoImage(sourceData, tmpData, 0, "");
    }

    public static void setVideoImage(ConvertData sourceData, ConvertData tmpData, long timeFrom, String fileExt) {
        // Frame extraction gets 30 seconds, more than the 5 allowed for a still image.
        sourceData.getProcData().setMaxWaitSec(30);
        if (!VideoConvert.videoToImage(sourceData, tmpData, timeFrom, fileExt)) {
            if (sourceData.getProcData().isExit()) {//handle exit
                return;
            }
            LOG.error("Failed to get video image:{}->{}", sourceData, tmpData);
            throw new VideoException(Language.translate("converter.failedGetImage", "Failed to get video image"));
        }
    }

    /**
     * Failure here returns false instead of throwing, so a caller can go on without a quick-view
     * file; the limit is 5 minutes, 300 seconds.
     */
    public static boolean makeQuickMp4Video(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(5 * 60);
        if (!VideoConvert.convertQuickToMpeg4(sourceData, tmpData)) {
            if (sourceData.getProcData().isExit()) {//handle exit
                return false;
            }
            LOG.warn("Failed to process video for a quick view:{}", sourceData);
            return false;
        }
        return true;
    }


    /**
     * No exit check here: any false result, cancelled or not, throws.
     */
    public static void optimiseVideo(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(5 * 60);
        if (!VideoConvert.optimiseVideo(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.failedOptimise", "Failed to optimise video"));
        }
    }

    /**
     * The four convertVideo1xx methods share a 10 minute, 600 second, limit and differ only in the
     * converter call and the label passed to throwFailedTs.
     */
    public static void convertVideo100(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(10 * 60);
        if (!VideoConvert.convertToMpeg2Ts100(sourceData, tmpData)) {
            throwFailedTs("100", sourceData);
        }
    }

    public static void convertVideo101(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(10 * 60);
        if (!VideoConvert.convertToMpeg2Ts101(sourceData, tmpData)) {
            throwFailedTs("101", sourceData);
        }
    }

    public static void convertVideo102(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(10 * 60);
        if (!VideoConvert.convertToMpeg4Ts102(sourceData, tmpData)) {
            throwFailedTs("102", sourceData);
        }
    }

    public static void convertVideo103(ConvertData sourceData, ConvertData tmpData) {
        sourceData.getProcData().setMaxWaitSec(10 * 60);
        if (!VideoConvert.convertToMpeg4Ts103(sourceData, tmpData)) {
            throwFailedTs("103", sourceData);
        }
    }

    /**
     * The variant label goes only to the log; the thrown message is the same translated text for
     * all four variants.
     */
    private static void throwFailedTs(String ts, ConvertData sourceData) {
        LOG.error("Failed to convert video to {} ts:{}", ts, sourceData);
        throw new VideoException(Language.translate("converter.failedConvert", "Failed to convert video"));
    }
}
