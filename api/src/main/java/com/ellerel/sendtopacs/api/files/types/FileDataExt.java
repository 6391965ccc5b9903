/*
 * A FileData that carries a transfer syntax string. The getter passes through Common.getString,
 * while toString prints the raw field before the parent's text.
 */
package com.ellerel.sendtopacs.api.files.types;

import com.ellerel.utils.Common;

public class FileDataExt extends FileData {
    private String transferSyntax;

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    @Override
    public String toString() {
        return "{transferSyntax='" + transferSyntax + '\'' + ", " + super.toString() + '}';
    }
}
