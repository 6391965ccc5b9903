/*
 * Exercises validation rules of single modules and macros, each set up with a few values. Each
 * test checks either which input a setter or validate rejects with IODException, or which stored
 * values survive a rejected set, a validate or a clear.
 */
package com.ellerel.dicom.module;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.macro.BaseSQMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

class ModuleChecksTest {
	@Test
	void encapsulatedDocumentChecksOnlyGivenInstanceNumbers() {
		EncapsulatedDocumentModule module = new EncapsulatedDocumentModule();
		// An empty instance number is accepted; only a value that is given must be numeric.
		assertDoesNotThrow(() -> module.setInstanceNumber(""));
		assertThrows(IODException.class, () -> module.setInstanceNumber("one"));
	}

	@Test
	void referenceValidationKeepsTheClassUid() {
		SOPInstanceReferenceMacro macro = new SOPInstanceReferenceMacro("ref");
		macro.setReferencedSOPClassUID("1.2.840.10008.5.1.4.1.1.7");
		macro.setReferencedSOPInstanceUID("1.2.3.4");
		// validate must leave the referenced class UID as it was set.
		macro.validate();
		assertEquals("1.2.840.10008.5.1.4.1.1.7", macro.getReferencedSOPClassUID());
	}

	@Test
	void clearedSequenceMacroStillAddsToItsDataset() {
		BaseAttributes parent = new BaseAttributes();
		// The parent gets one empty item before the macro wraps its sequence.
		parent.setSqItems(Tag.ReferencedStudySequence, new BaseAttributes());
		BaseSQMacro macro = new BaseSQMacro(parent.getSequence(Tag.ReferencedStudySequence), Tag.ReferencedStudySequence, "ref");
		// clear must keep the macro tied to the parent's sequence: the item set afterwards must
		// appear as that sequence's first item.
		macro.clear();
		BaseAttributes item = new BaseAttributes();
		item.setString(Tag.ReferencedSOPInstanceUID, VR.UI, "1.2.3.4");
		macro.setTagItem(item);
		assertEquals("1.2.3.4", parent.getTagSqItems(Tag.ReferencedStudySequence).get(0).getString(Tag.ReferencedSOPInstanceUID));
	}

	@Test
	void ctSeriesWithLateralityStillNeedsPatientPosition() {
		GeneralSeriesModule series = new GeneralSeriesModule();
		series.setUID("1.2.3");
		series.setModality("CT");
		series.setNumber("1");
		// Modality CT with laterality but no patient position must fail validation against the
		// whole set, which supplies the SOP class UID.
		series.setLaterality("R");
		BaseAttributes all = new BaseAttributes();
		all.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		assertThrows(IODException.class, () -> series.validate(all));
	}

	@Test
	void monochromeImageNeedsNoPlanarConfiguration() {
		ImagePixelModule pixel = new ImagePixelModule();
		pixel.setSamplesPerPixel("1");
		pixel.setPhotometricInterpretation("MONOCHROME2");
		pixel.setRows("2");
		pixel.setColumns("2");
		pixel.setBitsAllocated("8");
		pixel.setBitsStored("8");
		pixel.setHighBit("7");
		pixel.setPixelRepresentation("0");
		// Planar configuration is left unset; with one sample per pixel, validate must not ask for
		// it.
		assertDoesNotThrow(() -> pixel.validate());
	}

	@Test
	void badOtherPatientIdKeepsTheStoredOnes() {
		PatientModule patient = new PatientModule();
		patient.setOtherPatientIDsSequencePatientIDs(List.of("A", "B"));
		// The second value contains a backslash, the DICOM value separator, so the whole list is
		// rejected and the list stored before stays as it was.
		assertThrows(IODException.class, () -> patient.setOtherPatientIDsSequencePatientIDs(List.of("C", "D\\E")));
		assertEquals(List.of("A", "B"), patient.getOtherPatientIDsSequencePatientIDs());
	}

	@Test
	void patientValidationKeepsOtherPatientIdIssuers() {
		PatientModule patient = new PatientModule();
		patient.setPatientName("Doe^Jane");
		patient.setID("P1");
		patient.setBirthDate("19800101");
		patient.setSex("F");
		BaseAttributes item = new BaseAttributes();
		// The item holds an ID and its issuer under sequence 0x00101002; validate must not drop
		// the issuer.
		item.setString(0x00101000, VR.LO, "X1");
		item.setString(Tag.IssuerOfPatientID, VR.LO, "HOSP");
		patient.getTags().setSqItems(0x00101002, item);
		patient.validate();
		assertEquals("HOSP", patient.getTags().getTagSqItems(0x00101002).get(0).getString(Tag.IssuerOfPatientID));
	}
}
