/*
 * Static guards shared by the converters. Each path check throws a VideoException with a
 * translated message when PathUtils reports the path missing. isEmpty only tests whether either
 * ConvertData argument is null, not their contents.
 */
package com.ellerel.converter;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.utils.Language;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;

final public class CommonCheck {

	private CommonCheck() {
	}

	public static void pathDoNotExist(Path filePath) {
		if (!PathUtils.pathExist(filePath)) {
			throw new VideoException(Language.translate("converter.fileDoNotExist", "File do not exist %s", filePath));
		}
	}

	public static void tempPathDoNotExist(Path tempPath) {
		if (!PathUtils.pathExist(tempPath)) {
			throw new VideoException(
					Language.translate("converter.tempDoNotExist", "Temp path do not exist %s", tempPath));
		}
	}

	public static boolean isEmpty(ConvertData sourceData, ConvertData tmpData) {
		return sourceData == null || tmpData == null;
	}

}
