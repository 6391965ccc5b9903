// Small stand-in for dcm4che3's Sequence, written for this project: the items of an SQ value.
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items of a sequence; an added item takes the dataset holding the sequence as its parent, so it
 * inherits that dataset's character set.
 */
public class Sequence extends ArrayList<Attributes> {
	private static final long serialVersionUID = 1L;
	private final transient Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(Math.max(initialCapacity, 0));
		this.parent = parent;
	}

	public Attributes getParent() {
		return parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.setParent(parent);
		return super.add(item);
	}
}
