/*
 * Extends BaseDeviceData with a single decompress flag, which starts false, and prints that flag
 * before the inherited fields in toString.
 */
package com.ellerel.sendtopacs.api.settings.types;

public class PacsDeviceData extends BaseDeviceData {

    private boolean decompress;

    public boolean isDecompress() {
        return decompress;
    }

    public void setDecompress(boolean decompress) {
        this.decompress = decompress;
    }

    @Override
    public String toString() {
        return "{" +
                "decompress=" + decompress +
                ", " + super.toString() +
                '}';
    }
}
