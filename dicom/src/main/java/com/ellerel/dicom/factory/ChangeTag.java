/*
 * Immutable instruction for changeTags: a tag, a string value, and whether to add it when absent
 * or remove it when present. Each constructor sets at most one flag, and removal instructions
 * carry a null value.
 */
package com.ellerel.dicom.factory;

public class ChangeTag {
	private final int tag;
	private final String value;
	private final boolean setIfNotExist;
	private final boolean remove;

	public ChangeTag(int tag, String value) {
		this.tag = tag;
		this.value = value;
		this.remove = false;
		this.setIfNotExist = false;
	}

	public ChangeTag(int tag, String value, boolean setIfNotExist) {
		this.tag = tag;
		this.value = value;
		this.remove = false;
		this.setIfNotExist = setIfNotExist;
	}

	public ChangeTag(int tag, boolean remove) {
		this.tag = tag;
		this.value = null;
		this.remove = remove;
		this.setIfNotExist = false;
	}

	public int getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public boolean isRemove() {
		return remove;
	}

	public boolean isSetIfNotExist() {
		return setIfNotExist;
	}
}
