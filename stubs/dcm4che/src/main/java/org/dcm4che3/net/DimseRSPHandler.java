// Small stand-in for dcm4che3, written for this project: receives the responses to one DIMSE request.
package org.dcm4che3.net;

import java.io.IOException;

import org.dcm4che3.data.Attributes;

public class DimseRSPHandler {
    private final int msgId;
    private int pcid;

    public DimseRSPHandler(int msgId) {
        this.msgId = msgId;
    }

    public int getMessageID() {
        return msgId;
    }

    void setPCID(int pcid) {
        this.pcid = pcid;
    }

    /**
     * Called on the association's reader thread for every response; data is null without a data set.
     */
    public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
    }

    /**
     * Called when the association closes before the final response arrived.
     */
    void onClose(Association as) {
    }

    /**
     * Sends a C-CANCEL-RQ for this request.
     */
    public void cancel(Association as) throws IOException {
        as.cancel(pcid, msgId);
    }
}
