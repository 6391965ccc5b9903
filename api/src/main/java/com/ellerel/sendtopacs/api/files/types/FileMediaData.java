/*
 * A FileData that carries an unparsed info string. The getter passes it through Common.getString,
 * while toString prints the raw field.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileMediaData extends FileData {
    private String rawInfo;

    public String getRawInfo() {
        return Common.getString(rawInfo);
    }

    public void setRawInfo(String rawInfo) {
        this.rawInfo = rawInfo;
    }

    @Override
    public String toString() {
        return "{" + ", rawInfo='" + rawInfo + '\'' + ", " + super.toString() + '}';
    }
}
