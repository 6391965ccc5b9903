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
 * General Series Module. Instance Data Elements.
 */
public class GeneralSeriesModule extends CommonSeriesModule {

	/**
	 * "" is listed so that an empty Laterality also passes contains().
	 */
	public static final List<String> lateralityOptions = Collections.unmodifiableList(Arrays.asList("","R","L"));
	/**
	 * "" is not in this list; setPatientPosition avoids the check for empty input instead.
	 */
	public static final List<String> patientPositionOptions = Collections.unmodifiableList(Arrays.asList("HFP","HFS","HFDR","HFDL","FFDR","FFDL","FFP","LFS","RFP","AFDR","AFDL","PFDR","PFDL"));
	
	private static final String NAME = "generalSeries";
	/**
	 * This is set by the last setLaterality call. validate(allTags) reads it to decide whether an
	 * empty Laterality is an error.
	 */
	private boolean pairedBodyLaterality;
	

	/**
	 * Creates module with just a name.
	 */
	public GeneralSeriesModule() {
		super(NAME);
	}

	/**
	 * Creates module directly from the tags.
	 */
	public GeneralSeriesModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/**
	 * Get General Series Module Laterality CS DICOM tag.
	 */
	public String getLaterality() {
		return getTags().getString(0x00200060, "");
	}
	
	/**
	 * Sets General Series Module Laterality CS DICOM tag. Possible Options are "" or "R" or "L".
	 */
	public void setLaterality(String seriesLaterality) {
		setLaterality(seriesLaterality,false);
	}

	/**
	 * Sets General Series Module Laterality CS DICOM tag. Possible Options are "" or "R" or "L".
	 * @param pairedBody Flag to signal that the Body Part Examined (0018,0015) is a paired body part 
	 */
	public void setLaterality(String seriesLaterality, Boolean pairedBody) {
		// pairedBody is unboxed here, so null throws NullPointerException. The flag is stored
		// before the value check, so it stays changed even when the value is rejected.
		pairedBodyLaterality = pairedBody;
		if (!Utils.isEmpty(seriesLaterality))
			if (!lateralityOptions.contains(seriesLaterality))
				throw new IODException("Bad Series Laterality: available options="+lateralityOptions+", but value='"+seriesLaterality+"'");
		
		// Empty or null is written as well, unlike setBodyPartExamined, which skips empty input.
		setLateralityTag(seriesLaterality);
	}

	/**
	 * Sets General Series Module Laterality CS DICOM tag. Possible Options are "" or "R" or "L". 
	 */
	public void setLateralityTag(String seriesLaterality) {
		getTags().setString(0x00200060, VR.CS, seriesLaterality);
	}
	
	/**
	 * Gets General Series Module Body Part Examined CS DICOM tag.
	 */
	public String getBodyPartExamined(){
		return getTags().getString(Tag.BodyPartExamined, "");
	}

	/**
	 * Sets General Series Module Body Part Examined CS DICOM tag.
	 */
	public void setBodyPartExamined(String seriesBodyPartExamined){
		// Empty input is ignored, so a stored Body Part Examined stays in place.
		if (!Utils.isEmpty(seriesBodyPartExamined))
		{
			if (!VRs.validVrCS(seriesBodyPartExamined))
				throw new IODException("Bad Series Body Part Examined: vr=CS with value='"+seriesBodyPartExamined+"'");
			
			setBodyPartExaminedTag(seriesBodyPartExamined);
		}
	}

	/**
	 * Sets General Series Module Body Part Examined CS DICOM tag.
	 */
	public void setBodyPartExaminedTag(String seriesBodyPartExamined){
		getTags().setString(Tag.BodyPartExamined, VR.CS, seriesBodyPartExamined);
	}
	
	/**
	 * Gets General Series Module Patient Position CS DICOM tag. Possible options are "", "HFP", "HFS", "HFDR", "HFDL", "FFDR", "FFDL", "FFP", "LFS", "RFP", "AFDR", "AFDL", "PFDR", "PFDL" 
	 */
	public String getPatientPosition(){
		return getTags().getString(0x00185100, "");
	}

	/**
	 * Sets General Series Module Patient Position CS DICOM tag. Possible options are "", "HFP", "HFS", "HFDR", "HFDL", "FFDR", "FFDL", "FFP", "LFS", "RFP", "AFDR", "AFDL", "PFDR", "PFDL" 
	 */
	public void setPatientPosition(String seriesPatientPosition){
		if (!Utils.isEmpty(seriesPatientPosition))
			if (!patientPositionOptions.contains(seriesPatientPosition))
				throw new IODException("Bad Series Patient Position: available options="+patientPositionOptions+", but value='"+seriesPatientPosition+"'");
		
		setPatientPositionTag(seriesPatientPosition);
	}

	/**
	 * Sets General Series Module Patient Position CS DICOM tag. Possible options are "", "HFP", "HFS", "HFDR", "HFDL", "FFDR", "FFDL", "FFP", "LFS", "RFP", "AFDR", "AFDL", "PFDR", "PFDL" 
	 */
	public void setPatientPositionTag(String seriesPatientPosition){
		getTags().setString(0x00185100, VR.CS, seriesPatientPosition);
	}

	/**
	 * Validates all tags within the module. Normal processing update the module with his values. Only the tags within module are validated.
	 */
	@Override
	public void validate()
	{
		if (Utils.isEmpty(getTags()))
			return;
		
		// The common series checks run first, and then each value goes back through its setter.
		super.validate();
		
		// This goes through the one-argument setter, which resets pairedBodyLaterality to false. A
		// later validate(allTags) then accepts an empty Laterality.
		setLaterality(getLaterality());
		setBodyPartExamined(getBodyPartExamined());
		setPatientPosition(getPatientPosition());
	}

	/**
	 * Validates the module tags within all tags against the module definition. Normal processing update the module with this updated values.
	 */
	@Override
	public void validate(BaseAttributes allTags)
	{
		// The parent checks run first. The module is refreshed only after both series checks pass.
		super.validate(allTags);
		
		// Laterality
		validateLaterality(allTags);
		
		// Patient Position
		validatePatientPosition(allTags);
		
		updateWithModuleTags(allTags);		
	}

	private void validateLaterality(BaseAttributes allTags) {
		// When Laterality is empty in both places and the body part is paired, it is an error
		// unless Frame Laterality (0020,9072) or Measurement Laterality (0024,0113) has a value.
		// For an unpaired body part, Laterality is written empty.
		if (valueIsEmptyBoth(allTags,0x00200060))
		{
			if (pairedBodyLaterality)
			{
				// Per C.7.3.1.1.2 Imaging Subject, Laterality
				// If Series Laterality has no nonzero-length value in any instance of a Series then the Frame Laterality (0020,9072) shall be present in 
				// a Functional Groups Macro in any instance of a multi-frame Series or the Measurement Laterality shall be present 
				// in an TID 1411 Planar ROI Measurements and Qualitative Evaluations of any instance of a Series.
				if (valueIsEmpty(allTags,0x00209072) && valueIsEmpty(allTags,0x00240113))
					throw new IODException("Missing one of the tags: Series level Laterality or Frame Laterality or Measurement Laterality");
			}
			else
				setLaterality("");
		}
	}
	
	private void validatePatientPosition(BaseAttributes allTags) {
		/* See C.7.5.1 of Part 3 for Patient Position conditions.
		   The following restrictions relate to leaving Patient Position attribute empty:
		
		Depends on: SOP Class UID
		
		• 1.2.840.10008.5.1.4.1.1.2 Computed Tomography
		• 1.2.840.10008.5.1.4.1.1.4 MR Image Storage
		• 1.2.840.10008.5.1.4.1.1.2.1 Enhanced CT Image Storage
		• 1.2.840.10008.5.1.4.1.1.4.1 Enhanced MR Image Storage
		• 1.2.840.10008.5.1.4.1.1.4.3 Enhanced MR Color Image Storage - 1.2.840.10008.5.1.4.1.1.4.2 MR Spectroscopy Storage
	    - are required to have the Patient Position (0018,5100) or Patient Orientation 
		  Code Sequence present.
		*/		
		if (!Utils.isEmpty(allTags) && valueIsEmpty(allTags,0x00185100) && valueIsEmpty(0x00185100))
		{
			String sopClassUID = allTags.getString(Tag.SOPClassUID,"");
			if (sopClassUID != null)
			{
				String patientPositionRequiredCopClass[] = {"1.2.840.10008.5.1.4.1.1.2", 
						"1.2.840.10008.5.1.4.1.1.4", 
						"1.2.840.10008.5.1.4.1.1.2.1", 
						"1.2.840.10008.5.1.4.1.1.4.1", 
						"1.2.840.10008.5.1.4.1.1.4.3", 
						"1.2.840.10008.5.1.4.1.1.4.2"};				
				
				// A Patient Orientation Code Sequence (0054,0410) in either allTags or this module
				// satisfies the requirement. Without it, only the six listed SOP Class UIDs throw.
				if (!allTags.contains(0x00540410) && !getTags().contains(0x00540410))
					if (Arrays.asList(patientPositionRequiredCopClass).contains(sopClassUID))
						throw new IODException("Missing Series level Patient Position or Patient Orientation Code Sequence");
			}
		}
	}

	/**
	 * Removes from tags all the attributes that belong to this module.
	 */
	@Override
	public void clear()
	{
		// The common series attributes are removed first, then the three series-specific ones.
		super.clear();
		
		BaseAttributes tags = getTags();
		if (!Utils.isEmpty(tags))
		{
			tags.remove(0x00200060);
			tags.remove(Tag.BodyPartExamined);
			tags.remove(0x00185100);
		}
	}

}
