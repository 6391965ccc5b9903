/*
 * Pairs an id with a directory string, both null until set; getters pass them through
 * Common.getString, while toString prints the raw fields, quoting the id but not the directory.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class WatcherData {
    private String id;
    private String directory;

    public String getId() {
        return Common.getString(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDirectory() {
        return Common.getString(directory);
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public String toString() {
        return "{" +
                "id='" + id + '\'' +
                ", directory=" + directory +
                '}';
    }
}
