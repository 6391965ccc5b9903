/*
 * Wraps one request item's attribute set: two SH identifiers that must pass their checks, two
 * optional LO descriptions and a nested list of protocol codes. Checking setters throw
 * IODException naming getTagSQName(), the ...Tag variants write without checking, and validate
 * pushes every stored value back through its checking setter before validating each protocol code
 * item.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class RequestAttributesMacro extends BaseMacro {

	public RequestAttributesMacro(String tagSQName) {
		super(tagSQName);
	}

	public RequestAttributesMacro(BaseAttributes tags, String tagSQName) {
		super(tags, tagSQName);
	}

	public String getRequestedProcedureID() {
		return getTags().getString(Tag.RequestedProcedureID, "");
	}

	public void setRequestedProcedureID(final String value) {
		if (!VRs.validVrSH(value)) {
			// The SH check runs on every call, including an empty value, and throws before the tag
			// is touched.
			throw new IODException("Bad " + getTagSQName() + " Requested Procedure ID: vr=SH with value='" + value + "'");
		}

		setRequestedProcedureIDTag(value);
	}

	public void setRequestedProcedureIDTag(final String value) {
		getTags().setString(Tag.RequestedProcedureID, VR.SH, value);
	}

	public String getRequestedProcedureDescription() {
		return getTags().getString(Tag.RequestedProcedureDescription, "");
	}

	public void setRequestedProcedureDescription(final String value) {

		// An empty description skips both the LO check and the write, so a stored description is
		// never replaced by an empty one.
		if (!Utils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException("Bad " + getTagSQName() + " Requested Procedure Description: vr=LO with value='" + value + "'");
			}

			setRequestedProcedureDescriptionTag(value);
		}
	}

	public void setRequestedProcedureDescriptionTag(final String value) {
		getTags().setString(Tag.RequestedProcedureDescription, VR.LO, value);
	}

	public String getScheduledProcedureStepID() {
		return getTags().getString(Tag.ScheduledProcedureStepID, "");
	}

	public void setScheduledProcedureStepID(final String value) {
		if (!VRs.validVrSH(value)) {
			throw new IODException("Bad " + getTagSQName() +" Scheduled Procedure Step ID: vr=SH with value='" + value + "'");
		}

		setScheduledProcedureStepIDTag(value);
	}

	public void setScheduledProcedureStepIDTag(final String value) {
		getTags().setString(Tag.ScheduledProcedureStepID, VR.SH, value);
	}

	public String getScheduledProcedureStepDescription() {
		return getTags().getString(Tag.ScheduledProcedureStepDescription, "");
	}

	public void setScheduledProcedureStepDescription(final String value) {

		if (!Utils.isEmpty(value)) {
			if (!VRs.validVrLO(value)) {
				throw new IODException("Bad " + getTagSQName() + " Scheduled Procedure Step Description: vr=LO with value='" + value + "'");
			}

			setScheduledProcedureStepDescriptionTag(value);
		}
	}

	public void setScheduledProcedureStepDescriptionTag(final String value) {
		getTags().setString(Tag.ScheduledProcedureStepDescription, VR.LO, value);
	}

	public List<BasicCodeMacro> getScheduledProtocolCodeSequence() {
		List<BasicCodeMacro> items = new ArrayList<>();
		List<BaseAttributes> itemTags = getTags().getTagSqItems(Tag.ScheduledProtocolCodeSequence);
		if (!Utils.isEmpty(itemTags)) {
			// Wrapped items get an empty name, so their error messages carry no sequence path,
			// e.g. "Bad  Code Value: ...".
			itemTags.forEach(item -> items.add(new BasicCodeMacro(item, "")));
		}
		return items;
	}


	public void setScheduledProtocolCodeSequence(final List<BasicCodeMacro> value) {
		// All items are validated before any is written, so one bad code throws with the attribute
		// set unchanged.
		if (!Utils.isEmpty(value)) {
			for (BasicCodeMacro item : value) {
				item.validate();
			}
			setScheduledProtocolCodeSequenceTag(value);
		}
	}

	public void setScheduledProtocolCodeSequenceTag(final List<BasicCodeMacro> value) {
		if (!Utils.isEmpty(value)) {
			// setSqItems is called once per item with the same sequence tag; what repeated calls
			// do to earlier items depends on BaseAttributes.
			value.forEach(item -> getTags().setSqItems(Tag.ScheduledProtocolCodeSequence, item.getTags()));
		}
	}

	public void validate() {
		BaseAttributes tags = getTags();
		if (Utils.isEmpty(tags)) {
			return;
		}
		// The first failing field throws, leaving the later fields and the protocol codes
		// unchecked.
		setRequestedProcedureDescription(getRequestedProcedureDescription());
		setRequestedProcedureID(getRequestedProcedureID());
		setScheduledProcedureStepDescription(getScheduledProcedureStepDescription());
		setScheduledProcedureStepID(getScheduledProcedureStepID());
		// Validates the codes already stored in the attribute set, re-read through the getter, not
		// any list held by the caller.
		List<BasicCodeMacro> items = getScheduledProtocolCodeSequence();
		for (BasicCodeMacro item : items) {
			item.validate();
		}
	}
}
