/*
 * Drives the reading, building and updating code against files made and inspected by the dcmtk
 * command-line tools and ffmpeg, all kept in one temporary folder that the whole class shares.
 * Input pictures and videos come from ffmpeg's test pattern at 64x64, the same size the built
 * pixel modules declare. Most checks pair a text search in dcmdump output with a read back through
 * BaseAttributes. assertExtracted then compares a bulk value, written out by writePixelDataTo,
 * byte for byte with its source.
 */
package com.ellerel.dicom.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralEquipmentModule;
import com.ellerel.dicom.module.GeneralImageModule;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.ImagePixelModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Reads, writes and changes DICOM files through BaseAttributes, checked with dcmtk's dcmdump.
 */
class DicomFilesTest {
	/**
	 * Static, so JUnit creates one folder for all tests, and the JPEG from jpeg() can be reused by
	 * later tests.
	 */
	@TempDir
	static File dir;
	static File jpeg;

	@BeforeAll
	static void jpeg() throws Exception {
		jpeg = new File(dir, "x.jpg");
		// Makes a single 64x64 frame of ffmpeg's test pattern; the Rows check and the pixel
		// modules in build rely on this size.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1", jpeg.getPath());
	}

	static String run(String... cmd) throws Exception {
		// Error output is merged and read to the end before waitFor, so a tool that prints a lot
		// cannot stall on a full pipe; the text is decoded as UTF-8 for the content checks.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test, with the command line and everything it printed.
		assertEquals(0, p.waitFor(), String.join(" ", cmd) + ": " + out);
		return out;
	}

	/** The extracted value is the expected one, plus the pad byte of an odd length. */
	static void assertExtracted(File original, BaseAttributes attrs, DicomReadHandler handler) throws IOException {
		File out = new File(dir, "extracted-" + original.getName());
		// Writes the bulk value that the handler located while reading into out.
		attrs.writePixelDataTo(out, handler);
		byte[] expected = Files.readAllBytes(original.toPath());
		byte[] actual = Files.readAllBytes(out.toPath());
		assertArrayEquals(expected, Arrays.copyOf(actual, expected.length));
		// A DICOM value has even length, so an odd source gains one pad byte: a 4097-byte source
		// must come back as 4098 bytes, whose first 4097 match.
		assertEquals(expected.length + (expected.length & 1), actual.length);
	}

	@Test
	void skipsStreamsThatReportLessAvailable() throws Exception {
		// The ten bytes 0 to 9 are compressed, so each byte's value equals its position.
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		}
		// InflaterInputStream reports at most 1 from available(), so a skip that trusted
		// available() would stop short.
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray()));
		Utils.skip(in, 8);
		// After skipping 8 bytes, the next read must return byte 8, which shows the whole count
		// was skipped.
		assertEquals(8, in.read());
	}

	@Test
	void readsFilesMadeByDcmtk() throws Exception {
		File img = new File(dir, "img2dcm.dcm");
		// img2dcm stores the JPEG as encapsulated fragments.
		run("img2dcm", "-i", "JPEG", jpeg.getPath(), img.getPath());
		File dump = new File(dir, "x.dump");
		// The dump declares ISO_IR 100 and is written in ISO-8859-1 to match. It holds a sequence
		// of undefined length with one item, and native pixel data of two 16-bit words, that is 4
		// bytes.
		Files.write(dump.toPath(), ("(0002,0002) UI 1.2.840.10008.5.1.4.1.1.7\n(0002,0003) UI 1.2.3.4.5\n"
				+ "(0008,0005) CS [ISO_IR 100]\n(0008,0016) UI 1.2.840.10008.5.1.4.1.1.7\n(0008,0018) UI 1.2.3.4.5\n"
				+ "(0008,1110) SQ (Sequence with undefined length #=1)\n(fffe,e000) na (Item with undefined length #=1)\n"
				+ "(0008,1155) UI 1.2.3.4.6\n(fffe,e00d) na (ItemDelimitationItem)\n(fffe,e0dd) na (SequenceDelimitationItem)\n"
				+ "(0010,0010) PN [M\u00fcller^J\u00fcrgen]\n(0028,0010) US 2\n(0028,0011) US 2\n(7fe0,0010) OW 0201\\0403\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		File ivr = new File(dir, "dump2dcm.dcm");
		// +ti makes dump2dcm write implicit VR little endian, the transfer syntax checked further
		// down.
		run("dump2dcm", "+ti", dump.getPath(), ivr.getPath());

		assertTrue(BaseAttributes.isDicom(img));
		assertTrue(BaseAttributes.isDicom(ivr));
		// The raw JPEG input serves as the negative case.
		assertFalse(BaseAttributes.isDicom(jpeg));

		BaseAttributes attrs = new BaseAttributes();
		DicomReadHandler handler = attrs.readData(img);
		// The transfer syntax comes from the file meta information; the 64 rows come from the
		// ffmpeg picture.
		assertEquals("1.2.840.10008.1.2.4.50", attrs.getString(Tag.TransferSyntaxUID));
		assertEquals(64, attrs.getInt(Tag.Rows, 0));
		File items = new File(dir, "items");
		items.mkdir();
		// dcmdump +W writes binary values into separate files under items; the one ending in
		// .1.raw is compared with what the handler extracts.
		run("dcmdump", "+W", items.getPath(), img.getPath());
		assertExtracted(new File(items, "img2dcm.dcm.1.raw"), attrs, handler);

		attrs = new BaseAttributes();
		handler = attrs.readData(ivr);
		assertEquals("1.2.840.10008.1.2", attrs.getString(Tag.TransferSyntaxUID));
		// The name is decoded with ISO_IR 100 back to the same Unicode text that was written.
		assertEquals("M\u00fcller^J\u00fcrgen", attrs.getString(Tag.PatientName));
		assertEquals("1.2.3.4.6", attrs.getTagSqItems(Tag.ReferencedStudySequence).get(0).getString(Tag.ReferencedSOPInstanceUID));
		// OW 0201\0403 is two words, so the first non-empty pixel item is 4 bytes long.
		assertEquals(4, handler.getPixelDataFirstNonEmptyItem().getLength());
	}

	/**
	 * Adds modules to the factory for one of three types, PDF, IMAGE or VIDEO, then validates and
	 * writes the file. The SOP instance UID ends in the length of the type name, which is 3 for
	 * PDF and 5 for the other two.
	 */
	static File build(String type, File in, String cuid, String tsuid) {
		BaseAttributeFactory factory = new BaseAttributeFactory();
		SOPCommonModule sopCommon = new SOPCommonModule();
		// ISO_IR 192 is the UTF-8 character set, which the letters in the patient name below need.
		sopCommon.setSpecificCharacterSet("ISO_IR 192");
		sopCommon.setSOPClassUID(cuid);
		sopCommon.setTransferSyntaxUID(tsuid);
		sopCommon.setSOPInstanceUID("1.3.6.1.4.1.44316.1." + type.length());
		sopCommon.setImplementationVersionName("MDSENDTOPACS");
		sopCommon.setImplementationClassUID("1.3.6.1.4.1.44316.2");
		sopCommon.setInstanceCreationDate("20240102");
		sopCommon.setInstanceCreationTime("101500");
		factory.addModule(sopCommon);
		PatientModule patient = new PatientModule();
		patient.setPatientName("\u0160imkus^\u00c5sa");
		patient.setID("P1");
		patient.setBirthDate("19800101");
		patient.setSex("F");
		factory.addModule(patient);
		GeneralStudyModule study = new GeneralStudyModule();
		study.setUID("1.3.6.1.4.1.44316.3");
		study.setDate("20240102");
		study.setTime("101500");
		study.setDescription("Study");
		study.setStudyID("S1");
		study.setAccessionNumber("A1");
		factory.addModule(study);
		// PDF gets the encapsulated document series module and the other types the general one;
		// both take the same CommonSeriesModule setters.
		CommonSeriesModule series = "PDF".equals(type) ? new EncapsulatedDocumentSeriesModule() : new GeneralSeriesModule();
		series.setUID("1.3.6.1.4.1.44316.4");
		series.setNumber("1");
		series.setModality("OT");
		series.setDate("20240102");
		series.setTime("101500");
		series.setDescription("Series");
		factory.addModule(series);
		GeneralEquipmentModule equipment = new GeneralEquipmentModule();
		equipment.setStationName("STATION");
		equipment.setSoftwareVersions("2.0.0");
		equipment.setManufacturer("");
		factory.addModule(equipment);
		SCEquipmentModule scEquipment = new SCEquipmentModule();
		// The conversion type is SD for PDF, SI for IMAGE and DV for any other type, here VIDEO.
		scEquipment.setConversionType("PDF".equals(type) ? "SD" : "IMAGE".equals(type) ? "SI" : "DV");
		scEquipment.setSecondaryCaptureDeviceManufacturer("Ellerel");
		scEquipment.setSecondaryCaptureDeviceManufacturersModelName("MedDream SendToPACS");
		factory.addModule(scEquipment);
		File out = new File(dir, type + ".dcm");
		// A PDF takes no image or pixel modules: the input file itself becomes the encapsulated
		// document, and writeData produces the output.
		if ("PDF".equals(type)) {
			EncapsulatedDocumentModule document = new EncapsulatedDocumentModule();
			document.setInstanceNumber("1");
			document.setContentDate("20240102");
			document.setContentTime("101500");
			document.setBurnedInAnnotation("NO");
			document.setDocumentTitle(in.getName());
			document.setEncapsulatedDocument(in);
			document.setMIMETypeOfEncapsulatedDocument("application/pdf");
			factory.addModule(document);
			factory.validate();
			factory.writeData(out);
			return out;
		}
		GeneralImageModule image = new GeneralImageModule();
		image.setInstanceNumber("1");
		image.setContentDate("20240102");
		image.setContentTime("101500");
		image.setLossyImageCompression("01");
		image.setPatientOrientation("", "");
		if ("VIDEO".equals(type)) {
			// Only VIDEO sets an image type: four values, the last two empty.
			image.setImageType("ORIGINAL", "PRIMARY", "", "");
		}
		factory.addModule(image);
		ImagePixelModule pixel = new ImagePixelModule();
		// The image is 64x64 with three 8-bit samples, matching the ffmpeg source. IMAGE is
		// declared YBR_FULL_422, and VIDEO YBR_PARTIAL_420.
		pixel.setColumns("64");
		pixel.setRows("64");
		pixel.setPlanarConfiguration("0");
		pixel.setPixelRepresentation("0");
		pixel.setHighBit("7");
		pixel.setBitsStored("8");
		pixel.setBitsAllocated("8");
		pixel.setPhotometricInterpretation("IMAGE".equals(type) ? "YBR_FULL_422" : "YBR_PARTIAL_420");
		pixel.setSamplesPerPixel("3");
		factory.addModule(pixel);
		factory.validate();
		// The input file goes in as OB pixel data; buildsImageAndVideo checks that it ends up as a
		// pixel sequence.
		factory.writeDataWithOBPixels(in, out);
		return out;
	}

	static void checkBuilt(File in, File out, String cuid, String tsuid) throws Exception {
		// The dump must show the meta transfer syntax, the SOP class, the character set, the
		// patient name in UTF-8 and the study UID. The file is then read back, and its bulk value
		// is compared with the input.
		String dump = run("dcmdump", "-Un", "+L", out.getPath());
		for (String expected : List.of("(0002,0010) UI [" + tsuid + "]", "(0008,0016) UI [" + cuid + "]", "(0008,0005) CS [ISO_IR 192]",
				"(0010,0010) PN [\u0160imkus^\u00c5sa]", "(0020,000d) UI [1.3.6.1.4.1.44316.3]")) {
			assertTrue(dump.contains(expected), expected + " missing in\n" + dump);
		}
		BaseAttributes attrs = new BaseAttributes();
		DicomReadHandler handler = attrs.readData(out);
		assertEquals(cuid, attrs.getString(Tag.SOPClassUID));
		assertEquals("\u0160imkus^\u00c5sa", attrs.getString(Tag.PatientName));
		assertExtracted(in, attrs, handler);
	}

	@ParameterizedTest
	@CsvSource({"IMAGE, x.jpg, 1.2.840.10008.5.1.4.1.1.7, 1.2.840.10008.1.2.4.50",
			"VIDEO, x.mpg, 1.2.840.10008.5.1.4.1.1.77.1.4.1, 1.2.840.10008.1.2.4.100"})
	void buildsImageAndVideo(String type, String input, String cuid, String tsuid) throws Exception {
		File in = new File(dir, input);
		// x.jpg already exists from jpeg(), so only the VIDEO input is made here: five 64x64
		// MPEG-2 frames at rate 5.
		if (!in.exists()) {
			run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=5", "-frames:v", "5",
					"-c:v", "mpeg2video", "-f", "mpeg", in.getPath());
		}
		File out = build(type, in, cuid, tsuid);
		// +P PixelData prints only that element; OB (PixelSequence shows that the input was stored
		// as encapsulated fragments.
		assertTrue(run("dcmdump", "+P", "PixelData", out.getPath()).contains("(7fe0,0010) OB (PixelSequence"));
		checkBuilt(in, out, cuid, tsuid);
	}

	@Test
	void buildsPdf() throws Exception {
		File pdf = new File(dir, "x.pdf");
		// A minimal PDF text, written as ASCII bytes, serves as the document.
		Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".getBytes(StandardCharsets.US_ASCII));
		File out = build("PDF", pdf, "1.2.840.10008.5.1.4.1.1.104.1", "1.2.840.10008.1.2.1");
		checkBuilt(pdf, out, "1.2.840.10008.5.1.4.1.1.104.1", "1.2.840.10008.1.2.1");
	}

	@Test
	void updatesTagsAndCharacterSet() throws Exception {
		File dump = new File(dir, "u.dump");
		Files.write(dump.toPath(), ("(0002,0002) UI 1.2.840.10008.5.1.4.1.1.7\n(0002,0003) UI 1.2.3.4.5\n"
				+ "(0008,0005) CS [ISO_IR 100]\n(0008,1030) LO [\u00c4rztin]\n(0010,0010) PN [Doe^John]\n"
				+ "(7fe0,0010) OW 0201\\0403\n").getBytes(StandardCharsets.ISO_8859_1));
		File in = new File(dir, "u.dcm");
		// +te writes explicit VR little endian; the description and the patient name are encoded
		// in ISO_IR 100.
		run("dump2dcm", "+te", dump.getPath(), in.getPath());
		File out = new File(dir, "u-updated.dcm");

		// StudyID is missing from the input, is changed with true and must appear. AccessionNumber
		// is also missing, is given without that flag and must stay absent.
		BaseAttributes.updateData(in, out, List.of(new ChangeTag(Tag.SpecificCharacterSet, "ISO_IR 192", true),
				new ChangeTag(Tag.PatientName, "\u0141ukasz^\u017b\u00f3\u0142w", true), new ChangeTag(Tag.StudyID, "S9", true),
				new ChangeTag(Tag.AccessionNumber, "A9")));

		String dumped = run("dcmdump", out.getPath());
		// run decodes dcmdump's output as UTF-8, so the untouched description must still read
		// correctly under ISO_IR 192. The native pixel data must pass through unchanged.
		for (String expected : List.of("(0008,0005) CS [ISO_IR 192]", "(0010,0010) PN [\u0141ukasz^\u017b\u00f3\u0142w]",
				"(0008,1030) LO [\u00c4rztin]", "(0020,0010) SH [S9]", "(7fe0,0010) OW 0201\\0403")) {
			assertTrue(dumped.contains(expected), expected + " missing in\n" + dumped);
		}
		assertFalse(dumped.contains("(0008,0050)"));
		BaseAttributes attrs = new BaseAttributes();
		attrs.readData(out);
		// Reading the output back must give the new name through the new character set.
		assertEquals("\u0141ukasz^\u017b\u00f3\u0142w", attrs.getString(Tag.PatientName));
	}
}
