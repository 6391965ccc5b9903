/*
 * Runs LicenseService against a local HTTP license server started once for the class. Each test
 * gets a fresh temporary folder for the license file through TestLicConfig. The tests check three
 * outcomes. A new folder gets a demo license written. A license with a data block is left
 * untouched and the service stays in demo. An activation the server refuses changes neither the
 * file nor the demo state.
 */
package com.ellerel.license.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.service.type.LicenseActivationData;
import com.ellerel.license.service.type.LicenseInfoData;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.licenseserver.LicenseServerStandIn;

class LicenseServiceTest {
    /**
     * Static because it is shared by all tests and managed by the BeforeAll and AfterAll methods.
     */
    private static HttpServer licServer;
    @TempDir
    Path dir;

    @BeforeAll
    static void startLicenseServer() throws IOException {
        // Port 0 lets the system choose a free port; newService reads the port actually bound from
        // the server address.
        licServer = LicenseServerStandIn.start(0);
    }

    @AfterAll
    static void stopLicenseServer() {
        licServer.stop(0);
    }

    private LicenseService newService() {
        // A new service per call, bound to this test's folder and the running server's URL.
        return new LicenseService(new TestLicConfig(dir, "http://127.0.0.1:" + licServer.getAddress().getPort()));
    }

    @Test
    void freshFolderRunsOnDemoLicense() throws IOException {
        LicenseService service = newService();
        // Constructing the service in an empty folder must leave a license file there that names
        // the software.
        assertTrue(Files.readString(service.getLicenseFilePath()).contains("<software>SendToPACS</software>"));
        assertTrue(service.isDemo());
        LicenseInfoData info = service.getInfo();
        assertTrue(info.isDemo());
        // The demo license allows one connection, shown as "1", and has an empty serial.
        assertEquals(1, info.getMaxConnection());
        assertEquals("1", info.getMaxConnectionName());
        assertEquals("", info.getSerial());
    }

    @Test
    void privateDataBlockIsRefusedAndKeepsDemo() throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license><software>SendToPACS</software>"
                + "<data>bm90IGEgbGljZW5zZQ==</data></license>";
        Files.writeString(dir.resolve("SendToPACS.lic"), xml);
        LicenseService service = newService();
        assertTrue(service.isDemo());
        // The file is compared as text, so the service must not rewrite a license it refuses to
        // load.
        assertEquals(xml, Files.readString(service.getLicenseFilePath()));
        // Even in demo, connecting client A is refused after this license was rejected.
        assertThrows(LicenseException.class, () -> service.connect("A"));
    }

    @Test
    void activationRefusedByServerLeavesLicenseAlone() throws IOException {
        LicenseService service = newService();
        String before = Files.readString(service.getLicenseFilePath());
        LicenseActivationData activation = new LicenseActivationData();
        activation.setSerial("ABCD-1234-EFGH");
        activation.setActivationCode("code");
        LicenseException e = assertThrows(LicenseException.class, () -> service.activateLicense(activation));
        // The server's 403 status must appear in the exception message.
        assertTrue(e.getMessage().contains("403"), e.getMessage());
        // The failed activation leaves the license file and the demo state as they were.
        assertEquals(before, Files.readString(service.getLicenseFilePath()));
        assertTrue(service.isDemo());
    }
}
