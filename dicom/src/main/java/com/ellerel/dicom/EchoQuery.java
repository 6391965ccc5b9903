package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

/**
 * Class for making echo request to server.
 *
 */
public final class EchoQuery {
    private EchoQuery() {
    }

    /**
     * Uses a CFind for its Verification context and closes it on every path; 0 or less waits
     * without limit.
     */
    public static boolean query(ConnectionConfig config, long milliseconds) {
        try(CFind cFind = new CFind(config)) {
            return cFind.echo(milliseconds);
        }
    }
}
