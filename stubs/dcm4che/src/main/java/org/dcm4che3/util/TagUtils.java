// Small stand-in for dcm4che3's TagUtils, written for this project.
package org.dcm4che3.util;

public final class TagUtils {
	private TagUtils() {
	}

	/** Four upper-case hex digits of the low 16 bits. */
	public static String shortToHexString(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/** "(gggg,eeee)". */
	public static String toString(int tag) {
		return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
	}
}
