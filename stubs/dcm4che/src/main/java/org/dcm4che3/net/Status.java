// Small stand-in for dcm4che3, written for this project: DIMSE status helpers (PS3.7 C).
package org.dcm4che3.net;

public final class Status {
    public static final int Pending = 0xFF00;
    public static final int PendingWarning = 0xFF01;

    private Status() {
    }

    public static boolean isPending(int status) {
        return status == Pending || status == PendingWarning;
    }
}
