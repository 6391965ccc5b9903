/*
 * Checks a ConvertData's probed FileInfoData against fixed sets of codec, profile, level,
 * resolution, frame-rate and audio requirements. isVideoMp2 or isVideoMp4 gates each isCorrectTs
 * method, which then builds lists of conditions combined by validChecklistAnd or validChecklistOr.
 * The basic flag drops the frame-rate conditions, and checkAudio adds audio codec checks only when
 * the file has audio. Text comparisons are case-insensitive substring matches.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public final class VideoTsValidation {

    private VideoTsValidation() {
        // not called
    }

    public static boolean isVideoMp4(ConvertData data) {

        FileInfoData info = data.getFileInfo();

        // Needs both an MPEG-4 video codec and a container format name containing mp4.
        return containsInString(info.getVideoCodecLong(), "MPEG-4") && containsInString(info.getFormatName(), "mp4");
    }

    public static boolean isVideoMp2(ConvertData data) {

        FileInfoData info = data.getFileInfo();

        return containsInString(info.getVideoCodecLong(), "MPEG-2");
    }

    public static boolean isCorrectTs100(ConvertData data, boolean basic, boolean checkAudio) {

        if (!isVideoMp2(data)) {
            return false;
        }

        FileInfoData info = data.getFileInfo();

        // ArrayList lets the frame-rate checks be appended below; the NTSC and PAL lists differ
        // only in maximum height (480 or 576) and frame rate (30 or 25).
        List<Boolean> checkNTSCList = new ArrayList<>(Arrays.asList(
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() == 8,
                info.getVideoHeight() <= 480 && info.getVideoWidth() <= 720 // NTSC: up to 720x480 at 30 fps
        ));

        List<Boolean> checkPALList = new ArrayList<>(Arrays.asList(     // PAL: up to 720x576 at 25 fps
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() == 8,
                info.getVideoHeight() <= 576 && info.getVideoWidth() <= 720
        ));

        if (!basic) {
            checkNTSCList.add(isFrameRate(info, 30));
            checkPALList.add(isFrameRate(info, 25));
        }

        // Either variant is enough. Example: 720x576 at 25 fps, Main profile, level 8 fails the
        // NTSC height but passes PAL.
        boolean valid = validChecklistAnd(checkNTSCList) || validChecklistAnd(checkPALList);

        // Audio is checked only when the video passed, checkAudio is set and audio exists, so a
        // file without audio passes on video alone.
        if (valid && checkAudio && info.isAudioExist()) {
            valid = validAudioMp3(info);
        }

        return valid;
    }

    /**
     * Whether the frame rate lies within one frame per second of the given value.
     */
    public static boolean isFrameRate(FileInfoData info, int value) {

        // The bounds are strict: 29.97 counts as 30, while exactly 29 or 31 does not.
        return info.getVideoFrameRateNum() > value - 1 && info.getVideoFrameRateNum() < value + 1;
    }

    /**
     * MP3 audio: 32, 44.1 or 48 kHz, up to 320 kbit/s, mono or stereo.
     */
    public static boolean validAudioMp3(FileInfoData info) {

        List<Boolean> checkAudioList = Arrays.asList(
                containsInString(info.getAudioCodecLong(), "mp3"),
                validFullRangeAudioHz(info.getAudioHz()),
                info.getAudioBitrate() <= 320_000,
                info.getAudioChannels() == 1 || info.getAudioChannels() == 2
        );

        return (validChecklistAnd(checkAudioList));
    }

    public static boolean validFullRangeAudioHz(int audioHz) {

        // Only these three exact sample rates pass.
        return audioHz == 32_000 || audioHz == 44_100 || audioHz == 48_000;
    }

    /**
     * MP2 audio: up to 384 kbit/s, 32, 44.1 or 48 kHz, two channels.
     */
    public static boolean validAudioMp2(FileInfoData info) {

        List<Boolean> checkAudioList = Arrays.asList(
                containsInString(info.getAudioCodecLong(), "mp2"),
                info.getAudioBitrate() <= 384_000,
                validFullRangeAudioHz(info.getAudioHz()),
                info.getAudioChannels() == 2
        );

        return (validChecklistAnd(checkAudioList));
    }

    public static boolean validAudioAac(FileInfoData info) {

        // AAC allows only 48 kHz but up to six channels and 640 kbit/s.
        List<Boolean> checkAudioList = Arrays.asList(
                containsInString(info.getAudioCodecLong(), "aac"),
                info.getAudioHz() == 48_000,
                info.getAudioBitrate() <= 640_000,
                info.getAudioChannels() <= 6
        );

        return (validChecklistAnd(checkAudioList));
    }

    public static boolean isCorrectTs102(ConvertData data, boolean checkAudio) {

        if (!isVideoMp4(data)) {
            return false;
        }

        FileInfoData info = data.getFileInfo();

        // Needs High profile at level 41.
        List<Boolean> checkMainList = Arrays.asList(
                containsInString(info.getVideoProfile(), "High"),
                info.getVideoProfileLevel() == 41
        );

        boolean valid = validChecklistAnd(checkMainList);

        if (valid && checkAudio && info.isAudioExist()) {
            valid = validAudioMp3(info) || validAudioMp2(info) || validAudioAac(info);
        }

        return valid;
    }

    public static boolean isCorrectTs103(ConvertData data, boolean basic, boolean checkAudio) {

        if (!isVideoMp4(data)) {
            return false;
        }

        FileInfoData info = data.getFileInfo();

        List<Boolean> checkMainList = Arrays.asList(
            containsInString(info.getVideoProfile(), "High"),
            info.getVideoProfileLevel() == 41
        );

        // Stays false unless the frame is exactly 1920x1080 or 1280x720. With basic set, any rate
        // at those sizes passes; otherwise 1920x1080 at 25 fps passes and at 50 fps fails.
        boolean resolution = false;
        if (isResolution(info, 1080, 1920)) {
            List<Boolean> checkResolution1080List = Arrays.asList(
                isFrameRate(info, 24),
                isFrameRate(info, 25),
                isFrameRate(info, 30)
            );
            resolution = basic || validChecklistOr(checkResolution1080List);
        }

        if (isResolution(info, 720, 1280)) {
            List<Boolean> checkResolution720List = Arrays.asList(
                isFrameRate(info, 24),
                isFrameRate(info, 50),
                isFrameRate(info, 60)
            );
            resolution = basic || validChecklistOr(checkResolution720List);
        }

        boolean valid = validChecklistAnd(checkMainList) && resolution;

        if (valid && checkAudio && info.isAudioExist()) {
            valid = validAudioMp3(info) || validAudioMp2(info) || validAudioAac(info);
        }

        return valid;
    }

    public static boolean isCorrectTs101(ConvertData data, boolean basic, boolean checkAudio) {

        if (!isVideoMp2(data)) {
            return false;
        }

        FileInfoData info = data.getFileInfo();

        // Main profile with a level from 4 to 6 inclusive.
        List<Boolean> checkMainList = Arrays.asList(
                containsInString(info.getVideoProfile(), "Main"),
                info.getVideoProfileLevel() >= 4 && info.getVideoProfileLevel() <= 6
        );

        boolean resolution = false;
        if (isResolution(info, 1080, 1920)) {
            // At 1920x1080 only about 30 or 25 fps is accepted when basic is off.
            resolution = basic || isFrameRate(info, 30) || isFrameRate(info, 25);
        }

        if (isResolution(info, 720, 1280)) {
            List<Boolean> checkResolution720List = Arrays.asList(
                    isFrameRate(info, 30),
                    isFrameRate(info, 25),
                    isFrameRate(info, 50),
                    isFrameRate(info, 60)
            );
            resolution = basic || validChecklistOr(checkResolution720List);
        }

        boolean valid = validChecklistAnd(checkMainList) && resolution;

        if (valid && checkAudio && info.isAudioExist()) {
            valid = validAudioMp3(info);
        }

        return valid;
    }

    public static boolean isResolution(FileInfoData info, int height, int width) {

        return info.getVideoHeight() == height && info.getVideoWidth() == width;
    }

    public static boolean validChecklistAnd(final Collection<Boolean> checkList) {

        // Returns false at the first false item and true when none is false, including for an
        // empty list.
        return checkList.stream().filter(item -> !item).findFirst().orElse(true);
    }

    public static boolean validChecklistOr(final Collection<Boolean> checkList) {

        // Returns true at the first true item and false when none is true, including for an empty
        // list.
        return checkList.stream().filter(item -> item).findFirst().orElse(false);
    }

    public static boolean containsInString(String data, final String value) {

        // Both strings are lowercased with the default locale before the containment test.
        return data.toLowerCase(Locale.getDefault()).contains(value.toLowerCase(Locale.getDefault()));
    }

}
