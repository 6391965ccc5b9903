/*
 * Checks several shared helpers in one place. ObjectUtils must read properties files and read and
 * write JSON files, and Common must read map values leniently. DateTimeUtils must convert to DICOM
 * date and time forms, and Language must translate from a JSON file. File cases use a temporary
 * directory that JUnit gives each test.
 */
package com.ellerel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON, properties, date and translation rules that the station's jobs rest on.
 */
class UtilsRulesTest {

	@TempDir
	Path dir;

	/**
	 * The modality field is left null, so the converted map must hold only aet. The private fields
	 * are expected to be read even though the class has no getters.
	 */
	static class Station {
		private String aet = "STATION";
		private String modality;
	}

	@Test
	void propertiesNestDottedKeysAndSplitLists() throws Exception {
		Path file = dir.resolve("application.properties");
		// A dotted key becomes a nested map under its prefix, and a comma-separated value becomes
		// a list.
		Files.writeString(file, "tempDir=/tmp/a\nlic.url=http://localhost\nskip=DS_Store,THUMBS\n");
		Map<?, ?> data = ObjectUtils.readProperties(file, HashMap.class);
		assertEquals("/tmp/a", data.get("tempDir"));
		assertEquals(Map.of("url", "http://localhost"), data.get("lic"));
		assertEquals(List.of("DS_Store", "THUMBS"), data.get("skip"));

		// The key db has both a plain value and a dotted child; the expected result keeps only the
		// nested map.
		Files.writeString(file, "db=local\ndb.url=http://localhost\npacs.hosts=a,b\n");
		data = ObjectUtils.readProperties(file, HashMap.class);
		assertEquals(Map.of("url", "http://localhost"), data.get("db"));
		assertEquals(Map.of("hosts", List.of("a", "b")), data.get("pacs"));
	}

	@Test
	void settingsJsonIsWrittenWithoutNullsAndReadBack() {
		Path file = dir.resolve("settings.json");
		Map<String, Object> station = ObjectUtils.objectCleanToMap(new Station(), true, false);
		assertEquals(Map.of("aet", "STATION"), station);
		assertTrue(ObjectUtils.writeJson(file, Map.of("station", Map.of("aet", "OLD", "port", 104))));
		// The second write replaces the whole file, so port 104 from the first write must not come
		// back.
		assertTrue(ObjectUtils.writeJson(file, Map.of("station", station)));
		assertEquals(Map.of("station", station), ObjectUtils.readJson(file));

		// Truncated JSON gives null, while the Empty variant gives an empty map for "".
		assertNull(ObjectUtils.parseJsonMap("{\"files\": ["));
		assertTrue(ObjectUtils.parseJsonMapEmpty("").isEmpty());
	}

	@Test
	void requestValuesAreReadLeniently() {
		Map<String, Object> request = ObjectUtils.parseJsonMap("{\"remotePort\":\"104\",\"port\":11112,\"aet\":\"PACS\",\"blank\":\"  \"}");
		// The string "104" and the number 11112 are both read as ints; a missing key gives 0 or
		// "".
		assertEquals(104, Common.getMapIntValue(request, "remotePort"));
		assertEquals(11112, Common.getMapIntValue(request, "port"));
		assertEquals("PACS", Common.getMapStringValue(request, "aet"));
		assertEquals("", Common.getMapStringValue(request, "missing"));
		assertEquals(0, Common.getMapIntValue(request, "missing"));
		assertTrue(Common.isEmpty(Common.getMapStringValue(request, "blank")));
	}

	@Test
	void datesAndTimesBecomeDicomValues() {
		assertEquals("20200102", DateTimeUtils.reformatToDateDicom("2020-01-02"));
		assertEquals("20200102", DateTimeUtils.reformatToDateDicom("20200102"));
		assertEquals("", DateTimeUtils.reformatToDateDicom("0000-00-00"));
		assertEquals("2020-01-02", DateTimeUtils.reformatDate("20200102"));
		assertEquals("103005", DateTimeUtils.reformatToTimeDicom("10:30:05.123"));
		// The trailing Z is dropped with no zone shift, so the hour stays 03.
		assertEquals("2020-01-02", DateTimeUtils.reformatISODateTime("2020-01-02T03:04:05Z", "yyyy-MM-dd"));
		assertEquals("03:04:05", DateTimeUtils.reformatISODateTime("2020-01-02T03:04:05Z", "HH:mm:ss"));
	}

	@Test
	void translationsReplaceDefaultsAndKeepArguments() throws Exception {
		Path file = dir.resolve("translation.json");
		Files.writeString(file, "{\"converter\":{\"fileDoNotExist\":\"Nėra failo %s\"},"
				+ "\"dicom\":{\"worklist\":{\"notSupportedWorklist\":\"MWL nepalaikomas: \"}}}");
		Language.loadLanguageFile(file);
		// A found key uses the translated text with %s filled; a missing key falls back to the
		// default text with the same argument.
		assertEquals("Nėra failo a.mp4", Language.translate("converter.fileDoNotExist", "File do not exist %s", "a.mp4"));
		assertEquals("Missing a.mp4", Language.translate("converter.missing", "Missing %s", "a.mp4"));
		// A message that starts with the default prefix gets the translated prefix, and the rest
		// ("PACS") is kept.
		assertEquals("MWL nepalaikomas: PACS", Language.translateServiceMessage("Modality Worklist not supported by PACS",
				"dicom.worklist.notSupportedWorklist", "Modality Worklist not supported by "));
		// A message matching no default prefix gives "".
		assertEquals("", Language.getTranslated("Other failure",
				Map.of("dicom.worklist.notSupportedWorklist", "Modality Worklist not supported by ")));
	}
}
