// Small stand-in for dcm4che3, written for this project: a local AE that opens associations as an SCU.
package org.dcm4che3.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.net.pdu.AAssociateRQ;

public class ApplicationEntity {
    private final String aeTitle;
    private final List<Connection> connections = new ArrayList<>();
    private Device device;

    public ApplicationEntity(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    /**
     * Connects to the remote (within the local connect timeout) and negotiates the association
     * with this AE as the calling AE. A rejection throws AAssociateRJ, an abort AAbort.
     */
    public Association connect(Connection local, Connection remote, AAssociateRQ rq)
            throws IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        rq.setCallingAET(aeTitle);
        Socket sock = new Socket();
        try {
            sock.setTcpNoDelay(local.isTcpNoDelay());
            sock.connect(new InetSocketAddress(remote.getHostname(), remote.getPort()), local.getConnectTimeout());
            return new Association(this, local, sock, rq);
        } catch (IOException | RuntimeException e) {
            sock.close();
            throw e;
        }
    }
}
