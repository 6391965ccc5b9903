// Small stand-in for dcm4che3, written for this project: a response handler that a caller can wait on.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public class DimseRSP extends DimseRSPHandler {
    private Attributes received;
    private boolean finished;

    public DimseRSP(int msgId) {
        super(msgId);
    }

    @Override
    public synchronized void onDimseRSP(Association as, Attributes cmd, Attributes data) {
        this.received = cmd;
        notifyAll();
    }

    @Override
    synchronized void onClose(Association as) {
        finished = true;
        notifyAll();
    }

    /**
     * Waits for the next response: true when one arrived, false after the final one or when the
     * association closed without it.
     */
    public synchronized boolean next() throws InterruptedException {
        while (received == null && !finished) {
            wait();
        }
        if (received == null) {
            return false;
        }
        if (!Status.isPending(received.getInt(Tag.Status, -1))) {
            finished = true;
        }
        received = null;
        return true;
    }
}
