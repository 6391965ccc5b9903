// Small stand-in for dcm4che3, written for this project: a proposed presentation context (PS3.8 9.3.2.2).
package org.dcm4che3.net.pdu;

import java.util.Arrays;
import java.util.List;

public class PresentationContext {
    private final int pcid;
    private final String abstractSyntax;
    private final List<String> transferSyntaxes;

    /**
     * Only the proposing form exists here; dcm4che's PresentationContext also carries an
     * acceptor's result.
     */
    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = Arrays.asList(transferSyntaxes);
    }

    public int getPCID() {
        return pcid;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public List<String> getTransferSyntaxes() {
        return transferSyntaxes;
    }

    @Override
    public String toString() {
        return "PC[" + pcid + ": " + abstractSyntax + " " + transferSyntaxes + "]";
    }
}
