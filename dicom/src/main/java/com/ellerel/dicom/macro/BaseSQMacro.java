package com.ellerel.dicom.macro;

import com.ellerel.dicom.factory.BaseAttributes;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;

public class BaseSQMacro {
	private Sequence sequence;
	private final int sqTag;
	private String tagSQName = "";

	public BaseSQMacro(Sequence sequence, int sqTag, String tagSQName) {
		this.sequence = sequence;
		this.sqTag = sqTag;
		this.tagSQName = tagSQName;
	}

	/**
	 * Created lazily on first access, so this never returns null.
	 */
	public Sequence getSequence() {
		if (sequence == null) {
			sequence = new BaseAttributes().newSequence(sqTag, 1);
		}
		return sequence;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	public int getSqTag() {
		return sqTag;
	}

	public String getTagSQName() {
		return tagSQName;
	}

	/**
	 * Detaches the sequence from its parent before emptying it, so the parent loses its items too.
	 * The macro then wraps a new empty sequence of the parent, so later items still reach it.
	 */
	public void clear() {
		Attributes parent = getSequence().getParent();
		if (parent != null) {
			parent.remove(sqTag);
			sequence = parent.newSequence(sqTag, 1);
		}
		getSequence().clear();
	}

	public void setTagItem(BaseAttributes value) {
		getSequence().add(value);
	}

	public List<BaseAttributes> getTagItems(){
		return BaseAttributes.getSqItems(getSequence());
	}

	public BaseAttributes getTagItem(int index){
		return getTagItems().get(index);
	}

	public void validate(){

	}
}
