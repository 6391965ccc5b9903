/*
 * Holds an attribute set together with a name used in error messages; the one-argument constructor
 * starts a new empty BaseAttributes, while the other shares the given set, so edits reach the
 * caller's attributes.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.BaseAttributes;

public class BaseMacro {

	private BaseAttributes tags;
	private final String tagSQName;

	public BaseMacro(String tagSQName) {
		this.tagSQName = tagSQName;
		tags = new BaseAttributes();
	}

	public BaseMacro(BaseAttributes tags, String tagSQName) {
		this.tagSQName = tagSQName;
		this.tags = tags;
	}

	public BaseAttributes getTags() {
		return tags;
	}

	public void setTags(BaseAttributes tags) {
		this.tags = tags;
	}

	public String getTagSQName() {
		return Utils.getString(tagSQName);
	}
}
