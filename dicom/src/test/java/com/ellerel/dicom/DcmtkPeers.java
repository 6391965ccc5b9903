package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts dcmtk peers on free 127.0.0.1 ports for the network tests, and makes their DICOM input
 * with dcmtk's tools. api's tests use it through this module's test jar.
 */
public final class DcmtkPeers {
    private DcmtkPeers() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a peer whose last argument is its port, and waits until the port takes connections.
     */
    public static Process start(Path dir, String... command) throws IOException, InterruptedException {
        int port = Integer.parseInt(command[command.length - 1]);
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(command[0] + ".log").toFile()).start();
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        stop(process);
        throw new IllegalStateException(command[0] + " does not listen on " + port);
    }

    public static void stop(Process process) throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Runs a dcmtk tool in dir; fails unless it exits with 0.
     */
    public static void run(Path dir, String... command) throws IOException, InterruptedException {
        Path log = dir.resolve("tools.log");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(Redirect.appendTo(log.toFile())).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + Files.readString(log));
        }
    }

    /**
     * Writes the file out from dcmdump text with dump2dcm and its options.
     */
    public static Path dump2dcm(Path out, String dump, String... options) throws IOException, InterruptedException {
        Path text = Files.writeString(out.resolveSibling(out.getFileName() + ".dump"), dump);
        List<String> command = new ArrayList<>(List.of("dump2dcm"));
        command.addAll(Arrays.asList(options));
        command.addAll(List.of(text.toString(), out.toString()));
        run(out.getParent(), command.toArray(new String[0]));
        return out;
    }

    /**
     * Makes a 120x100 picture in the ImageIO format ("bmp" or "jpg") and converts it with img2dcm
     * (native pixel data from a BMP, JPEG Baseline from a JPEG).
     */
    public static Path img2dcm(Path dir, String format) throws IOException, InterruptedException {
        BufferedImage image = new BufferedImage(120, 100, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 120; x++) {
                image.setRGB(x, y, x * 2 << 16 | y * 2 << 8 | (x + y));
            }
        }
        Path picture = dir.resolve("picture." + format);
        ImageIO.write(image, format, picture.toFile());
        Path out = dir.resolve(format + ".dcm");
        run(dir, "img2dcm", "-i", "bmp".equals(format) ? "BMP" : "JPEG", picture.toString(), out.toString());
        return out;
    }

    static ConnectionConfig config(String remoteAET, int port) {
        ConnectionConfig config = new ConnectionConfig();
        config.setLocalAET("TESTSCU");
        config.setRemoteAET(remoteAET);
        config.setRemoteHost("127.0.0.1");
        config.setRemotePort(port);
        return config;
    }
}
