package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoQueryTest {
    @TempDir
    Path dir;

    @Test
    void echoesAStoreSCPAndFailsOnAClosedPort() throws Exception {
        int port = DcmtkPeers.freePort();
        Process scp = DcmtkPeers.start(dir, "storescp", "+xa", "-aet", "STORESCP", "-od", dir.toString(),
                String.valueOf(port));
        try {
            assertTrue(EchoQuery.query(DcmtkPeers.config("STORESCP", port), 10000));
        } finally {
            DcmtkPeers.stop(scp);
        }
        int closed = DcmtkPeers.freePort();
        DicomToolServiceException e = assertThrows(DicomToolServiceException.class,
                () -> EchoQuery.query(DcmtkPeers.config("STORESCP", closed), 10000));
        assertEquals("Failed to establish association", e.getMessage());
    }
}
