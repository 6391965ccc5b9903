// Small stand-in for dcm4che3's Fragments, written for this project: the items of an encapsulated value (PS3.5 A.4).
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items of an encapsulated value, the Basic Offset Table first; each is a byte[] or a BulkData.
 */
public class Fragments extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public Fragments(VR vr, int initialCapacity) {
		super(initialCapacity);
	}
}
