/*
 * Adds a SOP class UID to FileDataExt. This is the file type that ScannedData collects, and
 * toString nests the parent's text after the UID.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileDataExtDicom extends FileDataExt {
    private String sopClassUid;

    public String getSopClassUid() {
        return Common.getString(sopClassUid);
    }

    public void setSopClassUid(String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    @Override
    public String toString() {
        return "{sopClassUid='" + sopClassUid + '\'' + ", " + super.toString() + '}';
    }
}
