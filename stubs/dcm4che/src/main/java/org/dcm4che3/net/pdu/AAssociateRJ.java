// Small stand-in for dcm4che3, written for this project: a received A-ASSOCIATE-RJ (PS3.8 9.3.4).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {
    public AAssociateRJ(int result, int source, int reason) {
        super("A-ASSOCIATE-RJ: result=" + result + (result == 1 ? " (permanent)" : " (transient)")
                + ", source=" + source + ", reason=" + reason);
    }
}
