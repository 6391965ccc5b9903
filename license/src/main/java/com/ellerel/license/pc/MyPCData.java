package com.ellerel.license.pc;

import com.ellerel.license.pc.types.Virtual;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifiers of this machine that a license is bound to. Each getter returns "" when the value
 * cannot be read.
 */
public final class MyPCData {
    private static final Logger log = LoggerFactory.getLogger(MyPCData.class);
    public static final Virtual VIRTUAL_MACHINE = detectVirtual();

    private MyPCData() {
    }

    public static String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("Failed to read host name", e);
            return "";
        }
    }

    /**
     * Hash of the machine id (systemd or dbus), or of the host name where there is none, so the
     * value stays the same across runs on one machine.
     */
    public static String getPid() {
        String source = readFirstLine(Path.of("/etc/machine-id"));
        if (source.isEmpty()) {
            source = readFirstLine(Path.of("/var/lib/dbus/machine-id"));
        }
        if (source.isEmpty()) {
            source = getHost();
        }
        if (source.isEmpty()) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(hash, 0, 16);
        } catch (Exception e) {
            log.error("Failed to generate product ID", e);
            return "";
        }
    }

    private static String readFirstLine(Path path) {
        try {
            return Files.isReadable(path) ? Files.readAllLines(path).stream().findFirst().orElse("").trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static Virtual detectVirtual() {
        if (Files.exists(Path.of("/.dockerenv"))) {
            return Virtual.DOCKER;
        }
        try {
            Path cgroup = Path.of("/proc/1/cgroup");
            if (Files.isReadable(cgroup) && Files.readString(cgroup).toLowerCase(Locale.ROOT).contains("docker")) {
                return Virtual.DOCKER;
            }
        } catch (Exception e) {
            log.debug("Failed to read cgroup", e);
        }
        return Virtual.NONE;
    }
}
