/*
 * Converts an image to the path in tmpData by running an ffmpeg command through the source's
 * process data.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;

final public class ImageConvert {
	private ImageConvert() {
	}

	public static boolean convertToJpg(ConvertData sourceData, ConvertData tmpData) {
		if (CommonCheck.isEmpty(sourceData, tmpData)) {
			throw new VideoException(Language.translate("converter.missingConvertImage", "Missing data to get convert image"));
		}

		Path filePath = sourceData.getPath();
		CommonCheck.pathDoNotExist(filePath);

		String commandLine = Ffmpeg.getFfmpegCmd(filePath) + " -q 0 \"" + tmpData.getPath() + '"';
		sourceData.getProcData().setCmd(commandLine);
		CmdUtils.cmd(sourceData.getProcData());

		// Success depends only on the output file existing afterwards, not on the process result.
		return PathUtils.pathExist(tmpData.getPath());
	}
}
