/*
 * Mutable holder for instance-level image values: SOP class and instance UIDs, instance, overlay,
 * curve and LUT numbers, and pixel description fields. Every value is kept as a string, so numbers
 * such as rows or bits stored are neither parsed nor range-checked here.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

public class InstanceData
{
	private String sOPClassUID;
	private String sOPInstanceUID;
	private String instanceNumber;
	private String overlayNumber;
	private String curveNumber;
	private String lUTNumber;
	private String samplesPerPixel;
	/**
	 * Each dimension and bit depth is stored on its own exactly as passed; for example "16" and
	 * "12" for bits allocated and stored stay as those strings, and no relation between the fields
	 * is checked.
	 */
	private String rows;
	private String columns;
	private String bitsAllocated;
	private String bitsStored;
	private String pixelPresentation;

	/**
	 * Like every getter in this class, returns the field through Utils.getString rather than raw.
	 * The matching setters store whatever they receive, null included.
	 */
	public String getsOPClassUID()
	{
		return Utils.getString(sOPClassUID);
	}

	public void setsOPClassUID(String sOPClassUID)
	{
		this.sOPClassUID = sOPClassUID;
	}

	public String getsOPInstanceUID()
	{
		return Utils.getString(sOPInstanceUID);
	}

	public void setsOPInstanceUID(String sOPInstanceUID)
	{
		this.sOPInstanceUID = sOPInstanceUID;
	}

	public String getInstanceNumber()
	{
		return Utils.getString(instanceNumber);
	}

	public void setInstanceNumber(String instanceNumber)
	{
		this.instanceNumber = instanceNumber;
	}

	public String getOverlayNumber()
	{
		return Utils.getString(overlayNumber);
	}

	public void setOverlayNumber(String overlayNumber)
	{
		this.overlayNumber = overlayNumber;
	}

	public String getCurveNumber()
	{
		return Utils.getString(curveNumber);
	}

	public void setCurveNumber(String curveNumber)
	{
		this.curveNumber = curveNumber;
	}

	public String getlUTNumber()
	{
		return Utils.getString(lUTNumber);
	}

	public void setlUTNumber(String lUTNumber)
	{
		this.lUTNumber = lUTNumber;
	}

	public String getSamplesPerPixel()
	{
		return Utils.getString(samplesPerPixel);
	}

	public void setSamplesPerPixel(String samplesPerPixel)
	{
		this.samplesPerPixel = samplesPerPixel;
	}

	public String getRows()
	{
		return Utils.getString(rows);
	}

	public void setRows(String rows)
	{
		this.rows = rows;
	}

	public String getColumns()
	{
		return Utils.getString(columns);
	}

	public void setColumns(String columns)
	{
		this.columns = columns;
	}

	public String getBitsAllocated()
	{
		return Utils.getString(bitsAllocated);
	}

	public void setBitsAllocated(String bitsAllocated)
	{
		this.bitsAllocated = bitsAllocated;
	}

	public String getBitsStored()
	{
		return Utils.getString(bitsStored);
	}

	public void setBitsStored(String bitsStored)
	{
		this.bitsStored = bitsStored;
	}

	public String getPixelPresentation()
	{
		return Utils.getString(pixelPresentation);
	}

	public void setPixelPresentation(String pixelPresentation)
	{
		this.pixelPresentation = pixelPresentation;
	}

	/**
	 * Prints the raw fields in declaration order, not the getter results, so an unset field
	 * appears as null.
	 */
	@Override
	public String toString()
	{
		return "{" +
				"sOPClassUID='" + sOPClassUID + '\'' +
				", sOPInstanceUID='" + sOPInstanceUID + '\'' +
				", instanceNumber='" + instanceNumber + '\'' +
				", overlayNumber='" + overlayNumber + '\'' +
				", curveNumber='" + curveNumber + '\'' +
				", lUTNumber='" + lUTNumber + '\'' +
				", samplesPerPixel='" + samplesPerPixel + '\'' +
				", rows='" + rows + '\'' +
				", columns='" + columns + '\'' +
				", bitsAllocated='" + bitsAllocated + '\'' +
				", bitsStored='" + bitsStored + '\'' +
				", pixelPresentation='" + pixelPresentation + '\'' +
				'}';
	}
}
