/*
 * Mutable holder for patient values. The name is kept as a PersonData object; every other value is
 * a string, stored as given and returned through Utils.getString.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.PersonData;

public class PatientData
{
	private String patientID;
	private String patientIssuerOfPatientID;
	private String patientBirthDate;
	private String patientAge;
	private String patientSize;
	private String patientWeight;
	private String patientSex;
	/**
	 * Created lazily by getPatientName, so it may be null until the first get.
	 */
	private PersonData patientName;

	public String getPatientID()
	{
		return Utils.getString(patientID);
	}

	public void setPatientID(String patientID)
	{
		this.patientID = patientID;
	}

	public String getPatientSex()
	{
		return Utils.getString(patientSex);
	}

	public String getPatientIssuerOfPatientID()
	{
		return Utils.getString(patientIssuerOfPatientID);
	}

	public void setPatientIssuerOfPatientID(String patientIssuerOfPatientID)
	{
		this.patientIssuerOfPatientID = patientIssuerOfPatientID;
	}

	public String getPatientBirthDate()
	{
		return Utils.getString(patientBirthDate);
	}

	public void setPatientBirthDate(String patientBirthDate)
	{
		this.patientBirthDate = patientBirthDate;
	}

	public String getPatientAge()
	{
		return Utils.getString(patientAge);
	}

	public void setPatientAge(String patientAge)
	{
		this.patientAge = patientAge;
	}

	public String getPatientSize()
	{
		return Utils.getString(patientSize);
	}

	public void setPatientSize(String patientSize)
	{
		this.patientSize = patientSize;
	}

	public String getPatientWeight()
	{
		return Utils.getString(patientWeight);
	}

	public void setPatientWeight(String patientWeight)
	{
		this.patientWeight = patientWeight;
	}

	public void setPatientSex(String patientSex)
	{
		this.patientSex = patientSex;
	}

	/**
	 * Never returns null. On the first call, or after setPatientName(null), it creates an empty
	 * PersonData and keeps it, so later calls return that same object and changes made through it
	 * stay in this holder.
	 */
	public PersonData getPatientName()
	{
		if(patientName == null)
		{
			patientName = new PersonData();
		}
		return patientName;
	}

	public void setPatientName(PersonData patientName)
	{
		this.patientName = patientName;
	}

	/**
	 * Prints patientName as it is, so it shows null if the getter was never called and otherwise
	 * uses PersonData's own toString.
	 */
	@Override
	public String toString()
	{
		return "{" +
				"patientID='" + patientID + '\'' +
				", patientIssuerOfPatientID='" + patientIssuerOfPatientID + '\'' +
				", patientBirthDate='" + patientBirthDate + '\'' +
				", patientAge='" + patientAge + '\'' +
				", patientSize='" + patientSize + '\'' +
				", patientWeight='" + patientWeight + '\'' +
				", patientSex='" + patientSex + '\'' +
				", patientName=" + patientName +
				'}';
	}
}
