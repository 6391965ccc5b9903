/*
 * Holds SOP identification, character set, creation date and time, transfer syntax and
 * implementation values in the attribute set inherited from BaseModule. Each of the eight tags has
 * a getter, a checking setter and an unchecked writer. A checking setter tests the value with VRs,
 * or with the fixed character-set table, and throws IODException before anything is written; on
 * success it delegates to its writer, which stores the value with its VR. validate() re-runs every
 * checking setter on the stored values, validate(BaseAttributes) checks selected tags against a
 * combined set, and clear() removes all eight tags.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class SOPCommonModule extends BaseModule
{
	/**
	 * Maps each Specific Character Set term to a readable label. As a LinkedHashMap it keeps
	 * insertion order, so CHARSET, CHARSET_OPTIONS and the IODException message all list the
	 * options in that order. It is filled only in the static block and exposed only through the
	 * read-only views below.
	 */
	private static final Map<String, String> charsets = new LinkedHashMap<>();
	private static final String JAPANESE = "Japanese";
	public static final String DEFAULT_REPERTOIRE = "Default repertoire";
	/**
	 * Read-only view of the table: lookups work, but any put throws UnsupportedOperationException.
	 */
	public static final Map<String, String> CHARSET;
	/**
	 * Read-only view of the table keys, the exact strings setSpecificCharacterSet accepts, the
	 * empty string included.
	 */
	public static final Set<String> CHARSET_OPTIONS;
	/**
	 * Module name that both constructors hand to BaseModule.
	 */
	private static final String NAME = "sopCommon";

	static
	{
		// The empty key lets an absent or blank character set pass setSpecificCharacterSet, which
		// then hands it to the writer.
		charsets.put("", DEFAULT_REPERTOIRE);
		charsets.put("ISO_IR 100", "Latin alphabet No. 1");
		charsets.put("ISO_IR 101", "Latin alphabet No. 2");
		charsets.put("ISO_IR 109", "Latin alphabet No. 3");
		charsets.put("ISO_IR 110", "Latin alphabet No. 4");
		charsets.put("ISO_IR 148", "Latin alphabet No. 5");
		charsets.put("ISO_IR 144", "Cyrillic");
		charsets.put("ISO_IR 127", "Arabic");
		charsets.put("ISO_IR 126", "Greek");
		charsets.put("ISO_IR 138", "Hebrew");
		charsets.put("ISO_IR 13", JAPANESE);
		charsets.put("ISO_IR 166", "Thai");
		
		// Labels repeat across keys: a plain term and its ISO 2022 form share a label, and the ISO
		// 2022 keys 13, 87 and 159 all map to JAPANESE, so a label cannot be turned back into a
		// single key.
		charsets.put("ISO 2022 IR 6", DEFAULT_REPERTOIRE);
		charsets.put("ISO 2022 IR 100", "Latin alphabet No. 1");
		charsets.put("ISO 2022 IR 101", "Latin alphabet No. 2");
		charsets.put("ISO 2022 IR 109", "Latin alphabet No. 3");
		charsets.put("ISO 2022 IR 110", "Latin alphabet No. 4");
		charsets.put("ISO 2022 IR 148", "Latin alphabet No. 5");
		charsets.put("ISO 2022 IR 144", "Cyrillic");
		charsets.put("ISO 2022 IR 127", "Arabic");
		charsets.put("ISO 2022 IR 126", "Greek");
		charsets.put("ISO 2022 IR 138", "Hebrew");
		charsets.put("ISO 2022 IR 13", JAPANESE);
		charsets.put("ISO 2022 IR 166", "Thai");
		charsets.put("ISO 2022 IR 87", JAPANESE);
		charsets.put("ISO 2022 IR 159", JAPANESE);
		charsets.put("ISO 2022 IR 149", "Korean");
		charsets.put("ISO 2022 IR 58", "Simplified Chinese");
		
		charsets.put("GB18030", "GB18030");
		charsets.put("ISO_IR 192", "Unicode in UTF-8");
		

		// Both views wrap the same backing map, so they are built after the last put; the key-set
		// view keeps the map's insertion order.
		CHARSET = Collections.unmodifiableMap(charsets);
		CHARSET_OPTIONS = Collections.unmodifiableSet(charsets.keySet());
	}

	public SOPCommonModule()
	{
		super(NAME);
	}

	public SOPCommonModule(BaseAttributes tags)
	{
		super(NAME, tags);
	}
	
	/**
	 * Like every getter here, reads through getTags().getString with an empty string as the
	 * default argument, so validate() passes that empty string on to the checking setter when the
	 * tag is missing.
	 */
	public String getSOPClassUID()
	{
		return getTags().getString(Tag.SOPClassUID, "");
	}

	/**
	 * If VRs.validVrUI refuses the value, IODException is thrown and nothing is written; otherwise
	 * the unchecked writer stores it.
	 */
	public void setSOPClassUID(String commonSOPClassUID)
	{
		if(!VRs.validVrUI(commonSOPClassUID))
		{
			throw new IODException("Bad Common SOP Class UID: vr=UI with value='" + commonSOPClassUID +"'");
		}
		setSOPClassUIDTag(commonSOPClassUID);
	}
	
	/**
	 * Unchecked writer: stores the string as VR UI without any test; the checking setter uses it
	 * after validation.
	 */
	public void setSOPClassUIDTag(String commonSOPClassUID)
	{
		getTags().setString(Tag.SOPClassUID, VR.UI, commonSOPClassUID);
	}

	public String getSOPInstanceUID()
	{
		return getTags().getString(Tag.SOPInstanceUID, "");
	}

	/**
	 * Same pattern as setSOPClassUID, but the check is VRs.validVrUIDStudy rather than validVrUI.
	 */
	public void setSOPInstanceUID(String commonSOPInstanceUID)
	{
		if(!VRs.validVrUIDStudy(commonSOPInstanceUID))
		{
			throw new IODException("Bad Common SOP Instance UID: vr=UI with value='" + commonSOPInstanceUID +"'");
		}
		setSOPInstanceUIDTag(commonSOPInstanceUID);
	}
	
	public void setSOPInstanceUIDTag(String commonSOPInstanceUID)
	{
		getTags().setString(Tag.SOPInstanceUID, VR.UI, commonSOPInstanceUID);
	}

	public String getSpecificCharacterSet()
	{
		return getTags().getString(Tag.SpecificCharacterSet, "");
	}

	/**
	 * Only an exact key of CHARSET_OPTIONS passes. Null, or any string not in the table such as
	 * two terms joined by a backslash, throws IODException whose message lists every option.
	 */
	public void setSpecificCharacterSet(String specificCharacterSet)
	{
		if(!CHARSET_OPTIONS.contains(specificCharacterSet))
		{
			throw new IODException("Bad Common Specific Character Set: available options=" + CHARSET_OPTIONS + ", but value='" + specificCharacterSet +"'");
		}
		setSpecificCharactersetString(specificCharacterSet);
	}
	
	/**
	 * Stores the value as CS when Utils.isEmpty calls it non-empty; otherwise the tag is removed
	 * rather than left with an empty value. This method does no table check of its own.
	 */
	public void setSpecificCharactersetString(String specificCharacterSet)
	{
		if(!Utils.isEmpty(specificCharacterSet))
		{
			getTags().setString(Tag.SpecificCharacterSet, VR.CS, specificCharacterSet);
		}
		else
		{
			getTags().remove(Tag.SpecificCharacterSet);
		}
	}

	public String getInstanceCreationDate()
	{
		return getTags().getString(Tag.InstanceCreationDate, "");
	}

	/**
	 * An empty value is skipped: nothing is checked or written, and any stored date stays.
	 * Otherwise VRs.validVrDA must accept the value or IODException is thrown.
	 */
	public void setInstanceCreationDate(String instanceCreationDate)
	{
		if(!Utils.isEmpty(instanceCreationDate))
		{
			if(!VRs.validVrDA(instanceCreationDate))
			{
				throw new IODException("Bad Common Instance Creation Date: vr=DA with value='" + instanceCreationDate +"'");
			}
			setInstanceCreationDateTag(instanceCreationDate);
		}
	}

	public void setInstanceCreationDateTag(String instanceCreationDate)
	{
		getTags().setString(Tag.InstanceCreationDate, VR.DA, instanceCreationDate);
	}

	public String getInstanceCreationTime()
	{
		return getTags().getString(Tag.InstanceCreationTime, "");
	}

	/**
	 * Follows the same skip-when-empty rule as the creation date, with VRs.validVrTM as the check.
	 */
	public void setInstanceCreationTime(String instanceCreationTime)
	{
		if(!Utils.isEmpty(instanceCreationTime))
		{
			if(!VRs.validVrTM(instanceCreationTime))
			{
				throw new IODException("Bad Common Instance Creation Time: vr=TM with value='" + instanceCreationTime +"'");
			}
			setInstanceCreationTimeTag(instanceCreationTime);
		}
	}

	public void setInstanceCreationTimeTag(String instanceCreationTime)
	{
		getTags().setString(Tag.InstanceCreationTime, VR.TM, instanceCreationTime);
	}



	public String getTransferSyntaxUID()
	{
		return getTags().getString(Tag.TransferSyntaxUID, "");
	}

	public void setTransferSyntaxUID(String transferSyntaxUID)
	{
		if(!VRs.validVrUI(transferSyntaxUID))
		{
			throw new IODException("Bad Common Transfer Syntax UID: vr=UI with value='" + transferSyntaxUID +"'");
		}
		setTransferSyntaxUIDTag(transferSyntaxUID);
	}
	
	public void setTransferSyntaxUIDTag(String transferSyntaxUID)
	{
		getTags().setString(Tag.TransferSyntaxUID, VR.UI, transferSyntaxUID);
	}

	public String getImplementationClassUID()
	{
		return getTags().getString(Tag.ImplementationClassUID, "");
	}

	public void setImplementationClassUID(String implementationClassUID)
	{
		if(!VRs.validVrUI(implementationClassUID))
		{
			throw new IODException("Bad Common Implementation Class UID: vr=UI with value='" + implementationClassUID +"'");
		}
		setImplementationClassUIDTag(implementationClassUID);
	}
	
	public void setImplementationClassUIDTag(String implementationClassUID)
	{
		getTags().setString(Tag.ImplementationClassUID, VR.UI, implementationClassUID);
	}

	public String getImplementationVersionName()
	{
		return getTags().getString(Tag.ImplementationVersionName, "");
	}

	/**
	 * Checked with VRs.validVrSH and written as SH, unlike the UI-valued tags.
	 */
	public void setImplementationVersionName(String implementationVersionName)
	{
		if(!VRs.validVrSH(implementationVersionName))
		{
			throw new IODException("Bad Common Implementation Version Name: vr=SH with value='" + implementationVersionName +"'");
		}
		setImplementationVersionNameTag(implementationVersionName);
	}
	
	public void setImplementationVersionNameTag(String implementationVersionName)
	{
		getTags().setString(Tag.ImplementationVersionName, VR.SH, implementationVersionName);
	}

	/**
	 * Passes each value just read back into its checking setter, so every stored value is
	 * validated and written back unchanged. The first rejection throws IODException, and the
	 * fields after it are not checked.
	 */
	@Override
	public void validate()
	{
		// If Utils.isEmpty reports the attribute set empty, it is accepted without any checks.
		if(Utils.isEmpty(getTags()))
		{
			return;
		}

	    // A missing character set reads as the empty string, which is a table key, so it passes
	    // and goes on to setSpecificCharactersetString.
	    setSpecificCharacterSet(getSpecificCharacterSet());
		// The UIDs and the version name are checked even when empty, so VRs decides whether a
		// missing one fails; the date and time below are skipped when empty.
		setSOPClassUID(getSOPClassUID());
		setTransferSyntaxUID(getTransferSyntaxUID());
		setSOPInstanceUID(getSOPInstanceUID());
		setImplementationVersionName(getImplementationVersionName());
	    setImplementationClassUID(getImplementationClassUID());
	    setInstanceCreationDate(getInstanceCreationDate());
	    setInstanceCreationTime(getInstanceCreationTime());
	}

	/**
	 * Each of the three UIDs that valueIsEmptyBoth reports empty for the combined set goes through
	 * its checking setter as an empty string, so the VRs check decides whether its absence raises
	 * IODException.
	 */
	@Override
	public void validate(BaseAttributes allTags)
	{
		if (valueIsEmptyBoth(allTags, Tag.SOPClassUID))
		{
			setSOPClassUID("");
		}
		if (valueIsEmptyBoth(allTags, Tag.SOPInstanceUID))
		{
			setSOPInstanceUID("");
		}
		if (valueIsEmptyBoth(allTags, Tag.TransferSyntaxUID))
		{
			setTransferSyntaxUID("");
		}

		// The implementation UID and version name are checked only when this module holds a
		// non-empty value; this path does not check the character set, date or time.
		String implementationUid = getImplementationClassUID();
		if (!Utils.isEmpty(implementationUid))
		{
			setImplementationClassUID(implementationUid);
		}
		String implementationName = getImplementationVersionName();
		if (!Utils.isEmpty(implementationName))
		{
			setImplementationVersionName(implementationName);
		}
		// Runs only if none of the checks above threw.
		updateWithModuleTags(allTags);
	}

	/**
	 * Removes exactly the eight tags handled by this module's accessors and leaves any other tags
	 * in the set. An empty set is left untouched.
	 */
	@Override
	public void clear() 
	{
		BaseAttributes tags = getTags();
		if (!Utils.isEmpty(tags)) 
		{
			tags.remove(Tag.SOPClassUID);
			tags.remove(Tag.SOPInstanceUID);
			tags.remove(Tag.SpecificCharacterSet);
			tags.remove(Tag.InstanceCreationDate);
			tags.remove(Tag.InstanceCreationTime);
			tags.remove(Tag.TransferSyntaxUID);
			tags.remove(Tag.ImplementationClassUID);
			tags.remove(Tag.ImplementationVersionName);
		}
	}
}
