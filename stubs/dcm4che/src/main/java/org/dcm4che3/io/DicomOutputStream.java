// Small stand-in for dcm4che3's DicomOutputStream, written for this project from DICOM PS3.5 and PS3.10.
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Writes a Part 10 file (preamble, "DICM", group 0002 in Explicit VR Little Endian, then the
 * dataset in the meta's transfer syntax) or, without meta information, a bare dataset. Sequences
 * and items are written with undefined length; bulk data is copied from its source file.
 */
public class DicomOutputStream extends OutputStream {
	private final OutputStream out;
	private final byte[] header = new byte[12];
	private boolean explicitVR;
	private boolean bigEndian;

	public DicomOutputStream(File file) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(file)), UID.ExplicitVRLittleEndian);
	}

	/** Writes datasets in the given transfer syntax; no preamble unless meta information is given. */
	public DicomOutputStream(OutputStream out, String tsuid) {
		this.out = out;
		setTransferSyntax(tsuid);
	}

	private void setTransferSyntax(String tsuid) {
		explicitVR = !UID.ImplicitVRLittleEndian.equals(tsuid);
		bigEndian = UID.ExplicitVRBigEndian.equals(tsuid);
	}

	/**
	 * With fmi: preamble, "DICM", its group 0002 with a computed group length, then the dataset in
	 * its transfer syntax. Without: the dataset alone. Group 0002 elements of the dataset are left
	 * out. The stream is not closed.
	 */
	public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
		if (fmi != null) {
			out.write(new byte[128]);
			out.write(new byte[] {'D', 'I', 'C', 'M'});
			ByteArrayOutputStream group = new ByteArrayOutputStream();
			DicomOutputStream meta = new DicomOutputStream(group, UID.ExplicitVRLittleEndian);
			for (int tag : fmi.tags()) {
				if ((tag >>> 16) == 2 && tag != 0x00020000) {
					meta.writeElement(fmi, tag);
				}
			}
			setTransferSyntax(UID.ExplicitVRLittleEndian);
			writeHeader(0x00020000, VR.UL, 4);
			writeInt(header, 0, group.size());
			out.write(header, 0, 4);
			group.writeTo(out);
			setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian));
		}
		writeItem(dataset, true);
	}

	private void writeItem(Attributes attrs, boolean top) throws IOException {
		for (int tag : attrs.tags()) {
			int group = tag >>> 16;
			// group 0002 belongs to the meta information; other group lengths are retired (PS3.5 7.2)
			if (!(top && group == 2) && !((tag & 0xFFFF) == 0 && group > 2)) {
				writeElement(attrs, tag);
			}
		}
	}

	private void writeElement(Attributes attrs, int tag) throws IOException {
		VR vr = attrs.getVR(tag);
		Object v = attrs.getValue(tag);
		if (v instanceof Sequence) {
			writeHeader(tag, VR.SQ, -1);
			for (Attributes item : (Sequence) v) {
				writeHeader(Tag.Item, null, -1);
				writeItem(item, false);
				writeHeader(Tag.ItemDelimitationItem, null, 0);
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else if (v instanceof Fragments) {
			writeHeader(tag, vr, -1);
			for (Object f : (Fragments) v) {
				if (f instanceof BulkData) {
					writeHeader(Tag.Item, null, (((BulkData) f).length() + 1) & ~1);
					copy((BulkData) f, VR.OB);
				} else {
					writeAttribute(Tag.Item, null, (byte[]) f);
				}
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else if (v instanceof BulkData) {
			writeHeader(tag, vr, (((BulkData) v).length() + 1) & ~1);
			copy((BulkData) v, vr);
		} else {
			byte[] b = attrs.getEncodedValue(tag, bigEndian);
			writeHeader(tag, vr, b.length);
			out.write(b);
		}
	}

	/** Copies a value from its source file, swapping byte order when needed, padded to even length. */
	private void copy(BulkData bd, VR vr) throws IOException {
		byte[] b = new byte[65536];
		try (RandomAccessFile raf = new RandomAccessFile(bd.getFile(), "r")) {
			raf.seek(bd.offset());
			for (int left = bd.length(); left > 0; ) {
				int n = Math.min(left, b.length);
				raf.readFully(b, 0, n);
				if (bd.bigEndian() != bigEndian) {
					vr.swap(b, 0, n);
				}
				out.write(b, 0, n);
				left -= n;
			}
		}
		if ((bd.length() & 1) != 0) {
			out.write(0);
		}
	}

	/**
	 * An element header; length -1 is undefined length. Item and delimiter tags (vr null) get the
	 * tag and a 4-byte length in every transfer syntax.
	 */
	public void writeHeader(int tag, VR vr, int length) throws IOException {
		writeShort(header, 0, tag >>> 16);
		writeShort(header, 2, tag);
		if (vr == null || !explicitVR) {
			writeInt(header, 4, length);
			out.write(header, 0, 8);
			return;
		}
		header[4] = (byte) vr.name().charAt(0);
		header[5] = (byte) vr.name().charAt(1);
		if (vr.longHeader()) {
			header[6] = 0;
			header[7] = 0;
			writeInt(header, 8, length);
			out.write(header, 0, 12);
		} else {
			writeShort(header, 6, length);
			out.write(header, 0, 8);
		}
	}

	/** A whole element; value bytes are little endian and padded to even length here. */
	public void writeAttribute(int tag, VR vr, byte[] value) throws IOException {
		byte[] b = value;
		if (bigEndian && vr != null && vr.unit() > 1) {
			b = value.clone();
			vr.swap(b, 0, b.length);
		}
		writeHeader(tag, vr, (b.length + 1) & ~1);
		out.write(b);
		if ((b.length & 1) != 0) {
			out.write(vr == null ? 0 : vr.padding());
		}
	}

	private void writeShort(byte[] b, int off, int v) {
		b[off + (bigEndian ? 0 : 1)] = (byte) (v >> 8);
		b[off + (bigEndian ? 1 : 0)] = (byte) v;
	}

	private void writeInt(byte[] b, int off, int v) {
		writeShort(b, off + (bigEndian ? 0 : 2), v >>> 16);
		writeShort(b, off + (bigEndian ? 2 : 0), v);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
