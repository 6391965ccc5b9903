/*
 * Keeps the shared locations of the ffmpeg and ffprobe executables and builds the common prefix of
 * every ffmpeg command. setFfmpegDirectoryPath must run first; until then both getters return
 * null.
 */
package com.ellerel.converter;

import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class Ffmpeg {
	private final static Logger LOG = LoggerFactory.getLogger(Ffmpeg.class);

	private static Path ffprobePath = null;

	private static Path ffmpegPath = null;

	private Ffmpeg() {
	}

	public static void setFfmpegDirectoryPath(Path ffmpegDir) {
		if (ffmpegDir == null) {
			throw new VideoException(Language.translate("converter.missingFfmpeg", "Missing Ffmpeg path"));
		}

		ffmpegPath = ffmpegDir.resolve("ffmpeg.exe");
		ffprobePath = ffmpegDir.resolve("ffprobe.exe");

		if (!PathUtils.pathExist(ffmpegPath)) {
			throw new VideoException(Language.translate("converter.ffmpegNotValis", "Ffmpeg path is not valid %s", ffmpegPath));
		}

		if (!PathUtils.pathExist(ffprobePath)) {
			throw new VideoException(Language.translate("converter.ffprobeNotValid", "Ffprobe path is not valid %s", ffprobePath));
		}
	}

	public static Path getFfmpegPath() {
		return ffmpegPath;
	}

	public static Path getFfprobePath() {
		return ffprobePath;
	}

	/**
	 * putIfAbsent keeps the first value per key, so true maps to the most detailed enabled level:
	 * with debug off and info on, the result is info. With no level enabled there is no true key,
	 * so quiet is used.
	 */
	public static String getLogLevel() {
		Map<Boolean, String> levels = new HashMap<>(2);
		levels.putIfAbsent(LOG.isDebugEnabled(), "verbose");
		levels.putIfAbsent(LOG.isInfoEnabled(),"info");
		levels.putIfAbsent(LOG.isWarnEnabled(),"warning");
		levels.putIfAbsent(LOG.isErrorEnabled(),"error");

		String value = levels.get(true);
		if (value == null) {
			value = "quiet";
		}
		return value;
	}

	/**
	 * Both paths are quoted so spaces survive, and -y overwrites existing output. The trailing
	 * space lets callers append options directly.
	 */
	public static String getFfmpegCmd(Path filePath) {
		return "\"" + getFfmpegPath() + "\" -v " +getLogLevel()+ " -hide_banner -y -i \"" + filePath + "\" ";
	}
}
