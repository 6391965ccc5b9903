package com.ellerel.dicom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);
    /**
     * At most one key of each map can match a given string, because the patterns differ in
     * separators or in the count of fraction digits. HashMap iteration order therefore never
     * changes which format is picked.
     */
    private static final Map<String, String> DATE_FORMAT_REGEXPS = new HashMap<>(2);
    private static final Map<String, String> TIME_FORMAT_REGEXPS = new HashMap<>(8);

    static {
        DATE_FORMAT_REGEXPS.put("^\\d{8}$", "yyyyMMdd");
        DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}$", "yyyy-MM-dd");

        TIME_FORMAT_REGEXPS.put("^\\d{6}$", "HHmmss");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}$", "HH:mm:ss");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1}$", "HH:mm:ss.S");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{2}$", "HH:mm:ss.SS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{3}$", "HH:mm:ss.SSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{4}$", "HH:mm:ss.SSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{5}$", "HH:mm:ss.SSSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{6}$", "HH:mm:ss.SSSSSS");

        // These accept three to six digits before the dot, but the HHmmss parse patterns need two
        // digits per field. Shorter forms therefore end in a parse error, and the input is
        // returned unchanged.
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{1}$", "HHmmss.S");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{2}$", "HHmmss.SS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{3}$", "HHmmss.SSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{4}$", "HHmmss.SSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{5}$", "HHmmss.SSSSS");
        TIME_FORMAT_REGEXPS.put("^\\d{1,2}\\d{1,2}\\d{1,2}\\.\\d{6}$", "HHmmss.SSSSSS");
    }

    private Utils() {
    }

    /**
     * @param value trim is not used.
     * @return true if empty
     */
    public static boolean isEmptyNoTrim(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * A whitespace-only string counts as empty here, unlike in isEmptyNoTrim.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(int[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(File filePath) {
        return filePath == null || filePath.toString().isEmpty();
    }

    public static boolean isEmpty(Path filePath) {
        return filePath == null || filePath.toString().isEmpty();
    }

    public static boolean isEmpty(Attributes value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

    public static boolean isEmpty(Sequence value) {
        if (value == null) {
            return true;
        }
        return value.isEmpty();
    }

    /**
     * This does not trim. Overloads are chosen by static type, so a String held in an Object-typed
     * reference lands here and not in the trimming overload below.
     */
    public static String getString(Object data) {
        if (data != null) {
            return String.valueOf(data);
        }
        return "";
    }

    public static String getString(String item) {
        if (item == null) {
            return "";
        }
        return item.trim();
    }

    public static boolean fileExist(final File filePath) {
        if (!isEmpty(filePath)) {
            return filePath.exists();
        }
        return false;
    }

    public static void deleteFile(final File filePath) {
        if (fileExist(filePath)) {
            try {
                Files.deleteIfExists(filePath.toPath());
            } catch (Exception e) {
                LOG.error("Failed to delete:{}", filePath, e);
            }
        }
    }

    public static boolean directoryExist(File fileName) {
        return fileExist(fileName) && fileName.isDirectory();
    }

    /**
     * Waits at most the given time. On timeout the tasks keep running and nothing is reported. On
     * interrupt the running tasks are cancelled and the interrupt flag is restored for the caller.
     */
    public static void closeExecutor(ExecutorService taskExecutor, long milliseconds) {
        if (taskExecutor != null) {
            taskExecutor.shutdown();
            try {
                taskExecutor.awaitTermination(milliseconds, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                taskExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * strFind is a regular expression, so characters such as "." or "|" match as regex. The result
     * is the number of pieces, one more than the matches: "a,b,,c" with "," gives 4, because limit
     * -1 keeps empty pieces. Empty data gives 1.
     */
    public static int substringCount(final String data, final String strFind) {
        return data.split(strFind, -1).length;
    }

    /**
     * find value from map by key
     *
     * @param data source
     * @param key  find in source
     * @return found value or empty
     */
    public static <T> String getMapStringValue(final Map<T, ?> data, T key) {
        // data must not be null. data.get returns an Object, so the non-trimming overload is used
        // and a String value keeps its spaces. A missing key or a null value gives "".
        String value = Utils.getString(data.get(key));
        if (!value.isEmpty()) {
            return value;
        }
        return "";
    }

    /**
     * check if all array values are contained in list
     *
     * @param array used to check
     * @param list  where to search
     * @return true if list contains every value of array
     */
    public static boolean arrayContainsValuesFromList(String[] array, List<String> list) {
        // A null or empty array yields false, not the vacuous true.
        if (array == null || array.length == 0 || Utils.isEmpty(list)) {
            return false;
        }
        for (String item : array) {
            if (!list.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param is skip data in
     * @param n  how many bytes
     * @throws IOException error
     */
    public static void skip(InputStream is, long n) throws IOException {
        // available() is only an estimate, so this fails only when the stream ends before n bytes.
        long wanted = n;
        while (n > 0) {
            long n1 = is.skip(n);
            if (n1 > 0) {
                n -= n1;
            } else if (is.read() == -1) {
                break;
            } else {
                --n;
            }
        }
        if (n > 0) {
            throw new IOException("Trying to seek data " + wanted + ", available " + (wanted - n));
        }
    }

    public static String escapeString(String value) {
        // A lone "*" or "^" is treated the same as no value.
        if (isEmpty(value) || "*".equals(value) || "^".equals(value)) {
            return "";
        }
        return value;
    }

    /**
     * reformat date if not empty
     *
     * @param value date to reformat
     * @return reformatted date
     */
    public static String escapeDate(String value) {
        if (!isEmpty(value)) {
            return reformatDate(value, "yyyyMMdd");
        }
        return "";
    }

    /**
     * reformat time if not empty
     *
     * @param value time to reformat
     * @return reformatted time
     */
    public static String escapeTime(String value) {
        if (!isEmpty(value)) {
            return reformatTime(value, "HHmmss");
        }
        return "";
    }

    /**
     * detect the date/time string format
     *
     * @param dateString string format
     * @param formats    available formats
     * @return determined format
     */
    public static String determineDateOrTimeFormat(String dateString, Map<String, String> formats) {
        // dateString must not be null. Lowercasing does not affect matching, since the patterns
        // hold only digits, colons, dots and dashes, and callers parse their own unlowered string.
        // Returns "" when no pattern matches.
        dateString = dateString.toLowerCase(Locale.getDefault());
        for (Map.Entry<String, String> format : formats.entrySet()) {
            if (dateString.matches(format.getKey())) {
                return format.getValue();
            }
        }
        return "";
    }

    /**
     * reformat date to specified format
     *
     * @param dateString string to reformat
     * @return reformatted date in string
     */
    public static String reformatDate(String dateString) {
        return reformatDate(dateString, "yyyy-MM-dd");
    }

    /**
     * reformat date to specified format
     *
     * @param dateString string to reformat
     * @param toFormat   target date pattern
     * @return reformatted date in string
     */
    public static String reformatDate(String dateString, String toFormat) {
        dateString = getString(dateString);
        // Strings shorter than eight characters and the all-zero date are returned as they are,
        // with no parse attempt and no error log.
        if (isEmpty(toFormat) || dateString.isEmpty() || dateString.length() < 8 || "00000000".equals(dateString)) {
            return dateString;
        }

        String format = determineDateOrTimeFormat(dateString, DATE_FORMAT_REGEXPS);
        // A value already in the target layout is passed through without being validated. For
        // example, escapeDate keeps any eight-digit string unchanged.
        if (format.isEmpty() || format.equals(toFormat)) {
            return dateString;
        }

        try {
            LocalDate item = LocalDate.parse(dateString, DateTimeFormatter.ofPattern(format));
            return item.format(DateTimeFormatter.ofPattern(toFormat));
        } catch (DateTimeParseException | IllegalArgumentException e) {
            // A parse failure is logged, and the trimmed input is returned instead of an exception
            // being thrown.
            LOG.error("Failed to apply format:{} for:{}", format, dateString, e);
        }
        return dateString;
    }

    /**
     * reformat time to specified format
     *
     * @param timeString string to reformat
     * @return reformatted time in string
     */
    public static String reformatTime(String timeString) {
        return reformatTime(timeString, "HH:mm:ss");
    }

    /**
     * reformat time to specified format
     *
     * @param timeString string to reformat
     * @param toFormat   target time pattern
     * @return reformatted time in string
     */
    public static String reformatTime(String timeString, String toFormat) {
        timeString = getString(timeString);
        // Example: "10:30:15.123" matches HH:mm:ss.SSS. Through escapeTime it becomes "103015",
        // with the fraction dropped; through reformatTime(String) it becomes "10:30:15".
        if (isEmpty(toFormat) || timeString.isEmpty() || timeString.length() < 6 || "000000".equals(timeString)) {
            return timeString;
        }

        String format = determineDateOrTimeFormat(timeString, TIME_FORMAT_REGEXPS);
        if (format.isEmpty() || format.equals(toFormat)) {
            return timeString;
        }

        try {
            LocalTime item = LocalTime.parse(timeString, DateTimeFormatter.ofPattern(format));
            return item.format(DateTimeFormatter.ofPattern(toFormat));
        } catch (DateTimeParseException | IllegalArgumentException e) {
            LOG.error("Failed to apply format:{} for:{}", format, timeString, e);
        }
        return timeString;
    }

    /**
     * @param e raised exception
     * @return get exception cause message if exist, or main exception message
     */
    public static String getExceptionMessage(Exception e) {
        // Only the direct cause is consulted. The result is null when neither message is set.
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }
}
