/*
 * Checks strings against the value-representation rules of the DICOM data types, with one
 * validVrXX method per type. Each check combines small helpers: length in UTF-8 bytes or in chars,
 * whole-string or find-anywhere regex tests, java.time parse-and-reformat round trips, and numeric
 * parse-and-print round trips. Parse failures are caught, logged at trace level and reported as
 * false, so callers only ever see a boolean.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.Utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VRs {

	private VRs() {
	}

	private static final Logger LOG = LoggerFactory.getLogger(VRs.class);
	/**
	 * Matches the run of trailing whitespace; validDateTimeTrimRight removes it before comparing
	 * the input's length with a time pattern's length.
	 */
	private static final Pattern trimRight = Pattern.compile("\\s+$");

	/**
	 * UI: at most 64 UTF-8 bytes, and dot-separated numeric components as validUid defines them.
	 */
	public static boolean validVrUI(String data) {
		return dataLengthTill(data, 64) && validUid(data);
	}

	/**
	 * Same as validVrUI, but validOtherUid also rejects any value that begins with the characters
	 * 1.2.840.10008.
	 */
	public static boolean validVrUIDStudy(String data) {
		return dataLengthTill(data, 64) && validOtherUid(data);
	}
	/**
	 * Accepts digits and dots only, with at least one digit.
	 */
	public static boolean validVrUIDMin(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		if (!dataLengthTill(data, 64)) {
			return false;
		}
		// "1.2" passes, "..." fails for lacking a digit and "1.a" fails on the letter; unlike
		// validUid, empty components and leading zeros such as "01..2" are accepted.
		return (!containsFormats(data, "[^0-9\\.]") && containsFormats(data, "[0-9]"));
	}

	public static boolean validVrAE(String data) {
		// AE: at most 16 bytes, with no space, backslash, line feed, carriage return, form feed or
		// escape character, so "STORE_SCP" passes and "STORE SCP" fails.
		return dataLengthTill(data, 16) && matchesFormats(data, "[^ \\\\\n\r\f\\e]*");
	}

	public static boolean validVrAS(String data) {
		// AS: exactly 4 bytes of three digits and a unit letter M, W, D or Y, e.g. "045Y"; "45Y"
		// already fails the length check.
		return dataLengthEquals(data, 4) && matchesFormats(data, "\\d{3}(M|W|D|Y)");
	}

	public static boolean validVrAT(String data) {
		// Only the byte length is checked; the content is not inspected.
		return dataLengthEquals(data, 4);
	}

	public static boolean validVrCS(String data) {
		// CS: at most 16 bytes of upper-case letters, digits, spaces and underscores, with
		// optional surrounding whitespace; "ORIGINAL" passes, "Original" fails.
		return dataLengthTill(data, 16) && matchesFormats(data, "(\\s|)*[A-Z0-9 _]*(\\s|)*");
	}

	public static boolean validVrDA(String data) {
		// The round trip in validDate rejects impossible dates: "20230231" parses leniently as 28
		// February and reformats to "20230228", which differs from the input.
		return dataLengthTill(data, 8) && validDate(data, "yyyyMMdd");
	}

	public static boolean validVrDS(String data) {
		// DS: at most 16 bytes in one of three forms, each with optional sign and surrounding
		// whitespace: a whole number with optional trailing dot ("12."), a decimal with optional
		// integer part ("-.5", "3.14"), or a decimal with exponent ("1.5e-3").
		return dataLengthTill(data, 16) && (
				matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9][0-9]*(\\.|)(\\s|)*") ||
						matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9]*(\\.|)[0-9][0-9]*(\\s|)*") ||
						matchesFormats(data, "(\\s|)*([\\+\\-]|)[0-9]*(\\.|)[0-9][0-9]*[eE]([\\+\\-]|)[0-9][0-9]*(\\s|)*"));
	}

	public static boolean validVrDT(String data) {
		// DT: at most 26 bytes, then the structural checks of validDateTime(String).
		return dataLengthTill(data, 26) && validDateTime(data);
	}

	public static boolean validVrFL(String data) {
		// Float.toString must reproduce the input exactly, so "1.5" passes while "1", "1.50" and
		// "1.5f" fail.
		return isFloat(data);
	}

	public static boolean validVrFD(String data) {
		// Same round trip with Double: "0.1" passes, but "1e3" fails because it prints as
		// "1000.0".
		return isDouble(data);
	}

	public static boolean validVrIS(String data) {
		// IS: at most 12 bytes of digits with optional sign and surrounding whitespace, and the
		// value must fit an int; validIntegerInString also rejects leading zeros, since "+0012"
		// becomes "0012", reprints as "12" and no longer matches.
		return dataLengthTill(data, 12) && matchesFormats(data, "(\\s|)*([\\+\\-]|)([0-9][0-9]*)(\\s|)*") && validIntegerInString(data);
	}

	public static boolean validVrLO(String data) {
		// LO: length is counted in chars, not bytes, so up to 64 multi-byte characters fit; a
		// value with a backslash, such as "A\B", is rejected.
		return charLengthTill(data, 64) && !matchesFormats(data, ".*[\\\\\n\r\f].*");
	}

	public static boolean validVrSH(String data) {
		// SH: up to 16 chars; unlike LO, a backslash is not rejected here.
		return charLengthTill(data, 16) && !matchesFormats(data, ".*[\n\r\f].*");
	}

	public static boolean validVrLT(String data) {
		// LT: only a char-count limit of 10240 applies; line breaks and any other content are
		// accepted.
		return charLengthTill(data, 10240);
	}

	public static boolean validVrPN(String data) {
		return validPNComponentsGroups(data);
	}

	public static boolean validVrSL(String data) {
		// SL: the int round trip rejects out-of-range values, a leading "+" and leading zeros such
		// as "007".
		return validInteger(data);
	}

	public static boolean validVrSS(String data) {
		// SS: same round trip within the short range, so "32768" fails.
		return validShort(data);
	}

	public static boolean validVrST(String data) {
		return charLengthTill(data, 1024);
	}

	public static boolean validVrTM(String data) {
		// tries each fractional-second precision; trailing whitespace is ignored
		String[] items = new String[]{"HHmmss.SSSSSS", "HHmmss.SSSSS", "HHmmss.SSSS", "HHmmss.SSS", "HHmmss.SS", "HHmmss.S", "HHmmss"};
		boolean result = false;
		for (String item : items) {
			// validDateTimeTrimRight requires the trimmed length to equal the pattern's length, so
			// "101500.25" (9 chars) can only succeed with "HHmmss.SS".
			if (validDateTimeTrimRight(data, item)) {
				result = true;
				break;
			}
		}
		// The regex also needs at least one digit after any dot, and the raw value, trailing
		// whitespace included, must fit in 16 bytes.
		return result && dataLengthTill(data, 16) && matchesFormats(data, "([0-9][0-9]*)(\\.|)([0-9][0-9]*)(\\s|)*");
	}

	public static boolean validVrUL(String data) {
		// UL: the unsigned parse is bounded by 4294967295 in validUnsignedLong, so "4294967296"
		// and "-1" fail.
		return validUnsignedLong(data);
	}

	public static boolean validVrUS(String data) {
		// US: at most 65535; "65536" fails the bound and "+5" fails the round trip.
		return validShortUnsigned(data);
	}

	public static boolean validVrUC(String data) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		// Any backslash rejects the value; no length limit applies to UC or UR.
		return !matchesFormats(data, ".*[\\\\].*");
	}

	public static boolean validVrUR(String data) {
		return validVrUC(data);
	}

	/**
	 * Checks that the text is not empty and has at most len characters.
	 */
	public static boolean charLengthTill(String data, int len) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as 2.
		return data.length() <= len;
	}

	public static boolean dataLengthTill(String data, int len) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		// Counts UTF-8 bytes, not characters: forty "é" characters are 80 bytes, so
		// dataLengthTill(s, 64) fails while charLengthTill(s, 64) passes.
		return data.getBytes(StandardCharsets.UTF_8).length <= len;
	}

	public static boolean dataLengthEquals(String data, int len) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		return data.getBytes(StandardCharsets.UTF_8).length == len;
	}

	public static boolean matchesFormats(String data, String findPatterns) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		if (Utils.isEmpty(findPatterns)) {
			return false;
		}
		// Pattern.matches needs the whole string to match; containsFormats below accepts a match
		// anywhere.
		return Pattern.matches(findPatterns, data);
	}

	public static boolean containsFormats(String data, String findPatterns) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		if (Utils.isEmpty(findPatterns)) {
			return false;
		}
		// The pattern is compiled again on every call.
		Pattern p = Pattern.compile(findPatterns);
		Matcher m = p.matcher(data);
		return m.find();
	}

	public static boolean validDateTimeTrimRight(String data, String format) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		data = trimRight.matcher(data).replaceAll("");
		// Only the pattern of matching width goes on to parsing, which is how validVrTM picks one
		// fraction precision per input.
		if (data.length() != format.length()) {
			return false;
		}
		return validTime(data, format);
	}

	public static boolean validDate(String data, String format) {
		if (Utils.isEmpty(data) || Utils.isEmpty(format)) {
			return false;
		}
		try {
			// Exact text equality after parse and reformat, unlike the time helpers below, which
			// compare lengths only; IllegalArgumentException covers an invalid pattern string.
			String result = LocalDate.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return data.equals(result);
		} catch (DateTimeParseException | IllegalArgumentException e) {

			LOG.trace("Failed to validate date:{} format:{}", data, format, e);

			return false;
		}
	}

	public static boolean validTime(String data, String format) {
		if (Utils.isEmpty(data) || Utils.isEmpty(format)) {
			return false;
		}
		try {
			String result = LocalTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			// Only lengths are compared; the parse itself enforces field ranges, so "251500" fails
			// on hour 25 and "106000" on minute 60.
			return (data.length() == result.length());
		} catch (DateTimeParseException | IllegalArgumentException e) {

			LOG.trace("Failed to validate date time:{} format:{}", data, format, e);

			return false;
		}
	}

	public static boolean validDateTime(String data, String format) {
		if (Utils.isEmpty(data) || Utils.isEmpty(format)) {
			return false;
		}
		try {
			String result = LocalDateTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return (data.length() == result.length());
		} catch (DateTimeParseException | IllegalArgumentException e) {

			LOG.trace("Failed to validate date time:{} format:{}", data, format, e);

			return false;
		}
	}

	public static boolean validDateTimeZone(String data, String format) {
		if (Utils.isEmpty(data) || Utils.isEmpty(format)) {
			return false;
		}
		try {
			String result = ZonedDateTime.parse(data, DateTimeFormatter.ofPattern(format)).format(DateTimeFormatter.ofPattern(format));
			return (data.length() == result.length());
		} catch (DateTimeParseException | IllegalArgumentException e) {

			LOG.trace("Failed to validate date time zone:{} format:{}", data, format, e);

			return false;
		}
	}

	public static boolean validDateTime(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		// A "+" or "-" anywhere selects the offset form, which needs the full six-digit fraction
		// and an offset, e.g. "20230115103000.123456+0100", 26 chars.
		if (data.contains("+") || data.contains("-")) {
			return validDateTimeZone(data, "yyyyMMddHHmmss.SSSSSSZ");
		}
		boolean result = false;
		if (data.contains(".")) {
			String[] parts = data.split("\\.");
			// A dot is accepted only with exactly six fraction digits, so "20230115103000.5" is
			// false; with no dot the value must be the 14-digit form.
			if (parts.length == 2 && parts[1].length() == 6) {
				result = validDateTime(data, "yyyyMMddHHmmss.SSSSSS");
			}
		} else {
			result = validDateTime(data, "yyyyMMddHHmmss");
		}
		return result;
	}

	public static boolean isFloat(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}

		try {
			return String.valueOf(Float.parseFloat(data)).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse float:{}", data, e);

			return false;
		}

	}

	public static boolean isDouble(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		try {
			return String.valueOf(Double.parseDouble(data)).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse double:{}", data, e);

			return false;
		}
	}

	public static boolean validInteger(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		try {
			return String.valueOf(Integer.parseInt(data)).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse int:{}", data, e);

			return false;
		}
	}

	public static boolean validIntegerInString(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		// Every "+" is dropped and the rest trimmed before the int round trip, so " -5 " passes as
		// "-5" while "0012" fails.
		return validInteger(data.replace("+", "").trim());
	}

	public static boolean validShort(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		try {
			return String.valueOf(Short.parseShort(data)).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse short:{}", data, e);

			return false;
		}
	}

	public static boolean validShortUnsigned(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		try {
			final int uInt = Integer.parseUnsignedInt(data);
			// parseUnsignedInt allows values up to 2^32-1, so the 0xFFFF bound narrows the range
			// to unsigned short; the round trip rejects "+5" and "007".
			return uInt <= 0xFFFF && String.valueOf(uInt).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse unsigned short:{}", data, e);

			return false;
		}
	}

	public static boolean validUnsignedLong(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		try {
			final long testUl = Long.parseUnsignedLong("4294967295");
			final long ul = Long.parseUnsignedLong(data);
			// The bound is the largest unsigned 32-bit value; the round trip again rejects a sign
			// or leading zeros.
			return (ul <= testUl) && String.valueOf(ul).equals(data);
		} catch (NumberFormatException e) {

			LOG.trace("Failed to parse unsigned long:{}", data, e);

			return false;
		}
	}

	private static boolean validPNComponent(String data) {
		// Fails when Utils.substringCount finds its search string more than 5 times; then a
		// 64-char limit applies and backslash, form feed, carriage return and line feed are
		// rejected.
		int count = Utils.substringCount(data, "\\^");
		if (count > 5) {
			return false;
		}
		return charLengthTill(data, 64) && !matchesFormats(data, ".*[\\\\\f\r\n].*");
	}

	private static boolean validPNComponents(String data) {
		// Limit -1 keeps trailing empty groups, so "Doe^John==" yields three groups and passes
		// while "a=b=c=d" yields four and fails; empty groups skip the component check.
		String[] componnets = data.split("=", -1);
		int count = 0;
		for (String item : componnets) {
			++count;
			if (count > 3) {
				return false;
			}
			if (!item.isEmpty() && !validPNComponent(item)) {
				return false;
			}
		}
		return true;
	}

	public static boolean validPNComponentsGroups(String data) {
		if (Utils.isEmptyNoTrim(data)) {
			return false;
		}
		// A value without "=" is checked as a single component.
		if (data.contains("=")) {
			return validPNComponents(data);
		} else {
			return validPNComponent(data);
		}
	}

	public static boolean validOtherUid(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		if (matchesFormats(data, "1\\.2\\.840\\.10008.*")) {
			return false;
		}
		return validUid(data);
	}

	public static boolean validUid(String data) {
		if (Utils.isEmpty(data)) {
			return false;
		}
		// Limit 32 caps the split at 32 pieces, and with more dots the last piece keeps them and
		// fails the digits check; each piece must be "0" or digits without a leading zero, so
		// "1.2.840" passes while "1.2.03" and "1.2." fail.
		String[] components = data.split("\\.", 32);
		for (String component : components) {
			if ("0".equals(component)) {
				continue; // valid number
			}
			if (component.isEmpty() ||
					!matchesFormats(component, "[0-9]*")
					|| component.charAt(0) == '0') {
				return false;
			}
		}
		return true;
	}
}
