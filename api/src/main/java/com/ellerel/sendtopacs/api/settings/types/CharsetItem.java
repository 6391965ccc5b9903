package com.ellerel.sendtopacs.api.settings.types;

/**
 * A character set option: its display name and the value stored in settings.
 */
public class CharsetItem {
    private final String name;
    private final String value;

    public CharsetItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
