/*
 * Tests StationSettings for a client S1 that is set before and removed after every test, each time
 * in a fresh temp working directory. Station, PACS, worklist and watcher settings are written as
 * JSON strings and read back. A refused write throws SettingsException naming the field and value,
 * and each test then checks that the earlier stored state is unchanged.
 */
package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.exception.SettingsException;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.ObjectUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and saving a client's station settings.
 */
class StationSettingsTest {
    /**
     * Taken from ClientServices right after setClient, so this is the settings object of the live
     * client S1.
     */
    private StationSettings settings;

    @BeforeEach
    void setClient(@TempDir Path work) throws Exception {
        TestApp.init();
        ClientServices.setClient("S1", ObjectUtils.stringJson(Map.of("workingDir", work.toString())));
        settings = ClientServices.getClientSettings("S1");
    }

    @AfterEach
    void removeClient() {
        ClientServices.removeClient("S1");
    }

    private static String device(String id, String aet, int port) {
        return "{\"id\":\"" + id + "\",\"aet\":\"" + aet + "\",\"address\":\"127.0.0.1\",\"port\":" + port + "}";
    }

    @Test
    void stationSavedAndLongAetRefused() {
        settings.setStationSettings("{\"aet\":\"STATION1\",\"videoTs\":\"1.2.840.10008.1.2.4.102\","
                + "\"sopClass\":[{\"name\":\"VL\",\"sopClass\":\"1.2.3\",\"fileExt\":\"JPG\",\"defaultForAll\":true},"
                + "{\"name\":\"SC\",\"sopClass\":\"1.2.4\",\"fileExt\":\"*\"}]}");
        // A new StationSettings given only the same private config reads the station back, so the
        // check does not depend on the object that was written to.
        StationSettings saved = new StationSettings();
        saved.setPrivateConfigData(settings.getPrivateConfigData());
        assertEquals("STATION1", saved.getStationSettings().getAet());
        assertEquals("1.2.840.10008.1.2.4.102", saved.getStationSettings().getVideoTs());
        // only a wildcard item may be the default SOP class
        List<SOPClassData> sopClass = saved.getStationSettings().getSopClass();
        // The JPG item asked for defaultForAll but is stored as false, and the * item becomes the
        // default instead.
        assertFalse(sopClass.get(0).isDefaultForAll());
        assertTrue(sopClass.get(1).isDefaultForAll());
        // Extension lookup ignores case: jpg finds the SOP class of the JPG entry.
        assertEquals("1.2.3", saved.getSopClass("jpg"));

        SettingsException e = assertThrows(SettingsException.class, () -> settings.setStationSettings("{\"aet\":\"ABCDEFGHIJKLMNOPQ\"}"));
        assertEquals("Invalid AEtitle value:ABCDEFGHIJKLMNOPQ", e.getMessage());
        // The 17-character AET exceeds the 16-character DICOM AE limit, and the rejected write
        // leaves STATION1 in place.
        assertEquals("STATION1", settings.getStationSettings().getAet());
    }

    @Test
    void pacsDevicesUpdatedByIdAndBadPortRefused() {
        settings.setPacsSettings(device("P1", "PACS1", 104));
        // Device ids match regardless of case, so p1 replaces P1 instead of adding a second
        // device.
        settings.setPacsSettings(device("p1", "PACS2", 11112));
        assertEquals(1, settings.getPacsSettings().size());
        assertEquals("PACS2", settings.getPacsDevice("P1").getAet());

        SettingsException e = assertThrows(SettingsException.class,
                () -> settings.setPacsSettingsAll("[" + device("P2", "A", 104) + "," + device("P3", "B", 70000) + "]"));
        assertEquals("Invalid port value:70000", e.getMessage());
        assertEquals(1, settings.getPacsSettings().size());
        assertThrows(SettingsException.class, () -> settings.getPacsDevice("P2"));
    }

    @Test
    void worklistRootModelDefaultsAndUnknownCharsetRefused() {
        settings.setWorklistSettings("{\"id\":\"W1\",\"aet\":\"MWL\",\"address\":\"127.0.0.1\",\"port\":104,"
                + "\"rootModel\":\"OTHER\",\"modelLevel\":\"STUDY\"}");
        WorklistDeviceData device = settings.getWorklistDevice("W1");
        assertEquals("WORKLIST", device.getRootModel());
        assertEquals("STUDY", device.getModelLevel());
        assertEquals("ISO_IR 100", device.getCharset());

        SettingsException e = assertThrows(SettingsException.class, () -> settings.setWorklistSettings(
                "{\"id\":\"W2\",\"aet\":\"MWL\",\"address\":\"127.0.0.1\",\"port\":104,\"charset\":\"UTF-8\"}"));
        assertEquals("Invalid charset value:UTF-8", e.getMessage());
        // W2 was refused, so only W1 remains.
        assertEquals(1, settings.getWorklistSettings().size());
    }

    @Test
    void watchersSetAndRemoved(@TempDir Path dir) {
        settings.setWatcherSettings(ObjectUtils.stringJson(Map.of("id", "D1", "directory", dir.toString())));
        assertEquals(dir.toString(), settings.getWatcherSettings().get(0).getDirectory());
        // An id matching D1 without regard to case, given an empty directory, removes that
        // watcher.
        settings.setWatcherSettings("{\"id\":\"d1\",\"directory\":\"\"}");
        assertTrue(settings.getWatcherSettings().isEmpty());
        // A watcher without an id is refused.
        assertThrows(SettingsException.class, () -> settings.setWatcherSettings("{\"directory\":\"/tmp\"}"));
    }
}
