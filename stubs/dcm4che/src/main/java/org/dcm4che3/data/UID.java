// Small stand-in for dcm4che3's UID constants, written for this project (UIDs from DICOM PS3.6 Annex A).
package org.dcm4che3.data;

/**
 * Only eight UID constants are defined here; dcm4che3's UID class has many more, plus helpers such
 * as nameOf.
 */
public final class UID {
	public static final String Verification = "1.2.840.10008.1.1";
	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String PatientRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String PatientStudyOnlyQueryRetrieveInformationModelFINDRetired = "1.2.840.10008.5.1.4.1.2.3.1";
	public static final String ModalityWorklistInformationModelFIND = "1.2.840.10008.5.1.4.31";

	private UID() {
	}
}
