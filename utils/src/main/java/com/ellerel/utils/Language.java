/*
 * Keeps translations in a static map loaded from a JSON file, and looks up flat or dotted keys in
 * it, falling back to a caller-supplied default. Flat keys that are missing are added to the map
 * with their default. Found strings have a fixed set of characters escaped with a backslash.
 * translateReplace, translateServiceMessage and getTranslated build on translate: each swaps a
 * known default fragment inside a message for its translation.
 */
package com.ellerel.utils;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {
    
    private static final Logger LOG = LoggerFactory.getLogger(Language.class);
    
    /**
     * Replaced as a whole by each successful load; while it is empty, every lookup returns its
     * default unchanged.
     */
    private static Map<String, Object> data = new HashMap<>();

    private Language() {
    }

    /**
     * A path that does not exist leaves the previously loaded map in place; an unreadable or
     * unparsable file yields an empty map.
     */
    public static void loadLanguageFile(final Path languageFilePath) {
        if (PathUtils.pathExist(languageFilePath)) {
            data = ObjectUtils.readJson(languageFilePath);

            if (data.isEmpty()) {
                LOG.error("Language file empty:{}", languageFilePath);
            }
        }
    }

    public static String translateReplace(final String key, final String value, final String defaultValue) {
        final String replace = translate(key, defaultValue);

        // Example: key "ok", value "Status: OK", default "OK", translation "Bien" gives "Status:
        // Bien".
        if (!replace.equals(defaultValue)) {
            return value.replace(defaultValue, replace);
        }
        return value;
    }

    public static String translate(final String key, final String defaultValue, final Object... args) {
        // The translated text is the format pattern, so any placeholders in it are filled from
        // args.
        return String.format(translate(key, defaultValue), args);
    }

    public static String escapeMetaCharacters(String inputString) {
        // The backslash comes first so the backslashes added for later characters are not escaped
        // again; "a*b" becomes "a\*b".
        final String[] metaCharacters = { "\\", "^", "$", "*", "<", ">", "&" };

        for (final String metaCharacter : metaCharacters) {
            if (inputString.contains(metaCharacter)) {
                inputString = inputString.replace(metaCharacter, "\\" + metaCharacter);
            }
        }
        return inputString;
    }

    public static String translate(final String key, String defaultValue) {
        defaultValue = Common.getString(defaultValue);

        if (data.isEmpty()) {
            return defaultValue;
        }

        if (!key.contains(".")) {
            if (data.containsKey(key)) {
                final Object item = data.get(key);
                if (item instanceof String) {
                    defaultValue = escapeMetaCharacters((String) item);
                }
            } else {
                // Recording the default means later lookups of this key hit the map; this only
                // runs on a non-empty map because of the early return above.
                data.put(key, defaultValue);
            }
        } else {
            final String[] keys = key.split(Pattern.quote("."));

            if (keys.length > 0) {
                final String val = getValue(keys);

                if (val != null) {
                    defaultValue = escapeMetaCharacters(val);
                }
            }
        }
        return defaultValue;
    }

    /**
     * Walks nested maps one key at a time and returns the first string reached, even if keys
     * remain; returns null when the walk ends on a map.
     */
    private static String getValue(final String[] keys) {
        Map<String, Object> node = data;

        for (String key : keys) {
            if (!node.containsKey(key)) {
                return null;
            }

            Object item = node.get(key);
            if (item instanceof String) {
                return (String) item;
            } else {
                node = (Map<String, Object>) item;
            }
        }
        return null;
    }

    public static String translateServiceMessage(final String message, final String key, final String defaultValue) {
        // An empty result tells getTranslated to try the next entry.
        if (message.contains(defaultValue)) {
            return translateReplace(key, message, defaultValue);
        }
        return "";
    }

    public static String getTranslated(final String message, final Map<String, String> translateItems) {
        String result;

        // The first entry whose default occurs in the message wins, so the map's iteration order
        // decides ties.
        for (final Map.Entry<String, String> item : translateItems.entrySet()) {
            result = translateServiceMessage(message, item.getKey(), item.getValue());

            if (!result.isEmpty()) {
                return result;
            }
        }
        return "";
    }
}
