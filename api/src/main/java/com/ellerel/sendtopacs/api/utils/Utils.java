package com.ellerel.sendtopacs.api.utils;

import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.DicomReadHandler;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils class
 */
public final class Utils
{

	private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

	private Utils()
	{
	}

	/**
	 * Copy dicom file pixel data
	 *
	 * @param dicomPath old dicom file
	 * @param destPath new path
	 * @return return {@code true} if success or else return {@code false}
	 */
	public static boolean copyDicomPixels(Path dicomPath, Path destPath)
	{
		return copyDicomPixels(dicomPath, destPath, 0);
	}

	/**
	 * Copy dicom file pixel data
	 *
	 * @param dicomPath old dicom file
	 * @param destPath new path
	 * @param maxDataSize max copy pixel
	 * @return return {@code true} if success or else return {@code false}
	 */
	public static boolean copyDicomPixels(Path dicomPath, Path destPath, long maxDataSize)
	{
		// Source and destination must differ, because the destination is deleted first and would
		// take the source with it.
		if (PathUtils.pathExist(dicomPath) && !Common.isEmpty(destPath) && !dicomPath.equals(destPath)) {
			BaseAttributes itemProcessor = new BaseAttributes();
			DicomReadHandler handler;
			try {
				// Any old destination file is removed before writing, so stale output is never
				// reused.
				PathUtils.deletePath(destPath);
				handler = itemProcessor.readData(dicomPath.toFile());
				itemProcessor.writePixelDataTo(destPath.toFile(), handler, maxDataSize);
				return true;
			} catch (IODException e) {
				LOG.error(e.getMessage(), e);
				// Partial output is deleted when reading or writing fails.
				PathUtils.deletePath(destPath);
			} finally {
				// The processor is cleared on success and on failure alike.
				itemProcessor.clear();
			}
		}
		return false;
	}

	/**
	 * Check is file dicom file
	 *
	 * @param dicomPath file to check
	 * @return return {@code true} if success or else return {@code false}
	 */
	public static boolean isDicom(Path dicomPath)
	{
		if (PathUtils.pathExist(dicomPath)) {
			return BaseAttributes.isDicom(dicomPath.toFile(), ConfigConstants.SKIP_SOP_CLASS, null);
		}
		return false;
	}

	/**
	 * Replace dicom pixels on image data path
	 *
	 * @param dicomPath path to dicom
	 * @param pixelPath path to new pixels
	 * @return Path to new dicom
	 */
	public static Path replaceDicomPixels(Path dicomPath, Path pixelPath)
	{
		if (PathUtils.pathExist(dicomPath) && PathUtils.pathExist(pixelPath)) {
			Path dicomDataPath = PathUtils.addPathName(dicomPath, "-replaced");
			BaseAttributes dicomData = new BaseAttributes();
			BaseAttributeFactory factory = new BaseAttributeFactory();
			try {
				dicomData.readData(dicomPath.toFile());
				// (7FE0,0010) Pixel Data
				dicomData.remove(Tag.PixelData);

				// Tags are set after the pixel element is removed, so only the pixels from
				// pixelPath are written.
				factory.setTags(dicomData);
				LOG.info("dicomPath:{}", dicomDataPath);

				factory.writeDataWithOBPixels(pixelPath.toFile(), dicomDataPath.toFile());
				// The pixel file is deleted only after a successful write and is kept on failure.
				PathUtils.deletePath(pixelPath);
				return dicomDataPath;
			} catch (Exception e) {
				PathUtils.deletePath(dicomDataPath);
				LOG.error("Failed to replace dicom pixels:{}", dicomPath, e);
				// Failures throw here, while null is returned only when an input file is missing.
				throw new IllegalStateException("Failed to update dicom");
			} finally {
				dicomData.clear();
				factory.clear();
			}
		}
		return null;
	}

	/**
	 * Read dicom file attributes
	 *
	 * @param dicomPath file path
	 * @return attributes, or {@code null} if the file is missing or can't be read
	 */
	public static BaseAttributes getAttributes(Path dicomPath)
	{
		if (PathUtils.pathExist(dicomPath)) {
			BaseAttributes itemProcessor = new BaseAttributes();
			try {
				itemProcessor.readData(dicomPath.toFile());
				// On success the caller owns the returned object and its clear.
				return itemProcessor;
			} catch (IODException e) {
				LOG.error(e.getMessage(), e);
				itemProcessor.clear();
			}
		}
		return null;
	}

	/**
	 * Function encodes data
	 *
	 * @param data data to encode
	 * @return return {@code String} if success or else return {@code ""}
	 */
	public static String encodeBase64(String data)
	{
		if (!Common.isEmpty(data)) {
			try {
				// UTF-8 is used on both sides so that encode and decode round-trip.
				return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				LOG.error("Failed encode:{}", data, e);
			}
		}
		return "";
	}

	/**
	 * Function decodes data
	 *
	 * @param data data to decode
	 * @return return {@code String} if success or else return {@code ""}
	 */
	public static String decodeBase64(String data)
	{
		if (!Common.isEmpty(data)) {
			try {
				// Invalid Base64 input is caught and logged, and the method returns "".
				return new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)),
						StandardCharsets.UTF_8);
			} catch (Exception e) {
				LOG.error("Failed decode:{}", data, e);
			}
		}
		return "";
	}

	/**
	 * Get file data object by file
	 *
	 * @param fileItems get file data from items
	 * @param file to find object
	 * @return file data object by file or obtain new
	 */
	public static FileData getFileDataByFile(Collection<FileData> fileItems, File file)
	{
		String filPath = file.toString();
		// Paths are compared as exact strings, and the first match wins when there are duplicates.
		FileData data = fileItems.stream().filter((item) -> item.getPath().equals(filPath)).findFirst().orElse(null);
		if (data == null) {
			Path filePath = file.toPath();
			// The extension is upper-cased for the type lookup. New data is not added to
			// fileItems.
			data = FileScanner.setFileData(filePath, Config.getFileType(PathUtils.getPathExt(filePath).toUpperCase(Locale.ROOT)));
		}
		return data;
	}

	/**
	 * Returns list of file paths
	 *
	 * @param fileItems files to get path
	 * @return list of file paths
	 */
	public static List<String> getFiles(List<FileData> fileItems)
	{
		if (!Common.isEmpty(fileItems)) {
			// Null items map to "" and are dropped. toList keeps the encounter order even on a
			// parallel stream.
			return fileItems.parallelStream().map(Utils::getFile).filter(item -> !item.isEmpty())
					.collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	/**
	 * Returns files path
	 *
	 * @param item to get path
	 * @return files path
	 */
	public static String getFile(FileData item)
	{
		if (item == null) {
			return "";
		}
		return item.getPath();
	}

	/**
	 * Check is file in temp folder
	 *
	 * @param tempRootDir root temp dir
	 * @param filePath file to check
	 * @return return {@code true} if in temp or else {@code false}
	 */
	public static boolean isInTemp(Path tempRootDir, Path filePath)
	{
		return filePath.startsWith(tempRootDir);
	}

	/**
	 * Build a temp file path for the file; files outside temp get a path in the temp dir
	 *
	 * @param tempRootDir root temp dir
	 * @param tempDir temp dir
	 * @param filePath file to check
	 * @param prefix prefix in file name
	 * @return file path in temp
	 */
	public static Path getTempPath(Path tempRootDir, Path tempDir, Path filePath, String prefix)
	{
		// Five random characters make repeated calls give distinct names, for example "a" becomes
		// "a" plus five characters.
		prefix += Common.randomAlphaNumeric(5);
		if (isInTemp(tempRootDir, filePath)) {
			return PathUtils.addPathName(filePath, prefix);
		} else {
			// The temp dir is created only for files that lie outside temp.
			PathUtils.createDirectory(tempDir);
			return PathUtils.addPathName(tempDir.resolve(filePath.getFileName()), prefix);
		}
	}

	/**
	 * Build a temp file path for the file with a new extension
	 *
	 * @param tempRootDir root temp dir
	 * @param tempDir temp dir
	 * @param filePath file to check
	 * @param ext new extension
	 * @return file path in temp
	 */
	public static Path getTempPathNewExt(Path tempRootDir, Path tempDir, Path filePath, String ext)
	{
		// getTempPath appends five more random characters, so the name gains ten in all.
		return PathUtils.replacedPathNameExt(getTempPath(tempRootDir, tempDir, filePath, Common.randomAlphaNumeric(5)), ext);
	}

	/**
	 * Get CRC32 value
	 *
	 * @param value string value
	 * @return CRC32 to string
	 */
	public static String getCRC(String value)
	{
		CRC32 crc = new CRC32();
		// getBytes uses the platform charset, so non-ASCII input may give different CRCs on
		// different platforms.
		crc.update(value.getBytes());
		// The value is unsigned, from 0 to 4294967295, and returned as a decimal string.
		return crc.getValue() + "";
	}

	/**
	 * Check is file jpg, only check magic number
	 *
	 * @param filePath file to check
	 * @return {@code true} if yes, or else return {@code false}
	 */
	public static boolean isSimpleJpg(Path filePath)
	{
		if (!PathUtils.pathExist(filePath)) {
			return false;
		}
		try (InputStream is = Files.newInputStream(filePath)) {
			byte[] testData = new byte[2];
			// An empty file gives -1. A one-byte read leaves the second byte at 0, so the check
			// fails.
			int read = is.read(testData, 0, 2);
			if (read <= 0) {
				return false;
			}
			if (Byte.toUnsignedInt(testData[0]) != 0xFF || Byte.toUnsignedInt(testData[1]) != 0xD8) {
				LOG.debug("Exspecting found image start 2 byte with:{} but found:{}", 0xD8,
						Byte.toUnsignedInt(testData[1]));
				return false;
			}
			return true;
		} catch (Exception e) {
			LOG.error("Failed test jpg:{}", filePath, e);
		}
		return false;
	}
}
