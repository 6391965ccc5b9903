/*
 * Turns a source media file into another file by building an ffmpeg command line, running it
 * through the source's process data and verifying the output. Public entry points reject null data
 * and missing sources. They then join the Ffmpeg prefix with video options, stream mapping and
 * audio options from private helpers. The source's FileInfoData drives the choice of codec
 * settings, scale and frame rate. Video conversions end in convert, which checks the output's
 * duration against the source and deletes the output when a check fails.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class VideoConvert {
    private final static Logger LOG = LoggerFactory.getLogger(VideoConvert.class);

    private VideoConvert() {
    }

    /**
     * Returns false and deletes the output when its duration is below 1 after the int cast, when
     * the source is more than 10 longer, or when any step throws. For example, a source of 125 and
     * an output of 114 differ by 11 and are rejected. An output longer than the source gives a
     * negative difference and passes.
     */
    private static boolean testVideoDuration(ConvertData tmpInfo, ConvertData sourceInfo) {
        boolean result = true;

        try {
            PathUtils.waitFileFree(tmpInfo.getPath());

            int duration2 = (int) tmpInfo.getFileInfo().getVideoDuration();
            if (duration2 < 1) {
                PathUtils.deletePath(tmpInfo.getPath());
                LOG.error("Remove - converted file is to short: {}, convert info:{}", duration2, sourceInfo);
                result = false;
            } else {
                int duration1 = (int) sourceInfo.getFileInfo().getVideoDuration();
                LOG.trace("Video durations: {} == {}, convert info:{}", duration1, duration2, sourceInfo);
                if (duration1 - duration2 > 10) {
                    PathUtils.deletePath(tmpInfo.getPath());
                    LOG.error("Remove - not all file was converted:{} != {}, convert info:{}", duration1, duration2, sourceInfo);
                    result = false;
                }
            }
        } catch (Exception e) {

            // The output is also removed when probing or deleting fails partway.
            PathUtils.deletePath(tmpInfo.getPath());
            LOG.error("Remove - something went wrong:{}, convert info:{}", tmpInfo, sourceInfo, e);
            result = false;
        }
        return result;
    }

    /**
     * Returns no audio options when the source has no audio. The source codec is kept when
     * VideoTsValidation.containsInString matches it against any supported codec. Otherwise the
     * first supported codec is used, so the list must not be empty. Bitrate, sample rate and
     * channels are then limited for whichever codec was chosen.
     */
    private static String getFfmpegAudioCmd(List<String> supportedCodec, FileInfoData info) {
        if (!info.isAudioExist()) {
            return "";
        }

        String acodec = info.getAudioCodec();

        boolean found = false;
        for (String codec : supportedCodec) {
            if (VideoTsValidation.containsInString(codec, acodec)) {
                found = true;
                break;
            }
        }

        if (!found) {
            acodec = supportedCodec.get(0);
        }

        return "-c:a " + acodec + " -b:a " + getAudioBitrate(acodec, info) + " -ar " + getAudioHz(acodec, info) + " -ac " + getAudioChannels(acodec, info) + " ";
    }

    /**
     * -ignore_unknown makes ffmpeg skip input streams of unknown type rather than fail. Video is
     * mapped only when a video codec is reported, so getVideoCodec must not return null. Audio is
     * mapped only when it exists and has a codec name.
     */
    private static String getMapAudioVideo(FileInfoData info) {
        String cmd = "-ignore_unknown ";
        if (!info.getVideoCodec().isEmpty()) {
            cmd = cmd + "-map 0:v ";
        }
        if (info.isAudioExist() && !info.getAudioCodec().isEmpty()) {
            cmd = cmd + "-map 0:a ";
        }

        return cmd;
    }

    /**
     * Produces H.264 high profile, level 4.1, yuv420p, with the peak bitrate capped at maxBitRate
     * bits per second.
     */
    private static String getFfmpegMp4VideoCmd(int maxBitRate) {
        return "-c:v libx264 -qscale:v 8 -maxrate:v " + maxBitRate + " -profile:v high -pix_fmt yuv420p -level 4.1 ";
    }


    public static boolean videoToImage(ConvertData sourceData, ConvertData tmpData, long position, String format) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToGetImage", "Missing data to get image from video"));
        }

        Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        String command = Ffmpeg.getFfmpegCmd(filePath);

        // The byte offset and format options are added only when position is positive and format
        // is non-empty.
        if (position > 0 && !Common.isEmpty(format)) {
            command = command + " -skip_initial_bytes " + position + " -f " + format;
        }
        // -vframes 1 writes a single frame, and success is judged by the image file existing.
        command = command + " -vframes 1 \"" + tmpData.getPath() + '"';

        sourceData.getProcData().setCmd(command);
        CmdUtils.cmd(sourceData.getProcData());

        return PathUtils.pathExist(tmpData.getPath());
    }

    public static boolean optimiseVideo(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToOptimise", "Missing data to optimise"));
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        // -c copy passes the mapped streams through without re-encoding. -movflags faststart moves
        // the MP4 index to the front of the file.
        final String commandLine = Ffmpeg.getFfmpegCmd(filePath) + getMapAudioVideo(sourceData.getFileInfo()) + "-c copy -movflags faststart \"" + tmpData.getPath() + '"';

        sourceData.getProcData().setCmd(commandLine);
        CmdUtils.cmd(sourceData.getProcData());

        // && skips the duration check when no output was written; a failed check deletes the
        // output.
        return PathUtils.pathExist(tmpData.getPath()) && testVideoDuration(tmpData, sourceData);
    }

    /**
     * A missing bitrate defaults to 320000, then per-codec caps apply: aac 640000, mp2 384000, mp3
     * 320000. For example, an mp2 source at 448000 is written at 384000, while aac at 128000 keeps
     * 128000.
     */
    private static String getAudioBitrate(String acodec, FileInfoData info) {
        int ba = info.getAudioBitrate();
        if (ba <= 0) {
            ba = 320000;
        }

        if (VideoTsValidation.containsInString(acodec, "aac") && ba > 640000) {
            ba = 640000;
        }

        if (VideoTsValidation.containsInString(acodec, "mp2") && ba > 384000) {
            ba = 384000;
        }

        if (VideoTsValidation.containsInString(acodec, "mp3") && ba > 320000) {
            ba = 320000;
        }

        return Integer.toString(ba);
    }

    /**
     * A missing rate defaults to 48000, and aac is always set to 48000. mp2 and mp3 keep the
     * source rate only when validFullRangeAudioHz accepts it, else they also get 48000.
     */
    private static String getAudioHz(String acodec, FileInfoData info) {
        int ar = info.getAudioHz();
        if (ar <= 0) {
            ar = 48000;
        }

        if (VideoTsValidation.containsInString(acodec, "aac") && ar != 48000) {
            ar = 48000;
        }

        if ((VideoTsValidation.containsInString(acodec, "mp2") || VideoTsValidation.containsInString(acodec, "mp3"))
                && !VideoTsValidation.validFullRangeAudioHz(ar)) {
            ar = 48000;
        }

        return Integer.toString(ar);
    }

    /**
     * Uses case-sensitive String.contains. Defaults to 2 channels. aac is capped at 6, mp2 is
     * forced to exactly 2 (a mono mp2 source becomes 2), and mp3 is capped at 2.
     */
    private static String getAudioChannels(String acodec, FileInfoData info) {
        int ac = info.getAudioChannels();
        if (ac <= 0) {
            ac = 2;
        }

        if (acodec.contains("aac") && ac > 6) {
            ac = 6;
        }

        if (acodec.contains("mp2") && ac != 2) {
            ac = 2;
        }

        if (acodec.contains("mp3") && ac > 2) {
            ac = 2;
        }

        return Integer.toString(ac);
    }

    // A rate within 1 fps of an allowed one wins; otherwise the first allowed rate not above the source is used
    private static double getFrameRate(double frameRate, List<Integer> frameRateRanges) {
        // A rate strictly within 1 of an allowed value snaps to it: 29.97 with [60, 50, 30, 25,
        // 24] gives 30.
        final Optional<Integer> first = frameRateRanges.stream().filter(item -> frameRate > item - 1 && frameRate < item + 1).findFirst();

        // 0 marks no match, which works because every allowed rate passed in is positive.
        final double foundFrameRate = first.orElse(0);
        if (foundFrameRate > 0) {
            return foundFrameRate;
        }

        // Every caller passes a descending list, so this picks the largest allowed rate not above
        // the source. For example, 48 is not within 1 of 50, so it skips 60 and 50 and gets 30.
        for (int item : frameRateRanges) {
            if (frameRate >= item) {
                return item;
            }
        }

        // A source below every allowed rate keeps its own rate: 20 with [60, 50, 30, 25] stays 20.
        return frameRate;
    }

    public static boolean convertToMpeg2Ts100(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToConvertMpeg2Ts100", "Missing data to convert Mpeg2Ts100"));
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        FileInfoData info = sourceData.getFileInfo();

        String cmd = Ffmpeg.getFfmpegCmd(filePath);
        // Uses MPEG-2 video at a fixed quantizer of 8; the -target preset below supplies the
        // remaining DVD settings.
        cmd = cmd + "-c:v mpeg2video -qscale:v 8 ";

        // When isFrameRate matches 25 the PAL preset is used, and when it matches 30 the NTSC
        // preset. For other rates, a height above 576 picks PAL and anything else NTSC.
        if (VideoTsValidation.isFrameRate(info, 25)) {
            cmd = cmd + "-target pal-dvd ";
        } else if (VideoTsValidation.isFrameRate(info, 30)) {
            cmd = cmd + "-target ntsc-dvd ";
        } else if (info.getVideoHeight() > 576) {
            cmd = cmd + "-target pal-dvd ";
        } else {
            cmd = cmd + "-target ntsc-dvd ";
        }

        return convertWithMp3(sourceData, tmpData, cmd, info, "Mpeg2Ts100");
    }

    public static boolean convertToMpeg2Ts101(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException("Missing data to convert Mpeg2Ts101");
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        final FileInfoData info = sourceData.getFileInfo();

        String cmd = Ffmpeg.getFfmpegCmd(filePath);
        cmd = cmd + "-c:v mpeg2video -qscale:v 8 ";
        // Output kept or scaled at 1080 lines chooses a rate from [30, 25]; all other output
        // chooses from [60, 50, 30, 25].
        cmd = cmd + set1080And720ScaleFrameRate(info, Arrays.asList(30, 25), Arrays.asList(60, 50, 30, 25));

        return convertWithMp3(sourceData, tmpData, cmd, info, "Mpeg2Ts101");
    }

    /**
     * A source of exactly 1920x1080 keeps its size, and one larger in both dimensions is scaled to
     * 1920x1080; both use the 1080 rate list. Any other source whose height is not 720 and whose
     * width is not 1280 is scaled to 1280x720. A source matching either value is left unscaled,
     * and both of these cases use the 720 list. For example, 3840x2160 goes to 1080, 2560x1080
     * goes to 720, and 1280x536 is left as is.
     */
    private static String set1080And720ScaleFrameRate(FileInfoData info, List<Integer> frameRateRanges1080, List<Integer> frameRateRanges720) {
        String cmd = "";

        boolean isFulHd = info.getVideoHeight() == 1080 && info.getVideoWidth() == 1920;
        boolean scaleHd = isFulHd;
        if (info.getVideoHeight() > 1080 && info.getVideoWidth() > 1920) {
            cmd = cmd + "-vf scale=1920:1080 ";
            scaleHd = true;
        } else if (!isFulHd && info.getVideoHeight() != 720 && info.getVideoWidth() != 1280) {
            cmd = cmd + "-vf scale=1280:720 ";
            scaleHd = false;
        }

        double frameRate;

        if (scaleHd) {
            frameRate = getFrameRate(info.getVideoFrameRateNum(), frameRateRanges1080);
        } else {
            frameRate = getFrameRate(info.getVideoFrameRateNum(), frameRateRanges720);
        }

        // The rate is a double, so the option reads like -r 30.0.
        cmd = cmd + "-r " + frameRate + " ";

        return cmd;
    }

    /**
     * Appends audio options restricted to mp3, the stream mapping and the quoted output path, then
     * runs the command through convert.
     */
    private static boolean convertWithMp3(ConvertData sourceData, ConvertData tmpData, String cmd, FileInfoData info, String name) {
        Path tempPath = tmpData.getPath();

        cmd = cmd + getFfmpegAudioCmd(Arrays.asList("mp3"), info) +
                getMapAudioVideo(sourceData.getFileInfo()) + '"' + tempPath + '"';

        return convert(sourceData, tmpData, cmd, tempPath, name);
    }

    public static boolean convertToMpeg4Ts102(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToConvertMpeg4Ts102", "Missing data to convert Mpeg4Ts102"));
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        FileInfoData info = sourceData.getFileInfo();
        final Path tempPath = tmpData.getPath();

        // Caps the H.264 peak at 200000 b/s and snaps the rate against [60, 50, 30, 25, 24]. Audio
        // stays aac or mp3 when matched, otherwise it becomes aac.
        String cmd = Ffmpeg.getFfmpegCmd(filePath) + getFfmpegMp4VideoCmd(200000) +
                getMapAudioVideo(info);
        cmd = cmd + "-r " + getFrameRate(info.getVideoFrameRateNum(), Arrays.asList(60, 50, 30, 25, 24)) + " " +
                getFfmpegAudioCmd(Arrays.asList("aac", "mp3"), info) +
                "-preset fast -threads 0 \"" + tempPath + '"';

        return convert(sourceData, tmpData, cmd, tempPath, "Mpeg4Ts102");
    }

    public static boolean convertToMpeg4Ts103(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToConvertMpeg4Ts103", "Missing data to convert Mpeg4Ts103"));
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        FileInfoData info = sourceData.getFileInfo();

        // Uses a 14000000 b/s cap. 1080-line output takes its rate from [24] and 720-line output
        // from [60, 50, 24].
        String cmd = Ffmpeg.getFfmpegCmd(filePath) + getFfmpegMp4VideoCmd(14000000) + getMapAudioVideo(info);
        cmd = cmd + set1080And720ScaleFrameRate(info, Arrays.asList(24), Arrays.asList(60, 50, 24));

        final Path tempPath = tmpData.getPath();
        cmd = cmd + getFfmpegAudioCmd(Arrays.asList("aac", "mp3"), info) +
                "-preset fast -threads 0 -movflags faststart \"" + tempPath + '"';

        return convert(sourceData, tmpData, cmd, tempPath, "Mpeg4Ts103");
    }

    public static boolean convertQuickToMpeg4(ConvertData sourceData, ConvertData tmpData) {
        if (CommonCheck.isEmpty(sourceData, tmpData)) {
            throw new VideoException(Language.translate("converter.missingVideoToConvertMpeg2ToMpeg4", "Missing data to convert Mpeg2ToMpeg4"));
        }

        final Path filePath = sourceData.getPath();
        CommonCheck.pathDoNotExist(filePath);

        FileInfoData info = sourceData.getFileInfo();

        String cmd = Ffmpeg.getFfmpegCmd(filePath) + getFfmpegMp4VideoCmd(12000000) + getMapAudioVideo(info);

        int videoHeight = info.getVideoHeight();
        int videoWidth = info.getVideoWidth();

        // Scales to 720 lines whenever the height is at least 480 or the width at least 720. The
        // -2 lets ffmpeg choose an even width that keeps the aspect ratio. A 640x360 source keeps
        // its size, while 1920x1080 becomes 1280x720.
        if (videoHeight >= 480 || videoWidth >= 720) {
            cmd = cmd + "-vf scale=-2:720 ";
        }
        // Rates above 30 are lowered to 30000/1001, about 29.97; exactly 30 is kept.
        if (info.getVideoFrameRateNum() > 30.0) {
            cmd = cmd + "-r 30000/1001 ";
        }

        Path tempPath = tmpData.getPath();

        cmd = cmd + getFfmpegAudioCmd(Arrays.asList("aac", "mp3"), info) +
                "-preset ultrafast -threads 0 -movflags faststart \"" + tempPath + '"';

        return convert(sourceData, tmpData, cmd, tempPath, "QuickToMpeg4");
    }

    /**
     * Runs the finished command and logs it with its output at debug level. Returns true only when
     * the output exists and passes testVideoDuration, which deletes the output otherwise.
     */
    private static boolean convert(ConvertData sourceData, ConvertData tmpData, String cmd, Path tempPath, String name) {

        sourceData.getProcData().setCmd(cmd);
        CmdUtils.cmd(sourceData.getProcData());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Convert {}:{}, result:{}", name, cmd, sourceData.getProcData().toOutErr());
        }

        boolean result = false;
        if (PathUtils.pathExist(tempPath)) {
            result = testVideoDuration(tmpData, sourceData);
        }

        return result;
    }
}
