/*
 * Jackson-based helpers read and write JSON strings and files, convert between objects and maps,
 * and load properties files into typed objects. Most methods build a fresh mapper that skips
 * unknown JSON fields and serializes property-less objects instead of failing. Failures are logged
 * and become null, or an empty map, list or string in the variants that promise one.
 * readProperties first nests dotted keys into maps and splits comma values into lists, then
 * converts that tree to the target class through mapData.
 */
package com.ellerel.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjectUtils {
    
    private static final Logger LOG = LoggerFactory.getLogger(ObjectUtils.class);
    
    /**
     * Type references carry generic element types that a plain Class cannot, for the parseJson and
     * mapData overloads.
     */
    public static final TypeReference<HashMap<String, Object>> HASH_MAP_TYPE_REFERENCE = new TypeReference<HashMap<String, Object>>() {
    };
    public static final TypeReference<List<String>> LIST_TYPE_REFERENCE = new TypeReference<List<String>>() {
    };
    public static final TypeReference<List<HashMap<String, Object>>> LIST_MAP_TYPE_REFERENCE = new TypeReference<List<HashMap<String, Object>>>() {
    };

    private ObjectUtils() {
    }

    private static ObjectMapper getObjectMapper() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return objectMapper;
    }

    public static <T> T readJson(final Path filePath, final Class<T> clazz) {
        return parseJson(PathUtils.getPathContent(filePath), clazz);
    }

    /**
     * Returns null both for empty input and for unparsable JSON, so callers must check for null.
     */
    public static <T> T parseJson(final String jsonString, final  TypeReference<T> someType) {
        if (!Common.isEmpty(jsonString)) {
            try {
                return getObjectMapper().readValue(jsonString, someType);
            } catch (final IOException e) {
                LOG.error("Failed parse json", e);
                return null;
            }
        }
        return null;
    }

    public static <T> T parseJson(final String jsonString, final  Class<T> someClass) {
        if (!Common.isEmpty(jsonString)) {
            try {
                return getObjectMapper().readValue(jsonString, someClass);
            } catch (final IOException e) {
                LOG.error("Failed parse json", e);
                return null;
            }
        }
        return null;
    }

    
    /**
     * convertValue reports incompatible data with IllegalArgumentException, which becomes null
     * here.
     */
    public static <T> T mapData(final Object data, final Class<T> clazz) {
        if (data != null) {

            try {
                return getObjectMapper().convertValue(data, clazz);
            } catch (final IllegalArgumentException e) {
                LOG.error("Failed map to {}", clazz, e);
                return null;
            }
        }
        return null;
    }
    
    public static <T> T mapData(final Object data,final TypeReference<T> type) {
        if (data != null) {

            try {
                return getObjectMapper().convertValue(data, type);
            } catch (final IllegalArgumentException e) {
                LOG.error("Failed map to {}", type, e);
                return null;
            }
        }
        return null;
    }
    
    /**
     * A missing file is created first; if creation fails the method returns false without writing.
     * Files.newOutputStream truncates an existing file, and true is returned only after the whole
     * value has been written.
     */
    public static boolean writeJson(final Path filePath, final Object data) {
        boolean created = true;

        if (!PathUtils.pathExist(filePath)) {
            try {
                created = filePath.toFile().createNewFile();
            } catch (final IOException e) {
                LOG.error("Failed create file:{}", filePath, e);
                created = false;
            }
        }
        if (created) {
            try (OutputStream os = Files.newOutputStream(filePath)) {
                // The shared settings write an object with no properties as {}.
                getObjectMapper().writerWithDefaultPrettyPrinter().writeValue(os, data);
                return true;
            } catch (final Exception e) {
                LOG.error("Failed write json to file:{}", filePath, e);
                return false;
            }
        }
        return false;
    }
    
    /**
     * Never returns null, which lets Language keep its map non-null after a failed load.
     */
    public static Map<String, Object> parseJsonMapEmpty(final String jsonString) {
        final Map<String, Object> items = parseJson(jsonString, HASH_MAP_TYPE_REFERENCE);
        if (items == null) {
            return new LinkedHashMap<>(0);
         } else {
             return items;
         }   
    }
    
    /**
     * Unlike parseJsonMapEmpty, this can return null.
     */
    public static Map<String, Object> parseJsonMap(final String jsonString) {
        return parseJson(jsonString, HASH_MAP_TYPE_REFERENCE);
    }
    
    public static List<String> parseJsonList(final String jsonString) {
        final List<String> items = parseJson(jsonString, LIST_TYPE_REFERENCE);
        if (items == null) {
            return new ArrayList<>();
        } else {
            return items;
        }
    }
    
    public static Map<String, Object> objectToMap(final Object data) {
        final Map<String, Object> items = mapData(data, HASH_MAP_TYPE_REFERENCE);
        if (items == null) {
            return new HashMap<>(0);
         } else {
             return items;
         }
    }
    
    /**
     * An empty string covers both null input and a failed write, so it cannot tell them apart.
     */
    public static String stringJson(final Object data) {
        if (data != null) {
            try {
                return getObjectMapper().writeValueAsString(data);
            } catch (final Exception e) {
                LOG.error("Failed object to sting", e);
                return "";
            }
        }
        return "";
    }
    
    public static Map<String, Object> readJson(final Path filePath) {
        return parseJsonMapEmpty(PathUtils.getPathContent(filePath));
    }
    
    /**
     * Uses its own mapper, not the shared settings: fields of any visibility are read and
     * is-getters ignored. The second setSerializationInclusion call replaces the first, and
     * NON_EMPTY also drops nulls, so with both flags set empty values and nulls are both left out.
     * Any failure yields an empty map.
     */
    public static Map<String, Object> objectCleanToMap(final Object data, final boolean escapeNUll, final boolean escapeEmpty) {
        Map<String, Object> items = null;
        if (data != null) {
            ObjectMapper objectMapper;
            
            try {
                objectMapper = new ObjectMapper();
                
                objectMapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
                objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                
                if (escapeNUll) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                }
                
                if (escapeEmpty) {
                    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
                }
                
                items = objectMapper.convertValue(data, HASH_MAP_TYPE_REFERENCE);
            } catch (final IllegalArgumentException e) {
                LOG.error("Failed map and clean data", e);
            }
        }
        if (items == null) {
            return new HashMap<>(0);
        } else {
            return items;
        }
    }
    
    /**
     * Nothing is stored when the map or the value is null.
     */
    public static void addNotNullToMap(final Map<String, Object> data, final String key, final Object value) {
        if (data != null) {
            if (value != null) {
                data.put(key, value);
                }
        }
    }
    
    public static <T> T readProperties(final Path filePath, final Class<T> clazz) {
        final Properties properties = new Properties();
        // A load failure is logged and processing continues with whatever properties were read,
        // possibly none.
        try (final InputStream in = Files.newInputStream(filePath);) {
            properties.load(in);
        } catch (final Exception e) {
            LOG.error("Failed to load properties:{}", filePath, e);
        }

        final Map<String, Object> data = new HashMap<>(properties.size());
        // Example: "db.url=x" and "db.hosts=a,b" become {"db": {"url": "x", "hosts": ["a", "b"]}}.
        for (final String name : properties.stringPropertyNames()) {
            propertyToMap(data, name, properties.getProperty(name));
        }
        return mapData(data, clazz);
    }

    // Dotted keys become nested maps; comma-separated values become lists.
    private static void propertyToMap(final Map<String, Object> container, final String key, final Object value) {
        final Object newValue;
        if (value.toString().contains(",")) {
            // Parts are not trimmed, and String.split drops trailing empty parts, so "a," gives
            // ["a"].
            newValue = Arrays.asList(value.toString().split(","));
        } else {
            newValue = value;
        }

        if (key.contains(".")) {
            // The limit of 2 splits only at the first dot; "a.b.c" gives "a" and "b.c", and the
            // recursion handles the rest.
            final String[] keyParts = key.split("\\.", 2);

            final String parentKey = keyParts[0];

            // An existing nested map is reused, so sibling keys like "db.url" and "db.user" end up
            // under one "db". A plain "db" value gives way to the nested map.
            final Object known = container.get(parentKey);
            Map<String, Object> data = known instanceof Map ? (Map<String, Object>) known : null;

            if (data == null) {
                data = new HashMap<>(0);
            }
            // The raw value is passed down, not newValue, so the comma split happens once at the
            // leaf.
            propertyToMap(data, keyParts[1], value);

            // Re-putting is needed for a newly created map; for a reused one it stores the same
            // instance again.
            container.put(parentKey, data);
        } else {
            // Properties keys are unique, so a key can already be present here only when a dotted
            // sibling has already created a map under it.
            container.putIfAbsent(key, newValue);
        }
    }
    
}
