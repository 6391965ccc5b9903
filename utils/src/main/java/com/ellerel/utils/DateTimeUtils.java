/*
 * Converts date, time and date-time strings between numeric formats and formats the current clock.
 * The reformat methods first treat blank or zero values such as 0000-00-00 as empty and return "".
 * They then pick the source pattern by matching the input against the regex keys of one of three
 * static maps, parse with java.time and format to the target. When no key matches, the input is
 * already in the target pattern, or parsing fails, the input comes back unchanged. The Object
 * overloads convert java.sql Time and Timestamp values through their epoch milliseconds before
 * falling back to the string path.
 */
package com.ellerel.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DateTimeUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(DateTimeUtils.class);
	/**
	 * Keys are regexes matched against the whole input; values are the DateTimeFormatter patterns
	 * used to parse a match. The maps are filled once in the static block and only read
	 * afterwards.
	 */
	private static final Map<String, String> DATE_FORMAT_REGEXPS = new HashMap<>(2);
	private static final Map<String,String> TIME_FORMAT_REGEXPS = new HashMap<>(8);
	private static final Map<String, String> DATE_TIME_FORMAT_REGEXPS = new HashMap<>(3);
	public static final String YYYY_MM_DD = "yyyy-MM-dd";
	public static final String HH_MM_SS = "HH:mm:ss";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	public static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";
	public static final String ZERO_DATE_TIME = "0000-00-00 00:00:00";
	public static final String ZERO_TIME = "00:00:00";
	public static final String ZERO_DATE = "0000-00-00";
	
	static {
		//not localized strings - only numeric date/times
		DATE_FORMAT_REGEXPS.put("^\\d{8}$", "yyyyMMdd");
		DATE_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}$", YYYY_MM_DD);
		TIME_FORMAT_REGEXPS.put("^\\d{6}$", "HHmmss");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}$", HH_MM_SS);
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{1}$", "HH:mm:ss.S");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{2}$", "HH:mm:ss.SS");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{3}$", "HH:mm:ss.SSS");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{4}$", "HH:mm:ss.SSSS");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{5}$", "HH:mm:ss.SSSSS");
		TIME_FORMAT_REGEXPS.put("^\\d{1,2}:\\d{1,2}:\\d{1,2}\\.\\d{6}$", "HH:mm:ss.SSSSSS");
		// Matches strings such as 2024-03-05 14:07:09.0, whose single fraction digit the S pattern
		// then parses.
		DATE_TIME_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}.0$", "yyyy-MM-dd HH:mm:ss.S");
		DATE_TIME_FORMAT_REGEXPS.put("^\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}$", YYYY_MM_DD_HH_MM_SS);
		DATE_TIME_FORMAT_REGEXPS.put("^\\d{8}\\d{6}$", YYYYMMDDHHMMSS);
	}
	
	private DateTimeUtils(){}
	
	public static boolean isEmptyDate(String dateString) {
		return Common.isEmpty(dateString) || dateString.contains(ZERO_DATE);
	}

	/**
	 * Matches 00:00:00 anywhere in the string. So a midnight time, or a date-time at midnight,
	 * counts as empty, and escapeTime turns it into "".
	 */
	public static boolean isEmptyTime(String timeString) {
		return Common.isEmpty(timeString) || timeString.contains(ZERO_TIME);
	}

	/**
	 * Checks prefixes only, unlike isEmptyDate and isEmptyTime, so 2024-03-05 00:00:00 is not
	 * empty here.
	 */
	public static boolean isEmptyDateTime(String dateString) {
		return Common.isEmpty(dateString) || dateString.startsWith(ZERO_DATE_TIME)
				|| dateString.startsWith(ZERO_DATE) || dateString.startsWith(ZERO_TIME);
	}

	public static String escapeTime(String timeString) {
		if(isEmptyTime(timeString)) {
			return "";
		}
		return timeString;
	}

	public static String escapeDate(String dateString) {
		if(isEmptyDate(dateString)) {
			return "";
		}
		return dateString;
	}
	
	public static String escapeDateTime(String dateTimeString) {
		if(isEmptyDateTime(dateTimeString)) {
			return "";
		}
		return dateTimeString;
	}
	
	public static String currentDate() {
		// Goes through currentDateTime, formatting the current LocalDateTime with a date-only
		// pattern.
		return currentDateTime(YYYY_MM_DD);
	}
	
	public static String currentDate(String format) {
		try {
			return LocalDate.now().format(DateTimeFormatter.ofPattern(format));
		}catch(Exception e) {
			LOG.error("Failed to get current date with format:{}", format, e);
			return "";
		}
	}
	
	public static String currentTime() {
		return currentDateTime(HH_MM_SS);
	}
	
	public static String currentTime(String format) {
		try {
			return LocalTime.now().format(DateTimeFormatter.ofPattern(format));
		}catch(Exception e) {
			LOG.error("Failed to get current time with format:{}", format, e);
			return "";
		}
	}
	
	public static String currentDateTime() {
		return currentDateTime(YYYY_MM_DD_HH_MM_SS);
	}
	
	/**
	 * An invalid pattern makes ofPattern throw IllegalArgumentException, which is logged and
	 * turned into "".
	 */
	public static String currentDateTime(String format) {
		try {
			return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
		}catch(Exception e) {
			LOG.error("Failed to get current date time with format:{}", format, e);
			return "";
		}
	}
	
	public static String currentDateTime(String format, Locale locale) {
		try {
			return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format, locale));
		}catch(Exception e) {
			LOG.error("Failed to get current date time with format:{}", format, e);
			return "";
		}
	}
	
	private static String determineDateOrTimeFormat(final String dateString, final Map<String,String> formats) {
		// Returns the pattern of the first matching key in HashMap iteration order, or "" when no
		// key matches.
		for(Map.Entry<String,String> regexp: formats.entrySet()) {
			if(dateString.matches(regexp.getKey())){
				return regexp.getValue();
			}
		}
			return "";
	}
	
	public static String reformatToDateDicom(final String dateString) {
		return reformatDate(dateString, "yyyyMMdd");
	}
	
	public static String reformatDate(final String dateString) {
		return reformatDate(dateString, YYYY_MM_DD);
	}
	
	/**
	 * Example: 2024-03-05 with target yyyyMMdd matches the dashed key, parses with yyyy-MM-dd and
	 * gives 20240305. 2024-3-5 also matches that key, but MM needs two digits, so parsing fails
	 * and the input is returned unchanged. Inputs shorter than 8 characters or with no matching
	 * key are also returned unchanged.
	 */
	public static String reformatDate(final String dateString, final String toFormat) {
		if(isEmptyDate(dateString)) {
			return "";
		}
		if(Common.isEmpty(toFormat) || dateString.length() < 8) {
			return dateString;
		}
		String format = determineDateOrTimeFormat(dateString, DATE_FORMAT_REGEXPS);
		if(format.isEmpty() || format.equals(toFormat)) {
			return dateString;
		}
		try {
			LocalDate item = LocalDate.parse(dateString, DateTimeFormatter.ofPattern(format));
			return item.format(DateTimeFormatter.ofPattern(toFormat));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.error("Failed to re-format date:{} {}->{}",dateString, format, toFormat, e);
			return dateString;
		}
	}
	
	public static String reformatToTimeDicom(final String timeString) {
		return reformatTime(timeString, "HHmmss");
	}
	
	public static String reformatTime(final String timeString) {
		return reformatTime(timeString, HH_MM_SS);
	}
	
	/**
	 * Example: 143005 matches the six-digit key, parses as HHmmss and becomes 14:30:05.
	 * 14:30:05.123 uses the three-digit fraction key instead.
	 */
	public static String reformatTime(final String timeString, final String toFormat) {
		if(isEmptyTime(timeString)) {
			return "";
		}
		if(Common.isEmpty(toFormat) || timeString.length() < 6) {
			return timeString;
		}
		String format = determineDateOrTimeFormat(timeString, TIME_FORMAT_REGEXPS);
		if(format.isEmpty() || format.equals(toFormat)) {
			return timeString;
		}
		try {
			LocalTime item = LocalTime.parse(timeString, DateTimeFormatter.ofPattern(format));
			return item.format(DateTimeFormatter.ofPattern(toFormat));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.error("Failed to re-format time:{}->{}", format, toFormat, e);
			return timeString;
		}
	}
	
	/**
	 * A Time value is read from its epoch milliseconds in UTC when isUtc is set, and through
	 * toLocalTime otherwise. Any other object, or a failed conversion, is turned into text and
	 * goes through reformatTime(String). Midnight comes back as "" on the Time path, because
	 * escapeTime treats 00:00:00 as empty.
	 */
	public static String reformatTime(final Object time, final boolean isUtc) {
		if(time == null) {
			return "";
		}
		if(time instanceof Time) {
			try {
				Instant instant = Instant.ofEpochMilli(((Time)time).getTime());
				LocalTime localTime;
				if(isUtc) {
					localTime = instant.atOffset(ZoneOffset.UTC).toLocalTime();
				}else {
					localTime = ((Time)time).toLocalTime();
				}
				return escapeTime(localTime.format(DateTimeFormatter.ofPattern(HH_MM_SS)));
			} catch (Exception e) {
				LOG.error("Failed to get time with format:{} from {}", HH_MM_SS, time, e);
			}
		}
		return reformatTime(Common.getString(time));
	}

	/**
	 * Timestamps use getTime() milliseconds in UTC or the system zone. Other objects, or a failed
	 * conversion, go through the string reformatDateTime.
	 */
	public static String reformatDateTime(final Object date, final boolean isUtc) {
		if(date == null) {
			return "";
		}
		if(date instanceof Timestamp) {
			try {
				Instant instant = Instant.ofEpochMilli(((Timestamp)date).getTime());
				LocalDateTime localDateTime;
				if(isUtc) {
					localDateTime = instant.atOffset(ZoneOffset.UTC).toLocalDateTime();
				}else {
					localDateTime = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
				}
				return escapeDateTime(localDateTime.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS)));
			} catch (Exception e) {
				LOG.error("Failed to get date time with format:{} from {}", YYYY_MM_DD_HH_MM_SS, date, e);
			}
		}
		return reformatDateTime(Common.getString(date));
	}
	
	public static String reformatDateTime(final String dateTimeString) {
		return reformatDateTime(dateTimeString, YYYY_MM_DD_HH_MM_SS);
	}
	
	/**
	 * Example: 20240305143005 matches the 14-digit key and becomes 2024-03-05 14:30:05 with the
	 * default target. 2024-03-05 14:30:05.0 loses its fraction the same way.
	 */
	public static String reformatDateTime(final String dateTimeString, final String toFormat) {
		if(isEmptyDateTime(dateTimeString)) {
			return "";
		}
		if(Common.isEmpty(toFormat) || dateTimeString.length() < 6) {
			return dateTimeString;
		}
		String format = determineDateOrTimeFormat(dateTimeString, DATE_TIME_FORMAT_REGEXPS);
		if(format.isEmpty() || format.equals(toFormat)) {
			return dateTimeString;
		}
		try {
			LocalDateTime item = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern(format));
			return item.format(DateTimeFormatter.ofPattern(toFormat));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.error("Failed to re-format date time:{}->{}", format, toFormat, e);
			return dateTimeString;
		}
	}
	
	public static String reformatISODateTime(final String dateTimeString, final String toFormat) {
		if(isEmptyDateTime(dateTimeString)) {
			return "";
		}
		if(Common.isEmpty(toFormat)) {
			return dateTimeString;
		}
		String localDateTimeString = dateTimeString;
		// Only one trailing Z is dropped and no offset is applied, so 2024-03-05T14:30:05Z is read
		// as that local time. Text with a numeric offset fails to parse; on failure the text
		// without the Z is returned.
		if(localDateTimeString.charAt(localDateTimeString.length() - 1) == 'Z') {
			localDateTimeString = localDateTimeString.substring(0, localDateTimeString.length() - 1);
		}
		try {
			return LocalDateTime.parse(localDateTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME).format(DateTimeFormatter.ofPattern(toFormat));
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.error("Failed to re-format date time:{}", toFormat, e);
			return localDateTimeString;
		}
	}
	
	public static String stringDateTime(LocalDateTime localDateTime) {
		if(localDateTime != null) {
			try {
				return localDateTime.format(DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
			} catch (DateTimeParseException | IllegalArgumentException e) {
				LOG.error("Failed to get date time:{} format:{}", localDateTime, YYYY_MM_DD_HH_MM_SS, e);
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Gives the milliseconds from the given time to now: positive for the past, negative for the
	 * future. Only yyyy-MM-dd HH:mm:ss is accepted, and empty or unparsable input gives 0, the
	 * same as a time equal to now.
	 */
	public static long getDateTimeMilliSec(final String dateTimeString) {
		if(isEmptyDateTime(dateTimeString)) {
			return 0;
		}
		try {
			LocalDateTime item = LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern(YYYY_MM_DD_HH_MM_SS));
			return ChronoUnit.MILLIS.between(item, LocalDateTime.now());
		} catch (DateTimeParseException | IllegalArgumentException e) {
			LOG.error("Failed to apply format:{}",YYYY_MM_DD_HH_MM_SS, e);
			return 0;
		}
	}
	
	/**
	 * Type 0 steps back value days and any other type steps back value months; a negative value
	 * moves forward. minusMonths clamps to the month's last day, so one month before 2024-03-31 is
	 * 2024-02-29.
	 */
	public static String getDate(int value, int type) {
		LocalDate localDate = LocalDate.now();
		if(type == 0) {
			localDate = localDate.minusDays(value);
		}else {
			localDate = localDate.minusMonths(value);
		}
		try {
			return localDate.format(DateTimeFormatter.ofPattern(YYYY_MM_DD));
		}catch(Exception e) {
			LOG.error("Failed to get current date:{}, type:{}", value, type, e);
			return "";
		}
	}
	
	public static boolean validTime(String timeString, String format) {
		// getString turns null into "", so a null time gives false instead of a
		// NullPointerException.
		timeString = Common.getString(timeString).trim();
		if(timeString.isEmpty() || Common.isEmpty(format)) {
			return false;
		}
		try {
			LocalTime.parse(timeString, DateTimeFormatter.ofPattern(format));
			return true;
		}catch(Exception e) {
			LOG.error("Failed to validate date:{} format:{}", timeString, format, e);
			return false;
		}
	}
}
