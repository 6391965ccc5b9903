/*
 * Plain mutable holder for three directory paths: working, temp and settings. Every field starts
 * null and the setters store whatever is passed, with no checks, so each getter returns null until
 * its setter has run; toString prints the paths in declaration order.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.nio.file.Path;

public class PrivateConfigData {
    private Path workingDir;
    private Path tempDir;
    private Path settingsDir;

    public Path getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(Path workingDir) {
        this.workingDir = workingDir;
    }

    public Path getTempDir() {
        return tempDir;
    }

    public void setTempDir(Path tempDir) {
        this.tempDir = tempDir;
    }

    public Path getSettingsDir() {
        return settingsDir;
    }

    public void setSettingsDir(Path settingsDir) {
        this.settingsDir = settingsDir;
    }

    @Override
    public String toString() {
        return "{" +
                "workingDir=" + workingDir +
                ", tempDir=" + tempDir +
                ", settingsDir=" + settingsDir +
                '}';
    }
}
