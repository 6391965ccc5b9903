/*
 * Mutable holder for one received object: its file path, a study value, the SOP instance UID and
 * the source application entity title.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

import java.nio.file.Path;

public class ReceivedData
{
	private Path filePath;
	private String studyReceived;
	private String sopInstanceUID;
	private String studySourceAET;

	/**
	 * Unlike the string getters, which go through Utils.getString, this returns the field raw and
	 * can return null.
	 */
	public Path getFilePath()
	{
		return filePath;
	}

	public void setFilePath(Path filePath)
	{
		this.filePath = filePath;
	}

	public String getStudyReceived()
	{
		return Utils.getString(studyReceived);
	}

	public void setStudyReceived(String studyReceived)
	{
		this.studyReceived = studyReceived;
	}

	public String getSOPInstanceUID()
	{
		return Utils.getString(sopInstanceUID);
	}

	public void setSOPInstanceUID(String sopInstanceUID)
	{
		this.sopInstanceUID = sopInstanceUID;
	}

	public String getStudySourceAET()
	{
		return Utils.getString(studySourceAET);
	}

	public void setStudySourceAET(String studySourceAET)
	{
		this.studySourceAET = studySourceAET;
	}

	/**
	 * Prints the raw fields, so any unset one shows as null.
	 */
	@Override
	public String toString()
	{
		return "{" +
				"filePath=" + filePath +
				", studyReceived='" + studyReceived + '\'' +
				", sopInstanceUID='" + sopInstanceUID + '\'' +
				", studySourceAET='" + studySourceAET + '\'' +
				'}';
	}
}
