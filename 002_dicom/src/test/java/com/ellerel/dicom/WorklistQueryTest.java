package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorklistQueryTest {
    private static final String ITEM = String.join("\n",
            "(0008,0005) CS [ISO_IR 100]",
            "(0008,0050) SH [ACC001]",
            "(0010,0010) PN [Doe^Jane]",
            "(0010,0020) LO [PID9]",
            "(0010,0030) DA [19700102]",
            "(0010,0040) CS [F]",
            "(0020,000d) UI [2.25.9001]",
            "(0032,1060) LO [Chest CT]",
            "(0040,1001) SH [RP001]",
            "(0040,0100) SQ (Sequence with undefined length)",
            "(fffe,e000) na (Item with undefined length)",
            "(0008,0060) CS [CT]",
            "(0040,0001) AE [STATION1]",
            "(0040,0002) DA [20240101]",
            "(0040,0003) TM [101500]",
            "(0040,0007) LO [Chest scan]",
            "(0040,0009) SH [SPS001]",
            "(fffe,e00d) na (ItemDelimitationItem)",
            "(fffe,e0dd) na (SequenceDelimitationItem)", "");

    @TempDir
    Path dir;

    @Test
    void returnsTheScheduledItem() throws Exception {
        Path wlm = Files.createDirectory(dir.resolve("WLM"));
        DcmtkPeers.dump2dcm(wlm.resolve("item.wl"), ITEM, "+te");
        Files.createFile(wlm.resolve("lockfile"));
        int port = DcmtkPeers.freePort();
        Process scp = DcmtkPeers.start(dir, "wlmscpfs", "-v", "-dfp", dir.toString(), String.valueOf(port));
        try {
            List<WorklistData> result;
            try (WorklistQuery query = new WorklistQuery(DcmtkPeers.config("WLM", port))) {
                query.setCharset("ISO_IR 100");
                query.setPatientName("Doe*");
                query.setModality("CT");
                query.setMaxResult(1000);
                result = query.getQueryResult();
            }
            assertEquals(1, result.size());
            WorklistData item = result.get(0);
            assertEquals("PID9", item.getPatientID());
            assertEquals("Doe", item.getPatientName().getFamilyName());
            assertEquals("Jane", item.getPatientName().getGivenName());
            assertEquals("1970-01-02", item.getPatientBirthDate());
            assertEquals("ACC001", item.getStudyAccessionNumber());
            assertEquals("RP001", item.getRequestedProcedureID());
            assertEquals("Chest CT", item.getRequestedProcedureDescription());
            ScheduledSQData step = item.getScheduledProcedureStepSequence().get(0);
            assertEquals("SPS001", step.getScheduledProcedureStepID());
            assertEquals("Chest scan", step.getScheduledProcedureStepDescription());
            assertEquals("STATION1", step.getScheduledStationAETitle());
            assertEquals("2024-01-01", step.getScheduledProcedureStepStartDate());

            // wlmscpfs rejects a called AE title without a worklist folder
            try (WorklistQuery query = new WorklistQuery(DcmtkPeers.config("NOWLM", port))) {
                DicomToolServiceException e = assertThrows(DicomToolServiceException.class, query::getQueryResult);
                assertTrue(e.getMessage().startsWith("Failed to establish association:A-ASSOCIATE-RJ"), e.getMessage());
            }
        } finally {
            DcmtkPeers.stop(scp);
        }
    }
}
