package com.ellerel.sendtopacs.api;

import com.ellerel.utils.PathUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.licenseserver.LicenseServerStandIn;

/**
 * Makes the tests' working directory (target/test-app, see the surefire configuration) the
 * application directory: application.properties pointing at the licence server stand-in, and the
 * ffmpeg links. Done once per test run, before anything reads the configuration.
 */
public final class TestApp {
    private static HttpServer licenseServer;

    private TestApp() {
    }

    public static synchronized void init() throws IOException {
        if (licenseServer != null) {
            return;
        }
        licenseServer = LicenseServerStandIn.start(0);
        Path app = Paths.get("").toAbsolutePath();
        PathUtils.deleteDirectory(app.resolve("SendToPACS"), true);
        Files.writeString(app.resolve("application.properties"), "licUrl=http://127.0.0.1:"
                + licenseServer.getAddress().getPort() + "\nzip7Path=/usr/bin/7z\n");
        Files.createDirectories(app.resolve("ffmpeg"));
        for (String name : new String[] {"ffmpeg", "ffprobe"}) {
            Path link = app.resolve("ffmpeg").resolve(name + ".exe");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get("/usr/bin", name));
        }
    }
}
