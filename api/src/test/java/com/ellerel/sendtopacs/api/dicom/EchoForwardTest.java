/*
 * Starts one dcmtk storescp for the whole class on a free port, registers client EF on the class
 * temp directory, and saves PACS device P1 pointing at that listener. Tests then go through
 * ClientServices and EchoService the way API callers do. The echo helper builds the request JSON
 * and adds the station AET from the client's settings. The forward helper scans paths into file
 * records and submits them to P1. Forwarding runs on the client's forward thread, so tests join it
 * or poll the JobStatus before asserting.
 */
package com.ellerel.sendtopacs.api.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.DcmtkPeers;
import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.exception.EchoException;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Echo and forward as the API calls them, against dcmtk's storescp (uncompressed transfer syntaxes
 * only).
 */
class EchoForwardTest {
    private static final String CLIENT = "EF";
    @TempDir
    static Path dir;
    private static Process scp;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        TestApp.init();
        ClientServices.setClient(CLIENT, ObjectUtils.stringJson(Map.of("workingDir", dir.toString())));
        // The port is picked before storescp starts, and the device JSON below reuses it, so the
        // PACS settings can only be written after the listener is launched on it.
        port = DcmtkPeers.freePort();
        scp = DcmtkPeers.start(dir, "storescp", "-aet", "STORESCP", "-od", Files.createDirectory(dir.resolve("received")).toString(),
                String.valueOf(port));
        ClientServices.getClientSettings(CLIENT).setPacsSettings("{\"id\":\"P1\",\"aet\":\"STORESCP\",\"address\":\"127.0.0.1\",\"port\":" + port + "}");
    }

    @AfterAll
    static void stop() throws Exception {
        DcmtkPeers.stop(scp);
        ClientServices.removeClient(CLIENT);
    }

    /**
     * Returns the echo result map on success, while a failed association surfaces as
     * EchoException, as the closed-port case shows.
     */
    private static Object echo(int remotePort) {
        return EchoService.makeEcho("{\"remoteAET\":\"STORESCP\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + remotePort + "}",
                ClientServices.getClientSettings(CLIENT).getSettings().getStation().getAet());
    }

    @Test
    void echoSucceedsAndReportsAClosedPort() throws Exception {
        assertEquals(Map.of("messageData", "Echo Succeeded"), echo(port));
        // A second free port has no listener, so the association attempt fails and its exact
        // message is checked.
        int closed = DcmtkPeers.freePort();
        assertEquals("Failed to establish association", assertThrows(EchoException.class, () -> echo(closed)).getMessage());
    }

    private static JobStatus<FileData> forward(List<String> paths) {
        // scanFiles turns the given files or folder into the file list that the forward request
        // expects, and that list is passed on as an Object and serialised again together with
        // deviceId P1.
        Object files = ClientServices.scanFiles(CLIENT, ObjectUtils.stringJson(paths)).getFiles();
        return ClientServices.forward(CLIENT, ObjectUtils.stringJson(Map.of("deviceId", "P1", "files", files)));
    }

    @Test
    void forwardStoresListsRefusedFilesAndCloses() throws Exception {
        Path jpeg = DcmtkPeers.img2dcm(dir, "jpg");
        Path bmp = DcmtkPeers.img2dcm(dir, "bmp");
        forward(List.of(jpeg.toString(), bmp.toString()));
        // Waits up to 60 s for the forward job to end before reading its status; join does not
        // fail on timeout, so a slow job shows up as assertion failures instead.
        ClientServices.getClient(CLIENT).getForwardThread().join(60_000);
        JobStatus<FileData> status = ClientServices.getForwardStatus(CLIENT);
        // Both files count as processed: the BMP-derived one is stored and the JPEG-derived one
        // fails on its transfer syntax, so storescp's received folder ends with exactly one file.
        assertEquals(2, status.getProcessed());
        assertFalse(status.getCompleted().isEmpty());
        assertEquals("bmp.dcm", status.getCompletedFiles().get(0).getName());
        assertEquals(1, status.getFailedFiles().size());
        assertEquals("Failed to send: Transfer syntax UID '1.2.840.10008.1.2.4.50' not supported",
                status.getFailedFiles().get(0).getMessage());
        try (var received = Files.list(dir.resolve("received"))) {
            assertEquals(1, received.count());
        }

        // a job of many files stops when closed
        Path many = Files.createDirectory(dir.resolve("many"));
        for (int i = 0; i < 50; i++) {
            Files.copy(bmp, many.resolve(i + ".dcm"));
        }
        forward(List.of(many.toString()));
        // Polls the status object fetched for the first job, so the test expects one JobStatus per
        // client to be reused across forwards. It polls every 50 ms, up to 200 times (about 10 s),
        // until the status shows all 50 files and at least one processed, so the close below hits
        // a started but unfinished job.
        for (int i = 0; i < 200 && (status.getTotal() != 50 || status.getProcessed() == 0); i++) {
            Thread.sleep(50);
        }
        ClientServices.forwardClose(CLIENT);
        ClientServices.getClient(CLIENT).getForwardThread().join(60_000);
        assertFalse(status.getCompleted().isEmpty());
        // Fewer than 50 processed shows the close stopped the job early, and the status text is
        // printed if it did not.
        assertTrue(status.getProcessed() < 50, status.toString());
    }
}
