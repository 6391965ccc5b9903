package com.ellerel.dicom.module;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;

import org.junit.jupiter.api.Test;

class ModuleChecksTest {
	@Test
	void encapsulatedDocumentChecksOnlyGivenInstanceNumbers() {
		EncapsulatedDocumentModule module = new EncapsulatedDocumentModule();
		assertDoesNotThrow(() -> module.setInstanceNumber(""));
		assertThrows(IODException.class, () -> module.setInstanceNumber("one"));
	}

	@Test
	void referenceValidationKeepsTheClassUid() {
		SOPInstanceReferenceMacro macro = new SOPInstanceReferenceMacro("ref");
		macro.setReferencedSOPClassUID("1.2.840.10008.5.1.4.1.1.7");
		macro.setReferencedSOPInstanceUID("1.2.3.4");
		macro.validate();
		assertEquals("1.2.840.10008.5.1.4.1.1.7", macro.getReferencedSOPClassUID());
	}
}
