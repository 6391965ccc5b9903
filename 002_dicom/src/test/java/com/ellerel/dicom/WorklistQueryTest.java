package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorklistQueryTest {
    @TempDir
    Path dir;

    @Test
    void rejectedAssociationIsReported() throws Exception {
        int port = DcmtkPeers.freePort();
        Process scp = DcmtkPeers.start(dir, "wlmscpfs", "-dfp", dir.toString(), String.valueOf(port));
        // wlmscpfs rejects a called AE title without a worklist folder
        try (WorklistQuery query = new WorklistQuery(DcmtkPeers.config("NOWLM", port))) {
            DicomToolServiceException e = assertThrows(DicomToolServiceException.class, query::getQueryResult);
            assertTrue(e.getMessage().startsWith("Failed to establish association:A-ASSOCIATE-RJ"), e.getMessage());
        } finally {
            DcmtkPeers.stop(scp);
        }
    }
}
