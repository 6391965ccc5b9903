/*
 * Holds process-wide settings in lazily filled static fields: the application, public and log
 * directories, the parsed properties file and the extension lookups. getConfig loads the
 * properties through getConfigPath on first use. validateConfig then fills missing directories and
 * tool paths from defaults and merges the built-in extension sets from ConfigConstants into the
 * loaded data. Lookups such as isSupportedFileExt and getFileType call getConfig first so those
 * sets exist. Each setter must run before the first call of the matching getter, because the
 * directory and config getters cache their first result.
 */
package com.ellerel.sendtopacs.api.settings;

import com.ellerel.converter.VideoTsValidation;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.exception.SettingsException;
import com.ellerel.sendtopacs.api.files.FileConverter;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.utils.CmdUtils;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ProcessData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Config {

	private static final Logger LOG = LoggerFactory.getLogger(Config.class);
	private static final String DIRECTORY_PATH_NOT_VALID = "Directory path not valid:{}";
	/**
	 * Cached on the first getConfigPath call; a path given through setConfigPath before then skips
	 * the existence check.
	 */
	private static Path configPath;
	private static ConfigData configData;
	private static Path appDirectory;
	private static Path appPublicDirectory;
	private static Path appLogDirectory;
	/**
	 * Set by validateConfig when the temp or settings directory falls back to the public
	 * directory; only then may getPrivateData move those directories under a caller's working
	 * directory.
	 */
	private static boolean canChangeDirs = false;
	/**
	 * Union of every supported extension, archive types included; filled only while empty, so
	 * reloading the config does not change it.
	 */
	private static final Set<String> allFileExt = new HashSet<>();
	/**
	 * Maps a type name to the image, video, PDF or DICOM extension set of the ConfigData validated
	 * first; archive extensions have no entry here.
	 */
	private static Map<String, Set<String>> fileTypes;

	private Config() {
		// do nothing
	}

	public static Path getConfigPath() {
		if (Common.isEmpty(configPath)) {
			configPath = getAppDirectory().resolve("application.properties");
			if (!PathUtils.pathExist(configPath)) {
				throw new SettingsException("Config file not found:"+ configPath);
			}
		}
		
		return configPath;
	}

	public static void setConfigPath(Path filePath) {
		configPath = filePath;
	}

	public static ConfigData getConfig() {
		if (configData == null) {
			loadConfigData();
		}
		
		return configData;
	}
	
	/**
	 * Reads the properties into a new ConfigData and validates it; a second call replaces the
	 * cached config, but the static extension lookups keep what the first load built.
	 */
	public static void loadConfigData() {
		configData = ObjectUtils.readProperties(getConfigPath(), ConfigData.class);
		if (configData == null) {
			throw new SettingsException("Fails to read configuration:"+ configPath);
		}
		
		validateConfig();
		LOG.debug("Loaded config:{}", configData);
	}

	public static Path getAppDirectory() {
		if (Common.isEmpty(appDirectory)) {
			appDirectory = Paths.get("").toAbsolutePath();
		}
		
		return appDirectory;
	}

	public static void setAppDirectory(Path appDirectory) {
		Config.appDirectory = appDirectory;
	}

	/**
	 * Asks the shell for the ProgramData path and falls back to the application directory if that
	 * path does not exist, then appends DEFAULT_DIR and creates it; throws SettingsException with
	 * a translated message when neither root exists or the folder cannot be made.
	 */
	public static Path getAppPublicDirectory() {
		if (Common.isEmpty(appPublicDirectory)) {
			// %ProgramData% is expanded by the system shell
			appPublicDirectory = getValidPath(getSystemPath("%ProgramData%"), 
					ConfigConstants.DEFAULT_DIR, getAppDirectory());
		}
		
		return appPublicDirectory;
	}
	
	public static void setAppPublicDirectory(Path appPublicDirectory) {
		Config.appPublicDirectory = appPublicDirectory;
	}

	public static Path getAppLogDirectory() {
		if (Common.isEmpty(appLogDirectory)) {
			Path logDir = getAppPublicDirectory().resolve("log");
			PathUtils.createDirectory(logDir);
			appLogDirectory = logDir;
		}
		
		return appLogDirectory;
	}
	
	public static void loadLanguage() {
		Language.loadLanguageFile(getAppDirectory().resolve(ConfigConstants.LANGUAGE_FILE_NAME));
	}	
	
	public static void setAppLogDirectory(Path appLogDirectory) {
		Config.appLogDirectory = appLogDirectory;
	}
	
	private static Path getValidPath(Path rootPath, String folderName, Path fallbackPath) {
		rootPath = getValidPath(rootPath, fallbackPath)
				.resolve(folderName);
		if (!PathUtils.createDirectory(rootPath)) {
			LOG.error(DIRECTORY_PATH_NOT_VALID, rootPath);
			throw new SettingsException(getNotValidPathMessage());
		}
		
		return rootPath;
	}
	
	/**
	 * Returns rootPath if it exists, otherwise fallbackPath if that exists; the root is logged as
	 * invalid even when the fallback is then used.
	 */
	private static Path getValidPath(Path rootPath, Path fallbackPath) {
		if (rootPath == null || !PathUtils.pathExist(rootPath)) {
			LOG.error(DIRECTORY_PATH_NOT_VALID, rootPath);
			if (fallbackPath == null || !PathUtils.pathExist(fallbackPath)) {
				LOG.error(DIRECTORY_PATH_NOT_VALID, fallbackPath);
				throw new SettingsException(getNotValidPathMessage());
			}
			else {
				rootPath = fallbackPath;
			}
		}
		
		return rootPath;
	}
	
	private static String getNotValidPathMessage() {
		return Language.translate("settings.directoryNotValid", "Directory configuration not valid - see log");
	}
	
	/**
	 * Fills defaults into configData in place, so it must run after loadConfigData assigns that
	 * field.
	 */
	private static void validateConfig() {
		if (Common.isEmpty(configData.getLicUrl())) {
			configData.setLicUrl(ConfigConstants.LIC_URL);
		}
		
		if (Common.isEmpty(configData.getLicDir())) {
			configData.setLicDir(getAppPublicDirectory());
		}
		
		// A missing temp or settings directory marks the directories as movable and defaults to
		// the public directory, with temp in a subfolder created here.
		if (Common.isEmpty(configData.getTempDir())) {
			canChangeDirs = true;
			Path tempDir = getAppPublicDirectory().resolve("temp");
			PathUtils.createDirectory(tempDir);
			configData.setTempDir(tempDir);
		}
		
		if (Common.isEmpty(configData.getSettingsDir())) {
			canChangeDirs = true;
			configData.setSettingsDir(getAppPublicDirectory());
		}
		
		FileConverter.setFfmpeg();
		
		// When the configured 7z path does not exist, the two standard Windows install paths are
		// probed in turn; if neither exists, the configured value is kept.
		if (!PathUtils.pathExist(configData.getZip7Path())) {
			Path dirPath = Paths.get("C:\\Program Files\\7-Zip\\7z.exe");
			if (PathUtils.pathExist(dirPath)) {
				configData.setZip7Path(dirPath);
			} else {
				dirPath = Paths.get("C:\\Program Files (x86)\\7-Zip\\7z.exe");
				if (PathUtils.pathExist(dirPath)) {
					configData.setZip7Path(dirPath);
				}
			}
		}
		
		getAppDirectory();
		getAppPublicDirectory();
		
		// Built-in defaults are added to the sets read from the properties, so configured
		// extensions extend them rather than replace them; the getters must return mutable sets.
		configData.getSkipFileExt().addAll(ConfigConstants.SKIP_EXT);
		configData.getSkipFileNames().addAll(ConfigConstants.SKIP_FILE_NAMES);
		configData.getSupportImageFileExt().addAll(ConfigConstants.IMAGE_FILE_EXT);
		configData.getSupportVideoFileExt().addAll(ConfigConstants.VIDEO_FILE_EXT);
		configData.getSupportPdfFileExt().addAll(ConfigConstants.PDF_FILE_EXT);
		configData.getSupportArchiveFileExt().addAll(ConfigConstants.ARCHIVE_FILE_EXT);
		configData.getSupportDICOMFileExt().addAll(ConfigConstants.DICOM_FILE_EXT);
		
		if (fileTypes == null) {
			fileTypes = new HashMap<>();
			fileTypes.put(ConfigConstants.IMAGE_TYPE, configData.getSupportImageFileExt());
			fileTypes.put(ConfigConstants.VIDEO_TYPE, configData.getSupportVideoFileExt());
			fileTypes.put(ConfigConstants.PDF_TYPE, configData.getSupportPdfFileExt());
			fileTypes.put(ConfigConstants.DICOM_TYPE, configData.getSupportDICOMFileExt());
		}
		
		if (allFileExt.isEmpty()) {
			allFileExt.addAll(configData.getSupportImageFileExt());
			allFileExt.addAll(configData.getSupportVideoFileExt());
			allFileExt.addAll(configData.getSupportPdfFileExt());
			allFileExt.addAll(configData.getSupportArchiveFileExt());
			allFileExt.addAll(configData.getSupportDICOMFileExt());
		}
				
	}
	
	/**
	 * An empty desiredTs means the syntax is chosen by probing the file; any other value is
	 * returned unchanged.
	 */
	public static String getVideoTsByExt(Path filePath, String ext, String desiredTs) {
		if (Common.isEmpty(desiredTs)) {
			return getCompatibleTs(filePath, ext);
		} else {
			return desiredTs;
		}
	}
	
	/**
	 * Probes the source in the order MPEG2 main level, MPEG2 high level, H.264 BD-compatible, then
	 * H.264 high profile, and returns the first match; if none matches, the extension decides: MPG
	 * gives TS_100, while MOV, absent from the map, gives TS_103. That lookup is case-sensitive
	 * against upper-case keys.
	 */
	public static String getCompatibleTs(Path filePath, String ext) {

		ConvertData sourceData = new ConvertData(filePath);
		if(VideoTsValidation.isCorrectTs100(sourceData, true, false)) {
			return ConfigConstants.TS_100;
		}
		
		if(VideoTsValidation.isCorrectTs101(sourceData, true, false)) {
			return ConfigConstants.TS_101;
		}

		if(VideoTsValidation.isCorrectTs103(sourceData, true, false)) {
			return ConfigConstants.TS_103;
		}

		if(VideoTsValidation.isCorrectTs102(sourceData, false)) {
			return ConfigConstants.TS_102;
		}
		
		// default fallback by file extension
		return ConfigConstants.AUTO_SELECT_VIDEO_TS_BY_EXT.getOrDefault(ext, 
				ConfigConstants.TS_103);
	}
	
	/**
	 * getConfig runs first so allFileExt is filled; ext is not upper-cased here, so jpg is not
	 * found while JPG is.
	 */
	public static boolean isSupportedFileExt(String ext) {
		getConfig();
		return allFileExt.contains(ext);
	}
	
	/**
	 * Returns the type whose set holds the upper-cased extension, or an empty string; for example
	 * zip becomes ZIP, which is only in the archive set, so the result is empty.
	 */
	public static String getFileType(String ext) {
		getConfig();
		// Upper-cased in the root locale to match the constant sets.
		ext = ext.toUpperCase(Locale.ROOT);
		for (Map.Entry<String, Set<String>> item : fileTypes.entrySet()) {
			if (item.getValue().contains(ext)) {
				return item.getKey();
			}
		}
		return "";
	}
	
	public static Path getSystemPath(String cmd) {
		return Paths.get(getPathFromSystem(cmd)).toAbsolutePath();
	}
	
	/**
	 * Runs cmd /c echo on the given text, waiting at most three seconds, and returns the trimmed
	 * standard output, so the shell expands any environment variables in it.
	 */
	public static String getPathFromSystem(String cmd) {
		ProcessData procData = new ProcessData();
		procData.setCmd("cmd /c \" echo "+ cmd +"\"");
		procData.setMaxWaitSec(3L);
		LOG.debug(" CMD:{}", procData);	
		CmdUtils.cmd(procData);
		LOG.debug("CMD result:{}", procData);
		return procData.getStdOut().trim();
	}
	
	/**
	 * Five random alphanumeric characters followed by the decimal digits of System.nanoTime.
	 */
	public static String generateRandomName() {
		return Common.randomAlphaNumeric(5) + System.nanoTime();
	}
	
	/**
	 * Matches the file name exactly, case included, against the skip list, such as DICOMDIR; a
	 * path that Common.isEmpty rejects, or one with no file name part such as a root, also counts
	 * as skipped.
	 */
	public static boolean skipFileName(Path filePath) {
		if (!Common.isEmpty(filePath)) {
			Path fileName = filePath.getFileName();
			if (!Common.isEmpty(fileName)) {
				return getConfig().getSkipFileNames().contains(fileName.toString());
			}
		}
		return true;
	}
	
	/**
	 * Starts from the configured settings and temp directories and the public directory. When
	 * workingDirectory exists and canChangeDirs is set, the working directory becomes
	 * workingDirectory plus DEFAULT_DIR. Settings or temp directories whose path text contains the
	 * public directory then move there, with temp in a subfolder created here. For example,
	 * D:\work gives a working directory of D:\work followed by DEFAULT_DIR.
	 */
	public static PrivateConfigData getPrivateData(String workingDirectory) {
		Path settingsDir = getConfig().getSettingsDir();
		Path tempDir = getConfig().getTempDir();
		Path workingDir = getAppPublicDirectory();

		if (PathUtils.pathExist(workingDirectory) && canChangeDirs) {
			workingDir = Paths.get(workingDirectory).resolve(ConfigConstants.DEFAULT_DIR);
			String pubDir = getAppPublicDirectory().toString();
			if (settingsDir.toString().contains(pubDir)) {
				settingsDir = workingDir;
			}
			if (tempDir.toString().contains(pubDir)) {
				tempDir = workingDir.resolve("temp");
				PathUtils.createDirectory(tempDir);
			}
		}
		
		PrivateConfigData privateConfigData = new PrivateConfigData();
		privateConfigData.setSettingsDir(settingsDir);
		privateConfigData.setTempDir(tempDir);		
		privateConfigData.setWorkingDir(workingDir);
		
		return privateConfigData;
	}
	
	/**
	 * Adds settingsPath when its text contains the text of cleanPath, then the license file under
	 * the same test; the test compares strings, so C:\data also matches C:\data2.
	 */
	public static List<String> getExcludeFiles(Path cleanPath, Path settingsPath) {
		List<String> files = new ArrayList<>();
		if (settingsPath.toString().contains(cleanPath.toString())) {
			files.add(settingsPath.toString());
		}
		
		files.addAll(getExcludeFiles(cleanPath));		
		
		return files;
	}
	
	public static List<String> getExcludeFiles(Path cleanPath) {
		List<String> files = new ArrayList<>();
		
		String lic = InfoService.getLicense().getLicenseFilePath().toString();
		if (lic.contains(cleanPath.toString())) {
			files.add(lic);
		}
		
		return files;
	}

}
