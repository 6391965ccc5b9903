/*
 * Holds a client's working directory; the getter passes the stored value through Common.getString,
 * while toString prints the raw field.
 */
package com.ellerel.sendtopacs.api.client.types;

import com.ellerel.utils.Common;

public class ClientData {
    private String workingDir;

    public String getWorkingDir() {
        return Common.getString(workingDir);
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    @Override
    public String toString() {
        return "{" +
            "workingDir='" + workingDir + '\'' +
            '}';
    }
}
