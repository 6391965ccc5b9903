// Small stand-in for dcm4che3's VR, written for this project from DICOM PS3.5 section 6.2.
package org.dcm4che3.data;

/**
 * Value representations. The kind decides how a value is read as text; the unit is the size of
 * one binary value (1 for bytes and text), used to swap byte order.
 */
public enum VR {
	AE(0, 1), AS(0, 1), AT(3, 4), CS(0, 1), DA(0, 1), DS(0, 1), DT(0, 1), FD(4, 8), FL(4, 4), IS(0, 1),
	LO(1, 1), LT(2, 1), OB(5, 1), OD(5, 8), OF(5, 4), OL(5, 4), OV(5, 8), OW(5, 2), PN(1, 1), SH(1, 1),
	SL(3, 4), SQ(6, 1), SS(3, 2), ST(2, 1), SV(3, 8), TM(0, 1), UC(1, 1), UI(0, 1), UL(3, 4), UN(5, 1),
	UR(2, 1), US(3, 2), UT(2, 1), UV(3, 8);

	/** 0 ASCII text, 1 text in the character set, 2 single-valued text, 3 integer, 4 float, 5 bytes, 6 sequence */
	private final int kind;
	private final int unit;

	VR(int kind, int unit) {
		this.kind = kind;
		this.unit = unit;
	}

	/** Explicit VR headers of these VRs have 2 reserved bytes and a 4-byte length. */
	public boolean longHeader() {
		switch (this) {
			case OB: case OD: case OF: case OL: case OV: case OW: case SQ: case SV: case UC: case UN: case UR: case UT: case UV:
				return true;
			default:
				return false;
		}
	}

	public int unit() {
		return unit;
	}

	public boolean isText() {
		return kind <= 2;
	}

	public boolean isMultiValuedText() {
		return kind <= 1;
	}

	public boolean usesCharset() {
		return kind == 1 || (kind == 2 && this != UR);
	}

	public boolean isInt() {
		return kind == 3;
	}

	public boolean isFloat() {
		return kind == 4;
	}

	public byte padding() {
		return (byte) (isText() && this != UI ? ' ' : 0);
	}

	/** Reverses the byte order of each binary value of this VR in b[off, off + len). */
	public void swap(byte[] b, int off, int len) {
		for (int i = off; unit > 1 && i + unit <= off + len; i += unit) {
			for (int j = 0; j < unit / 2; j++) {
				byte t = b[i + j];
				b[i + j] = b[i + unit - 1 - j];
				b[i + unit - 1 - j] = t;
			}
		}
	}

	/** The VR of the two header characters, or null when they name none. */
	public static VR of(int c0, int c1) {
		if (c0 < 'A' || c0 > 'Z' || c1 < 'A' || c1 > 'Z') {
			return null;
		}
		try {
			return valueOf(new String(new char[] {(char) c0, (char) c1}));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
