/*
 * Mutable holder for the four parts of a coded entry: value, scheme designator, scheme version and
 * meaning. Each getter passes its field through Utils.getString, while setters store whatever they
 * get, null included.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;

public class CodeSQData
{
	private String codeValue;
	private String codingSchemeDesignator;
	private String codingSchemeVersion;
	private String codeMeaning;

	public String getCodeValue()
	{
		return Utils.getString(codeValue);
	}

	public void setCodeValue(String codeValue)
	{
		this.codeValue = codeValue;
	}

	public String getCodingSchemeDesignator()
	{
		return Utils.getString(codingSchemeDesignator);
	}

	public void setCodingSchemeDesignator(String codingSchemeDesignator)
	{
		this.codingSchemeDesignator = codingSchemeDesignator;
	}

	public String getCodingSchemeVersion()
	{
		return Utils.getString(codingSchemeVersion);
	}

	public void setCodingSchemeVersion(String codingSchemeVersion)
	{
		this.codingSchemeVersion = codingSchemeVersion;
	}

	public String getCodeMeaning()
	{
		return Utils.getString(codeMeaning);
	}

	public void setCodeMeaning(String codeMeaning)
	{
		this.codeMeaning = codeMeaning;
	}

	/**
	 * Prints the raw fields rather than the getter results, so an unset field shows as null and
	 * the output may differ from what the getters return.
	 */
	@Override
	public String toString()
	{
		return "{" +
				"codeValue='" + codeValue + '\'' +
				", codingSchemeDesignator='" + codingSchemeDesignator + '\'' +
				", codingSchemeVersion='" + codingSchemeVersion + '\'' +
				", codeMeaning='" + codeMeaning + '\'' +
				'}';
	}
}
