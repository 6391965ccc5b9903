package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
*
* Patient Study Module contains Identifying information about the patient that is specific to the study.
*
*/
public class PatientStudyModule extends BaseModule {
	
	// all available options
	public static final List<String> pregnancyStatusOptions = Collections.unmodifiableList(Arrays.asList("0001", "0002", "0003", "0004"));
	
	/**
	 * Module name passed to BaseModule.
	 */
	private static final String NAME = "patientStudy";
	
	public PatientStudyModule() {
		super(NAME);
	}
	
	public PatientStudyModule(BaseAttributes tags){
		super(NAME, tags);
	}

	/**
	 * @return the Patient's Age
	 */
	public String getPatientAge() {
		return getTags().getString(Tag.PatientAge, "");
	}

	/**
	 * Sets the Patient's Age
	 * Note: vr AS
	 * @param age
	 */
	public void setPatientAge(String age) {
		// All setters in this module ignore empty input and keep the stored value. Only non-empty
		// values are checked and written.
		if (!Utils.isEmpty(age)) {
			if (!VRs.validVrAS(age))
				throw new IODException("Bad Patient Age: vr=AS with value='" + age + "'");
			setPatientAgeTag(age);
		}
	}
	
	public void setPatientAgeTag(String age) {
		getTags().setString(Tag.PatientAge, VR.AS, age);
	}

	/**
	 * @return the Patient's Size
	 */
	public String getPatientSize() {
		return getTags().getString(Tag.PatientSize, "");
	}

	/**
	 * Sets the Patient's Size
	 * Note: vr DS
	 * @param patientSize
	 */
	public void setPatientSize(String patientSize) {
		if (!Utils.isEmpty(patientSize)) {
			// DS check; e.g. a size of "1.75" is passed as text, not as a number.
			if (!VRs.validVrDS(patientSize))
				throw new IODException("Bad Patient Size: vr=DS with value='" + patientSize + "'");
			setPatientSizeTag(patientSize);
		}
	}
	
	public void setPatientSizeTag(String patientSize) {
		getTags().setString(Tag.PatientSize, VR.DS, patientSize);
	}

	/**
	 * @return the Patient's Weight
	 */
	public String getPatientWeight() {
		return getTags().getString(Tag.PatientWeight, "");
	}

	/**
	 * Sets the Patient's Weight
	 * Note: vr DS
	 * @param weight
	 */
	public void setPatientWeight(String weight) {
		if (!Utils.isEmpty(weight)) {
			if (!VRs.validVrDS(weight))
				throw new IODException("Bad Patient Weight: vr=DS with value='" + weight + "'");
			setPatientWeightTag(weight);
		}
	}
	
	public void setPatientWeightTag(String weight) {
		getTags().setString(Tag.PatientWeight, VR.DS, weight);
	}

	/**
	 * @return the Patient's Medical Alerts
	 */
	public String getPatientMedicalAlerts() {
		return getTags().getString(0x00102000, "");
	}

	/**
	 * Sets the Patient's Medical Alerts
	 * Note: vr LO
	 * @param medicalAlerts
	 */
	public void setPatientMedicalAlerts(String medicalAlerts) {
		if (!Utils.isEmpty(medicalAlerts)) {
			if (!VRs.validVrLO(medicalAlerts))
				throw new IODException("Bad Patient Medical Alerts: vr=LO with value='" + medicalAlerts + "'");
			setPatientMedicalAlertsTag(medicalAlerts);
		}
	}
	
	public void setPatientMedicalAlertsTag(String medicalAlerts) {
		getTags().setString(0x00102000, VR.LO, medicalAlerts);
	}

	/**
	 * @return the List of Patient's Allergies
	 */
	public String getPatientAllergies() {
		return getTags().getString(0x00102110, "");
	}

	/**
	 * Sets the Patient's Allergies
	 * Note: vr LO
	 * @param allergies
	 */
	public void setPatientAllergies(String allergies) {
		if (!Utils.isEmpty(allergies)) {
			if (!VRs.validVrLO(allergies))
				throw new IODException("Bad Patient Allergies: vr=LO with value='" + allergies + "'");
			setPatientAllergiesTag(allergies);
		}
	}
	
	public void setPatientAllergiesTag(String allergies ) {
		getTags().setString(0x00102110, VR.LO, allergies);
	}

	/**
	 * @return the Patient Pregnancy Status
	 */
	public String getPatientPregnancyStatus() {
		// The getter pads the stored value, so a stored "1" reads back as "0001".
		return fixPatientPregnancyStatus(getTags().getString(0x001021C0, ""));
	}

	/**
	 * Left-pads a non-empty value with zeros to four characters
	 * @param val
	 * @return the padded value
	 */
	public String fixPatientPregnancyStatus(String val) {
		// Left-pads non-empty values to four characters: "1" becomes "0001" and "12" becomes
		// "0012". Values of four or more characters, empty values and null are returned unchanged.
		if (!Utils.isEmpty(val)) {
			if (val.length() < 4) {
				StringBuilder build = new StringBuilder(val);
				while (build.length() < 4)
					build.insert(0, "0");
				val = build.toString();
			}
		}
		return val;
	}
	
	/**
	 * Sets the Pregnancy Status of a patient
	 * Note: vr US
	 * @param status
	 */
	public void setPatientPregnancyStatus(String status) {
		if (!Utils.isEmpty(status)) {
			// Padding comes before the option check, so "2" is accepted and stored as "0002".
			status = fixPatientPregnancyStatus(status);
			if (!pregnancyStatusOptions.contains(status))
				throw new IODException("Bad Patient Pregnancy Status: available options=" + pregnancyStatusOptions
						+ ", but value='" + status + "'");
			setPatientPregnancyStatusTag(status);
		}
	}
	
	/**
	 * Writes the text under VR.US without padding or option check.
	 */
	public void setPatientPregnancyStatusTag(String status) {
		getTags().setString(0x001021C0, VR.US, status);
	}
	

	/**
	 * @return the State Identifier for the US state, district, or country of a person's residence
	 */
	public String getPatientState() {
		return getTags().getString(0x00380500, "");
	}

	/**
	 * Sets the State of Patient residence
	 * Note: vr LO
	 * @param patientState
	 */
	public void setPatientState(String patientState) {
		if (!Utils.isEmpty(patientState)) {
			if (!VRs.validVrLO(patientState))
				throw new IODException("Bad Patient State: vr=LO with value='" + patientState + "'");
			setPatientStateTag(patientState);
		}
	}
	
	public void setPatientStateTag(String patientState) {
		getTags().setString(0x00380500, VR.LO, patientState);
	}

	/**
	 * @return the Patient Admission ID
	 */
	public String getPatientAdmissionID() {
		return getTags().getString(0x00380010, "");
	}

	/**
	 * Sets the Patient Admission ID
	 * Note: vr LO
	 * @param admissionID
	 */
	public void setPatientAdmissionID(String admissionID) {
		if (!Utils.isEmpty(admissionID)) {
			if (!VRs.validVrLO(admissionID))
				throw new IODException("Bad Patient Admission ID: vr=LO with value='" + admissionID + "'");
			setPatientAdmissionIDTag(admissionID);
		}
	}
	
	public void setPatientAdmissionIDTag(String admissionID) {
		getTags().setString(0x00380010, VR.LO, admissionID);
	}
	

	/**
	 * @return the Additional Patient History
	 */
	public String getAdditionalPatientHistory() {
		return getTags().getString(0x001021B0, "");
	}

	/**
	 * Sets patient additional history
	 * Note: vr LT
	 * @param patientHistory
	 */
	public void setAdditionalPatientHistory(String patientHistory) {
		if (!Utils.isEmpty(patientHistory)) {
			if (!VRs.validVrLT(patientHistory))
				throw new IODException("Bad Additional Patient History: vr=LT with value='" + patientHistory + "'");
			setAdditionalPatientHistoryTag(patientHistory);
		}
	}
	
	public void setAdditionalPatientHistoryTag(String patientHistory) {
		getTags().setString(0x001021B0, VR.LT, patientHistory);
	}

	@Override
	public void validate() {
		// Each stored value goes back through its setter. An empty value is skipped, the first
		// invalid one throws, and pregnancy status is rewritten in its padded form.
		if (Utils.isEmpty(getTags()))
			return;
		setPatientAge(getPatientAge());
		setPatientSize(getPatientSize());
		setPatientWeight(getPatientWeight());
		
		setPatientMedicalAlerts(getPatientMedicalAlerts());
		setPatientAllergies(getPatientAllergies());
		
		setPatientPregnancyStatus(getPatientPregnancyStatus());
		
		setPatientState(getPatientState());
		setPatientAdmissionID(getPatientAdmissionID());
		setAdditionalPatientHistory(getAdditionalPatientHistory());
	}
	
	@Override
	public void validate(BaseAttributes allTags) {
		// No attribute is forced empty here, unlike PatientModule and SCEquipmentModule.
		updateWithModuleTags(allTags);
	}
	
	@Override
	public void clear() {
		// Must list every tag this module writes. Add new attributes here too.
		BaseAttributes tags = getTags();
		if(!Utils.isEmpty(tags)) {
			tags.remove(Tag.PatientAge);
			tags.remove(Tag.PatientSize);
			tags.remove(Tag.PatientWeight);
			
			tags.remove(0x00102000);
			tags.remove(0x00102110);
			
			tags.remove(0x001021C0);
			
			tags.remove(0x00380500);
			tags.remove(0x00380010);
			
			tags.remove(0x001021B0);
		}
	}
}
