/*
 * Static helpers that treat null and blank values alike and coerce loosely typed map entries into
 * strings, numbers and booleans. On bad input they fall back to "", 0 or false instead of
 * throwing. Each getMap*Value method looks the entry up through getMapObject and converts it with
 * the matching get* method. Also reports the running Windows version as a number and builds random
 * uppercase alphanumeric strings.
 */
package com.ellerel.utils;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Common {
	
	private static final Logger LOG = LoggerFactory.getLogger(Common.class);
	private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	private Common(){}
	
	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
	
	public static boolean isEmpty(Integer value) {
		return value == null;
	}
	
	public static boolean isEmpty(List<?> value) {
		return value == null || value.isEmpty();
	}
	
	public static boolean isEmpty(Map<?,?> value) {
		return value == null || value.isEmpty();
	}
	
	public static boolean isEmpty(Path filePath) {
		return filePath == null || filePath.toString().isEmpty();
	}
	
	/**
	 * Returns true only for a non-empty array in which every element is null or blank. For
	 * example, {" ", null} gives true, while a null or zero-length array gives false.
	 */
	public static boolean isEmptyValues(String[] data) {
		if(data == null || data.length == 0) {
			return false;
		}
		for(String item: data) {
			if(!isEmpty(item)) {
				return false;	
			}
		}
		return true;
	}
	
	public static boolean isEmptyValues(Integer[] data) {
		return isNullValues(data);
	}
	
	public static boolean isEmptyValues(Boolean[] data) {
		return isNullValues(data);
	}
	
	private static boolean isNullValues(Object[] data) {
		if(data == null || data.length == 0) {
			return false;
		}
		for(Object item: data) {
			if(item != null) {
				return false;	
			}
		}
		return true;
	}
	
	public static String getMapStringValue(Map<?,?> data, String key) {
		return getString(getMapObject(data, key));
	}
	
	public static String getMapStringValue(Map<?,?> data, String key, String defaultvalue) {
		String value = getString(getMapObject(data, key));
		// A missing key, a null value and an empty string all give the default. A whitespace-only
		// string is returned as is, because no trim is applied here.
		if(!value.isEmpty()) {
			return value;
		}
		return defaultvalue;
	}
	
	public static String getString(Object data) {
		if(data != null) {
			return String.valueOf(data);
		}
		return "";
	}
	
	public static int getMapIntValue(Map<?,?> data, String key) {
		return getInt(getMapObject(data, key));
	}
	
	/**
	 * Unlike getLong and getDouble, the text is not trimmed. So " 7" fails to parse and yields 0,
	 * as does a Double 12.0, whose text is "12.0".
	 */
	public static int getInt(Object data) {
		String item = getString(data);
		if(!item.isEmpty()) {
			try {
				return Integer.parseInt(item);
			} catch (NumberFormatException e) {
				LOG.error("Failed to convert to int:{}", data, e);
				return 0;
			}
		}
		return 0;
	}
	
	public static Long getMapLongValue(Map<?,?> data, String key) {
		return getLong(getMapObject(data, key));
	}
	
	/**
	 * Never returns null despite the boxed type; text that cannot be parsed gives 0L after
	 * logging.
	 */
	public static Long getLong(Object data) {
		if(data != null) {
			try {
				return Long.parseLong(data.toString().trim());
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
			}
		}
		return 0L;
	}
	
	public static double getMapDoubleValue(Map<?,?> data, String key) {
		return getDouble(getMapObject(data, key));
	}
	
	public static double getDouble(Object data) {
		if(data != null) {
			try {
				return Double.parseDouble(data.toString().trim());
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Truncates toward zero and returns the result as a double: 3.9 gives 3.0 and -3.9 gives -3.0.
	 */
	public static double getDoubleInt(Double data) {
		if(data != null) {
			try {
				return data.intValue();
			} catch (NumberFormatException e) {
				LOG.error(e.getMessage());
				return 0;
			}
		}
		return 0;
	}
	
	public static boolean getBoolean(Boolean data) {
		if(data != null) {
			return data;
		}
		return false;
	}
	
	public static boolean getBoolean(Object data) {
		if(data != null) {
			// Only text equal to true, ignoring case, gives true; any other text gives false.
			return Boolean.parseBoolean(data.toString().trim());
		}
		return false;
	}
	
	/**
	 * Returns null for a null or empty map, an absent key, and a key mapped to null alike, so
	 * callers cannot tell these cases apart.
	 */
	public static Object getMapObject(Map<?,?> data, String key) {
		if(!isEmpty(data) && data.containsKey(key)) {
			return data.get(key);
		}
		return null;
	}
	
	public static int windowsVersion() {
		int result = 0;
		if(System.getProperty("os.name").contains("Win")) {
			String version = System.getProperty("os.version");
			// The "10" test runs first. After it, a version containing 6.1 maps to 7, and one
			// containing 6.0, 6.2 or 6.3 maps to 8. Any other version, or a non-Windows system,
			// leaves 0.
			if(version.contains("10")) {
				result = 10;
			}else if(version.contains("6.1")) {
				result = 7;
			}else if(version.contains("6.3") || version.contains("6.2") || version.contains("6.0")) {
				result = 8;
			}
		}
		return result;
	}
	
	public static String randomAlphaNumeric(int count) {
		StringBuilder builder = new StringBuilder();
		// A count of 0 gives an empty string; each character is drawn from the 36 uppercase
		// letters and digits.
		while (count-- != 0) {
			int index = new SecureRandom().nextInt(ALPHA_NUMERIC_STRING.length());
			builder.append(ALPHA_NUMERIC_STRING.charAt(index));
		}
		return builder.toString();
	}
	
}
