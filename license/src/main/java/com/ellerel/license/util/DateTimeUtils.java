package com.ellerel.license.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date checks on license dates (yyyy-MM-dd) and date-times (yyyy-MM-dd HH:mm:ss). An empty value
 * means no limit and never fails a check; a value that does not parse counts as failing.
 */
public final class DateTimeUtils {
    private static final Logger log = LoggerFactory.getLogger(DateTimeUtils.class);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTimeUtils() {
    }

    /**
     * True once the day has passed; the day itself is still valid.
     */
    public static boolean dateIsOlderThanNow(String date) {
        if (CommonUtils.isEmpty(date)) {
            return false;
        }
        try {
            return LocalDate.parse(date).isBefore(LocalDate.now());
        } catch (DateTimeParseException e) {
            log.error("Invalid date: {}", date);
            return true;
        }
    }

    public static boolean dateTimeIsOlderThanNow(String dateTime) {
        if (CommonUtils.isEmpty(dateTime)) {
            return false;
        }
        try {
            return LocalDateTime.parse(dateTime, DATE_TIME).isBefore(LocalDateTime.now());
        } catch (DateTimeParseException e) {
            log.error("Invalid date time: {}", dateTime);
            return true;
        }
    }

    public static boolean date1IsAfterDate2(String date1, String date2) {
        if (CommonUtils.isEmpty(date1) || CommonUtils.isEmpty(date2)) {
            return false;
        }
        try {
            return LocalDate.parse(date1).isAfter(LocalDate.parse(date2));
        } catch (DateTimeParseException e) {
            log.error("Invalid dates: {}, {}", date1, date2);
            return true;
        }
    }
}
