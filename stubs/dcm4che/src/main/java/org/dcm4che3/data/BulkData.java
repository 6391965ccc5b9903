// Small stand-in for dcm4che3's BulkData, written for this project: a value left in its file.
package org.dcm4che3.data;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A value that was not loaded: where it sits in its source file and in which byte order.
 */
public class BulkData {
	private final File file;
	private final long offset;
	private final int length;
	private final boolean bigEndian;

	public BulkData(File file, long offset, int length, boolean bigEndian) {
		this.file = file;
		this.offset = offset;
		this.length = length;
		this.bigEndian = bigEndian;
	}

	public File getFile() {
		return file;
	}

	/** Absolute file position of the first value byte. */
	public long offset() {
		return offset;
	}

	public int length() {
		return length;
	}

	public boolean bigEndian() {
		return bigEndian;
	}

	public byte[] readBytes() throws IOException {
		byte[] b = new byte[length];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(offset);
			raf.readFully(b);
		}
		return b;
	}

	@Override
	public String toString() {
		return file + "#offset=" + offset + ",length=" + length;
	}
}
