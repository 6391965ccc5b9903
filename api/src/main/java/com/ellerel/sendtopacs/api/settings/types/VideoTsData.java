/*
 * Holds a name, a transferSyntax string and a defaultForAll flag, all fixed at construction
 * because the class has no setters. The two-argument constructor passes false for the flag through
 * the shared setValues. There is no no-argument constructor, so every instance comes from one of
 * the two value constructors. Getters pass the strings through Common.getString, while toString
 * prints the raw fields.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class VideoTsData {
    private String name;
    private String transferSyntax;
    private boolean defaultForAll;

    public VideoTsData(String name, String transferSyntax, boolean defaultForAll) {
        setValues(name, transferSyntax, defaultForAll);
    }

    public VideoTsData(String name, String transferSyntax) {
        setValues(name, transferSyntax, false);
    }

    private void setValues(String name, String transferSyntax, boolean defaultForAll) {
        this.name = name;
        this.transferSyntax = transferSyntax;
        this.defaultForAll = defaultForAll;
    }

    public String getName() {
        return Common.getString(name);
    }

    public String getTransferSyntax() {
        return Common.getString(transferSyntax);
    }

    public boolean isDefaultForAll() {
        return defaultForAll;
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", transferSyntax='" + transferSyntax + '\'' +
                ", defaultForAll=" + defaultForAll +
                '}';
    }
}
