package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreSCUTest {
    @TempDir
    Path dir;

    @Test
    void storesFilesAndReportsARefusedTransferSyntax() throws Exception {
        Path text = DcmtkPeers.dump2dcm(dir.resolve("text.dcm"), String.join("\n",
                "(0008,0016) UI =SecondaryCaptureImageStorage",
                "(0008,0018) UI [2.25.4001]",
                "(0010,0010) PN [Doe^John]",
                "(0010,0020) LO [PID4]", ""), "+ti");
        Path image = DcmtkPeers.img2dcm(dir, "bmp");
        Path jpeg = DcmtkPeers.img2dcm(dir, "jpg");
        Path received = Files.createDirectory(dir.resolve("received"));
        int port = DcmtkPeers.freePort();
        // without +xa storescp accepts uncompressed transfer syntaxes only
        Process scp = DcmtkPeers.start(dir, "storescp", "-aet", "STORESCP", "-od", received.toString(),
                String.valueOf(port));
        Map<File, String> errors = new ConcurrentHashMap<>();
        try (StoreSCU scu = new StoreSCU(DcmtkPeers.config("STORESCP", port))) {
            scu.query(List.of(text.toString(), image.toString(), jpeg.toString()), errors::put, 60000);
        } finally {
            DcmtkPeers.stop(scp);
        }
        assertEquals(Map.of(text.toFile(), "", image.toFile(), "",
                jpeg.toFile(), "Failed to send: Transfer syntax UID '1.2.840.10008.1.2.4.50' not supported"), errors);
        List<Path> stored;
        try (Stream<Path> files = Files.list(received)) {
            stored = files.sorted((a, b) -> Long.compare(a.toFile().length(), b.toFile().length()))
                    .collect(Collectors.toList());
        }
        assertEquals(2, stored.size());
        // the image's 36000 pixel bytes went in several PDVs and arrived whole
        assertArrayEquals(tail(image, 36000), tail(stored.get(1), 36000));
    }

    private static byte[] tail(Path file, int length) throws Exception {
        byte[] bytes = Files.readAllBytes(file);
        return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
    }
}
