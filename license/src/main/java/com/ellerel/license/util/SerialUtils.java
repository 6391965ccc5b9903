package com.ellerel.license.util;

import java.util.regex.Pattern;

/**
 * Format checks of license serials: a general serial is letter and digit groups joined by dashes,
 * a camera serial is digits only.
 */
public final class SerialUtils {
    private static final Pattern SERIAL = Pattern.compile("[A-Za-z0-9]+(-[A-Za-z0-9]+)*");
    private static final Pattern CAMERA_SERIAL = Pattern.compile("[0-9]+");

    private SerialUtils() {
    }

    public static boolean isCameraSerial(String serial) {
        return serial != null && CAMERA_SERIAL.matcher(serial).matches();
    }

    /**
     * A camera serial has 6 to 12 digits.
     */
    public static boolean validSerialCamera(String serial) {
        return isCameraSerial(serial) && serial.length() >= 6 && serial.length() <= 12;
    }

    /**
     * A general serial has 8 to 64 characters.
     */
    public static boolean validSerial(String serial) {
        return serial != null && serial.length() >= 8 && serial.length() <= 64 && SERIAL.matcher(serial).matches();
    }
}
