/*
 * A set of files to convert, paired with one target transfer syntax.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class ConvertFileData {
    private List<FileDataExt> files;
    private String transferSyntax;

    /**
     * Created lazily, so this never returns null, even after setFiles(null).
     */
    public List<FileDataExt> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }

    public void setFiles(List<FileDataExt> files) {
        this.files = files;
    }

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset value shows as null rather than the getter's result.
        return "{" + "files=" + files + ", transferSyntax='" + transferSyntax + '\'' + '}';
    }
}
