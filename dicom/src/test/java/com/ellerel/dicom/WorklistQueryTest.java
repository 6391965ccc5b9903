/*
 * Runs StoreSCU, QueryLevel and WorklistQuery against dcmtk peers started on free ports, or only
 * against the association request they build, and checks which tags the instance parser maps to
 * which fields. Each started peer is stopped in a finally block, so a failed assertion does not
 * leave the process running.
 */
package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.types.InstanceData;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorklistQueryTest {
    @TempDir
    Path dir;

    @Test
    void rejectedAssociationIsReported() throws Exception {
        int port = DcmtkPeers.freePort();
        // -dfp points wlmscpfs at the empty temporary folder, so no called AE title has a worklist
        // folder there.
        Process scp = DcmtkPeers.start(dir, "wlmscpfs", "-dfp", dir.toString(), String.valueOf(port));
        // wlmscpfs rejects a called AE title without a worklist folder
        try (WorklistQuery query = new WorklistQuery(DcmtkPeers.config("NOWLM", port))) {
            // The constructor in the try header succeeds; the rejection surfaces only when
            // getQueryResult opens the association.
            DicomToolServiceException e = assertThrows(DicomToolServiceException.class, query::getQueryResult);
            assertTrue(e.getMessage().startsWith("Failed to establish association:A-ASSOCIATE-RJ"), e.getMessage());
        } finally {
            DcmtkPeers.stop(scp);
        }
    }

    /**
     * Sorting makes the check independent of the order in which the contexts were added.
     */
    private static List<Integer> ids(AAssociateRQ rq) {
        return rq.getPresentationContexts().stream().map(PresentationContext::getPCID).sorted().collect(Collectors.toList());
    }

    @Test
    void chosenModelGetsAnOddContextId() {
        // No peer is started on this port; the test only inspects the request that the C-FIND side
        // builds.
        try (QueryLevel query = new QueryLevel(DcmtkPeers.config("QRSCP", 104))) {
            query.getCfind().setInformationModel(InformationModel.PATIENT_ROOT, CFind.IVR_LE_FIRST);
            // The chosen model yields two presentation contexts, and DICOM context IDs are odd, so
            // they are numbered 1 and 3.
            assertEquals(List.of(1, 3), ids(query.getCfind().getRq()));
            assertTrue(query.getCfind().hasPcAnyModel(InformationModel.values()));
        }
    }

    @Test
    void echoAfterSendingKeepsTheFileContexts() throws Exception {
        List<String> files = List.of(DcmtkPeers.img2dcm(dir, "bmp").toString(), DcmtkPeers.img2dcm(dir, "jpg").toString());
        int port = DcmtkPeers.freePort();
        Process scp = DcmtkPeers.start(dir, "storescp", "+xa", "-aet", "STORESCP", "-od", dir.toString(), String.valueOf(port));
        // ConcurrentHashMap rejects null values, so every file reported through errors::put must
        // come with a non-null message.
        Map<File, String> errors = new ConcurrentHashMap<>();
        try (StoreSCU scu = new StoreSCU(DcmtkPeers.config("STORESCP", port))) {
            scu.query(files, errors::put, 60000);
            assertTrue(scu.echo(10000));
            // After the echo, the request must still hold exactly the two contexts, IDs 1 and 3,
            // set up for sending the two files.
            assertEquals(List.of(1, 3), ids(scu.getRq()));
        } finally {
            DcmtkPeers.stop(scp);
        }
        // Checked after the peer is stopped: both files were reported, each with an empty message.
        assertEquals(List.of("", ""), List.copyOf(errors.values()));
    }

    @Test
    void instanceKeepsItsNumber() {
        Attributes item = new Attributes();
        item.setString(Tag.InstanceNumber, VR.IS, "7");
        // The overlay number gets a value different from the instance number, so swapping the two
        // would fail the check.
        item.setString(0x00200022, VR.IS, "2");
        InstanceData data = QueryLevel.parseInstance(item);
        assertEquals(List.of("7", "2"), List.of(data.getInstanceNumber(), data.getOverlayNumber()));
    }
}
