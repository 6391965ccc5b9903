/*
 * Presents a code sequence as a list of BasicCodeMacro views. Setters copy each macro's attribute
 * set into the sequence as an item; getters wrap each item in a new BasicCodeMacro named after the
 * sequence plus its index. validate checks every item through BasicCodeMacro.validate.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Sequence;

public class BasicCodeSQMacro extends BaseSQMacro {

	public BasicCodeSQMacro(Sequence sequence, int sqTag, String tagSQName) {
		super(sequence, sqTag, tagSQName);
	}

	public void setSequenceTags(List<BasicCodeMacro> value) {
		// Existing items are removed first, so the list replaces the sequence rather than
		// extending it; an empty list just leaves it cleared.
		getSequence().clear();
		if (Utils.isEmpty(value)) {
			return;
		}
		for (BasicCodeMacro basicCodeMacro : value) {
			setSequenceItemTag(basicCodeMacro);
		}
	}

	public void setSequenceItemTag(BasicCodeMacro value) {
		// Null macros and macros with empty attribute sets are skipped silently instead of adding
		// blank items.
		if (value == null || Utils.isEmpty(value.getTags())) {
			return;
		}
		setTagItem(value.getTags());
	}

	public List<BasicCodeMacro> getSequenceTags() {
		List<BaseAttributes> itemTags = getTagItems();
		int count = itemTags.size();
		List<BasicCodeMacro> items = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Item names carry the index, e.g. "Concept/2", so an IODException points at the bad
			// item.
			items.add(new BasicCodeMacro(itemTags.get(i), getTagSQName() + "/" + i));
		}
		return items;
	}

	public BasicCodeMacro getSequenceItemTag(int itemIndex) {
		BaseAttributes item = getTagItem(itemIndex);
		if (item != null) {
			return new BasicCodeMacro(item, getTagSQName() + "/" + itemIndex);
		}
		return null;
	}

	@Override
	public void validate() {
		BasicCodeSQMacro.validate(getSequenceTags());
	}

	public static void validate(List<BasicCodeMacro> items) {
		if (Utils.isEmpty(items)) {
			return;
		}
		for (BasicCodeMacro item : items) {
			item.validate();
		}
	}
}
