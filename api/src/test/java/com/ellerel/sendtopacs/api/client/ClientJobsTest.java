/*
 * Runs the client file jobs end to end through ClientServices for client J8, on media files that
 * setUp builds with ffmpeg, dcmtk and 7z in a JUnit temp folder. setUp must finish before any
 * test. It links the external tools into the working directory, makes images, videos, a PDF, DICOM
 * files and archives, registers the client and records its temp dir. Many asserts use that temp
 * dir to tell job output from user files. Background jobs are awaited through done, which joins
 * the thread the call started and keys the completed files by id. All tests share the media
 * folder, so files one test adds, such as sub.zip or bad.avi, stay there for the others.
 */
package com.ellerel.sendtopacs.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.exception.ClientServiceException;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.ConvertStatus;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.ObjectUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file jobs as the API calls them, on media made here with ffmpeg and dcmtk.
 */
class ClientJobsTest {
    private static final String ID = "J8";
    @TempDir
    static Path work;
    private static Path media;
    private static Path temp;

    @BeforeAll
    static void setUp() throws Exception {
        TestApp.init();
        // Links gdcmconv and dciodvfy from /usr/bin under gdcm/ and verify/ with .exe names in the
        // working directory, the same layout TestApp uses for ffmpeg. Any old link is deleted
        // first because createSymbolicLink fails when the file already exists.
        for (String tool : new String[] {"gdcm/gdcmconv", "verify/dciodvfy"}) {
            Path link = Paths.get(tool + ".exe").toAbsolutePath();
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get("/usr/bin").resolve(Paths.get(tool).getFileName()));
        }
        // createDirectories returns the path of folder, so getParent gives media itself, and
        // folder stays as its subfolder for the folder scan.
        media = Files.createDirectories(work.resolve("media/folder")).getParent();
        // lavfi testsrc makes a synthetic 160x120 video at 25 frames per second. One frame gives a
        // still image, and -t 2 gives a two-second clip.
        String src = "testsrc=size=160x120:rate=25";
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-frames:v", "1", media + "/img.png");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-frames:v", "1", media + "/img.jpg");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-t", "2", media + "/vid.avi");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", media + "/vid.mp4");
        // an even length, so the encapsulated document needs no padding byte
        Files.writeString(media.resolve("doc.pdf"), "%PDF-1.4\n\n1 0 obj\n<< /Type /Catalog >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", src, "-frames:v", "1", media + "/img.bmp");
        // img2dcm wraps the JPEG into jpeg.dcm. The BMP input gives native.dcm, which is a second
        // DICOM input for the thumbnail test.
        run("img2dcm", media + "/img.jpg", media + "/jpeg.dcm");
        run("img2dcm", "-i", "BMP", media + "/img.bmp", media + "/native.dcm");
        run("pdf2dcm", media + "/doc.pdf", media + "/pdf.dcm");
        // The copies give the scan a DICOM file with no extension inside folder and one named
        // DICOMDIR, so type detection can't rely on the extension.
        Files.copy(media.resolve("jpeg.dcm"), media.resolve("folder/noext"));
        Files.copy(media.resolve("jpeg.dcm"), media.resolve("DICOMDIR"));
        // note.xyz has an extension the scan doesn't take. After the scan, the config lists XYZ
        // among the skipped extensions.
        Files.writeString(media.resolve("folder/note.xyz"), "text");
        // Each archive holds jpeg.dcm, so a scan finds two more copies of it, unpacked under the
        // client temp dir.
        run("7z", "a", "-tzip", media + "/arch.zip", media + "/img.png", media + "/jpeg.dcm");
        run("7z", "a", media + "/arch.7z", media + "/vid.avi", media + "/jpeg.dcm");
        // Registers J8 with the test folder as workingDir. The temp dir read back here is where
        // the jobs write their output.
        ClientServices.setClient(ID, ObjectUtils.stringJson(Map.of("workingDir", work.toString())));
        temp = ClientServices.getClientSettings(ID).getPrivateConfigData().getTempDir();
    }

    @AfterAll
    static void tearDown() {
        // Removes the client after all tests so that its registration ends with the class.
        ClientServices.removeClient(ID);
    }

    /**
     * stderr is merged into stdout and read in full before waitFor, so a tool with a lot of output
     * can't block on a full pipe. The exit code is ignored and only the text is returned.
     */
    private static String run(String... cmd) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    private static String file(String name) {
        return media.resolve(name).toString();
    }

    /**
     * Builds one file item as JSON with id, fileType and path, the shape that the job calls take
     * in their files lists.
     */
    private static String entry(String id, String type, String path) {
        return ObjectUtils.stringJson(Map.of("id", id, "fileType", type, "path", path));
    }

    private static String list(String... items) {
        return "[" + String.join(",", items) + "]";
    }

    /** Waits for the job thread that the call started. */
    private static <T extends FileData> Map<String, T> done(Function<ClientInfo, Thread> thread, List<T> files) throws InterruptedException {
        // Waits at most two minutes for the job thread. join returns quietly on timeout, so a slow
        // job shows up as missing map entries rather than a hang. Ids must be unique, because
        // toMap throws on a duplicate key.
        thread.apply(ClientServices.getClient(ID)).join(120_000);
        return files.stream().collect(Collectors.toMap(FileData::getId, item -> item));
    }

    private static String dump(String path) throws Exception {
        return run("dcmdump", "-q", path);
    }

    /**
     * Keys by file name and keeps the first type on duplicates, so the archive copies of a file
     * collapse into one entry.
     */
    private static Map<String, String> types(ScannedData data) {
        return data.getFiles().stream().collect(Collectors.toMap(FileData::getName, FileData::getFileType, (a, b) -> a));
    }

    @Test
    void scanTypesFilesFoldersAndArchivesAndGroupsDicomStudies() {
        ScannedData data = ClientServices.scanFiles(ID, ObjectUtils.stringJson(List.of(file("img.png"), file("vid.avi"),
                file("doc.pdf"), file("jpeg.dcm"), file("DICOMDIR"), file("folder"), file("arch.zip"), file("arch.7z"))));

        // Nine files give five names. img.png, vid.avi and jpeg.dcm appear again from the
        // archives, noext comes from folder, and DICOMDIR and note.xyz are not among the names.
        assertEquals(Map.of("img.png", "IMAGE", "vid.avi", "VIDEO", "doc.pdf", "PDF", "jpeg.dcm", "DICOM", "noext", "DICOM"), types(data));
        assertEquals(9, data.getFiles().size());
        // Exactly two copies of jpeg.dcm lie under temp, one from each archive, while the original
        // in media is outside temp.
        assertEquals(2, data.getFiles().stream().filter(item -> item.getPath().startsWith(temp.toString()) && item.getName().equals("jpeg.dcm")).count());
        // The original jpeg.dcm, noext and the two archive copies are all copies of one file and
        // form a single study of four files.
        assertEquals(1, data.getStudies().size());
        assertEquals(4, data.getStudies().get(0).getFileIds().size());
        // Every DICOM item reports the transfer syntax that img2dcm gave jpeg.dcm.
        assertTrue(data.getFiles().stream().filter(item -> "DICOM".equals(item.getFileType()))
                .allMatch(item -> "1.2.840.10008.1.2.4.50".equals(item.getTransferSyntax())));
        assertTrue(Config.getConfig().getSkipFileExt().contains("XYZ"));
    }

    @Test
    void scanUnzipsInJavaWithout7z() throws Exception {
        // Builds sub.zip in Java with one entry inside a sub folder, so the scan must unpack a
        // nested entry path.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(media.resolve("sub.zip")))) {
            zip.putNextEntry(new ZipEntry("sub/in.jpg"));
            zip.write(Files.readAllBytes(media.resolve("img.jpg")));
        }
        Path zip7 = Config.getConfig().getZip7Path();
        // Points zip7Path at a missing binary for this test only. The finally block restores it
        // because every test shares Config.
        Config.getConfig().setZip7Path(Paths.get("/missing/7z"));
        try {
            ScannedData data = ClientServices.scanFiles(ID, ObjectUtils.stringJson(List.of(file("arch.zip"), file("arch.7z"), file("sub.zip"))));
            // Without 7z both zips still yield their files, but arch.7z is not unpacked, so
            // vid.avi is missing, while jpeg.dcm still comes from arch.zip.
            assertEquals(Map.of("img.png", "IMAGE", "jpeg.dcm", "DICOM", "in.jpg", "IMAGE"), types(data));
        } finally {
            Config.getConfig().setZip7Path(zip7);
        }
    }

    @Test
    void convertMakesBaselineJpegAndRequestedVideoStream() throws Exception {
        // bad.avi is 2000 zero bytes, a video that can't be converted, so the job must report it
        // as failed.
        Files.write(media.resolve("bad.avi"), new byte[2000]);
        JobStatus<FileDataExt> status = ClientServices.convert(ID, "{\"transferSyntax\":\"1.2.840.10008.1.2.4.100\",\"files\":"
                + list(entry("i", "IMAGE", file("img.png")), entry("v", "VIDEO", file("vid.avi")), entry("b", "VIDEO", file("bad.avi")),
                        entry("p", "PDF", file("doc.pdf"))) + "}");
        Map<String, FileDataExt> files = done(ClientInfo::getConvertThread, status.getCompletedFiles());

        // Four items are processed but only two complete. The first failure is bad.avi, and the
        // PDF gives no converted file.
        assertEquals(4, status.getProcessed());
        assertEquals("b", status.getFailedFiles().get(0).getId());
        assertEquals(2, files.size());
        byte[] jpeg = Files.readAllBytes(Paths.get(files.get("i").getPath()));
        // ISO-8859-1 maps each byte to one char, so the JPEG start marker FFD8 and the baseline
        // SOF0 marker FFC0 can be searched for as text.
        assertTrue(new String(jpeg, StandardCharsets.ISO_8859_1).startsWith("\u00ff\u00d8") && new String(jpeg, StandardCharsets.ISO_8859_1).contains("\u00ff\u00c0"));
        // The video becomes a .ts file under temp that carries the requested transfer syntax, and
        // ffprobe finds an MPEG-2 Main profile stream in it.
        assertTrue(files.get("v").getPath().startsWith(temp.toString()) && files.get("v").getPath().endsWith(".ts"));
        assertEquals("1.2.840.10008.1.2.4.100", files.get("v").getTransferSyntax());
        assertTrue(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,profile", files.get("v").getPath()).contains("codec_name=mpeg2video\nprofile=Main"));
    }

    @Test
    void toDicomWrapsImageVideoAndPdfInOneSeriesWithDemoMarks() throws Exception {
        var status = ClientServices.toDicom(ID, "{\"charset\":\"ISO_IR 100\",\"modality\":\"OT\",\"patientId\":\"P1\",\"patientName\":{\"familyName\":\"Doe\"},"
                + "\"studyId\":\"S1\",\"studyDescription\":\"Knee\",\"files\":" + list(entry("v", "VIDEO", file("vid.mp4")),
                        entry("i", "IMAGE", file("img.jpg")), entry("p", "PDF", file("doc.pdf"))) + "}");
        var files = done(ClientInfo::getConvertDicomThread, status.getCompletedFiles());

        assertEquals(3, files.size());
        assertEquals(3, status.getProcessed());
        String image = dump(files.get("i").getPath());
        for (String name : new String[] {"i", "v", "p"}) {
            String tags = dump(files.get(name).getPath());
            assertTrue(files.get(name).getPath().startsWith(temp.toString()));
            // Under the demo licence, the patient name, study id and study description are
            // replaced by fixed marks, while the given patient id P1 is kept.
            assertTrue(tags.contains("(0010,0010) PN [SendToPACS]") && tags.contains("(0020,0010) SH [DEMO]")
                    && tags.contains("(0008,1030) LO [SendToPACS DEMO]") && tags.contains("(0010,0020) LO [P1]"), tags);
            // Study and series UIDs on every output equal those of the image, so all three files
            // share one study and one series.
            for (String uid : new String[] {"(0020,000d)", "(0020,000e)"}) {
                assertEquals(image.lines().filter(line -> line.startsWith(uid)).findFirst(), tags.lines().filter(line -> line.startsWith(uid)).findFirst());
            }
        }
        assertTrue(image.contains("=JPEGBaseline"));
        assertTrue(dump(files.get("v").getPath()).contains("=MPEG4"));
        assertTrue(dump(files.get("p").getPath()).contains("=EncapsulatedPDFStorage"));
    }

    @Test
    void dicomUpdateWritesChangedTagsWithDemoMarks() throws Exception {
        // The studiesTags entry refers to file d by id and sets patient, accession and study
        // values for it.
        var status = ClientServices.dicomUpdate(ID, "{\"files\":" + list(entry("d", "DICOM", file("jpeg.dcm"))) + ",\"studiesTags\":[{\"fileIds\":[\"d\"],"
                + "\"patientId\":\"NEW\",\"patientName\":{\"familyName\":\"Roe\",\"givenName\":\"Ann\"},\"accessionNumber\":\"A7\",\"studyId\":\"X\"}]}");
        String tags = dump(done(ClientInfo::getDicomUpdateThread, status.getCompletedFiles()).get("d").getPath());

        // Under demo the family name becomes SendToPACS while the given name Ann is kept, and the
        // study id and description get the demo marks.
        assertTrue(tags.contains("(0010,0020) LO [NEW]") && tags.contains("(0008,0050) SH [A7]") && tags.contains("(0010,0010) PN [SendToPACS^Ann]")
                && tags.contains("(0020,0010) SH [DEMO]") && tags.contains("(0008,1030) LO [SendToPACS DEMO]"), tags);
        // The new values go into a copy, and the source jpeg.dcm keeps its old patient id.
        assertFalse(dump(file("jpeg.dcm")).contains("[NEW]"));
    }

    @Test
    void failureMessageStaysWithTheThreadThatSetIt() throws Exception {
        // The enum constant is shared, yet the message set on this thread must outlive another
        // thread setting its own, so each thread keeps a separate message.
        ConvertStatus.CONVERT_FAILED.setMessage("first");
        Thread other = new Thread(() -> ConvertStatus.CONVERT_FAILED.setMessage("second"));
        other.start();
        other.join();

        assertEquals("first", ConvertStatus.CONVERT_FAILED.getMessage());
    }

    @Test
    void decompressWritesUncompressedCopyAndSkipsPdfAndVideo() throws Exception {
        // The third item points at jpeg.dcm again but declares its own transfer syntax, and that
        // declared value makes the job skip it as video.
        var status = ClientServices.decompress(ID, list(entry("d", "DICOM", file("jpeg.dcm")), entry("p", "DICOM", file("pdf.dcm")),
                "{\"id\":\"v\",\"fileType\":\"DICOM\",\"path\":\"" + file("jpeg.dcm") + "\",\"transferSyntax\":\"1.2.840.10008.1.2.4.102\"}"));
        var files = done(ClientInfo::getDecompressThread, status.getCompletedFiles());

        // All three are processed but only d completes, and neither the skipped PDF nor the video
        // counts as a failure.
        assertEquals(3, status.getProcessed());
        assertEquals(List.of("d"), List.copyOf(files.keySet()));
        assertTrue(status.getFailedFiles().isEmpty());
        // The copy gets explicit little endian, which dcmdump also reports by name.
        assertEquals("1.2.840.10008.1.2.1", files.get("d").getTransferSyntax());
        assertTrue(dump(files.get("d").getPath()).contains("=LittleEndianExplicit"));
    }

    @Test
    void thumbnailPreviewsImageVideoAndDicom() throws Exception {
        // Every input type, including both DICOM files, gives a JPEG preview in temp at the source
        // width of 160.
        for (String item : new String[] {entry("i", "IMAGE", file("img.png")), entry("v", "VIDEO", file("vid.avi")), entry("d", "DICOM", file("jpeg.dcm")),
                entry("n", "DICOM", file("native.dcm"))}) {
            FileDataExt image = ClientServices.thumbnail(ID, item);
            assertEquals("IMAGE", image.getFileType());
            assertTrue(image.getPath().startsWith(temp.toString()));
            assertTrue(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width", image.getPath()).contains("codec_name=mjpeg\nwidth=160"));
        }
    }

    @Test
    void pixelDataWritesEmbeddedJpegAndPdfByteForByte() throws Exception {
        // dcmdump +W writes the pixel data of jpeg.dcm into temp as jpeg.dcm.1.raw, the reference
        // that the extracted image is compared with byte for byte.
        run("dcmdump", "-q", "+W", temp.toString(), file("jpeg.dcm"));
        FileDataExt jpeg = ClientServices.pixelData(ID, entry("d", "DICOM", file("jpeg.dcm")));
        FileDataExt pdf = ClientServices.pixelData(ID, entry("p", "DICOM", file("pdf.dcm")));

        assertEquals("IMAGE", jpeg.getFileType());
        assertArrayEquals(Files.readAllBytes(temp.resolve("jpeg.dcm.1.raw")), Files.readAllBytes(Paths.get(jpeg.getPath())));
        // For the encapsulated PDF, the extracted file equals the original doc.pdf byte for byte.
        assertEquals("PDF", pdf.getFileType());
        assertArrayEquals(Files.readAllBytes(media.resolve("doc.pdf")), Files.readAllBytes(Paths.get(pdf.getPath())));
    }

    @Test
    void readTagsAddsVerifierFindingsAndMediaInfoIsFfprobeJson() {
        // The tag text holds the dump lines plus an SCImage line that the verifier adds.
        String tags = ClientServices.readTags(ID, entry("d", "DICOM", file("jpeg.dcm"))).getAttributes();
        assertTrue(tags.contains("(0002,0010) UI [1.2.840.10008.1.2.4.50]") && tags.contains("\nSCImage\n"), tags);

        // Media info is raw ffprobe JSON, for videos and images alike.
        assertTrue(ClientServices.readMediaInfo(ID, entry("v", "VIDEO", file("vid.avi"))).getRawInfo().contains("\"codec_name\": \"mpeg4\""));
        assertTrue(ClientServices.readMediaInfo(ID, entry("i", "IMAGE", file("img.png"))).getRawInfo().contains("\"codec_name\": \"png\""));
    }

    @Test
    void cleanupRemovesTempFilesOnlyAndKeepsUserFiles() throws Exception {
        // cleanFiles gets a file in a job subfolder of temp, a user file in media, a sibling of
        // temp whose name starts with temp's name, and temp itself.
        Path job = Files.createDirectories(temp.resolve("job")).resolve("a.jpg");
        Files.writeString(job, "x");
        Files.writeString(temp.resolve("b.jpg"), "x");
        Path beside = Files.writeString(temp.resolveSibling(temp.getFileName() + ".notes"), "x");
        ClientServices.cleanFiles(ID, ObjectUtils.stringJson(List.of(job.toString(), file("img.png"), beside.toString(), temp.toString())));

        // Only the job subfolder goes. The sibling survives, which shows that a shared name prefix
        // alone does not count as being inside temp.
        assertFalse(Files.exists(job.getParent()));
        assertTrue(Files.exists(temp.resolve("b.jpg")) && Files.exists(media.resolve("img.png")) && Files.exists(beside));
        // cleanTemp empties temp but keeps the folder itself.
        ClientServices.cleanTemp(ID);
        assertTrue(Files.isDirectory(temp) && !Files.exists(temp.resolve("b.jpg")));
    }

    @Test
    void tempPathsGoToTheJobFolderOrBesideATempFile() {
        Path jobDir = temp.resolve("job2");
        // img.png lies outside temp, so the path goes into jobDir, which getTempPath creates, with
        // the new jpg extension.
        Path outside = Utils.getTempPathNewExt(temp, jobDir, media.resolve("img.png"), "jpg");
        // A path already inside temp stays in its folder, and the prefix plus five random
        // characters go before the extension. For example a.dcm becomes a.dec, then five
        // characters, then .dcm.
        Path inside = Utils.getTempPath(temp, jobDir, temp.resolve("x/a.dcm"), ".dec");

        assertTrue(Files.isDirectory(jobDir) && outside.getParent().equals(jobDir) && outside.toString().endsWith(".jpg"));
        assertEquals(temp.resolve("x"), inside.getParent());
        assertTrue(inside.getFileName().toString().matches("a\\.dec\\w{5}\\.dcm"));
    }

    @Test
    void folderMonitorIsRefusedOnDemoLicence() {
        // A watcher is set up on media, yet under the demo licence the status call throws with a
        // fixed message.
        ClientServices.getClientSettings(ID).setWatcherSettings("{\"id\":\"W1\",\"directory\":\"" + media + "\"}");

        assertEquals("Monitor not active", assertThrows(ClientServiceException.class, () -> ClientServices.monitorStatus(ID)).getMessage());
    }
}
