package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.factory.PersonName;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
*
* The Patient Module includes Patient Identity and Patient Demographic Attributes.
*
*/
public class PatientModule extends BaseModule {
	
	// all available options
	public static final List<String> sexOptions = Collections.unmodifiableList(Arrays.asList("M", "F", "O"));
	
	/**
	 * Prefix for nested attribute names, giving paths such as "patient/PatientName".
	 */
	private static final String NAME = "patient";
	
	
	public PatientModule() {
		super(NAME);
	}
	
	public PatientModule(BaseAttributes tags){
		super(NAME, tags);
	}

	/**
	 * Path that PersonName receives for the name attribute, built from the module name, e.g.
	 * "patient/PatientName".
	 */
	private String getPatientNameTagName() {
		return getName() + "/" + "PatientName";
	}

	/**
	 * @return the Patient Name
	 */
	public PersonName getPatientName() {
		return new PersonName(getTags(), Tag.PatientName, getPatientNameTagName(), true);
	}

	/**
	 * Sets the Patient Name
	 * @param patientName
	 */
	public void setPatientName(String patientName) {
		new PersonName(getTags(), Tag.PatientName, getPatientNameTagName(), true).setName(patientName);
	}
	
	/**
	 * Writes the name without the checks that setPatientName applies through PersonName.setName.
	 */
	public void setPatientNameTag(String patientName) {
		new PersonName(getTags(), Tag.PatientName, getPatientNameTagName(), true).setNameTag(patientName);
	}

	/**
	 * Sets the Patient Name
	 * @param patientName
	 */
	public void setPatientName(PersonData patientName) {
		new PersonName(getTags(), Tag.PatientName, getPatientNameTagName(), true).setName(patientName);
	}
	
	public void setPatientNameTag(PersonData patientName) {
		new PersonName(getTags(), Tag.PatientName, getPatientNameTagName(), true).setNameTag(patientName);
	}

	/**
	 * @return the Patient ID
	 */
	public String getID() {
		return getTags().getString(Tag.PatientID, "");
	}

	/**
	 * Sets the Patient ID
	 * Note: vr LO
	 * @param patientID
	 */
	public void setID(String patientID) {
		// An empty or null ID skips the LO check but is still written, so it replaces any stored
		// ID. Issuer, ethnic group and comments keep the old value on empty input instead.
		if (!Utils.isEmpty(patientID))
			if (!VRs.validVrLO(patientID))
				throw new IODException("Bad Patient ID: vr=LO with value='" + patientID + "'");
		setIDTag(patientID);
	}
	
	/**
	 * Writes without validation. The validating setter delegates here.
	 */
	public void setIDTag(String patientID) {
		getTags().setString(Tag.PatientID, VR.LO, patientID);
	}

	/**
	 * @return the Patient Birth Date
	 */
	public String getBirthDate() {
		return getTags().getString(Tag.PatientBirthDate, "");
	}

	/**
	 * Sets the Patient Birth Date
	 * Note: vr DA
	 * @param patientBirthDate
	 */
	public void setBirthDate(String patientBirthDate) {
		// Same rule as the ID: an empty date skips the DA check and is still written.
		if (!Utils.isEmpty(patientBirthDate))
			if (!VRs.validVrDA(patientBirthDate))
				throw new IODException("Bad Patient Birth Date: vr=DA with value='" + patientBirthDate + "'");
		setBirthDateTag(patientBirthDate);
	}
	
	public void setBirthDateTag(String patientBirthDate) {
		getTags().setString(Tag.PatientBirthDate, VR.DA, patientBirthDate);
	}

	/**
	 * @return the Patient Sex
	 */
	public String getSex() {
		return getTags().getString(Tag.PatientSex, "");
	}

	/**
	 * Sets the Patient Sex
	 * Note: vr CS
	 * Options: M, F, O
	 * @param patientSex
	 */
	public void setSex(String patientSex) {
		// Only "M", "F" or "O" pass, and matching is case-sensitive. An empty value bypasses the
		// list and is written as is.
		if (!Utils.isEmpty(patientSex))
			if (!sexOptions.contains(patientSex))
				throw new IODException("Bad Patient Sex: available options=" + sexOptions
						+ ", but value='" + patientSex + "'");
		setSexTag(patientSex);
	}
	
	public void setSexTag(String patientSex) {
		getTags().setString(Tag.PatientSex, VR.CS, patientSex);
	}

	/**
	 * @return the Issuer of Patient IDs
	 */
	public String getIssuerOfPatientID() {
		return getTags().getString(Tag.IssuerOfPatientID, "");
	}

	/**
	 * Sets the Issuer of Patient IDs
	 * Note: vr LO
	 * @param issuerOfPatientID
	 */
	public void setIssuerOfPatientID(String issuerOfPatientID) {
		// An empty value leaves the stored issuer unchanged.
		if (!Utils.isEmpty(issuerOfPatientID)) {
			if (!VRs.validVrLO(issuerOfPatientID))
				throw new IODException("Bad Patient Issuer of Patient ID: vr=LO with value='" + issuerOfPatientID + "'");
		
			setIssuerOfPatientIDTag(issuerOfPatientID);
		}
	}
	
	public void setIssuerOfPatientIDTag(String issuerOfPatientID) {
		getTags().setString(Tag.IssuerOfPatientID, VR.LO, issuerOfPatientID);
	}
	
	/**
	 * @return the list of Other Patient IDs
	 */
	public List<String> getOtherPatientIDsSequencePatientIDs() {
		List<BaseAttributes> sqItems = getTags().getTagSqItems(0x00101002);
		List<String> items = new ArrayList<String>();
		if (Utils.isEmpty(sqItems))
			return items;
		// An item without an ID yields "", so the list has one entry per sequence item.
		sqItems.forEach((item) -> items.add(item.getString(0x00101000, "")));
		
		return items;
	}

	/**
	 * Sets the list of Other Patient IDs, replacing the existing sequence
	 * Note: vr LO
	 * Note: when incorrect value, an IODException is thrown
	 * @param otherPatientIDs
	 */
	public void setOtherPatientIDsSequencePatientIDs(List<String> otherPatientIDs) {
		// An empty or null list returns early and keeps the existing sequence, so it cannot clear
		// it.
		if (Utils.isEmpty(otherPatientIDs))
			return;
		// All values are checked before the sequence is removed, so an invalid value leaves the
		// existing sequence as it was.
		for (String value : otherPatientIDs)
			if (!VRs.validVrLO(value))
				throw new IODException("Bad Patient Other Patient IDs: vr=LO with value='" + value + "'");
		getTags().remove(0x00101002);
		for (String value : otherPatientIDs) {
			BaseAttributes item = new BaseAttributes();
			item.setString(0x00101000, VR.LO, value);
			getTags().setSqItems(0x00101002, item);
		}
	}
	
	
	/**
	 * Sets the list of Other Patient IDs
	 * Note: vr LO
	 * Note: empty values are skipped (not added)
	 * @param otherPatientIDs
	 */
	public void setOtherPatientIDsSequencePatientIDsTag(List<String> otherPatientIDs) {
		// Unlike the validating setter, this does not remove the existing sequence first, and it
		// skips empty values instead of rejecting them.
		if (Utils.isEmpty(otherPatientIDs))
			return;
		for (String value : otherPatientIDs) {
			if (!Utils.isEmpty(value)) {
				BaseAttributes item = new BaseAttributes();
				item.setString(0x00101000, VR.LO, value);
				getTags().setSqItems(0x00101002, item);
			}
		}
	}

	/**
	 * @return the Patient Ethnic Group
	 */
	public String getEthnicGroup() {
		return getTags().getString(0x00102160, "");
	}

	/**
	 * Sets the Patient Ethnic Group
	 * Note: vr SH
	 * @param ethnicGroup
	 */
	public void setEthnicGroup(String ethnicGroup) {
		if (!Utils.isEmpty(ethnicGroup)) {
			if (!VRs.validVrSH(ethnicGroup))
				throw new IODException("Bad Patient Ethnic Group: vr=SH with value='" + ethnicGroup + "'");
			setEthnicGroupTag(ethnicGroup);
		}
	}
	
	public void setEthnicGroupTag(String ethnicGroup) {
		getTags().setString(0x00102160, VR.SH, ethnicGroup);
	}

	/**
	 * @return the Patient Comments
	 */
	public String getComments() {
		return getTags().getString(0x00104000, "");
	}

	/**
	 * Sets the Patient Comments
	 * Note: vr LT
	 * @param patientComments
	 */
	public void setComments(String patientComments) {
		if (!Utils.isEmpty(patientComments)) {
			if (!VRs.validVrLT(patientComments))
				throw new IODException("Bad Patient Comments: vr=LT with value='" + patientComments + "'");
			setCommentsTag(patientComments);
		}
	}
	
	public void setCommentsTag(String patientComments) {
		getTags().setString(0x00104000, VR.LT, patientComments);
	}

	
	private String getReferencedPatientSequenceName() {
		return getName() + "/" + "ReferencedPatientSequence";
	}
	
	public SOPInstanceReferenceSQMacro getReferencedPatientSequence() {
		return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(0x00081120), 0x00081120,
				getReferencedPatientSequenceName());
	}
	
	public void setReferencedPatientSequence(List<SOPInstanceReferenceMacro> referencedPatientSequence) {
		// Validation runs before anything is written.
		SOPInstanceReferenceSQMacro.validate(referencedPatientSequence);
		setReferencedPatientSequenceTag(referencedPatientSequence);
	}
	
	public void setReferencedPatientSequenceTag(List<SOPInstanceReferenceMacro> referencedPatientSequence) {
		// An empty or null list leaves the existing sequence untouched.
		if (Utils.isEmpty(referencedPatientSequence))
			return;
		getReferencedPatientSequence().setSequenceTags(referencedPatientSequence);
	}
	
	@Override
	public void validate() {
		BaseAttributes tags = getTags();
		if (Utils.isEmpty(tags))
			return;
		// Re-applies every stored value through its validating setter. The first invalid attribute
		// throws an IODException and the later ones are not checked.
		setPatientName(tags.getString(Tag.PatientName));
		setID(getID());
		setBirthDate(getBirthDate());
		setSex(getSex());
		
		setIssuerOfPatientID(getIssuerOfPatientID());
		
		// Checks the Other Patient IDs on a scratch module, so the stored items keep their other
		// attributes.
		new PatientModule().setOtherPatientIDsSequencePatientIDs(getOtherPatientIDsSequencePatientIDs());
		
		setEthnicGroup(getEthnicGroup());
		
		setComments(getComments());
		
		getReferencedPatientSequence().validate();
	}
	
	@Override
	public void validate(BaseAttributes allTags) {
		// Only name, ID, birth date and sex are set to empty before merging. The other attributes
		// of this module are not forced.
		if ( valueIsEmptyBoth(allTags, Tag.PatientName) )
			setPatientName("");
		if ( valueIsEmptyBoth(allTags, Tag.PatientID) )
			setID( "");
		if ( valueIsEmptyBoth(allTags, Tag.PatientBirthDate) )
			setBirthDate("");
		if ( valueIsEmptyBoth(allTags, Tag.PatientSex) )
			setSex("");
		updateWithModuleTags(allTags);
	}
	
	@Override
	public void clear() {
		// Must list every tag this module writes. Add new attributes here too.
		BaseAttributes tags = getTags();
		if(!Utils.isEmpty(tags)) {
			tags.remove(Tag.PatientName);
			tags.remove(Tag.PatientID);
			tags.remove(Tag.PatientBirthDate);
			tags.remove(Tag.PatientSex);
			
			tags.remove(Tag.IssuerOfPatientID);
			
			tags.remove(0x00101002);
			
			tags.remove(0x00102160);
			
			tags.remove(0x00104000);
			
			tags.remove(0x00081120);
		}
	}
}
