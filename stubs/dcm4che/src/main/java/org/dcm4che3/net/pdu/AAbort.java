// Small stand-in for dcm4che3, written for this project: an A-ABORT sent or received (PS3.8 9.3.8).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAbort extends IOException {
    public AAbort(int source, int reason) {
        super("A-ABORT: source=" + source + (source == 0 ? " (service-user)" : " (service-provider)")
                + ", reason=" + reason);
    }
}
