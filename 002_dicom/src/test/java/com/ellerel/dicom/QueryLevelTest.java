package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryLevelTest {
    @TempDir
    Path dir;

    private Path instance(int n) throws Exception {
        return DcmtkPeers.dump2dcm(dir.resolve(n + ".dcm"), String.join("\n",
                "(0008,0016) UI =SecondaryCaptureImageStorage",
                "(0008,0018) UI [2.25.30" + n + "]",
                "(0008,0060) CS [OT]",
                "(0010,0010) PN [Patient^Number" + n + "]",
                "(0010,0020) LO [PID" + n + "]",
                "(0020,000d) UI [2.25.10" + n + "]",
                "(0020,000e) UI [2.25.20" + n + "]", ""), "+te");
    }

    @Test
    void findsTheStoredPatientsWithBothRootModels() throws Exception {
        Path storage = Files.createDirectory(dir.resolve("storage"));
        int port = DcmtkPeers.freePort();
        Path cfg = Files.writeString(dir.resolve("dcmqrscp.cfg"), String.join("\n",
                "NetworkTCPPort = " + port, "MaxPDUSize = 16384", "MaxAssociations = 16",
                "HostTable BEGIN", "HostTable END", "VendorTable BEGIN", "VendorTable END",
                "AETable BEGIN", "QRSCP " + storage + " RW (100, 1024mb) ANY", "AETable END", ""));
        Process scp = DcmtkPeers.start(dir, "dcmqrscp", "+xy", "-c", cfg.toString(), String.valueOf(port));
        try {
            DcmtkPeers.run(dir, "storescu", "-xy", "-aec", "QRSCP", "127.0.0.1", String.valueOf(port),
                    instance(1).toString(), instance(2).toString());
            for (InformationModel model : List.of(InformationModel.PATIENT_ROOT, InformationModel.STUDY_ROOT)) {
                try (QueryLevel query = new QueryLevel(DcmtkPeers.config("QRSCP", port))) {
                    query.setAttributes(QueryLevel.PATIENT_KEYS);
                    query.setMaxResult(1000);
                    query.getCfind().setInformationModel(model, CFind.IVR_LE_FIRST);
                    List<String> patients = query.getQueryResult().stream()
                            .map(item -> item.getString(Tag.PatientID, "") + " " + item.getString(Tag.PatientName, ""))
                            .sorted().collect(Collectors.toList());
                    assertEquals(List.of("PID1 Patient^Number1", "PID2 Patient^Number2"), patients, model.name());
                }
            }
        } finally {
            DcmtkPeers.stop(scp);
        }
    }
}
