/*
 * Wraps the shared attribute set from BaseModule with getters and setters for four
 * secondary-capture equipment attributes, keyed by their tag numbers. Each checked setter tests
 * the value against its VR or against conversionTypeOptions, then hands off to the matching *Tag
 * method, which writes without checks. validate() runs every stored value back through the checked
 * setters, validate(allTags) handles an empty Conversion Type before calling updateWithModuleTags,
 * and clear() removes the four attributes.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.VR;

public class SCEquipmentModule extends BaseModule {
	
	// all available options
	public static final List<String> conversionTypeOptions =
			Collections.unmodifiableList(Arrays.asList("DV", "DI", "DF", "WSD", "SD", "SI", "DRW", "SYN"));
	
	private static final String NAME = "scEquipment";
	
	public SCEquipmentModule() {
		super(NAME);
	}
	
	public SCEquipmentModule(BaseAttributes tags){
		super(NAME, tags);
	}
	
	/**
	 * @return the Conversion Type
	 */
	public String getConversionType() {
		return getTags().getString(0x00080064, "");
	}
	
	/**
	 * Sets the Conversion Type
	 * Note: vr CS
	 * Options: see conversionTypeOptions
	 * @param conversionType
	 */
	public void setConversionType(String conversionType) {
		// Unlike the other setters there is no empty check: neither "" nor null is in
		// conversionTypeOptions, so either one raises IODException. The match is case-sensitive,
		// so "WSD" passes and "wsd" fails.
		if (!conversionTypeOptions.contains(conversionType))
			throw new IODException("Bad SC Equipment Conversion Type: available options=" + conversionTypeOptions
					+ ", but value='" + conversionType + "'");
		setConversionTypeTag(conversionType);
	}
	
	/**
	 * Writes without any check; setConversionType calls it only after the option test, but a
	 * direct call can store a value outside the list.
	 */
	public void setConversionTypeTag(String conversionType) {
		getTags().setString(0x00080064, VR.CS, conversionType);
	}

	/**
	 * @return the Secondary Capture Device Manufacturer
	 */
	public String getSecondaryCaptureDeviceManufacturer() {
		return getTags().getString(0x00181016, "");
	}
	
	/**
	 * Sets the Secondary Capture Device Manufacturer
	 * Note: vr LO
	 * @param scDeviceManufacturer
	 */
	public void setSecondaryCaptureDeviceManufacturer(String scDeviceManufacturer) {
		// An empty value is skipped entirely, so nothing is written and any value already stored
		// stays as it was.
		if (!Utils.isEmpty(scDeviceManufacturer)) {
			if (!VRs.validVrLO(scDeviceManufacturer))
				throw new IODException("Bad SC Equipment Secondary Capture Device Manufacturer: vr=LO with value='"
						+ scDeviceManufacturer + "'");
			setSecondaryCaptureDeviceManufacturerTag(scDeviceManufacturer);
		}
	}
	
	public void setSecondaryCaptureDeviceManufacturerTag(String scDeviceManufacturer) {
		getTags().setString(0x00181016, VR.LO, scDeviceManufacturer);
	}

	/**
	 * @return the Secondary Capture Device Manufacturer's Model Name
	 */
	public String getSecondaryCaptureDeviceManufacturersModelName() {
		return getTags().getString(0x00181018, "");
	}
	
	/**
	 * Sets the Secondary Capture Device Manufacturer's Model Name
	 * Note: vr LO
	 * @param scDeviceManufacturerModelName
	 */
	public void setSecondaryCaptureDeviceManufacturersModelName(String scDeviceManufacturerModelName) {
		if (!Utils.isEmpty(scDeviceManufacturerModelName)) {
			if (!VRs.validVrLO(scDeviceManufacturerModelName))
				throw new IODException("Bad SC Equipment Secondary Capture Device Manufacturer Model Name: vr=LO with value='"
						+ scDeviceManufacturerModelName + "'");
			setSecondaryCaptureDeviceManufacturersModelNameTag(scDeviceManufacturerModelName);
		}
	}
	
	public void setSecondaryCaptureDeviceManufacturersModelNameTag(String scDeviceManufacturerModelName) {
		getTags().setString(0x00181018, VR.LO, scDeviceManufacturerModelName);
	}

	/**
	 * @return the Video Image Format Acquired
	 */
	public String getVideoImageFormatAcquired() {
		return getTags().getString(0x00181022, "");
	}
	
	/**
	 * Sets the Video Image Format Acquired
	 * Note: vr SH
	 * @param videoImageFormatAcquired
	 */
	public void setVideoImageFormatAcquired(String videoImageFormatAcquired) {
		if (!Utils.isEmpty(videoImageFormatAcquired)) {
			if (!VRs.validVrSH(videoImageFormatAcquired))
				throw new IODException("Bad SC Equipment Video Image Format Acquired: vr=SH with value='"
						+ videoImageFormatAcquired + "'");
			setVideoImageFormatAcquiredTag(videoImageFormatAcquired);
		}
	}
	
	public void setVideoImageFormatAcquiredTag(String videoImageFormatAcquired) {
		getTags().setString(0x00181022, VR.SH, videoImageFormatAcquired);
	}

	@Override
	public void validate() {
		if (Utils.isEmpty(getTags()))
			return;
		// The getter returns "" when the attribute is absent, so a missing Conversion Type makes
		// this call throw, while the three calls below accept empty values. The first bad value
		// stops validation, and later attributes go unchecked.
		setConversionType(getConversionType());
		
		setSecondaryCaptureDeviceManufacturer(getSecondaryCaptureDeviceManufacturer());
		
		setSecondaryCaptureDeviceManufacturersModelName(getSecondaryCaptureDeviceManufacturersModelName());
		
		setVideoImageFormatAcquired(getVideoImageFormatAcquired());
	}
	
	@Override
	public void validate(BaseAttributes allTags) {
		// When valueIsEmptyBoth holds for Conversion Type, this call throws IODException because
		// "" is not an allowed option, so updateWithModuleTags is never reached.
		if ( valueIsEmptyBoth(allTags, 0x00080064) )
			setConversionType("");
		updateWithModuleTags(allTags);
	}
	
	@Override
	public void clear() {
		BaseAttributes tags = getTags();
		if(!Utils.isEmpty(tags)) {
			// Only these four attributes are removed; other tags in the shared set are left in
			// place.
			tags.remove(0x00080064);
			tags.remove(0x00181016);
			tags.remove(0x00181018);
			tags.remove(0x00181022);
		}
	}
}
