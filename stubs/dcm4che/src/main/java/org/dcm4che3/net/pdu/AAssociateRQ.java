// Small stand-in for dcm4che3, written for this project: the content of an A-ASSOCIATE-RQ (PS3.8 9.3.2).
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AAssociateRQ {
    /**
     * Used until setImplClassUID is called.
     */
    private static final String DEFAULT_IMPL_CLASS_UID = "2.25.231984121423662709708608243871206825260";
    private String calledAET = "ANY-SCP";
    private String callingAET = "ANY-SCU";
    /**
     * The default here is a fixed UID, where dcm4che's AAssociateRQ defaults to the library's own
     * implementation class UID.
     */
    private String implClassUID = DEFAULT_IMPL_CLASS_UID;
    private String implVersionName;
    /**
     * This value stays fixed because the stub has no setter; dcm4che's AAssociateRQ offers
     * setMaxPDULength.
     */
    private int maxPDULength = 16384;
    private final Map<Integer, PresentationContext> pcs = new LinkedHashMap<>();

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    public String getImplClassUID() {
        return implClassUID;
    }

    public void setImplClassUID(String implClassUID) {
        this.implClassUID = implClassUID;
    }

    public String getImplVersionName() {
        return implVersionName;
    }

    public void setImplVersionName(String implVersionName) {
        this.implVersionName = implVersionName;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    /**
     * A context with the same ID replaces the earlier one.
     */
    public void addPresentationContext(PresentationContext pc) {
        pcs.put(pc.getPCID(), pc);
    }

    public boolean removePresentationContext(PresentationContext pc) {
        return pc != null && pcs.remove(pc.getPCID(), pc);
    }

    public int getNumberOfPresentationContexts() {
        return pcs.size();
    }

    public PresentationContext getPresentationContext(int pcid) {
        return pcs.get(pcid);
    }

    public Collection<PresentationContext> getPresentationContexts() {
        return new ArrayList<>(pcs.values());
    }

    public boolean containsPresentationContextFor(String abstractSyntax, String transferSyntax) {
        for (PresentationContext pc : pcs.values()) {
            if (pc.getAbstractSyntax().equals(abstractSyntax) && pc.getTransferSyntaxes().contains(transferSyntax)) {
                return true;
            }
        }
        return false;
    }
}
