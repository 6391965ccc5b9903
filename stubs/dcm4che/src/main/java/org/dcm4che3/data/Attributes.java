// Small stand-in for dcm4che3's Attributes, written for this project from its callers and DICOM PS3.5.
package org.dcm4che3.data;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.util.TagUtils;

/**
 * A dataset: elements in ascending tag order. A value is a String[] or int[] set by the program, a
 * byte[] read from a stream (binary values kept little endian), a Sequence, Fragments or BulkData.
 * Text read from a stream is decoded when asked for, with the character set then in effect.
 */
public class Attributes {
	private static final String IMPLEMENTATION_CLASS_UID = "2.25.217130725459821341218641139023711465";
	private static final String IMPLEMENTATION_VERSION_NAME = "DCM4CHE_STANDIN";

	private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
	private Attributes parent;

	private static final class Element {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}
	}

	/** Text read from a stream with the character set declared for it then (null: none declared). */
	private static final class Text {
		final byte[] bytes;
		final SpecificCharacterSet cs;

		Text(byte[] bytes, SpecificCharacterSet cs) {
			this.bytes = bytes;
			this.cs = cs;
		}
	}

	public Attributes() {
	}

	/**
	 * initialCapacity is ignored in this stub and the TreeMap grows as needed; dcm4che3 uses it to
	 * size its element storage.
	 */
	public Attributes(int initialCapacity) {
	}

	void setParent(Attributes parent) {
		this.parent = parent;
	}

	/** The tags present, ascending. */
	public int[] tags() {
		return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		Element e = elements.get(tag);
		return e == null ? null : e.vr;
	}

	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	public boolean containsValue(int tag) {
		Element e = elements.get(tag);
		if (e == null) {
			return false;
		}
		Object v = e.value instanceof Text ? ((Text) e.value).bytes : e.value;
		if (v instanceof byte[]) {
			return ((byte[]) v).length > 0;
		}
		if (v instanceof int[]) {
			return ((int[]) v).length > 0;
		}
		if (v instanceof String[]) {
			return !String.join("", (String[]) v).isEmpty();
		}
		if (v instanceof BulkData) {
			return ((BulkData) v).length() > 0;
		}
		return !((java.util.List<?>) v).isEmpty();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public void clear() {
		elements.clear();
	}

	public Object remove(int tag) {
		Element e = elements.remove(tag);
		return e == null ? null : e.value;
	}

	/** Copies every element of other; same tags are replaced, sequences deep-copied. */
	public boolean addAll(Attributes other) {
		if (other == this) {
			return false;
		}
		for (Map.Entry<Integer, Element> en : other.elements.entrySet()) {
			Object v = en.getValue().value;
			if (v instanceof Sequence) {
				Sequence copy = newSequence(en.getKey(), ((Sequence) v).size());
				for (Attributes item : (Sequence) v) {
					Attributes c = new Attributes();
					c.addAll(item);
					copy.add(c);
				}
			} else {
				elements.put(en.getKey(), en.getValue());
			}
		}
		return !other.isEmpty();
	}

	/** Stores a value as read from a stream or built by the program (see the class comment). */
	public void setValue(int tag, VR vr, Object value) {
		if (value instanceof byte[] && vr.usesCharset()) {
			value = new Text((byte[]) value, declaredCharset());
		}
		elements.put(tag, new Element(vr, value));
	}

	public Object getValue(int tag) {
		Element e = elements.get(tag);
		if (e == null) {
			return null;
		}
		return e.value instanceof Text ? ((Text) e.value).bytes : e.value;
	}

	public Sequence getSequence(int tag) {
		Object v = getValue(tag);
		return v instanceof Sequence ? (Sequence) v : null;
	}

	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence sq = new Sequence(this, initialCapacity);
		elements.put(tag, new Element(VR.SQ, sq));
		return sq;
	}

	/** Null, "" or no values give a present element of zero length. */
	public void setString(int tag, VR vr, String... values) {
		String[] v = new String[0];
		if (values != null && !(values.length == 1 && (values[0] == null || values[0].isEmpty()))) {
			v = new String[values.length];
			for (int i = 0; i < v.length; i++) {
				v[i] = values[i] == null ? "" : values[i];
			}
		}
		elements.put(tag, new Element(vr, v));
	}

	public void setInt(int tag, VR vr, int... values) {
		elements.put(tag, new Element(vr, values == null ? new int[0] : values.clone()));
	}

	public void setNull(int tag, VR vr) {
		if (vr == VR.SQ) {
			newSequence(tag, 0);
		} else {
			elements.put(tag, new Element(vr, new byte[0]));
		}
	}

	public void setBytes(int tag, VR vr, byte[] value) {
		elements.put(tag, new Element(vr, value == null ? new byte[0] : value));
	}

	public void setSpecificCharacterSet(String... codes) {
		setString(Tag.SpecificCharacterSet, VR.CS, codes);
	}

	/** The (0008,0005) of this dataset, else of the nearest parent that has one, else the default. */
	public SpecificCharacterSet getSpecificCharacterSet() {
		SpecificCharacterSet cs = declaredCharset();
		return cs == null ? SpecificCharacterSet.DEFAULT : cs;
	}

	private SpecificCharacterSet declaredCharset() {
		for (Attributes a = this; a != null; a = a.parent) {
			if (a.containsValue(Tag.SpecificCharacterSet)) {
				return SpecificCharacterSet.valueOf(a.getStrings(Tag.SpecificCharacterSet));
			}
		}
		return null;
	}

	/**
	 * Always null in this stub, whatever the tag. dcm4che3 looks up the private creator element
	 * reserved for a private tag and returns its value.
	 */
	public String getPrivateCreator(int tag) {
		return null;
	}

	public String getString(int tag) {
		return getString(tag, null);
	}

	/** First value, trailing padding removed; def when absent or empty. */
	public String getString(int tag, String def) {
		String[] v = getStrings(tag);
		return v == null || v.length == 0 || v[0].isEmpty() ? def : v[0];
	}

	/** All values; null when absent (or not text or numbers), an empty array for a zero-length value. */
	public String[] getStrings(int tag) {
		Element e = elements.get(tag);
		return e == null ? null : toStrings(e.vr, e.value);
	}

	public int getInt(int tag, int def) {
		String s = getString(tag);
		if (s == null) {
			return def;
		}
		try {
			return (int) Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	/** The value bytes (little endian); bulk data is read from its file. */
	public byte[] getBytes(int tag) throws IOException {
		Element e = elements.get(tag);
		if (e == null) {
			return null;
		}
		if (e.value instanceof BulkData) {
			return ((BulkData) e.value).readBytes();
		}
		return encode(e.vr, e.value, false);
	}

	/**
	 * The value as written to a stream of the given byte order, padded to even length; null for
	 * sequences, fragments and bulk data.
	 */
	public byte[] getEncodedValue(int tag, boolean bigEndian) {
		Element e = elements.get(tag);
		byte[] b = e == null ? null : encode(e.vr, e.value, bigEndian);
		if (b == null || (b.length & 1) == 0) {
			return b;
		}
		byte[] padded = new byte[b.length + 1];
		System.arraycopy(b, 0, padded, 0, b.length);
		padded[b.length] = e.vr.padding();
		return padded;
	}

	private byte[] encode(VR vr, Object v, boolean bigEndian) {
		if (v instanceof Text) {
			Text t = (Text) v;
			SpecificCharacterSet cs = getSpecificCharacterSet();
			return t.cs == null || t.cs.sameCharset(cs) ? t.bytes : cs.encode(t.cs.decode(t.bytes));
		}
		if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			if (bigEndian && vr.unit() > 1) {
				b = b.clone();
				vr.swap(b, 0, b.length);
			}
			return b;
		}
		if (!(v instanceof String[] || v instanceof int[])) {
			return null;
		}
		String[] s = toStrings(vr, v);
		if (vr.isInt() || vr.isFloat()) {
			ByteBuffer bb = ByteBuffer.allocate(s.length * vr.unit())
					.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			for (String x : s) {
				putBinary(bb, vr, x.trim().isEmpty() ? "0" : x.trim());
			}
			return bb.array();
		}
		String joined = String.join("\\", s);
		return vr.usesCharset() ? getSpecificCharacterSet().encode(joined) : joined.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void putBinary(ByteBuffer bb, VR vr, String x) {
		if (vr == VR.FL) {
			bb.putFloat(Float.parseFloat(x));
		} else if (vr == VR.FD) {
			bb.putDouble(Double.parseDouble(x));
		} else if (vr == VR.AT) {
			int tag = Integer.parseUnsignedInt(x, 16);
			bb.putShort((short) (tag >>> 16)).putShort((short) tag);
		} else {
			long l = vr == VR.UV ? Long.parseUnsignedLong(x) : Long.parseLong(x);
			if (vr.unit() == 2) {
				bb.putShort((short) l);
			} else if (vr.unit() == 4) {
				bb.putInt((int) l);
			} else {
				bb.putLong(l);
			}
		}
	}

	private String[] toStrings(VR vr, Object v) {
		if (v instanceof String[]) {
			return ((String[]) v).clone();
		}
		if (v instanceof int[]) {
			int[] ints = (int[]) v;
			String[] s = new String[ints.length];
			for (int i = 0; i < s.length; i++) {
				s[i] = vr == VR.AT ? String.format("%08X", ints[i])
						: vr == VR.UL || vr == VR.UV ? Integer.toUnsignedString(ints[i]) : Integer.toString(ints[i]);
			}
			return s;
		}
		SpecificCharacterSet cs = null;
		if (v instanceof Text) {
			cs = ((Text) v).cs;
			v = ((Text) v).bytes;
		}
		if (!(v instanceof byte[])) {
			return null;
		}
		byte[] b = (byte[]) v;
		if (b.length == 0) {
			return new String[0];
		}
		if (vr.isText()) {
			String text = !vr.usesCharset() ? new String(b, StandardCharsets.ISO_8859_1)
					: (cs != null ? cs : getSpecificCharacterSet()).decode(b);
			String[] s = vr.isMultiValuedText() ? text.split("\\\\", -1) : new String[] {text};
			for (int i = 0; i < s.length; i++) {
				s[i] = trim(s[i], vr.isMultiValuedText() && vr != VR.PN);
			}
			return s;
		}
		return vr.isInt() || vr.isFloat() ? binaryToStrings(vr, b) : null;
	}

	private static String trim(String s, boolean leading) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
			end--;
		}
		int start = 0;
		while (leading && start < end && s.charAt(start) == ' ') {
			start++;
		}
		return s.substring(start, end);
	}

	private static String[] binaryToStrings(VR vr, byte[] b) {
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		String[] s = new String[b.length / vr.unit()];
		for (int i = 0; i < s.length; i++) {
			switch (vr) {
				case US: s[i] = Integer.toString(bb.getShort() & 0xFFFF); break;
				case SS: s[i] = Short.toString(bb.getShort()); break;
				case UL: s[i] = Integer.toUnsignedString(bb.getInt()); break;
				case SL: s[i] = Integer.toString(bb.getInt()); break;
				case SV: s[i] = Long.toString(bb.getLong()); break;
				case UV: s[i] = Long.toUnsignedString(bb.getLong()); break;
				case FL: s[i] = Float.toString(bb.getFloat()); break;
				case FD: s[i] = Double.toString(bb.getDouble()); break;
				default: s[i] = String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF);
			}
		}
		return s;
	}

	/** A new file meta information group for this dataset in the given transfer syntax. */
	public Attributes createFileMetaInformation(String tsuid) {
		Attributes fmi = new Attributes(6);
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		// The implementation class UID and version name are fixed constants in this stub; dcm4che3
		// takes them from its Implementation class.
		fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		fmi.setString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
		return fmi;
	}

	/** A text dump of at most limit lines, each cut to maxWidth; items are marked with '>'. */
	public String toString(int limit, int maxWidth) {
		StringBuilder sb = new StringBuilder();
		appendTo(sb, "", new int[] {limit}, maxWidth);
		return sb.toString();
	}

	private boolean appendTo(StringBuilder sb, String prefix, int[] lines, int maxWidth) {
		for (Map.Entry<Integer, Element> en : elements.entrySet()) {
			if (lines[0]-- <= 0) {
				sb.append("...\n");
				return false;
			}
			VR vr = en.getValue().vr;
			Object v = en.getValue().value;
			StringBuilder line = new StringBuilder(prefix).append(TagUtils.toString(en.getKey())).append(' ').append(vr).append(' ');
			String[] s = toStrings(vr, v);
			if (s != null) {
				line.append('[').append(String.join("\\", s)).append(']');
			} else if (v instanceof byte[] || v instanceof BulkData) {
				line.append(v instanceof byte[] ? ((byte[]) v).length : ((BulkData) v).length()).append(" bytes");
			} else {
				line.append('#').append(((java.util.List<?>) v).size()).append(v instanceof Sequence ? " items" : " fragments");
			}
			line.append(' ').append(ElementDictionary.keywordOf(en.getKey()));
			sb.append(line, 0, Math.min(line.length(), maxWidth)).append('\n');
			if (v instanceof Sequence) {
				for (Attributes item : (Sequence) v) {
					if (!item.appendTo(sb, prefix + '>', lines, maxWidth)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return toString(50, 120);
	}
}
