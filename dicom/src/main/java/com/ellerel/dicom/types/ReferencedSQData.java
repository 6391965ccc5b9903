/*
 * Mutable pair of a referenced SOP class UID and SOP instance UID. The getters pass each field
 * through Utils.getString, while toString prints the raw fields, so an unset field appears there
 * as null.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

public class ReferencedSQData
{
	private String referencedSOPClassUID;
	private String referencedSOPInstanceUID;

	public String getReferencedSOPClassUID()
	{
		return Utils.getString(referencedSOPClassUID);
	}

	public void setReferencedSOPClassUID(String referencedSOPClassUID)
	{
		this.referencedSOPClassUID = referencedSOPClassUID;
	}

	public String getReferencedSOPInstanceUID()
	{
		return Utils.getString(referencedSOPInstanceUID);
	}

	public void setReferencedSOPInstanceUID(String referencedSOPInstanceUID)
	{
		this.referencedSOPInstanceUID = referencedSOPInstanceUID;
	}

	@Override
	public String toString()
	{
		return "{" +
				"referencedSOPClassUID='" + referencedSOPClassUID + '\'' +
				", referencedSOPInstanceUID='" + referencedSOPInstanceUID + '\'' +
				'}';
	}
}
