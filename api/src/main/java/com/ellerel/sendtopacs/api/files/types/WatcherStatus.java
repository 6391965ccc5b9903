/*
 * Result of FileWatcher.getStatus: whether the native watch thread is alive, plus a copy of the
 * scan results collected since the previous call.
 */
package com.ellerel.sendtopacs.api.files.types;

public class WatcherStatus {
    private boolean running;
    private ScannedData scannedData;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public ScannedData getScannedData() {
        return scannedData;
    }

    public void setScannedData(ScannedData scannedData) {
        this.scannedData = scannedData;
    }

    @Override
    public String toString() {
        return "{" + "running=" + running + ", scannedData=" + scannedData + '}';
    }
}
