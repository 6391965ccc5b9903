/*
 * Holds values for one file: its File, the SOP class, instance and transfer syntax UIDs, and a
 * long position named fmiEndPos. The string getters go through Utils.getString.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

import java.io.File;

public class FileInfo
{
	/**
	 * Set only by the constructor and returned as is: it has no setter and is not checked for
	 * null.
	 */
	private File fileName;
	private String sopClassUid;
	private String instaceUid;
	private String transferSyntaxUid;
	/**
	 * Stays 0 until setFmiEndPos is called, so a stored 0 cannot be told apart from a value never
	 * set.
	 */
	private long fmiEndPos;

	public FileInfo(File fileName)
	{
		this.fileName = fileName;
	}

	public File getFileName()
	{
		return fileName;
	}

	public String getSopClassUid()
	{
		return Utils.getString(sopClassUid);
	}

	public void setSopClassUid(String sopClassUid)
	{
		this.sopClassUid = sopClassUid;
	}

	public String getInstaceUid()
	{
		return Utils.getString(instaceUid);
	}

	public void setInstaceUid(String instaceUid)
	{
		this.instaceUid = instaceUid;
	}

	public String getTransferSyntaxUid()
	{
		return Utils.getString(transferSyntaxUid);
	}

	public void setTransferSyntaxUid(String transferSyntaxUid)
	{
		this.transferSyntaxUid = transferSyntaxUid;
	}

	public long getFmiEndPos()
	{
		return fmiEndPos;
	}

	public void setFmiEndPos(long fmiEndPos)
	{
		this.fmiEndPos = fmiEndPos;
	}

	@Override
	public String toString()
	{
		return "{" +
				"fileName=" + fileName +
				", sopClassUid='" + sopClassUid + '\'' +
				", instaceUid='" + instaceUid + '\'' +
				", transferSyntaxUid='" + transferSyntaxUid + '\'' +
				", fmiEndPos=" + fmiEndPos +
				'}';
	}
}
