package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.VR;

/**
 * NEMA PS3.3 General Equipment Module. Instance Data Elements.
 */
public class GeneralEquipmentModule extends BaseModule
{
	private static final String NAME = "generalEquipment";
	
	/**
	 * Creates module with just a name.
	 */
	public GeneralEquipmentModule()
	{
		super(NAME);
	}
	
	/** 
	 * Creates module directly from the tags.
	 */
	public GeneralEquipmentModule(BaseAttributes tags)
	{
		super(NAME,tags);
	}
	
	/**
	 * Gets General Equipment Manufacturer LO validated DICOM tag.
	 */
	public String getManufacturer()
	{
		// An absent tag reads as "", so validate() can pass the value straight back into the
		// validating setter.
		return getTags().getString(0x00080070, "");
	}
	
	/**
	 * Sets General Equipment Manufacturer LO validated DICOM tag.
	 */
	public void setManufacturer(String manufacturer)
	{
		// Manufacturer is written even when empty or null, and only non-empty values are checked
		// against LO. The other setters here skip the write when the value is empty, which leaves
		// any stored value in place.
		if (!Utils.isEmpty(manufacturer))
			if (!VRs.validVrLO(manufacturer))
				throw new IODException("Bad General Equipment Manufacturer: vr=LO with value='"+manufacturer+"'");
		
		setManufacturerTag(manufacturer);		
	}
	
	/**
	 * Sets General Equipment Manufacturer LO DICOM tag without validation.
	 */
	public void setManufacturerTag(String manufacturer)
	{
		getTags().setString(0x00080070, VR.LO, manufacturer);
	}
	
	/**
	 * Gets General Equipment Institution Name LO validated DICOM tag.
	 */
	public String getInstitutionName()
	{
		return getTags().getString(0x00080080, "");
	}

	/**
	 * Sets General Equipment Institution Name LO validated DICOM tag.
	 */
	public void setInstitutionName(String institutionName)
	{
		// Empty input is ignored, so an existing Institution Name cannot be cleared through this
		// setter; use setInstitutionNameTag for that.
		if (!Utils.isEmpty(institutionName))
		{
			if (!VRs.validVrLO(institutionName))
				throw new IODException("Bad General Equipment Institution Name: vr=LO with value='"+institutionName+"'");
	
			setInstitutionNameTag(institutionName);
		}
	}
	
	/**
	 * Sets General Equipment Institution Name LO DICOM tag without validation.
	 */
	public void setInstitutionNameTag(String institutionName)
	{
		getTags().setString(0x00080080, VR.LO, institutionName);
	}
	/**
	 * Gets General Equipment Institution Address ST validated DICOM tag.
	 */
	public String getInstitutionAddress()
	{
		return getTags().getString(0x00080081, "");
	}
	
	/**
	 * Sets General Equipment Institution Address ST validated DICOM tag.
	 */
	public void setInstitutionAddress(String institutionAddress)
	{
		if (!Utils.isEmpty(institutionAddress))
		{
			if (!VRs.validVrST(institutionAddress))
				throw new IODException("Bad General Equipment Institution Address: vr=ST with value='"+institutionAddress+"'");
		
			setInstitutionAddressTag(institutionAddress);
		}
	}

	/**
	 * Sets General Equipment Institution Address ST DICOM tag without validation.
	 */
	public void setInstitutionAddressTag(String institutionAddress)
	{
		getTags().setString(0x00080081, VR.ST, institutionAddress);
	}
	
	/**
	 * Gets General Equipment Station Name SH validated DICOM tag.
	 */
	public String getStationName()
	{
		return getTags().getString(0x00081010, "");
	}
	
	/**
	 * Sets General Equipment Station Name SH validated DICOM tag.
	 */
	public void setStationName(String stationName)
	{
		if (!Utils.isEmpty(stationName)) {
			if (!VRs.validVrSH(stationName))
				throw new IODException("Bad General Equipment Station Name: vr=SH with value='"+stationName+"'");

			setStationNameTag(stationName);
		}
	}
	
	/**
	 * Sets General Equipment Station Name SH DICOM tag without validation.
	 */
	public void setStationNameTag(String stationName) {
		getTags().setString(0x00081010, VR.SH, stationName);
	}

	/**
	 * Gets General Equipment Software Versions LO validated DICOM tag.
	 */
	public String getSoftwareVersions()
	{
		return getTags().getString(0x00181020, "");
	}
	
	/**
	 * Sets General Equipment Software Versions LO validated DICOM tag.
	 */
	public void setSoftwareVersions(String softwareVersions)
	{
		if (!Utils.isEmpty(softwareVersions)) 
		{
			if (!VRs.validVrLO(softwareVersions))
				throw new IODException("Bad General Equipment Software Versions: vr=LO with value='"+softwareVersions+"'");

			setSoftwareVersionsTag(softwareVersions);
		}
	}
	
	/**
	 * Sets General Equipment Software Versions LO DICOM tag without validation.
	 */
	public void setSoftwareVersionsTag(String softwareVersions)
	{
		getTags().setString(0x00181020, VR.LO, softwareVersions);
	}
	
	/**
	 * Gets General Equipment Manufacturer Model Name LO validated DICOM tag.
	 */
	public String getManufacturerModelName()
	{
		return getTags().getString(0x00081090, "");
	}
	
	/**
	 * Sets General Equipment Manufacturer Model Name LO validated DICOM tag.
	 */
	public void setManufacturerModelName(String manufacturersModelName)
	{
		if (!Utils.isEmpty(manufacturersModelName))
		{
			if (!VRs.validVrLO(manufacturersModelName))
				throw new IODException("Bad General Equipment Manufacturer Model Name: vr=LO with value='"+manufacturersModelName+"'");
	
			setManufacturerModelNameTag(manufacturersModelName);
		}
	}
	
	
	/**
	 * Sets General Equipment Manufacturer Model Name LO DICOM tag without validation.
	 */
	public void setManufacturerModelNameTag(String manufacturersModelName)
	{
		getTags().setString(0x00081090, VR.LO, manufacturersModelName);
	}
	

	/**
	 * Gets General Equipment Device Serial Number LO validated DICOM tag.
	 */
	public String getDeviceSerialNumber()
	{
		return getTags().getString(0x00181000, "");
	}
	
	/**
	 * Sets General Equipment Device Serial Number LO validated DICOM tag.
	 */
	public void setDeviceSerialNumber(String deviceSerialNumber)
	{
		if (!Utils.isEmpty(deviceSerialNumber))
		{
			if (!VRs.validVrLO(deviceSerialNumber))
				throw new IODException("Bad General Equipment Device Serial Number: vr=LO with value='"+deviceSerialNumber+"'");

			setDeviceSerialNumberTag(deviceSerialNumber);
		}
	}


	/**
	 * Sets General Equipment Device Serial Number LO DICOM tag without validation.
	 */

	public void setDeviceSerialNumberTag(String deviceSerialNumber)
	{
		getTags().setString(0x00181000, VR.LO, deviceSerialNumber);
	}

	/**
	 * Validates all the tags within the module. Normal processing updates the module with his values. Only the tags within module are validated.
	 */
	@Override
	public void validate()
	{
		// An empty tag set has nothing to check.
		if (Utils.isEmpty(getTags()))
			return;
		
		// Each value is read and fed back through its validating setter. The first invalid one
		// throws IODException, and the values after it are not checked.
		setManufacturer(getManufacturer());
		setInstitutionName(getInstitutionName());
		setInstitutionAddress(getInstitutionAddress());
		setStationName(getStationName());
		setSoftwareVersions(getSoftwareVersions());
		setManufacturerModelName(getManufacturerModelName());
		setDeviceSerialNumber(getDeviceSerialNumber());
	}

	/**
	 * Validates the module tags within all tags against the module definition. Normal processing update the module with this updated values.
	 */
	@Override
	public void validate(BaseAttributes allTags)
	{
		// When valueIsEmptyBoth reports 0008,0070 empty, Manufacturer is written as an empty
		// string so the tag is present before updateWithModuleTags runs.
		if (valueIsEmptyBoth(allTags,0x00080070))
			setManufacturer("");
		
		// This runs only after the Manufacturer step, so the empty placeholder is already in
		// place.
		updateWithModuleTags(allTags);
	}
	
	/**
	 * Removes from tags all the attributes that belong to this module.
	 */
	@Override
	public void clear()
	{
		BaseAttributes tags = getTags();
		// This is skipped when the tag set is empty.
		if (!Utils.isEmpty(tags))
		{
			// This list must stay in step with the attributes handled above; a new attribute needs
			// its own remove here.
			tags.remove(0x00080070);
			tags.remove(0x00080080);
			tags.remove(0x00080081);
			tags.remove(0x00081010);
			tags.remove(0x00181020);
			tags.remove(0x00081090);
			tags.remove(0x00181000);
		}
	}
}
