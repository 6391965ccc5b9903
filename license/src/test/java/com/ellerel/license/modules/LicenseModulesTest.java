/*
 * Drives LicenseModules through parse, setDefault, connect, disconnect and isConnected, using a
 * module config that is rebuilt before each test. Module entries are maps with a string id. The
 * M3D entry also carries a, v and u strings, which the helper fills as count, validTo and
 * updateTo. The tests check which listed modules a parse keeps. They check that connect is capped
 * and refused on bad M3D data, and that a lower count on a later parse drops clients.
 */
package com.ellerel.license.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.config.Module3dConfigData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseModulesTest {
    private final LicenseModules modules = new LicenseModules();

    @BeforeEach
    void configure() {
        // A LinkedHashMap keeps the config in insertion order. Only REPORT, MOSAIC and M3D are
        // configured, so VET and 999 below are unknown to it.
        Map<Integer, BaseModuleConfigData> config = new LinkedHashMap<>();
        config.put(LicenseModules.REPORT, new BaseModuleConfigData(true));
        config.put(LicenseModules.MOSAIC, new BaseModuleConfigData(true));
        config.put(LicenseModules.M3D, new Module3dConfigData(true, "2021-05-18", 0));
        modules.setConfig(config);
    }

    private static Map<String, Object> module(int id) {
        return Map.of("id", String.valueOf(id));
    }

    private static Map<String, Object> m3d(String count, String validTo, String updateTo) {
        // 256 is the id string used for the M3D entry throughout these tests.
        return Map.of("id", "256", "a", count, "v", validTo, "u", updateTo);
    }

    @Test
    void parseKeepsListedConfiguredModulesAndDefaultKeepsReport() {
        // REPORT and M3D must survive this parse. MOSAIC must not, although it is both listed and
        // configured. VET and 999 must not either, since they are absent from the config.
        modules.parse(List.of(module(LicenseModules.REPORT), module(LicenseModules.MOSAIC), module(LicenseModules.VET),
                module(999), m3d("1", "", "")));
        assertTrue(modules.hasModule(LicenseModules.REPORT));
        assertTrue(modules.hasModule(LicenseModules.M3D));
        assertFalse(modules.hasModule(LicenseModules.MOSAIC));
        assertFalse(modules.hasModule(LicenseModules.VET));

        // A second parse replaces the earlier result instead of adding to it: REPORT, not listed
        // this time, is gone.
        modules.parse(List.of(m3d("1", "", "")));
        assertFalse(modules.hasModule(LicenseModules.REPORT));
        // After setDefault, getNames must give exactly Report.
        modules.setDefault();
        assertEquals("Report", modules.getNames());
        // A null list is accepted and leaves no modules at all.
        modules.parse(null);
        assertFalse(modules.hasModules());
    }

    @Test
    void module3dLimitsConnectionsAndTrimsLatestClients() throws InterruptedException {
        // With a count of 2, a and b fill both slots. Reconnecting a takes no extra slot, and c is
        // refused until a disconnects.
        modules.parse(List.of(m3d("2", "", "")));
        modules.connect(LicenseModules.M3D, "a");
        modules.connect(LicenseModules.M3D, "b");
        modules.connect(LicenseModules.M3D, "a");
        assertThrows(LicenseException.class, () -> modules.connect(LicenseModules.M3D, "c"));
        modules.disconnect(LicenseModules.M3D, "a");
        // The pause keeps c's connection time from tying with b's, so the trim below has a
        // definite order.
        Thread.sleep(5);
        modules.connect(LicenseModules.M3D, "c");

        // Lowering the count to 1 must drop the more recently connected c and keep b.
        modules.parse(List.of(m3d("1", "", "")));
        assertTrue(modules.isConnected(LicenseModules.M3D, "b"));
        assertFalse(modules.isConnected(LicenseModules.M3D, "c"));
    }

    @Test
    void module3dRefusesInvalidLicenseData() {
        // Each case alone must make connect fail. They are a count of 0, a v date long past, and a
        // u of 2020-01-01, earlier than the 2021-05-18 in the M3D config. data.toString() names
        // the failing case in the assertion message.
        for (Map<String, Object> data : List.of(m3d("0", "", ""), m3d("5", "2000-01-01", ""), m3d("5", "", "2020-01-01"))) {
            modules.parse(List.of(data));
            assertThrows(LicenseException.class, () -> modules.connect(LicenseModules.M3D, "a"), data.toString());
        }
    }
}
