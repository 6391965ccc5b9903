/*
 * Treats a null path or one whose text is empty as empty, and reports a path as existing only when
 * it is non-empty and Files.exists finds it.
 */
package com.ellerel.license.util;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Null-safe path checks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isEmpty(Path path) {
        return path == null || path.toString().isEmpty();
    }

    public static boolean pathExist(Path path) {
        return !isEmpty(path) && Files.exists(path);
    }
}
