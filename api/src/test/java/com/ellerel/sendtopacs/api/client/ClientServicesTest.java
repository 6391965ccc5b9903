/*
 * Checks the client lifecycle through the static ClientServices registry. A client registered with
 * a workingDir JSON keeps its temp area and settings under workingDir/SendToPACS. Removing the
 * client drops it and its temp job folders, but settings.json stays. Registering the same id again
 * with another folder moves its temp directory there. Each test calls TestApp.init first and uses
 * its own JUnit temp directory.
 */
package com.ellerel.sendtopacs.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.exception.ClientServiceException;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientServicesTest {

    @Test
    void removedClientLeavesNoTempFilesButKeepsSettings(@TempDir Path work) throws Exception {
        TestApp.init();
        ClientServices.setClient("C1", ObjectUtils.stringJson(Map.of("workingDir", work.toString())));
        // Settings are stored before removal, so the test can then check that settings.json
        // survives it.
        ClientServices.getClientSettings("C1").setStationSettings("{\"aet\":\"STATION1\"}");
        // The job file sits in a subfolder of SendToPACS/temp, and the test later checks that this
        // whole job folder is gone, not just the file.
        Path jobFile = Files.createDirectories(work.resolve("SendToPACS/temp/job")).resolve("a.dcm");
        Files.writeString(jobFile, "data");

        ClientServices.removeClient("C1");

        assertThrows(ClientServiceException.class, () -> ClientServices.getClient("C1"));
        assertFalse(Files.exists(jobFile.getParent()));
        assertTrue(Files.exists(work.resolve("SendToPACS/settings.json")));
    }

    @Test
    void setClientAgainWithAnotherFolderMovesTheClientThere(@TempDir Path work) throws Exception {
        TestApp.init();
        // The second call reuses id C2 with folder two, so the temp dir expected below comes from
        // the last call only.
        for (String dir : new String[] {"one", "two"}) {
            ClientServices.setClient("C2", ObjectUtils.stringJson(Map.of("workingDir", Files.createDirectories(work.resolve(dir)).toString())));
        }

        assertEquals(work.resolve("two/SendToPACS/temp"), ClientServices.getClientSettings("C2").getPrivateConfigData().getTempDir());
        // Clients live in static state shared across tests, so C2 is removed here, just as the
        // first test removes C1 itself.
        ClientServices.removeClient("C2");
    }
}
