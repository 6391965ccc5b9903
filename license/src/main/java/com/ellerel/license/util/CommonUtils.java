package com.ellerel.license.util;

import com.ellerel.license.service.type.ClientSessionData;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe conversions, map readers and thread helpers used across the license library.
 */
public final class CommonUtils {
    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private CommonUtils() {
    }

    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Returns 0 for null or text that is not a whole number.
     */
    public static int getInt(String value) {
        try {
            return Integer.parseInt(getString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String getMapString(Map<?, ?> map, String key, String def) {
        Object value = getMapObject(map, key, null);
        return value == null ? def : value.toString();
    }

    /**
     * Numbers are taken as they are and text is parsed; a missing or unparseable value gives def.
     */
    public static int getMapInt(Map<?, ?> map, String key, int def) {
        Object value = getMapObject(map, key, null);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Object getMapObject(Map<?, ?> map, String key, Object def) {
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return def;
        }
        return map.get(key);
    }

    /**
     * SHA-256 (hex) of the values taken in key order, so the same entries always give the same
     * hash whatever the map's own order.
     */
    public static String getValuesHashCode(Map<String, Object> map) {
        StringBuilder values = new StringBuilder();
        for (Object value : new TreeMap<>(map).values()) {
            values.append(getString(value)).append('\n');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(values.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts decoded data into a bean; unknown properties are ignored and a failure gives null.
     */
    public static <T> T mapData(Object data, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        try {
            return MAPPER.convertValue(data, clazz);
        } catch (IllegalArgumentException e) {
            log.error("Failed to map data to {}", clazz.getSimpleName(), e);
            return null;
        }
    }

    /**
     * Removes the most recently updated clients until keep remain and returns their ids.
     */
    public static List<String> removeLatestClients(Map<String, ClientSessionData> clients, int keep) {
        List<Map.Entry<String, ClientSessionData>> items = new ArrayList<>(clients.entrySet());
        items.sort(Map.Entry.<String, ClientSessionData>comparingByValue().reversed());
        List<String> removed = new ArrayList<>();
        for (Map.Entry<String, ClientSessionData> item : items) {
            if (clients.size() <= Math.max(keep, 0)) {
                break;
            }
            clients.remove(item.getKey());
            removed.add(item.getKey());
        }
        return removed;
    }

    public static boolean activeThread(Thread thread) {
        return thread != null && thread.isAlive();
    }

    /**
     * Returns false when interrupted, keeping the interrupt flag set.
     */
    public static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void stopThread(Thread thread) {
        if (activeThread(thread)) {
            thread.interrupt();
        }
    }
}
