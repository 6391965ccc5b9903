// Small stand-in for dcm4che3, written for this project: an SCU association (PS3.8 upper layer, PS3.7 DIMSE) with one reader thread.
package org.dcm4che3.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

public class Association {
    private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    private static final int ASSOCIATE_RQ = 1, ASSOCIATE_AC = 2, ASSOCIATE_RJ = 3, P_DATA = 4,
            RELEASE_RQ = 5, RELEASE_RP = 6, ABORT = 7;
    private static final int C_STORE_RQ = 0x0001, C_FIND_RQ = 0x0020, C_ECHO_RQ = 0x0030, C_CANCEL_RQ = 0x0FFF;
    private static final int NO_DATA_SET = 0x0101;
    private static final int MESSAGE_ID_RESPONDED_TO = 0x00000120, DATA_SET_TYPE = 0x00000800;
    /**
     * Command elements (group 0000, by element number) that hold a US value; UL, AT and text
     * are told apart below.
     */
    private static final Set<Integer> US_ELEMENTS = Set.of(0x0100, 0x0110, 0x0120, 0x0700, 0x0800, 0x0900,
            0x0903, 0x1020, 0x1021, 0x1022, 0x1023, 0x1031);
    private static final Set<Integer> UI_ELEMENTS = Set.of(0x0002, 0x0003, 0x1000, 0x1001);
    private static final Map<String, String> NAMES = Map.of(
            UID.Verification, "Verification",
            UID.ModalityWorklistInformationModelFIND, "Modality Worklist",
            UID.PatientRootQueryRetrieveInformationModelFIND, "Patient Root Query/Retrieve",
            UID.StudyRootQueryRetrieveInformationModelFIND, "Study Root Query/Retrieve",
            UID.PatientStudyOnlyQueryRetrieveInformationModelFINDRetired, "Patient/Study Only Query/Retrieve");

    private final Connection conn;
    private final Socket sock;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AAssociateRQ rq;
    /**
     * Accepted presentation context ID to its transfer syntax, from the A-ASSOCIATE-AC.
     */
    private final Map<Integer, String> acceptedTs = new HashMap<>();
    private int peerMaxPDULength;
    private final Map<Integer, DimseRSPHandler> rspHandlers = new HashMap<>();
    private final AtomicInteger messageID = new AtomicInteger();
    private final ReentrantLock writeLock = new ReentrantLock();
    private boolean ready;
    private boolean closed;

    /**
     * Negotiates the association on a connected socket and starts the reader.
     */
    Association(ApplicationEntity ae, Connection conn, Socket sock, AAssociateRQ rq) throws IOException {
        this.conn = conn;
        this.sock = sock;
        this.rq = rq;
        this.in = new DataInputStream(sock.getInputStream());
        this.out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
        sock.setSoTimeout(conn.getAcceptTimeout());
        sendPDU(ASSOCIATE_RQ, encodeRQ(rq));
        int type = in.readUnsignedByte();
        if (type != ASSOCIATE_AC && type != ASSOCIATE_RJ && type != ABORT) {
            throw new IOException("Unexpected PDU type " + type + " in reply to A-ASSOCIATE-RQ");
        }
        in.readUnsignedByte();
        byte[] pdu = new byte[in.readInt()];
        in.readFully(pdu);
        if (type == ASSOCIATE_RJ) {
            throw new AAssociateRJ(pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
        }
        if (type == ABORT) {
            throw new AAbort(pdu[2] & 0xFF, pdu[3] & 0xFF);
        }
        parseAC(pdu);
        sock.setSoTimeout(0);
        ready = true;
        Executor executor = ae.getDevice() != null ? ae.getDevice().getExecutor() : null;
        try {
            if (executor == null) {
                throw new RejectedExecutionException();
            }
            executor.execute(this::readLoop);
        } catch (RejectedExecutionException e) {
            Thread reader = new Thread(this::readLoop, "association-reader");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public int nextMessageID() {
        return messageID.incrementAndGet() & 0xFFFF;
    }

    public synchronized boolean isReadyForDataTransfer() {
        return ready;
    }

    /**
     * Transfer syntaxes the peer accepted for the abstract syntax; empty when none.
     */
    public Set<String> getTransferSyntaxesFor(String cuid) {
        Set<String> result = new LinkedHashSet<>();
        for (PresentationContext pc : rq.getPresentationContexts()) {
            String ts = acceptedTs.get(pc.getPCID());
            if (ts != null && pc.getAbstractSyntax().equals(cuid)) {
                result.add(ts);
            }
        }
        return result;
    }

    public DimseRSP cecho() throws IOException, InterruptedException {
        int pcid = pcidFor(UID.Verification, null);
        DimseRSP rsp = new DimseRSP(nextMessageID());
        invoke(pcid, rsp, encodeCommand(0x0002, UID.Verification, 0x0100, C_ECHO_RQ,
                0x0110, rsp.getMessageID(), 0x0800, NO_DATA_SET), null);
        return rsp;
    }

    public void cfind(String cuid, int priority, Attributes keys, String tsuid, DimseRSPHandler rspHandler)
            throws IOException, InterruptedException {
        int pcid = pcidFor(cuid, tsuid);
        invoke(pcid, rspHandler, encodeCommand(0x0002, cuid, 0x0100, C_FIND_RQ, 0x0110, rspHandler.getMessageID(),
                0x0700, priority, 0x0800, 0), data -> {
                    DicomOutputStream dos = new DicomOutputStream(data, acceptedTs.get(pcid));
                    dos.writeDataset(null, keys);
                    dos.flush();
                });
    }

    public void cstore(String cuid, String iuid, int priority, InputStreamDataWriter dataWriter, String tsuid,
            DimseRSPHandler rspHandler) throws IOException, InterruptedException {
        int pcid = pcidFor(cuid, tsuid);
        invoke(pcid, rspHandler, encodeCommand(0x0002, cuid, 0x0100, C_STORE_RQ, 0x0110, rspHandler.getMessageID(),
                0x0700, priority, 0x0800, 0, 0x1000, iuid), data -> dataWriter.writeTo(data, tsuid));
    }

    void cancel(int pcid, int msgId) throws IOException {
        byte[] cmd = encodeCommand(0x0100, C_CANCEL_RQ, 0x0120, msgId, 0x0800, NO_DATA_SET);
        writeLock.lock();
        try {
            writeMessage(pcid, cmd, null);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns when every request got its final response or the association closed.
     */
    public synchronized void waitForOutstandingRSP() throws InterruptedException {
        while (!rspHandlers.isEmpty() && !closed) {
            wait();
        }
    }

    public synchronized void waitForSocketClose() throws InterruptedException {
        while (!closed) {
            wait();
        }
    }

    /**
     * Sends an A-RELEASE-RQ and waits up to the release timeout (0: no limit) for the A-RELEASE-RP;
     * the socket is closed in any case.
     */
    public void release() throws IOException {
        synchronized (this) {
            if (!ready) {
                return;
            }
            ready = false;
        }
        try {
            writeLock.lock();
            try {
                sendPDU(RELEASE_RQ, new byte[4]);
            } finally {
                writeLock.unlock();
            }
            long end = System.currentTimeMillis() + conn.getReleaseTimeout();
            synchronized (this) {
                while (!closed) {
                    long left = end - System.currentTimeMillis();
                    if (conn.getReleaseTimeout() > 0 && left <= 0) {
                        break;
                    }
                    wait(conn.getReleaseTimeout() > 0 ? left : 0);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeSocket();
        }
    }

    /**
     * Sends an A-ABORT (service-user) and closes the socket; does nothing once closed.
     */
    public void abort() {
        synchronized (this) {
            if (closed) {
                return;
            }
            ready = false;
        }
        // A sender blocked on a full socket is not waited for: closing the socket ends it.
        if (writeLock.tryLock()) {
            try {
                sendPDU(ABORT, new byte[4]);
            } catch (IOException e) {
                // the socket is closed below anyway
            } finally {
                writeLock.unlock();
            }
        }
        closeSocket();
    }

    private String name(String uid) {
        return NAMES.getOrDefault(uid, uid);
    }

    /**
     * First accepted context for the abstract syntax, and for the transfer syntax when given.
     */
    private int pcidFor(String cuid, String tsuid) throws IOException {
        for (PresentationContext pc : rq.getPresentationContexts()) {
            String ts = acceptedTs.get(pc.getPCID());
            if (ts != null && pc.getAbstractSyntax().equals(cuid) && (tsuid == null || tsuid.equals(ts))) {
                return pc.getPCID();
            }
        }
        throw new IOException(name(cuid) + (tsuid == null ? "" : " with " + tsuid) + " not supported by "
                + rq.getCalledAET());
    }

    private interface DataWriter {
        void writeTo(OutputStream out) throws IOException;
    }

    private void invoke(int pcid, DimseRSPHandler rspHandler, byte[] cmd, DataWriter data) throws IOException {
        rspHandler.setPCID(pcid);
        synchronized (this) {
            if (!ready) {
                throw new IOException("Association to " + rq.getCalledAET() + " not ready for data transfer");
            }
            rspHandlers.put(rspHandler.getMessageID(), rspHandler);
        }
        writeLock.lock();
        try {
            writeMessage(pcid, cmd, data);
        } catch (IOException e) {
            synchronized (this) {
                rspHandlers.remove(rspHandler.getMessageID());
                notifyAll();
            }
            throw e;
        } finally {
            writeLock.unlock();
        }
    }

    private void writeMessage(int pcid, byte[] cmd, DataWriter data) throws IOException {
        try (PDVOutputStream pdv = new PDVOutputStream(pcid, 1)) {
            pdv.write(cmd);
        }
        if (data != null) {
            try (PDVOutputStream pdv = new PDVOutputStream(pcid, 0)) {
                data.writeTo(pdv);
            }
        }
    }

    /**
     * Cuts a command or data set into PDVs, one P-DATA-TF each, that fit the peer's maximum PDU
     * length; close() sends the last fragment.
     */
    private final class PDVOutputStream extends OutputStream {
        private final int pcid;
        private final int command;
        private final byte[] buf;
        private int count;
        private boolean closed;

        PDVOutputStream(int pcid, int command) {
            this.pcid = pcid;
            this.command = command;
            // PDV item length (4), context ID and control header (2) are part of the PDU length.
            this.buf = new byte[(peerMaxPDULength > 0 ? peerMaxPDULength : 65536) - 6];
        }

        @Override
        public void write(int b) throws IOException {
            if (count == buf.length) {
                send(false);
            }
            buf[count++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (count == buf.length) {
                    send(false);
                }
                int n = Math.min(len, buf.length - count);
                System.arraycopy(b, off, buf, count, n);
                count += n;
                off += n;
                len -= n;
            }
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                send(true);
            }
        }

        private void send(boolean last) throws IOException {
            out.writeByte(P_DATA);
            out.writeByte(0);
            out.writeInt(count + 6);
            out.writeInt(count + 2);
            out.writeByte(pcid);
            out.writeByte(command | (last ? 2 : 0));
            out.write(buf, 0, count);
            out.flush();
            count = 0;
        }
    }

    private void sendPDU(int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeByte(0);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private static byte[] encodeRQ(AAssociateRQ rq) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pdu = new DataOutputStream(bytes);
        pdu.writeShort(1);
        pdu.writeShort(0);
        pdu.write(aeTitle(rq.getCalledAET()));
        pdu.write(aeTitle(rq.getCallingAET()));
        pdu.write(new byte[32]);
        item(pdu, 0x10, ascii(APPLICATION_CONTEXT));
        for (PresentationContext pc : rq.getPresentationContexts()) {
            ByteArrayOutputStream pcBytes = new ByteArrayOutputStream();
            DataOutputStream pcItem = new DataOutputStream(pcBytes);
            pcItem.write(new byte[] {(byte) pc.getPCID(), 0, 0, 0});
            item(pcItem, 0x30, ascii(pc.getAbstractSyntax()));
            for (String ts : pc.getTransferSyntaxes()) {
                item(pcItem, 0x40, ascii(ts));
            }
            item(pdu, 0x20, pcBytes.toByteArray());
        }
        // Only the maximum length, implementation class UID and implementation version name
        // sub-items are sent in this stub; dcm4che3 also encodes the request's role selection,
        // extended negotiation and user identity items.
        ByteArrayOutputStream userBytes = new ByteArrayOutputStream();
        DataOutputStream user = new DataOutputStream(userBytes);
        item(user, 0x51, ByteBuffer.allocate(4).putInt(rq.getMaxPDULength()).array());
        item(user, 0x52, ascii(rq.getImplClassUID()));
        if (rq.getImplVersionName() != null && !rq.getImplVersionName().isEmpty()) {
            item(user, 0x55, ascii(rq.getImplVersionName()));
        }
        item(pdu, 0x50, userBytes.toByteArray());
        return bytes.toByteArray();
    }

    private static void item(DataOutputStream out, int type, byte[] value) throws IOException {
        out.writeByte(type);
        out.writeByte(0);
        out.writeShort(value.length);
        out.write(value);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] aeTitle(String aet) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) ' ');
        byte[] s = ascii(aet == null ? "" : aet);
        System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
        return b;
    }

    private static String text(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.US_ASCII).replaceAll("[\\s\\x00]+$", "");
    }

    /**
     * Records the accepted contexts' transfer syntaxes and the peer's maximum PDU length.
     */
    private void parseAC(byte[] pdu) throws IOException {
        // Only presentation context results and the peer's maximum PDU length are taken from the
        // A-ASSOCIATE-AC in this stub, and every other item is skipped; dcm4che3 parses the whole
        // reply into an AAssociateAC that getAAssociateAC() returns.
        ByteBuffer bb = ByteBuffer.wrap(pdu);
        bb.position(68);
        while (bb.remaining() >= 4) {
            int type = bb.get() & 0xFF;
            bb.get();
            int len = bb.getShort() & 0xFFFF;
            if (len > bb.remaining()) {
                throw new IOException("Malformed A-ASSOCIATE-AC");
            }
            int start = bb.position();
            if (type == 0x21 && len >= 8 && pdu[start + 2] == 0) {
                acceptedTs.put(pdu[start] & 0xFF, text(pdu, start + 8, (pdu[start + 6] & 0xFF) << 8 | pdu[start + 7] & 0xFF));
            } else if (type == 0x50) {
                for (int i = start; i + 4 <= start + len; i += 4 + ((pdu[i + 2] & 0xFF) << 8 | pdu[i + 3] & 0xFF)) {
                    if (pdu[i] == 0x51) {
                        peerMaxPDULength = ByteBuffer.wrap(pdu, i + 4, 4).getInt();
                    }
                }
            }
            bb.position(start + len);
        }
    }

    /**
     * Encodes a command set in Implicit VR Little Endian with its group length; the arguments are
     * pairs of element number (group 0000) and value, an Integer for US or a String for UI.
     */
    private static byte[] encodeCommand(Object... elements) {
        Map<Integer, byte[]> values = new TreeMap<>();
        int length = 0;
        for (int i = 0; i < elements.length; i += 2) {
            byte[] value;
            if (elements[i + 1] instanceof Integer) {
                int n = (Integer) elements[i + 1];
                value = new byte[] {(byte) n, (byte) (n >> 8)};
            } else {
                byte[] s = ascii((String) elements[i + 1]);
                value = Arrays.copyOf(s, s.length + (s.length & 1));
            }
            values.put((Integer) elements[i], value);
            length += 8 + value.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(12 + length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(0).putInt(4).putInt(length);
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            bb.putShort((short) 0).putShort(e.getKey().shortValue()).putInt(e.getValue().length).put(e.getValue());
        }
        return bb.array();
    }

    private static Attributes decodeCommand(byte[] b) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Attributes cmd = new Attributes();
        while (bb.remaining() >= 8) {
            int tag = bb.getInt();
            int element = tag >>> 16;
            tag = element | tag << 16;
            int len = bb.getInt();
            if (len < 0 || len > bb.remaining()) {
                throw new IOException("Malformed command set");
            }
            byte[] value = new byte[len];
            bb.get(value);
            if (tag == 0 && len == 4) {
                cmd.setInt(tag, VR.UL, ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt());
            } else if (US_ELEMENTS.contains(tag) && len == 2) {
                cmd.setInt(tag, VR.US, (value[0] & 0xFF) | (value[1] & 0xFF) << 8);
            } else if (tag == 0x0901) {
                cmd.setBytes(tag, VR.AT, value);
            } else {
                // Elements outside these sets fall through to LO text in this stub, including US
                // elements such as (0000,1002) and (0000,1008); dcm4che3 decodes each command
                // element with its dictionary VR.
                cmd.setString(tag, UI_ELEMENTS.contains(tag) ? VR.UI : VR.LO, text(value, 0, len));
            }
        }
        return cmd;
    }

    /**
     * Reads PDUs until the association ends: reassembles command and data PDVs and hands each
     * response to the handler registered for its message ID.
     */
    private void readLoop() {
        ByteArrayOutputStream cmdBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        Attributes cmd = null;
        try {
            while (true) {
                int type = in.readUnsignedByte();
                in.readUnsignedByte();
                long len = in.readInt() & 0xFFFFFFFFL;
                if (type != P_DATA) {
                    in.skipNBytes(len);
                    if (type == RELEASE_RQ) {
                        writeLock.lock();
                        try {
                            sendPDU(RELEASE_RP, new byte[4]);
                        } finally {
                            writeLock.unlock();
                        }
                    }
                    if (type == RELEASE_RQ || type == RELEASE_RP || type == ABORT) {
                        return;
                    }
                    throw new IOException("Unexpected PDU type " + type);
                }
                while (len > 0) {
                    int pdvLength = in.readInt();
                    int pcid = in.readUnsignedByte();
                    int header = in.readUnsignedByte();
                    if (pdvLength < 2 || pdvLength + 4L > len) {
                        throw new IOException("Malformed P-DATA-TF");
                    }
                    byte[] fragment = new byte[pdvLength - 2];
                    in.readFully(fragment);
                    len -= 4L + pdvLength;
                    boolean last = (header & 2) != 0;
                    if ((header & 1) != 0) {
                        cmdBytes.write(fragment);
                        if (last) {
                            cmd = decodeCommand(cmdBytes.toByteArray());
                            cmdBytes.reset();
                            if (cmd.getInt(DATA_SET_TYPE, 0) == NO_DATA_SET) {
                                dispatch(cmd, null);
                                cmd = null;
                            }
                        }
                    } else {
                        dataBytes.write(fragment);
                        if (last) {
                            if (cmd == null) {
                                throw new IOException("Data set without a command");
                            }
                            Attributes data;
                            try (DicomInputStream dis = new DicomInputStream(
                                    new ByteArrayInputStream(dataBytes.toByteArray()), acceptedTs.get(pcid))) {
                                data = dis.readDataset();
                            }
                            dataBytes.reset();
                            dispatch(cmd, data);
                            cmd = null;
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (isReadyForDataTransfer()) {
                abort();
            }
        } finally {
            closeSocket();
        }
    }

    private void dispatch(Attributes cmd, Attributes data) {
        int msgId = cmd.getInt(MESSAGE_ID_RESPONDED_TO, -1);
        DimseRSPHandler rspHandler;
        synchronized (this) {
            rspHandler = rspHandlers.get(msgId);
        }
        // An incoming request carries no (0000,0120), so it is dropped here, as is any response
        // with no registered handler; dcm4che3 passes incoming requests to the application
        // entity's DIMSE request handler.
        if (rspHandler == null) {
            return;
        }
        try {
            rspHandler.onDimseRSP(this, cmd, data);
        } finally {
            if (!Status.isPending(cmd.getInt(Tag.Status, -1))) {
                synchronized (this) {
                    rspHandlers.remove(msgId);
                    notifyAll();
                }
            }
        }
    }

    private void closeSocket() {
        List<DimseRSPHandler> outstanding;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            ready = false;
            outstanding = new ArrayList<>(rspHandlers.values());
            rspHandlers.clear();
            notifyAll();
        }
        try {
            sock.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
        for (DimseRSPHandler rspHandler : outstanding) {
            rspHandler.onClose(this);
        }
    }

    @Override
    public String toString() {
        return "Association[" + rq.getCallingAET() + "->" + rq.getCalledAET() + "]";
    }
}
