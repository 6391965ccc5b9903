/*
 * Value object pairing a name with a sopClass string, a fileExt string and a defaultForAll flag.
 * Both value constructors go through setValues, the three-argument one passing false for the flag,
 * while the no-argument constructor leaves all the strings null. The string getters pass stored
 * values through Common.getString. Only defaultForAll can be changed after construction.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class SOPClassData {
    private String name;
    private String sopClass;
    private String fileExt;
    private boolean defaultForAll;

    public SOPClassData() {
    }

    public SOPClassData(String name, String sopClass, String fileExt, boolean defaultForAll) {
        setValues(name, sopClass, fileExt, defaultForAll);
    }

    public SOPClassData(String name, String sopClass, String fileExt) {
        setValues(name, sopClass, fileExt, false);
    }

    private void setValues(String name, String sopClass, String fileExt, boolean defaultForAll) {
        this.name = name;
        this.sopClass = sopClass;
        this.fileExt = fileExt;
        this.defaultForAll = defaultForAll;
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getSopClass() {
        return Common.getString(sopClass);
    }

    public String getFileExt() {
        return Common.getString(fileExt);
    }

    public boolean isDefaultForAll() {
        return defaultForAll;
    }

    public void setDefaultForAll(boolean defaultForAll) {
        this.defaultForAll = defaultForAll;
    }

    /**
     * Prints the raw fields, not the getter results, so a null string appears as 'null' in quotes.
     */
    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", sopClass='" + sopClass + '\'' +
                ", fileExt='" + fileExt + '\'' +
                ", defaultForAll=" + defaultForAll +
                '}';
    }
}
