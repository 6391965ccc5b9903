/*
 * Runs ffprobe as an external command to inspect a media file and turns its output into values the
 * converter uses. Each public method builds a command string, runs it through CmdUtils with a
 * ProcessData, and reads standard output. One filters trace output for the mdat and moov atoms,
 * one prints only the first video stream's duration, and one prints format and streams as JSON,
 * which parseInfo folds into a FileInfoData. Failures are logged and give a default result (false,
 * 0.0 or an empty FileInfoData) instead of an exception, and the class keeps no mutable state.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.FileInfoData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VideoInfo {

    private static final Logger LOG = LoggerFactory.getLogger(VideoInfo.class);
    /**
     * Splits on runs of carriage returns and line feeds, so blank lines between values make no
     * empty parts in the middle; a leading line break still yields an empty first part, which
     * getDouble skips.
     */
    private static final Pattern splitPatternDuration = Pattern.compile("[\\r\\n]+");

    private static final String DURATION = "duration";
    private static final String BIT_RATE = "bit_rate";

    private VideoInfo(){}

    /**
     * Probes from the start of the file; with an offset of 0 the skip and format options are left
     * out.
     */
    public static boolean isVideoOptimised(Path path) {
        return isVideoOptimised(path, 0, "");
    }

    public static boolean isVideoOptimised(Path path, long skipInitialBytes, String fileType) {

        boolean optimised = false;

        if (Common.isEmpty(path)) {
            return optimised;
        }

        // The command runs through cmd /c so that the pipe to findstr works; the quote opened
        // after /c wraps the whole command line and is closed by the final quote added below.
        String command = "cmd /c \"\"" + Ffmpeg.getFfprobePath() + "\"";
        // The skip and format options are added only together, when the offset is above zero and a
        // format name is given.
        if (skipInitialBytes > 0 && !Common.isEmpty(fileType)) {
            command += " -skip_initial_bytes " + skipInitialBytes + " -f " + fileType;
        }
        // -v trace with 2>&1 sends ffprobe's atom log to standard output, and findstr keeps only
        // the lines that mention mdat or moov.
        command += " \"" + path.toAbsolutePath() + "\" -v trace 2>&1 |findstr /c:\"mdat\" /c:\"moov\" \"";

        try {
            ProcessData outData = new ProcessData(10);
            outData.setCmd(command);

            CmdUtils.cmd(outData);

            String out = outData.getStdOut();
            if (!out.isEmpty()) {
                // Optimised when the moov atom comes before the mdat atom
                int mdat = out.indexOf("type:'mdat'");
                int moov = out.indexOf("type:'moov'");
                // Example: moov found at index 40 and mdat at 120 gives true; no mdat line gives
                // true whatever moov shows; mdat present but moov absent gives false. Empty output
                // leaves false.
                optimised = mdat == -1 || moov > -1 && moov < mdat;
            }

            LOG.trace("Is optimised video:{} {} = {}", path, out, optimised);

        } catch (Exception e) {
            LOG.error("Failed to get video duration:{}", path, e);
        }

        return optimised;
    }

    public static Double getVideoDuration(Path path) {
        return getVideoDuration(path, 0, "");
    }

    /**
     * Returns 0.0 for a null or empty path, for empty output and for any exception.
     */
    public static Double getVideoDuration(Path path, long skipInitialBytes, String fileType) {

        if (null == path || path.toString().isEmpty()) {
            return 0.0;
        }

        String command = "\"" + Ffmpeg.getFfprobePath() + "\"";
        if (skipInitialBytes > 0 && !fileType.isEmpty()) {
            command += " -skip_initial_bytes " + skipInitialBytes + " -f " + fileType;
        }
        // v:0 limits the probe to the first video stream, and the two print options reduce the
        // output to the bare duration number.
        command += " -i \"" + path.toAbsolutePath() + "\" -v quiet -select_streams v:0 -show_entries stream=duration " +
                "-of default=noprint_wrappers=1:nokey=1";

        try {
            ProcessData outData = new ProcessData(10);
            outData.setCmd(command);

            CmdUtils.cmd(outData);

            String out = outData.getStdOut();
            LOG.debug("Video duration out:{} {}", path, out);

            if(!out.isEmpty()) {
                return getDouble(splitPatternDuration.split(out));
            }

        } catch (Exception e) {
            LOG.error("Failed to get video duration:{}", path, e);
        }

        return 0.0;
    }

    // Parses the first non-empty output line as the duration
    private static double getDouble(String[] parts) {

        // Example: output "\n12.5\n" splits into "" and "12.5"; the empty part is skipped and 12.5
        // is parsed. Later lines are ignored, and if every part is empty the result is 0.0.
        if (parts.length > 0) {
            for (String part : parts) {
                if (!part.isEmpty()) {
                    return Common.getDouble(part);
                }
            }
        }

        return 0.0;
    }

    /**
     * ffprobe runs only when the path exists; otherwise, or when running or parsing fails, a fresh
     * empty FileInfoData is returned.
     */
    public static FileInfoData getInfo(Path path) {
        if (PathUtils.pathExist(path)) {

            String command = "\"" + Ffmpeg.getFfprobePath() + "\" -v quiet -print_format json -show_format -show_streams \"" + path + "\"";

            try {
                ProcessData procData = new ProcessData(10);
                procData.setCmd(command);
                CmdUtils.cmd(procData);

                String output = procData.getStdOut().trim();
                LOG.trace("stdOut:{}", output);

                FileInfoData info = parseInfo(ObjectUtils.parseJsonMap(output));
                // The unparsed JSON text is stored alongside the parsed fields.
                info.setRawInfo(output);

                LOG.debug("File:{}, Info:{}", path, info);
                return info;
            } catch (Exception e) {
                LOG.error("Fails to read info:{}", path, e);
            }
        }

        return new FileInfoData();
    }

    private static FileInfoData parseInfo(Map<String, Object> data) {

        FileInfoData info = new FileInfoData();

        // Without a streams key nothing is filled; the format section defaults to an empty map, so
        // the lookups below still run on data lacking it.
        if (!Common.isEmpty(data)) {

            if (data.containsKey("streams")) {
                Map<String, Object> format = (Map<String, Object>) data.getOrDefault("format", new HashMap<String, Object>(0));
                List<Map<String, Object>> streams = (List<Map<String, Object>>) data.get("streams");

                if (!Common.isEmpty(streams)) {
                    // Streams are handled in order, and each video or audio stream overwrites the
                    // fields set by an earlier one of the same kind, so the last one wins.
                    streams.forEach(item -> setVideoAudioInfo(info, item));
                }

                int formatBitrate = Common.getMapIntValue(format, BIT_RATE);
                // The format bit rate, minus the audio bit rate, replaces the video bit rate when
                // the stream gave none or more than the whole file. Example: format 5,000,000 with
                // no stream rate and 192,000 audio gives 4,808,000.
                if (formatBitrate > 0 && (info.getVideoBitrate() < 1 || info.getVideoBitrate() > formatBitrate)) {
                    info.setVideoBitrate(formatBitrate - info.getAudioBitrate());
                }

                // The container duration is used when the video stream duration is below one
                // second or absent.
                if (info.getVideoDuration() < 1) {
                    info.setVideoDuration(Common.getMapDoubleValue(format, DURATION));
                }

                info.setFileSize(Common.getMapLongValue(format, "size"));
                info.setFormatName(Common.getMapStringValue(format, "format_name"));
                info.setFormatLongName(Common.getMapStringValue(format, "format_long_name"));

                Map<String, Object> tags = (Map<String, Object>) Common.getMapObject(format, "tags");
                if (tags != null) {
                    // Joins the three brand tags with commas into a single format tag.
                    info.setFormatTag(Common.getString(tags.get("major_brand")) + ',' +
                            Common.getString(tags.get("minor_version")) + ',' +
                            Common.getString(tags.get("compatible_brands")));
                }

            }

        }

        return info;
    }

    private static void setVideoAudioInfo(FileInfoData info, Map<String, Object> item) {

        // codec_type picks which fields the stream fills; video streams also set the frame rate.
        String codecsType = Common.getMapStringValue(item, "codec_type");
        String codecName = Common.getMapStringValue(item, "codec_name");

        if("video".equalsIgnoreCase(codecsType)) {
            info.setVideoProfile(Common.getMapStringValue(item, "profile"));
            info.setVideoProfileLevel(Common.getMapIntValue(item, "level"));

            info.setVideoCodec(codecName);
            info.setVideoCodecLong(Common.getMapStringValue(item, "codec_long_name"));
            info.setVideoBitrate(Common.getMapIntValue(item, BIT_RATE));
            info.setVideoDuration(Common.getMapDoubleValue(item, DURATION));
            info.setVideoWidth(Common.getMapIntValue(item, "width"));
            info.setVideoHeight(Common.getMapIntValue(item, "height"));

            setVideoFrameRate(info, item);
        } else if("audio".equalsIgnoreCase(codecsType)) {
            info.setAudioCodec(codecName);
            info.setAudioCodecLong(Common.getMapStringValue(item, "codec_long_name"));
            info.setAudioHz(Common.getMapIntValue(item, "sample_rate"));
            info.setAudioBitrate(Common.getMapIntValue(item, BIT_RATE));
            info.setAudioDuration(Common.getMapDoubleValue(item, DURATION));
            info.setAudioChannels(Common.getMapIntValue(item, "channels"));

            // Audio counts as present only when both its duration and its bit rate are positive;
            // otherwise the data is marked not clean.
            info.setAudioExist(info.getAudioDuration() > 0 && info.getAudioBitrate() > 0);
            if(!info.isAudioExist()) {
                info.setCleanData(false);
            }
        } else if(!"dvd_nav_packet".equals(codecName) && !"0x00aa".equals(Common.getMapStringValue(item, "codec_tag"))) {
            // Any other stream kind marks the data as not clean
            info.setCleanData(false);
        }
    }

    private static void setVideoFrameRate(FileInfoData info, Map<String, Object> item) {

        // Accepted rates lie above 0 and up to 65. Example: r_frame_rate "90000/1" gives 90000, so
        // avg_frame_rate "30000/1001" is tried and its 29.97 is kept. The string and its number
        // are stored together.
        String rate = Common.getMapStringValue(item, "r_frame_rate");
        double rateNumber = parseComplexItem(rate);
        // Fall back to avg_frame_rate when r_frame_rate is out of range
        if( rateNumber <= 0 || rateNumber > 65) {
            rate = Common.getMapStringValue(item, "avg_frame_rate");
            rateNumber = parseComplexItem(rate);
            // Neither rate is usable
            if( rateNumber <= 0 || rateNumber > 65) {
                rate = "";
                rateNumber = 0;
            }
        }

        info.setVideoFrameRate(rate);
        info.setVideoFrameRateNum(rateNumber);
    }

    private static double parseComplexItem(String data) {

        if(data.isEmpty()) {
            return 0;
        }

        // Examples: "30000/1001" gives about 29.97, "25/0" gives 0 and "25" gives 25; any parts
        // after the second are ignored.
        String[] parts = data.split("/");

        // Value given as a fraction: numerator/denominator
        if (parts.length > 1) {
            double denominator = Common.getDouble(parts[1]);
            return denominator == 0 ? 0 : Common.getDouble(parts[0]) / denominator;
        }

        return Common.getDouble(parts[0]);
    }

}
