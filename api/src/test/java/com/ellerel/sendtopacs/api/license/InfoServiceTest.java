/*
 * Checks the demo licence through the static InfoService. The same id can connect again, a second
 * id is refused while one is connected, and the connected count stays 1. After the first
 * disconnects, the second can connect.
 */
package com.ellerel.sendtopacs.api.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.sendtopacs.api.TestApp;

import org.junit.jupiter.api.Test;

class InfoServiceTest {

    @Test
    void demoLicenceConnectsOneClientAtATime() throws Exception {
        TestApp.init();
        assertEquals("L1", InfoService.connectLicense("L1"));
        assertEquals("L1", InfoService.connectLicense("L1"));
        assertThrows(RuntimeException.class, () -> InfoService.connectLicense("L2"));
        assertEquals(1, InfoService.about().getConnected());

        InfoService.disconnectLicense("L1");
        assertFalse(InfoService.isConnected("L1"));
        assertEquals("L2", InfoService.connectLicense("L2"));
        InfoService.disconnectLicense("L2");
    }
}
