package com.ellerel.utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File and directory helpers. They log failures instead of throwing them.
 */
public final class PathUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(PathUtils.class);
	private static final long FILE_FREE_STEP_MS = 200;
	private static final long FILE_FREE_MAX_MS = 60_000;
	
	private PathUtils(){}
	
	/**
	 * A null or blank path is false, though Paths.get("") exists as the working directory.
	 */
	public static boolean pathExist(Path filePath) {
		return filePath != null && !filePath.toString().isBlank() && Files.exists(filePath);
	}
	
	public static boolean pathExist(String filePath) {
		if(Common.isEmpty(filePath)) {
			return false;
		}
		try {
			return pathExist(Paths.get(filePath));
		} catch (InvalidPathException e) {
			LOG.error("Invalid path:{}", filePath, e);
			return false;
		}
	}
	
	/**
	 * The whole file as UTF-8 text, or "" when it cannot be read.
	 */
	public static String getPathContent(Path filePath) {
		if(pathExist(filePath)) {
			try {
				return Files.readString(filePath, StandardCharsets.UTF_8);
			} catch (IOException e) {
				LOG.error("Failed to read:{}", filePath, e);
			}
		}
		return "";
	}
	
	/**
	 * Creates the directory with its parents; true when it exists afterwards.
	 */
	public static boolean createDirectory(Path dirPath) {
		if(Common.isEmpty(dirPath)) {
			return false;
		}
		try {
			Files.createDirectories(dirPath);
		} catch (IOException e) {
			LOG.error("Failed to create directory:{}", dirPath, e);
		}
		return Files.isDirectory(dirPath);
	}
	
	/**
	 * Deletes a file or an empty directory; a missing path is ignored.
	 */
	public static void deletePath(Path filePath) {
		if(!Common.isEmpty(filePath)) {
			try {
				Files.deleteIfExists(filePath);
			} catch (IOException e) {
				LOG.error("Failed to delete:{}", filePath, e);
			}
		}
	}
	
	/**
	 * Deletes everything under the directory, and the directory itself when deleteRoot is set.
	 */
	public static void deleteDirectory(Path dirPath, boolean deleteRoot) {
		if(!pathExist(dirPath)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(dirPath)) {
			stream.sorted(Comparator.reverseOrder())
					.filter(item -> deleteRoot || !item.equals(dirPath))
					.forEach(PathUtils::deletePath);
		} catch (IOException e) {
			LOG.error("Failed to delete directory:{}", dirPath, e);
		}
	}
	
	public static void deleteEmptyDirectory(Path dirPath) {
		if(pathExist(dirPath) && isDirEmpty(dirPath)) {
			deletePath(dirPath);
		}
	}
	
	/**
	 * A missing or unreadable directory counts as empty.
	 */
	public static boolean isDirEmpty(Path dirPath) {
		if(!pathExist(dirPath)) {
			return true;
		}
		try (Stream<Path> stream = Files.list(dirPath)) {
			return stream.findAny().isEmpty();
		} catch (IOException e) {
			LOG.error("Failed to list directory:{}", dirPath, e);
			return true;
		}
	}
	
	/**
	 * The extension without the dot, case kept; "" when the name has none.
	 */
	public static String getPathExt(Path filePath) {
		if(Common.isEmpty(filePath) || filePath.getFileName() == null) {
			return "";
		}
		String name = filePath.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}
	
	/**
	 * Inserts the suffix at the end of the base name: "a.dcm" with "-x" gives "a-x.dcm".
	 */
	public static Path addPathName(Path filePath, String suffix) {
		String name = filePath.getFileName().toString();
		String ext = getPathExt(filePath);
		String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
		return filePath.resolveSibling(base + Common.getString(suffix) + (ext.isEmpty() ? "" : "." + ext));
	}
	
	/**
	 * Replaces the extension, or appends it when there is none; ext has no dot.
	 */
	public static Path replacedPathNameExt(Path filePath, String ext) {
		String name = filePath.getFileName().toString();
		String oldExt = getPathExt(filePath);
		String base = oldExt.isEmpty() ? name : name.substring(0, name.length() - oldExt.length() - 1);
		return filePath.resolveSibling(base + '.' + ext);
	}
	
	/**
	 * Deletes everything under the directory but the excluded paths and the folders that hold
	 * them. The directory itself stays.
	 */
	public static void cleanDirectory(Path dirPath, List<String> exclude) {
		if(!pathExist(dirPath)) {
			return;
		}
		Set<Path> excluded = toPaths(exclude);
		try (Stream<Path> stream = Files.walk(dirPath)) {
			stream.sorted(Comparator.reverseOrder())
					.filter(item -> !item.equals(dirPath) && !excluded.contains(item.toAbsolutePath().normalize()))
					.filter(item -> !Files.isDirectory(item) || isDirEmpty(item))
					.forEach(PathUtils::deletePath);
		} catch (IOException e) {
			LOG.error("Failed to clean directory:{}", dirPath, e);
		}
	}
	
	/**
	 * Empties the files left under the directory (those that could not be deleted), except the
	 * excluded ones.
	 */
	public static void cleanDirectoryFileContents(Path dirPath, List<String> exclude) {
		if(!pathExist(dirPath)) {
			return;
		}
		Set<Path> excluded = toPaths(exclude);
		try (Stream<Path> stream = Files.walk(dirPath)) {
			stream.filter(Files::isRegularFile)
					.filter(item -> !excluded.contains(item.toAbsolutePath().normalize()))
					.forEach(PathUtils::truncate);
		} catch (IOException e) {
			LOG.error("Failed to clean files in directory:{}", dirPath, e);
		}
	}
	
	private static void truncate(Path filePath) {
		try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.WRITE)) {
			channel.truncate(0);
		} catch (IOException e) {
			LOG.error("Failed to empty file:{}", filePath, e);
		}
	}
	
	private static Set<Path> toPaths(List<String> items) {
		return items == null ? Set.of() : items.stream()
				.map(item -> Paths.get(item).toAbsolutePath().normalize())
				.collect(Collectors.toSet());
	}
	
	/**
	 * Copies a file over the destination, creating the destination directory.
	 */
	public static void copyPaths(Path source, Path destination) {
		try {
			createDirectory(destination.toAbsolutePath().getParent());
			Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOG.error("Failed to copy:{}->{}", source, destination, e);
		}
	}
	
	/**
	 * Waits, up to one minute, until the file size stops changing between two looks.
	 */
	public static void waitFileFree(Path filePath) {
		long waited = 0;
		long size = -1;
		try {
			while (pathExist(filePath) && waited < FILE_FREE_MAX_MS) {
				long newSize = Files.size(filePath);
				if(newSize == size) {
					return;
				}
				size = newSize;
				Thread.sleep(FILE_FREE_STEP_MS);
				waited += FILE_FREE_STEP_MS;
			}
		} catch (IOException e) {
			LOG.error("Failed to wait file:{}", filePath, e);
		} catch (InterruptedException e) {
			LOG.error("Interrupted while waiting file:{}", filePath, e);
			Thread.currentThread().interrupt();
		}
	}
	
}
