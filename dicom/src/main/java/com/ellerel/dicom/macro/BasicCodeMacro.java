/*
 * Wraps one coded entry's attribute set with getters that default to "" and two kinds of setters.
 * The plain setters check the value against the SH or LO rules in VRs and throw IODException
 * naming getTagSQName() on failure, while the ...Tag variants write without checking. validate
 * reads each stored field back and pushes it through its checking setter, so it both checks and
 * rewrites the set.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class BasicCodeMacro extends BaseMacro {

	public BasicCodeMacro(String tagSQName) {
		super(tagSQName);
	}

	public BasicCodeMacro(BaseAttributes tags, String tagSQName) {
		super(tags, tagSQName);
	}

	public String getCodeValue() {
		return getTags().getString(Tag.CodeValue, "");
	}

	public void setCodeValue(final String codeValue) {
		// A code value longer than 16 chars fails the SH check and throws before anything is
		// written.
		if (!VRs.validVrSH(codeValue)) {
			throw new IODException("Bad " + getTagSQName() + " Code Value: vr=SH with value='" + codeValue + "'");
		}
		setCodeValueTag(codeValue);
	}

	public void setCodeValueTag(final String value) {
		getTags().setString(Tag.CodeValue, VR.SH, value);
	}

	public String getCodingSchemeDesignator() {
		return getTags().getString(Tag.CodingSchemeDesignator, "");
	}

	public void setCodingSchemeDesignator(final String value) {
		if (!VRs.validVrSH(value)) {
			throw new IODException("Bad " + getTagSQName() + " Coding Scheme Designator: vr=SH with value='" + value + "'");
		}

		setCodingSchemeDesignatorTag(value);
	}

	public void setCodingSchemeDesignatorTag(final String codingSchemeDesignator) {
		getTags().setString(Tag.CodingSchemeDesignator, VR.SH, codingSchemeDesignator);
	}

	public String getCodingSchemeVersion() {
		return getTags().getString(Tag.CodingSchemeVersion, "");
	}

	public void setCodingSchemeVersion(final String value) {
		// An empty version skips both the check and the write, so this field is optional and any
		// version already stored stays.
		if (!Utils.isEmpty(value)) {
			if (!VRs.validVrSH(value)) {
				throw new IODException("Bad " + getTagSQName() + " Coding Scheme Version: vr=SH with value='" + value + "'");
			}
			setCodingSchemeVersionTag(value);
		}
	}

	public void setCodingSchemeVersionTag(final String codingSchemeVersion) {
		getTags().setString(Tag.CodingSchemeVersion, VR.SH, codingSchemeVersion);
	}

	public String getCodeMeaning() {
		return getTags().getString(Tag.CodeMeaning, "");
	}

	public void setCodeMeaning(final String value) {
		if (!VRs.validVrLO(value)) {
			throw new IODException("Bad " + getTagSQName() + " Code Meaning: vr=LO with value='" + value + "'");
		}
		setCodeMeaningTag(value);
	}

	public void setCodeMeaningTag(final String codeMeaning) {
		getTags().setString(Tag.CodeMeaning, VR.LO, codeMeaning);
	}

	public void validate() {
		// Returns early when Utils.isEmpty reports the attribute set empty, leaving nothing to
		// check.
		if (Utils.isEmpty(getTags())) {
			return;
		}
		// The first failing field throws and later fields go unchecked; Coding Scheme Version
		// passes through a setter that skips empty values.
		setCodeValue(getCodeValue());
		setCodeMeaning(getCodeMeaning());
		setCodingSchemeDesignator(getCodingSchemeDesignator());
		setCodingSchemeVersion(getCodingSchemeVersion());
	}
}
