/*
 * Reads, checks and writes the General Image attributes held in the module's tags. Each attribute
 * has a getter, a validating setter that checks the value against its VR or an allowed list and
 * throws IODException on failure, and a raw Tag setter that writes without checks. validate()
 * reads each attribute back and passes it through its validating setter, so stored values are
 * checked and written again. validate(allTags) checks the module against the full attribute set
 * for Instance Number, the presence of orientation data and the orientation letters, then calls
 * updateWithModuleTags.
 */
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

public class GeneralImageModule extends BaseModule {

	/**
	 * Shared text for the messages that list the allowed options before the rejected value.
	 */
	private static final String BUT_VALUE = ", but value='";
	/**
	 * This list applies when Anatomical Orientation Type is empty or BIPED, and the quadruped list
	 * below applies only for QUADRUPED. All these lists are unmodifiable, so any add or remove
	 * throws UnsupportedOperationException.
	 */
	public static final List<String> anatomicOrientationEmptyOrBIPED = Collections.unmodifiableList(Arrays.asList("A","P","R","L","H","F"));
	public static final List<String> anatomicOrientationQUADRUPED = Collections.unmodifiableList(Arrays.asList("LE","RT","D","V","CR","CD","R","M","L","PR","DI","PA","PL"));
	/**
	 * Matching uses String.equals, so only exact, case-sensitive values pass: "1" is rejected
	 * where "01" is expected.
	 */
	public static final List<String> lossyImageCompression = Collections.unmodifiableList(Arrays.asList("00","01"));
	public static final List<String> pixelDataCharacteristics = Collections.unmodifiableList(Arrays.asList("ORIGINAL","DERIVED"));
	public static final List<String> patientExaminationCharacteristics = Collections.unmodifiableList(Arrays.asList("PRIMARY","SECONDARY"));
	
	private static final String NAME = "generalImage";

	/**
	 * Creates module with just a name.
	 */
	public GeneralImageModule() {
		super(NAME);
	}

	/**
	 * Creates module directly from the tags.
	 */
	public GeneralImageModule(BaseAttributes tags) {
		super(NAME, tags);
	}

	/**
	 * Passes "" as the default, so validate can hand the result straight back to
	 * setInstanceNumber.
	 */
	public String getInstanceNumber() {
		return getTags().getString(Tag.InstanceNumber, "");
	}
	
	/**
	 * Image Instance Number DICOM IS tag.
	 */
	public void setInstanceNumber(String instanceNumber) {
		// An empty value skips the IS check but is still passed to setInstanceNumberTag, unlike
		// setLossyImageCompression, which writes nothing for an empty value.
		if (!Utils.isEmpty(instanceNumber) && ! VRs.validVrIS(instanceNumber))
			throw new IODException("Bad Image Instance Number: vr=IS with value='"+instanceNumber+"'");
		
		setInstanceNumberTag(instanceNumber);
	}

	public void setInstanceNumberTag(String instanceNumber) {
		getTags().setString(Tag.InstanceNumber, VR.IS, instanceNumber);
	}
	
	/**return Array[0]=Patient Orientation First,<br>
	 * Array[1]= Patient Orientation Second
	 */
	public String[] getPatientOrientation() {
		return getTags().getStringItems(0x00200020);
	}
	
	/**Patient Orientation DICOM CS tags.
	 */
	public void setPatientOrientation(String leftToRight, String topToBottom) {
		String item[] = null;
		// An empty array is written only when both halves are empty. If just one half is empty,
		// that half still goes through validVrCS on its own.
		if (Utils.isEmpty(leftToRight) && Utils.isEmpty(topToBottom))
		{
			item = new String[]{};
			setPatientOrientationTag(item);
		}
		else 
		{
			if (! VRs.validVrCS(leftToRight))
				throw new IODException("Bad Image Patient Orientation Left To Right: vr=CS with value='"+leftToRight+"'");
			
			if (! VRs.validVrCS(topToBottom))
				throw new IODException("Bad Image Patient Orientation Top To Bottom: vr=CS with value='"+topToBottom+"'");
				
			// Index 0 is left to right and index 1 is top to bottom, the same order that
			// getPatientOrientation returns and validate reads back.
			item = new String[]{leftToRight, topToBottom};
			setPatientOrientationTag(item);
		}

	}

	public void setPatientOrientationTag(String item[]) {
		getTags().setString(0x00200020, VR.CS, item);
	}

	public String getContentDate() {
		return getTags().getString(Tag.ContentDate, "");
	}

	public void setContentDate(String imageContentDate) {
		if (!Utils.isEmpty(imageContentDate) && ! VRs.validVrDA(imageContentDate))
			throw new IODException("Bad Image Content Date: vr=DA with value='"+imageContentDate+"'");
		
		setContentDateTag(imageContentDate);
	}

	public void setContentDateTag(String imageContentDate) {
		getTags().setString(Tag.ContentDate, VR.DA, imageContentDate);
	}

	public String getContentTime() {
		return getTags().getString(Tag.ContentTime);
	}

	public void setContentTime(String imageContentTime) {
		if (!Utils.isEmpty(imageContentTime) && ! VRs.validVrTM(imageContentTime))
			throw new IODException("Bad Image Content Time: vr=TM with value='"+imageContentTime+"'");
		
		setContentTimeTag(imageContentTime);
	}
	
	public void setContentTimeTag(String imageContentTime) {
		getTags().setString(Tag.ContentTime, VR.TM, imageContentTime);
	}

	public String getLossyImageCompression() {
		return getTags().getString(0x00282110, "");
	}

	/**
	 * An empty value writes nothing and leaves any existing tag as it is.
	 */
	public void setLossyImageCompression(String imagelossyImageCompression) {
		if (!Utils.isEmpty(imagelossyImageCompression))
		{
			if (!lossyImageCompression.contains(imagelossyImageCompression))
				throw new IODException("Bad Image Lossy Image Compression: available options="+lossyImageCompression+BUT_VALUE+imagelossyImageCompression+"'");
			
			setLossyImageCompressionTag(imagelossyImageCompression);
		}
	}
	
	/**01- Lossy Compression, 00- original
	 */
	public void setLossyImageCompressionTag(String imagelossyImageCompression) {
		getTags().setString(0x00282110, VR.CS, imagelossyImageCompression);
	}
	
	public String[] getImageType() {
		return getTags().getStringItems(0x00080008);
	}

	/**
	 * If any argument is non-empty, all four are checked. The first two must each match an entry
	 * of their list, and the last two get a CS check only when non-empty. For example,
	 * ("DERIVED","PRIMARY","","") passes and is written as a four-item array whose last two items
	 * are empty.
	 */
	public void setImageType(String imagePixelDataCharacteristics, String imagePatientExaminationCharacteristics,
			String imageModalitySpecificCharacteristics, String imageImplementationSpecificIdentifiers) {
		
		boolean iMSCEmpty = Utils.isEmpty(imageModalitySpecificCharacteristics);
		boolean iSEmpty = Utils.isEmpty(imageImplementationSpecificIdentifiers);

		if (!Utils.isEmpty(imagePixelDataCharacteristics) || !Utils.isEmpty(imagePatientExaminationCharacteristics) || !iMSCEmpty || !iSEmpty)
		{
			validatePixelDataCharacteristics(imagePixelDataCharacteristics);
			validateImagePatientExaminationCharacteristics(imagePatientExaminationCharacteristics);			
					
			if(!iMSCEmpty && ! VRs.validVrCS(imageModalitySpecificCharacteristics))
				throw new IODException("Bad Image Type: vr=CS with value='"+imageModalitySpecificCharacteristics+"'");
			
			if(!iSEmpty &&! VRs.validVrCS(imageImplementationSpecificIdentifiers))
				throw new IODException("Bad Image Type: vr=CS with value='"+imageImplementationSpecificIdentifiers+"'");
				
			String[] imageTypeCS = new String[]{imagePixelDataCharacteristics,imagePatientExaminationCharacteristics,
					imageModalitySpecificCharacteristics,imageImplementationSpecificIdentifiers};
			setImageTypeTag(imageTypeCS);
		}
		
	}
	
	/**
	 * A null or empty value fails here because neither list contains it.
	 */
	private static void validatePixelDataCharacteristics(String value) {
		if(!pixelDataCharacteristics.contains(value))
			throw new IODException("Bad Image Type Pixel Data Characteristics: available options="+pixelDataCharacteristics+BUT_VALUE+value+"'");	
	}
	
	private static void validateImagePatientExaminationCharacteristics(String value) {
		if(!patientExaminationCharacteristics.contains(value))
			throw new IODException("Bad Image Type Patient Examination Characteristics: available options="+patientExaminationCharacteristics+BUT_VALUE+value+"'");
	}
	
	/**DICOM CS tag. It also holds Pixel data Characteristics
	 */
	public void setImageTypeTag(String[] imageType) {
		getTags().setString(0x00080008, VR.CS, imageType);
	}
	
	/**DICOM CS tag. It also holds Pixel data Characteristics
	 */
	public void setImageTypeTag(String imageType) {
		getTags().setString(0x00080008, VR.CS, imageType);
	}

	public String getAcquisitionDate() {
		return getTags().getString(0x00080022, "");
	}
	
	public void setAcquisitionDate(String imageAcquisitionDate) {
		if (!Utils.isEmpty(imageAcquisitionDate))
		{
			if (!VRs.validVrDA(imageAcquisitionDate))
				throw new IODException("Bad Image Acquisition Date: vr=DA with value='"+imageAcquisitionDate+"'");

			setAcquisitionDateTag(imageAcquisitionDate);
		}
	}

	public void setAcquisitionDateTag(String imageAcquisitionDate) {
		getTags().setString(0x00080022, VR.DA, imageAcquisitionDate);
	}
	
	public String getAcquisitionTime() {
		return getTags().getString(0x00080032, "");
	}
	
	public void setAcquisitionTime(String imageAcquisitionTime) {
		if (!Utils.isEmpty(imageAcquisitionTime))
		{
			if (!VRs.validVrTM(imageAcquisitionTime))
				throw new IODException("Bad Image Acquisition Time: vr=TM with value='"+imageAcquisitionTime+"'");
			
			setAcquisitionTimeTag(imageAcquisitionTime);
		}
	}
	
	public void setAcquisitionTimeTag(String imageAcquisitionTime) {
		getTags().setString(0x00080032, VR.TM, imageAcquisitionTime);
	}

	/**
	 * Validates all the tags within the module. Normal processing updates the
	 * module with his values. Only the tags within module are validated.
	 */
	@Override
	public void validate() {
		if(Utils.isEmpty(getTags()))
			return;	
		
		setInstanceNumber(getInstanceNumber());
		
		// Orientation is rechecked only when exactly two items are stored. Any other count is left
		// as it is.
		String[] itemList = getPatientOrientation();
		if(itemList != null)
			if(itemList.length==2)
				setPatientOrientation(itemList[0], itemList[1]);
		
		setContentDate(getContentDate());
		setContentTime(getContentTime());
		setAcquisitionDate(getAcquisitionDate());
		setAcquisitionTime(getAcquisitionTime());
		setLossyImageCompression(getLossyImageCompression());
		
		// Missing trailing items are padded with "" so that setImageType always gets four
		// arguments, and items past the fourth are dropped from the rewrite. For example, a stored
		// ORIGINAL\PRIMARY becomes setImageType("ORIGINAL","PRIMARY","","").
		itemList = getImageType();
		if(itemList != null) {
		
		if(itemList.length==1)
			setImageType(itemList[0], "", "", "");
		if(itemList.length==2)
			setImageType(itemList[0], itemList[1], "", "");
		if(itemList.length==3)
			setImageType(itemList[0], itemList[1], itemList[2], "");
		if(itemList.length>=4)
			setImageType(itemList[0], itemList[1], itemList[2], itemList[3]);
		}
	}
	
	
	/**
	 * Validates the module tags within all tags against the module definition. Normal processing update the module with this updated values.
	 */
	@Override
	public void validate(BaseAttributes allTags) {
		// When valueIsEmptyBoth reports Instance Number empty, an empty value is set on the module
		// through the validating setter.
		if (valueIsEmptyBoth(allTags,Tag.InstanceNumber))
			setInstanceNumber("");
		
		// When tagExist finds no Patient Orientation in allTags, at least one of the two other
		// tags must exist there, or IODException is thrown.
		if (!tagExist(allTags, 0x00200020)) 
		{
			if (!tagExist(allTags, 0x00200030) && !tagExist(allTags, 0x00200035))
				throw new IODException("Missing Image Patient Orientation or Image Orientation and Image Position");
		}
		else
		{
			// The module's own value is preferred. The allTags value is read only when the module
			// has no items.
			String[] orientation = getPatientOrientation();
			if (orientation.length == 0 && !Utils.isEmpty(allTags)) // fall back to the value from allTags when the module has none
				orientation = allTags.getStringItems(0x00200020);
			
			// When both sources are empty, the orientation letter check is skipped.
			if (orientation.length > 0)
				validate(allTags,orientation);
		}
		
		updateWithModuleTags(allTags);
	}

	/**
	 * Anatomical Orientation Type from allTags chooses the list. An empty type or BIPED uses the
	 * biped letters, QUADRUPED uses the quadruped codes, and any other type skips the check
	 * entirely. For example, with an empty type, the orientation {"A","F"} is checked against A,
	 * P, R, L, H and F through Utils.arrayContainsValuesFromList.
	 */
	private static void validate(BaseAttributes allTags, String[] orientation) {
		String anatomicOrientation = "";
		if (!Utils.isEmpty(allTags)) {
			anatomicOrientation = allTags.getString(0x00102210,""); // 0010,2210 Anatomical Orientation Type in Patient Module
		}
		if (Utils.isEmpty(anatomicOrientation) || "BIPED".equals(anatomicOrientation)) {
			if (!Utils.arrayContainsValuesFromList(orientation, anatomicOrientationEmptyOrBIPED))
				throw new IODException("Bad Image Patient Orientation: available chars="+anatomicOrientationEmptyOrBIPED+", but value='"+ Arrays.asList(orientation) +"'");
		} else if ("QUADRUPED".equals(anatomicOrientation)) {
			if (!Utils.arrayContainsValuesFromList(orientation, anatomicOrientationQUADRUPED))
				throw new IODException("Bad Image Patient Orientation: available chars="+anatomicOrientationQUADRUPED+", but value='"+ Arrays.asList(orientation) +"'");
		}
	}
	

	/**
	 * Removes from tags all the attributes that belong to this module.
	 */
	@Override
	public void clear()
	{
		// Removes the eight attributes that this class reads and writes. Tags that only take part
		// in the checks in validate(allTags), such as 0020,0030 and 0010,2210, are left in place.
		BaseAttributes tags = getTags();
		if (!Utils.isEmpty(tags))
		{
			tags.remove(Tag.InstanceNumber);
			tags.remove(0x00200020);
			tags.remove(Tag.ContentDate);
			tags.remove(Tag.ContentTime);
			tags.remove(0x00282110);
			tags.remove(0x00080008);
			tags.remove(0x00080022);
			tags.remove(0x00080032);
		}
	}
}
