/*
 * Exercises ClientServices.worklist against three kinds of device saved under client WL: a dcmtk
 * wlmscpfs fed with dump2dcm files, a dcmqrscp archive filled by storescu, and an HTTP worklist
 * server on an ephemeral port. Each integration test starts its peer, saves the device, and
 * queries by deviceId with optional name, ID and wildcard flags. It stops the peer in finally. The
 * last test calls WorklistService directly to check wildcard building, the basic patient key and
 * XML parsing. The client is set once for the class and removed after all tests.
 */
package com.ellerel.sendtopacs.api.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.DcmtkPeers;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.TestApp;
import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.types.WorklistDataExt;
import com.ellerel.sendtopacs.api.exception.SettingsException;
import com.ellerel.sendtopacs.api.exception.WorklistException;
import com.ellerel.utils.ObjectUtils;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.worklistserver.WorklistServer;

/**
 * The worklist as the API calls it: DICOM modality worklist (wlmscpfs), query/retrieve root models
 * (dcmqrscp) and a web worklist (the worklist server stand-in); then the rules they rest on.
 */
class WorklistServiceTest {
    private static final String CLIENT = "WL";
    @TempDir
    static Path dir;

    @BeforeAll
    static void client() throws Exception {
        TestApp.init();
        ClientServices.setClient(CLIENT, ObjectUtils.stringJson(Map.of("workingDir", dir.toString())));
    }

    @AfterAll
    static void removeClient() {
        ClientServices.removeClient(CLIENT);
    }

    /**
     * Each test saves its device under its own id and queries only that id, so devices left by
     * other tests do not affect results.
     */
    private static void device(String id, String aet, String address, int port) {
        ClientServices.getClientSettings(CLIENT).setWorklistSettings(ObjectUtils.stringJson(
                Map.of("id", id, "aet", aet, "address", address, "port", port)));
    }

    private static List<Map<String, Object>> worklist(String json) {
        return ClientServices.worklist(CLIENT, json);
    }

    /**
     * Sorted patient IDs make the assertions independent of the order in which a peer returns its
     * items.
     */
    private static List<Object> ids(List<Map<String, Object>> items) {
        return items.stream().map(item -> item.get("patientID")).sorted().collect(Collectors.toList());
    }

    /**
     * Builds dcmdump-style text for one worklist item with one scheduled step, modality CT at
     * STATION1. The study UID uses id.substring(3), so ids must be at least three characters long:
     * PID1 gives 2.25.1.
     */
    private static String mwlItem(String name, String id, String sex) {
        return String.join("\n", "(0008,0050) SH [ACC" + id + "]", "(0010,0010) PN [" + name + "]", "(0010,0020) LO [" + id + "]",
                "(0010,0040) CS [" + sex + "]", "(0020,000d) UI [2.25." + id.substring(3) + "]", "(0032,1060) LO [Chest CT]", "(0040,1001) SH [RP" + id + "]",
                "(0040,0100) SQ (Sequence with undefined length)", "(fffe,e000) na (Item with undefined length)",
                "(0008,0060) CS [CT]", "(0040,0001) AE [STATION1]", "(0040,0002) DA [20240101]", "(0040,0003) TM [1015]", "(0040,0007) LO [Scan]", "(0040,0009) SH [SPS" + id + "]",
                "(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)", "");
    }

    @Test
    void modalityWorklistIsValidatedAndNarrowedByName() throws Exception {
        Path wlm = Files.createDirectories(dir.resolve("mwl/WLM"));
        DcmtkPeers.dump2dcm(wlm.resolve("1.wl"), mwlItem("Doe^Jane", "PID1", "F"), "+te");
        // Sex X is outside M, F and O, yet this item is still returned, carrying an error list
        // instead of being dropped.
        DcmtkPeers.dump2dcm(wlm.resolve("2.wl"), mwlItem("Smith^Anna", "PID2", "X"), "+te");
        // wlmscpfs expects a lockfile in each AE folder under its data path, and the folder name
        // WLM is the AE title the device below uses.
        Files.createFile(wlm.resolve("lockfile"));
        int port = DcmtkPeers.freePort();
        Process scp = DcmtkPeers.start(wlm.getParent(), "wlmscpfs", "-dfp", wlm.getParent().toString(), String.valueOf(port));
        try {
            device("W1", "WLM", "127.0.0.1", port);
            List<Map<String, Object>> all = worklist("{\"deviceId\":\"W1\"}");
            assertEquals(List.of("PID1", "PID2"), ids(all));
            Map<String, Object> jane = all.stream().filter(item -> "PID1".equals(item.get("patientID"))).findFirst().get();
            // Person names come back split into a map, and the DICOM date 20240101 comes back as
            // 2024-01-01.
            assertEquals(Map.of("familyName", "Doe", "givenName", "Jane"), jane.get("patientName"));
            assertEquals("ACCPID1", jane.get("studyAccessionNumber"));
            assertEquals("RPPID1", jane.get("requestedProcedureID"));
            Map<?, ?> step = (Map<?, ?>) ((List<?>) jane.get("scheduledProcedureStepSequence")).get(0);
            assertEquals(List.of("SPSPID1", "CT", "2024-01-01"), List.of(step.get("scheduledProcedureStepID"),
                    step.get("modality"), step.get("scheduledProcedureStepStartDate")));
            assertNull(jane.get("errors"));
            Map<String, Object> anna = all.stream().filter(item -> "PID2".equals(item.get("patientID"))).findFirst().get();
            assertEquals(List.of("Bad Patient Sex: available options=[M, F, O], but value='X'"), anna.get("errors"));

            // With the wildcard flag, Doe J matches only Doe^Jane, so PID2 is filtered out.
            assertEquals(List.of("PID1"), ids(worklist("{\"deviceId\":\"W1\",\"patientName\":\"Doe J\",\"patientNameWildCard\":true}")));
            // An unknown device id raises SettingsException rather than returning an empty list.
            assertThrows(SettingsException.class, () -> worklist("{\"deviceId\":\"NONE\"}"));
        } finally {
            DcmtkPeers.stop(scp);
        }
    }

    /**
     * Writes a Secondary Capture instance: n=1 gives SOP UID 2.25.301 and series 2.25.201, while
     * study=1 gives study 2.25.101. Instances 1 and 2 share patient PID1 but differ in study, so
     * PID1 has two studies in the archive.
     */
    private static Path instance(int n, String patient, int study) throws Exception {
        return DcmtkPeers.dump2dcm(dir.resolve(n + ".dcm"), String.join("\n", "(0008,0016) UI =SecondaryCaptureImageStorage",
                "(0008,0018) UI [2.25.30" + n + "]", "(0010,0010) PN [Patient^" + patient + "]", "(0010,0020) LO [" + patient + "]",
                "(0020,000d) UI [2.25.10" + study + "]", "(0020,000e) UI [2.25.20" + n + "]", ""), "+te");
    }

    @Test
    void rootModelsGiveOneItemPerPatient() throws Exception {
        Path storage = Files.createDirectory(dir.resolve("storage"));
        int port = DcmtkPeers.freePort();
        // The config gives dcmqrscp one AE, QRSCP, storing in the storage folder, and ANY as its
        // peer list, so storescu and the client can connect without host table entries.
        Path cfg = Files.writeString(dir.resolve("dcmqrscp.cfg"), String.join("\n", "NetworkTCPPort = " + port,
                "MaxPDUSize = 16384", "MaxAssociations = 16", "HostTable BEGIN", "HostTable END", "VendorTable BEGIN",
                "VendorTable END", "AETable BEGIN", "QRSCP " + storage + " RW (100, 1024mb) ANY", "AETable END", ""));
        Process scp = DcmtkPeers.start(dir, "dcmqrscp", "+xy", "-c", cfg.toString(), String.valueOf(port));
        try {
            // two studies of PID1
            DcmtkPeers.run(dir, "storescu", "-xy", "-aec", "QRSCP", "127.0.0.1", String.valueOf(port),
                    instance(1, "PID1", 1).toString(), instance(2, "PID1", 2).toString(), instance(3, "PID2", 3).toString());
            device("Q1", "QRSCP", "127.0.0.1", port);
            // Every root model must fold the two PID1 studies into one item, so each yields
            // exactly PID1 and PID2.
            for (String model : List.of("STUDY", "PATIENT", "PATIENT_STUDY")) {
                assertEquals(List.of("PID1", "PID2"), ids(worklist("{\"deviceId\":\"Q1\",\"rootModel\":\"" + model + "\"}")), model);
            }
            // patientID D2 with the wildcard flag becomes *D2*, as setWildcard turns 123 into
            // *123*, so it matches PID2 but not PID1.
            assertEquals(List.of("PID2"), ids(worklist("{\"deviceId\":\"Q1\",\"rootModel\":\"STUDY\",\"patientID\":\"D2\",\"patientIdWildCard\":true}")));
        } finally {
            DcmtkPeers.stop(scp);
        }
    }

    @Test
    void webWorklistAnswersTheQuery() throws Exception {
        HttpServer server = WorklistServer.start(0);
        try {
            // For the web device, the address field carries the whole URL prefix ending in query=,
            // with the running server's real port built into it.
            device("H1", "WEB", "http://127.0.0.1:" + server.getAddress().getPort() + "/worklist?query=", 80);
            // The lowercase, partial name doe ja with the wildcard flag is expected to match
            // exactly one patient, Doe^Jane.
            List<Map<String, Object>> items = worklist("{\"deviceId\":\"H1\",\"patientName\":\"doe ja\",\"patientNameWildCard\":true}");
            assertEquals(1, items.size());
            Map<String, Object> jane = items.get(0);
            assertEquals(List.of("WEB002", Map.of("familyName", "Doe", "givenName", "Jane"), "1982-06-15", "F"), List.of(
                    jane.get("patientID"), jane.get("patientName"), jane.get("patientBirthDate"), jane.get("patientSex")));
            assertEquals(List.of("WEB003"), ids(worklist("{\"deviceId\":\"H1\",\"patientID\":\"WEB003\"}")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Builds a minimal item with only ID, family name and birth date, which is enough for
     * combineBasic.
     */
    private static WorklistData patient(String id, String family, String birthDate) {
        WorklistData item = new WorklistData();
        PersonData name = new PersonData();
        name.setFamilyName(family);
        item.setPatientName(name);
        item.setPatientID(id);
        item.setPatientBirthDate(birthDate);
        return item;
    }

    @Test
    void wildcardsPatientKeyAndWebXml() {
        WorklistService service = new WorklistService();
        // Double spaces collapse and Jr is dropped. With wildcards the name becomes
        // **Doe*John*Paul*, and without them it becomes Doe^John^Paul, so at most three name parts
        // are kept.
        assertEquals("**Doe*John*Paul*", service.setWildcardPatient("Doe  John Paul Jr", true));
        assertEquals("Doe^John^Paul", service.setWildcardPatient("Doe  John Paul Jr", false));
        assertEquals("", service.setWildcardPatient("", true));
        assertEquals("*123*", service.setWildcard("123", true));
        assertEquals("", service.setWildcard("", true));

        // The same ID and family name with different birth dates must give different keys, so the
        // birth date is part of the basic key.
        assertNotEquals(service.combineBasic(patient("1", "Doe", "1970-01-01")), service.combineBasic(patient("1", "Doe", "1971-01-01")));

        // Text before the patients element is skipped, and 19700131 is read as a date and returned
        // as 1970-01-31.
        List<WorklistDataExt> items = service.formatWorklistXml("junk <patients><patient><patientID>7</patientID>"
                + "<patientLastName>Doe</patientLastName><patientFirstName>Jo</patientFirstName>"
                + "<patientBirthDate>19700131</patientBirthDate><patientSex>M</patientSex></patient></patients>");
        assertEquals(1, items.size());
        assertEquals("Jo", items.get(0).getPatientName().getGivenName());
        assertEquals("1970-01-31", items.get(0).getPatientBirthDate());
        assertTrue(service.formatWorklistXml("").isEmpty());
        // A patient with only an ID fails to parse, and the message must start with the fixed
        // prefix.
        WorklistException e = assertThrows(WorklistException.class,
                () -> service.formatWorklistXml("<patients><patient><patientID>7</patientID></patient></patients>"));
        assertTrue(e.getMessage().startsWith("Failed to parse worklist:"), e.getMessage());
    }
}
