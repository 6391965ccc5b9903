/*
 * Holds probed details of one media file, grouped as video stream, audio stream and container
 * values plus the raw probe text, with a ConvertData obtaining its copy from VideoInfo.getInfo.
 * Setters store arguments unchanged; every text getter returns its field through Common.getString,
 * while numeric and boolean getters return fields as stored. Nothing here validates or
 * cross-checks values, so a zero width, duration or bitrate can mean either never set or set to
 * zero. toString prints the stored fields directly and leaves out the raw text.
 */
package com.ellerel.converter.types;

import com.ellerel.utils.Common;

/**
 * Fields start at Java defaults (zero, null, false) except cleanData, so a fresh instance reports
 * no audio and clean data until setters change them.
 */
@SuppressWarnings("WeakerAccess")
public class FileInfoData {
  private int videoBitrate;
  private String videoProfile;
  private int videoProfileLevel;
  private String videoCodec;
  private String videoCodecLong;
  /**
   * Video and audio durations are kept apart and nothing here reconciles them, so the two can
   * differ for the same file.
   */
  private double videoDuration;
  private int videoHeight;
  private int videoWidth;
  /**
   * Frame rate is held twice, as text here and as a number below; the two are set independently,
   * so code changing one must also change the other to keep them consistent.
   */
  private String videoFrameRate;
  private double videoFrameRateNum;

  private String audioCodec;
  private String audioCodecLong;
  private int audioBitrate;
  private int audioHz;
  private double audioDuration;
  /**
   * The only field with a non-default starting value; calling setCleanData(false) is the sole way
   * to clear it.
   */
  private boolean cleanData = true;
  private int audioChannels;
  /**
   * Separates a file without audio from one whose audio fields are merely zero; no audio getter
   * consults this flag.
   */
  private boolean audioExist;

  private String formatName;
  private String formatLongName;
  /**
   * Held as a long because any value above 2,147,483,647 would overflow an int.
   */
  private long fileSize;
  private String formatTag;

  /**
   * Kept for inspection only; toString omits it, keeping printed output to the parsed fields.
   */
  private String rawInfo;

  public int getVideoBitrate() {
    return videoBitrate;
  }

  public void setVideoBitrate(int videoBitrate) {
    this.videoBitrate = videoBitrate;
  }

  /**
   * Returns Common.getString of the field rather than the field itself, as every text getter here
   * does; toString bypasses this and prints the raw field.
   */
  public String getVideoProfile() {
    return Common.getString(this.videoProfile);
  }

  /**
   * Stores the argument unchanged, null included; any conversion by Common.getString happens only
   * on read.
   */
  public void setVideoProfile(String profile) {
    this.videoProfile = profile;
  }

  public int getVideoProfileLevel() {
    return videoProfileLevel;
  }

  public void setVideoProfileLevel(int videoProfileLevel) {
    this.videoProfileLevel = videoProfileLevel;
  }

  public String getVideoCodec() {
    return Common.getString(this.videoCodec);
  }

  public void setVideoCodec(String videoCodec) {
    this.videoCodec = videoCodec;
  }

  public String getVideoCodecLong() {
    return Common.getString(this.videoCodecLong);
  }

  public void setVideoCodecLong(String videoCodecLong) {
    this.videoCodecLong = videoCodecLong;
  }

  public double getVideoDuration() {
    return videoDuration;
  }

  public void setVideoDuration(double videoDuration) {
    this.videoDuration = videoDuration;
  }

  public int getVideoHeight() {
    return videoHeight;
  }

  public void setVideoHeight(int videoHeight) {
    this.videoHeight = videoHeight;
  }

  public int getVideoWidth() {
    return videoWidth;
  }

  public void setVideoWidth(int videoWidth) {
    this.videoWidth = videoWidth;
  }

  public String getVideoFrameRate() {
    return Common.getString(this.videoFrameRate);
  }

  public void setVideoFrameRate(String videoFrameRate) {
    this.videoFrameRate = videoFrameRate;
  }

  public double getVideoFrameRateNum() {
    return videoFrameRateNum;
  }

  public void setVideoFrameRateNum(double videoFrameRateNum) {
    this.videoFrameRateNum = videoFrameRateNum;
  }

  public String getAudioCodec() {
    return Common.getString(this.audioCodec);
  }

  public void setAudioCodec(String audioCodec) {
    this.audioCodec = audioCodec;
  }

  public String getAudioCodecLong() {
    return Common.getString(this.audioCodecLong);
  }

  public void setAudioCodecLong(String audioCodecLong) {
    this.audioCodecLong = audioCodecLong;
  }

  public int getAudioBitrate() {
    return audioBitrate;
  }

  public void setAudioBitrate(int audioBitrate) {
    this.audioBitrate = audioBitrate;
  }

  public int getAudioHz() {
    return audioHz;
  }

  public void setAudioHz(int audioHz) {
    this.audioHz = audioHz;
  }

  public double getAudioDuration() {
    return audioDuration;
  }

  public void setAudioDuration(double audioDuration) {
    this.audioDuration = audioDuration;
  }

  public int getAudioChannels() {
    return audioChannels;
  }

  public void setAudioChannels(int audioChannels) {
    this.audioChannels = audioChannels;
  }

  public boolean isAudioExist() {
    return audioExist;
  }

  public void setAudioExist(boolean audioExist) {
    this.audioExist = audioExist;
  }

  /**
   * Reports the cleanData flag, which starts true and changes only through setCleanData.
   */
  public boolean isCleanData() {
    return cleanData;
  }

  public void setCleanData(boolean cleanData) {
    this.cleanData = cleanData;
  }

  public String getFormatName() {
    return Common.getString(this.formatName);
  }

  public void setFormatName(String formatName) {
    this.formatName = formatName;
  }

  public String getFormatLongName() {
    return Common.getString(this.formatLongName);
  }

  public void setFormatLongName(String formatLongName) {
    this.formatLongName = formatLongName;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public String getFormatTag() {
    return Common.getString(this.formatTag);
  }

  public void setFormatTag(String formatTag) {
    this.formatTag = formatTag;
  }

  public String getRawInfo() {
    return Common.getString(this.rawInfo);
  }

  public void setRawInfo(String rawInfo) {
    this.rawInfo = rawInfo;
  }

  /**
   * Concatenates raw fields, so a null text field prints as null rather than the getter's value;
   * text values are wrapped in single quotes and rawInfo is left out.
   */
  @Override
  public String toString() {
    return "{" +
        "videoBitrate=" + videoBitrate +
        ", videoProfile='" + videoProfile + '\'' +
        ", videoProfileLevel=" + videoProfileLevel +
        ", videoCodec='" + videoCodec + '\'' +
        ", videoCodecLong='" + videoCodecLong + '\'' +
        ", videoDuration=" + videoDuration +
        ", videoHeight=" + videoHeight +
        ", videoWidth=" + videoWidth +
        ", videoFrameRate='" + videoFrameRate + '\'' +
        ", videoFrameRateNum=" + videoFrameRateNum +
        ", audioCodec='" + audioCodec + '\'' +
        ", audioCodecLong='" + audioCodecLong + '\'' +
        ", audioBitrate=" + audioBitrate +
        ", audioHz=" + audioHz +
        ", audioDuration=" + audioDuration +
        ", cleanData=" + cleanData +
        ", audioChannels=" + audioChannels +
        ", audioExist=" + audioExist +
        ", formatName='" + formatName + '\'' +
        ", formatLongName='" + formatLongName + '\'' +
        ", fileSize=" + fileSize +
        ", formatTag='" + formatTag + '\'' +
        '}';
  }
}
