package com.ellerel.dicom.factory;

import java.io.File;

/**
 * Where one bulk value (a pixel data fragment, native pixel data or an encapsulated document) sits
 * in a DICOM file: the file, the position of its first byte and its length.
 */
public class PixelPointerData {
	private final File fileName;
	private final long position;
	private final long length;

	public PixelPointerData(File fileName, long position, long length) {
		this.fileName = fileName;
		this.position = position;
		this.length = length;
	}

	public File getFileName() {
		return fileName;
	}

	public long getPosition() {
		return position;
	}

	public long getLength() {
		return length;
	}

	@Override
	public String toString() {
		return "{fileName=" + fileName + ", position=" + position + ", length=" + length + '}';
	}
}
