// Small stand-in for dcm4che3's DicomInputStream, written for this project from DICOM PS3.5 and PS3.10.
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.TagUtils;

/**
 * Reads a Part 10 file (or a bare dataset stream) in Implicit VR Little Endian, Explicit VR Little
 * or Big Endian. Binary values are stored little endian; bulk values may be left in the file.
 */
public class DicomInputStream implements Closeable {
	public enum IncludeBulkData {
		NO, YES, URI
	}

	private static final long UNDEFINED = 0xFFFFFFFFL;
	private static final int MAX_DEPTH = 64;

	private final PushbackInputStream in;
	private final File file;
	private final long fileLength;
	private final byte[] buf = new byte[8];
	private long pos;
	private String tsuid = UID.ExplicitVRLittleEndian;
	private boolean explicitVR = true;
	private boolean bigEndian;
	private boolean metaRead;
	private IncludeBulkData includeBulkData = IncludeBulkData.YES;
	private BulkDataDescriptor bulkDataDescriptor = new BasicBulkDataDescriptor();

	public DicomInputStream(File file) throws IOException {
		this.in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(file)), 132);
		this.file = file;
		this.fileLength = file.length();
	}

	/** A bare dataset (no preamble, no meta group) in the given transfer syntax. */
	public DicomInputStream(InputStream in, String tsuid) {
		this.in = new PushbackInputStream(in, 132);
		this.file = null;
		this.fileLength = Long.MAX_VALUE;
		this.metaRead = true;
		setTransferSyntax(tsuid);
	}

	public void setIncludeBulkData(IncludeBulkData includeBulkData) {
		this.includeBulkData = includeBulkData;
	}

	public void setBulkDataDescriptor(BulkDataDescriptor bulkDataDescriptor) {
		this.bulkDataDescriptor = bulkDataDescriptor;
	}

	/** Bytes consumed so far. */
	public long getPosition() {
		return pos;
	}

	public String getTransferSyntax() {
		return tsuid;
	}

	public boolean explicitVR() {
		return explicitVR;
	}

	/**
	 * Every UID other than Implicit VR Little Endian and Explicit VR Big Endian is read as
	 * Explicit VR Little Endian here, Deflated Explicit VR Little Endian included; dcm4che3
	 * inflates that syntax before parsing.
	 */
	private void setTransferSyntax(String ts) {
		tsuid = ts;
		explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
		bigEndian = UID.ExplicitVRBigEndian.equals(ts);
	}

	/**
	 * Reads the preamble and the group 0002 elements; without a meta group returns an empty set
	 * and guesses the encoding from the first element.
	 */
	public Attributes readFileMetaInformation() throws IOException {
		// Without a meta group this stub returns an empty Attributes, where dcm4che3 returns null.
		metaRead = true;
		Attributes fmi = new Attributes();
		byte[] b = new byte[132];
		int n = peek(b, 132);
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			skipFully(132);
		}
		n = peek(b, 8);
		if (n == 8 && b[0] == 2 && b[1] == 0 && VR.of(b[4], b[5]) != null) {
			explicitVR = true;
			bigEndian = false;
			while (peek(b, 2) == 2 && b[0] == 2 && b[1] == 0) {
				readElement(fmi, readTag(), 0);
			}
			String ts = fmi.getString(Tag.TransferSyntaxUID);
			if (ts != null) {
				setTransferSyntax(ts);
				return fmi;
			}
			n = peek(b, 8);
		}
		if (n == 8) {
			bigEndian = b[0] == 0 && b[1] != 0;
			explicitVR = VR.of(b[4], b[5]) != null;
			tsuid = !explicitVR ? UID.ImplicitVRLittleEndian
					: bigEndian ? UID.ExplicitVRBigEndian : UID.ExplicitVRLittleEndian;
		}
		return fmi;
	}

	public Attributes readDataset() throws IOException {
		Attributes attrs = new Attributes();
		readAllAttributes(attrs);
		return attrs;
	}

	/** Reads the rest of the dataset, to the end of the stream, into target. */
	public void readAllAttributes(Attributes target) throws IOException {
		readDataset(target, false);
	}

	/** Reads the dataset up to, not including, (7FE0,0010). */
	public Attributes readDatasetUntilPixelData() throws IOException {
		Attributes attrs = new Attributes();
		readDataset(attrs, true);
		return attrs;
	}

	private void readDataset(Attributes attrs, boolean untilPixelData) throws IOException {
		if (!metaRead) {
			readFileMetaInformation();
		}
		byte[] b = new byte[4];
		while (true) {
			int n = peek(b, 4);
			if (n == 0 || (untilPixelData && n == 4 && tagOf(b) == Tag.PixelData)) {
				return;
			}
			readElement(attrs, readTag(), 0);
		}
	}

	private int tagOf(byte[] b) {
		return bigEndian ? (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF
				: (b[1] & 0xFF) << 24 | (b[0] & 0xFF) << 16 | (b[3] & 0xFF) << 8 | b[2] & 0xFF;
	}

	private void readItems(Attributes attrs, long end, int depth) throws IOException {
		while (end < 0 || pos < end) {
			int tag = readTag();
			if (tag == Tag.ItemDelimitationItem) {
				readUInt32();
				if (end < 0) {
					return;
				}
			} else {
				readElement(attrs, tag, depth);
			}
		}
	}

	private void readElement(Attributes attrs, int tag, int depth) throws IOException {
		VR vr;
		long len;
		if ((tag >>> 16) == 0xFFFE) {
			throw new IOException("Unexpected " + TagUtils.toString(tag) + " at " + (pos - 4));
		}
		if (explicitVR) {
			readFully(2);
			vr = VR.of(buf[0], buf[1]);
			if (vr == null || vr.longHeader()) {
				readFully(2);
				len = readUInt32();
			} else {
				len = readUInt16();
			}
			vr = vr == null ? VR.UN : vr;
		} else {
			vr = ElementDictionary.vrOf(tag, null);
			len = readUInt32();
		}
		boolean undefined = len == UNDEFINED;
		if (vr == VR.SQ || (undefined && vr != VR.OB && vr != VR.OW)) {
			if (depth >= MAX_DEPTH) {
				throw new IOException("Sequences nested too deep at " + pos);
			}
			boolean explicit = explicitVR;
			boolean big = bigEndian;
			if (vr == VR.UN) { // PS3.5 6.2.2: such a value is a sequence in Implicit VR Little Endian
				explicitVR = false;
				bigEndian = false;
			}
			readSequence(attrs.newSequence(tag, 1), undefined ? -1 : len, depth + 1);
			explicitVR = explicit;
			bigEndian = big;
			return;
		}
		boolean bulk = includeBulkData != IncludeBulkData.YES
				&& bulkDataDescriptor.isBulkData(depth, tag, vr, undefined ? -1 : len);
		boolean leave = bulk && (includeBulkData == IncludeBulkData.NO || file != null);
		if (undefined) {
			Fragments frags = readFragments(tag, vr, leave);
			if (includeBulkData != IncludeBulkData.NO || !leave) {
				attrs.setValue(tag, vr, frags);
			}
		} else if (leave) {
			long offset = pos;
			skipFully(len);
			if (includeBulkData == IncludeBulkData.URI) {
				attrs.setValue(tag, vr, new BulkData(file, offset, (int) len, bigEndian));
			}
		} else {
			byte[] b = readBytes(len);
			// Big endian values are swapped to little endian as they are read, so the stored bytes
			// are always little endian; dcm4che3 keeps the bytes as read and marks the Attributes
			// as big endian instead.
			if (bigEndian) {
				vr.swap(b, 0, b.length);
			}
			attrs.setValue(tag, vr, b);
		}
	}

	private void readSequence(Sequence seq, long len, int depth) throws IOException {
		long end = len < 0 ? -1 : pos + len;
		while (end < 0 || pos < end) {
			int tag = readTag();
			long itemLen = readUInt32();
			if (tag == Tag.SequenceDelimitationItem) {
				return;
			}
			if (tag != Tag.Item) {
				throw new IOException("Unexpected " + TagUtils.toString(tag) + " in a sequence at " + (pos - 8));
			}
			Attributes item = new Attributes();
			seq.add(item);
			readItems(item, itemLen == UNDEFINED ? -1 : pos + itemLen, depth);
		}
	}

	/** Items of an encapsulated value (PS3.5 A.4), each a byte[] or, left in the file, a BulkData. */
	private Fragments readFragments(int tag, VR vr, boolean leave) throws IOException {
		Fragments frags = new Fragments(vr, 2);
		while (true) {
			int itemTag = readTag();
			long len = readUInt32();
			if (itemTag == Tag.SequenceDelimitationItem) {
				return frags;
			}
			if (itemTag != Tag.Item || len == UNDEFINED) {
				throw new IOException("Unexpected " + TagUtils.toString(itemTag) + " in " + TagUtils.toString(tag));
			}
			if (leave) {
				long offset = pos;
				skipFully(len);
				frags.add(new BulkData(file, offset, (int) len, false));
			} else {
				frags.add(readBytes(len));
			}
		}
	}

	private int peek(byte[] b, int len) throws IOException {
		int n = in.readNBytes(b, 0, len);
		in.unread(b, 0, n);
		return n;
	}

	private void readFully(int len) throws IOException {
		if (in.readNBytes(buf, 0, len) < len) {
			throw new EOFException("Truncated DICOM data at " + pos);
		}
		pos += len;
	}

	private int readUInt16() throws IOException {
		readFully(2);
		return bigEndian ? (buf[0] & 0xFF) << 8 | buf[1] & 0xFF : (buf[1] & 0xFF) << 8 | buf[0] & 0xFF;
	}

	private long readUInt32() throws IOException {
		long first = readUInt16();
		long second = readUInt16();
		return bigEndian ? first << 16 | second : second << 16 | first;
	}

	private int readTag() throws IOException {
		int group = readUInt16();
		return group << 16 | readUInt16();
	}

	private void checkLength(long len) throws IOException {
		if (len > Integer.MAX_VALUE - 8 || pos + len > fileLength) {
			throw new EOFException("Value of " + len + " bytes at " + pos + " runs past the end of the data");
		}
	}

	private byte[] readBytes(long len) throws IOException {
		checkLength(len);
		byte[] b = in.readNBytes((int) len);
		pos += b.length;
		if (b.length < len) {
			throw new EOFException("Truncated DICOM data at " + pos);
		}
		return b;
	}

	private void skipFully(long len) throws IOException {
		checkLength(len);
		for (long left = len; left > 0; ) {
			long n = in.skip(left);
			if (n <= 0) {
				if (in.read() < 0) {
					throw new EOFException("Truncated DICOM data at " + pos);
				}
				n = 1;
			}
			left -= n;
		}
		pos += len;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
