// Small stand-in for dcm4che3, written for this project: copies a data set from a stream, as it stands, into the P-DATA stream.
package org.dcm4che3.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamDataWriter {
    private final InputStream in;

    public InputStreamDataWriter(InputStream in) {
        this.in = in;
    }

    /**
     * Copies from the stream's current position to its end; the bytes are already in tsuid.
     */
    public void writeTo(OutputStream out, String tsuid) throws IOException {
        in.transferTo(out);
    }
}
