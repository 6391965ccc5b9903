/*
 * Collects, in the order added, the offset and length of each pixel or document data item found
 * while reading a DICOM file, each tagged with the file given at construction, which is null with
 * the no-argument constructor. BaseAttributes fills it during reading and then asks for the first
 * non-empty item to copy out; the BulkData overload takes offset and length from the BulkData, and
 * null inputs are ignored.
 */
package com.ellerel.dicom.factory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.BulkData;

public class DicomReadHandler {
	private final List<PixelPointerData> pixelDataItems = new ArrayList<>();
	private File fileName;

	public DicomReadHandler() {
	}

	public DicomReadHandler(File fileName) {
		this.fileName = fileName;
	}

	public long getPixelItemsSize() {
		return pixelDataItems.size();
	}

	public PixelPointerData getPixelDataFirstNonEmptyItem() {
		// Of several items, the first is the Basic Offset Table of encapsulated data.
		for (PixelPointerData item : pixelDataItems.subList(pixelDataItems.size() > 1 ? 1 : 0, pixelDataItems.size())) {
			if (item.getLength() > 0) {
				return item;
			}
		}
		return null;
	}

	public PixelPointerData getPixelDataItem(int index) {
		// Indexes at or past the size give null.
		if (pixelDataItems.size() >= index + 1) {
			return pixelDataItems.get(index);
		}
		return null;
	}

	public void addPixelDataItem(BulkData bulkData) {
		if (bulkData != null) {
			pixelDataItems.add(new PixelPointerData(fileName, bulkData.offset(), bulkData.length()));
		}
	}

	public void addPixelDataItem(PixelPointerData data) {
		if (data != null) {
			pixelDataItems.add(data);
		}
	}

	@Override
	public String toString() {
		return "{pixelDataItems=" + pixelDataItems + ", fileName=" + fileName + '}';
	}
}
