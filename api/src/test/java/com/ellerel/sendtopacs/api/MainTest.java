/*
 * Starts the HTTP API once on a port the OS chooses, then drives it with real POST requests and
 * checks status codes and bodies as a client would see them. Both tests share the class-level
 * server, so start must finish before any request and stop runs after the last one. The first test
 * removes the client it creates, so the second test sees no client left behind.
 */
package com.ellerel.sendtopacs.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.utils.ObjectUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the API as a client does, on a started server.
 */
class MainTest {
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        TestApp.init();
        // TestApp.init runs first so that the application directory and its licence server are
        // ready before the server starts. Port 0 lets the OS pick a free port, and post reads that
        // port back, so no port is fixed in the tests.
        server = Main.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        // Each call builds a new HttpClient and sends the body as given, so an empty string posts
        // an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void clientSetUpSettingsAndRemoval(@TempDir Path work) throws Exception {
        assertEquals(200, post("/client/setClient?clientId=M1", ObjectUtils.stringJson(Map.of("workingDir", work.toString()))).statusCode());

        HttpResponse<String> info = post("/client/getClientInfoData?clientId=M1", "");
        assertEquals(200, info.statusCode());
        Map<String, Object> data = ObjectUtils.parseJsonMap(info.body());
        // The returned workingDir is the given directory with a SendToPACS folder added, not the
        // directory itself.
        assertEquals(work.resolve("SendToPACS").toString(), data.get("workingDir"));
        assertTrue(((List<?>) data.get("supportImageFileExt")).contains("JPG"));
        assertEquals(5, ((List<?>) data.get("supportVideoTs")).size());
        assertEquals(true, ((Map<?, ?>) data.get("about")).get("demo"));

        // A port of 70000 is above the TCP maximum of 65535, so the settings call is refused with
        // 400 and a message that names the value.
        HttpResponse<String> badPort = post("/settings/setPacsSettings?clientId=M1",
                "{\"id\":\"P1\",\"aet\":\"PACS\",\"address\":\"127.0.0.1\",\"port\":70000}");
        assertEquals(400, badPort.statusCode());
        assertEquals("Invalid port value:70000", badPort.body());

        // After removal, a call with the same clientId gets 400 and a fixed message, and that is
        // how the removal is checked.
        assertEquals(200, post("/client/removeClient?clientId=M1", "").statusCode());
        HttpResponse<String> removed = post("/settings/getStationSettings?clientId=M1", "");
        assertEquals(400, removed.statusCode());
        assertEquals("Client not fount", removed.body());
    }

    @Test
    void demoLicenceAndRefusedActivation() throws Exception {
        // With no licence registered, about reports demo mode and one allowed connection.
        Map<String, Object> about = ObjectUtils.parseJsonMap(post("/license/about", "").body());
        assertEquals(true, about.get("demo"));
        assertEquals(1, about.get("maxConnection"));

        // Activation is refused with 400 and a non-empty reason, and isDemo still returns the text
        // true afterwards.
        HttpResponse<String> activation = post("/license/registerLicense", "{\"serial\":\"123\",\"registerTo\":\"Clinic\"}");
        assertEquals(400, activation.statusCode());
        assertFalse(activation.body().isEmpty());
        assertEquals("true", post("/license/isDemo", "").body());
    }
}
