/*
 * Extends the dcm4che attribute set so it can be written as a DICOM file, optionally followed by
 * data copied from a separate file, and so a DICOM file can be read back with bulk values kept as
 * file references. Every write goes through writeDataSet, which builds the file meta information
 * from tags held in the set itself and strips the meta-only tags while the dataset is written.
 * Reading fills this set and records the offsets and lengths of PixelData, or else
 * EncapsulatedDocument, in a DicomReadHandler; writePixelDataTo then copies one recorded item's
 * bytes straight from the source file. Static helpers rewrite chosen tags while copying a file,
 * and test whether a file's meta information names an accepted SOP class and transfer syntax. A
 * failure inside a write deletes the partial output and surfaces as IODException.
 */
package com.ellerel.dicom.factory;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.BasicBulkDataDescriptor;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomInputStream.IncludeBulkData;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.SafeBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM create, read & write handler
 */
public class BaseAttributes extends Attributes {
	private static final Logger LOG = LoggerFactory.getLogger(BaseAttributes.class);
	private static final String EMPTY_TAGS_LIST_TO_WRITE = "Empty tags list to write";
	public static final String MISSING_DICOM_FILE_PATH = "Missing DICOM file path";
	/**
	 * Size of the reusable copy buffer below; that one buffer is used by every copy made through
	 * this instance.
	 */
	private static final int BUFFER_SIZE = 8162;
	private final byte[] buf = new byte[BUFFER_SIZE];
	/**
	 * Creation time mixed into equals and hashCode, so two instances holding identical tags
	 * compare unequal unless created at the same nanoTime value.
	 */
	private final long hash = System.nanoTime();

	public BaseAttributes() {
	}

	public BaseAttributes(Attributes elements) {
		this.addAll(elements);
	}

	public BaseAttributes(BaseAttributes elements) {
		this.addAll(elements);
	}

	/**
	 * Missing or empty sequences give an empty list rather than null.
	 */
	public List<BaseAttributes> getTagSqItems(int tag) {
		return getSqItems(getSequence(tag));
	}

	/**
	 * Each item is wrapped in a new BaseAttributes filled through addAll; a null or empty sequence
	 * yields an empty list.
	 */
	public static List<BaseAttributes> getSqItems(Sequence sq) {
		List<BaseAttributes> result = new ArrayList<>();
		if (sq != null && !sq.isEmpty()) {
			for (Attributes item : sq) {
				result.add(new BaseAttributes(item));
			}
		}
		return result;
	}

	/**
	 * Appends the item to the sequence at sqTag, first creating that sequence with initial
	 * capacity 1 when the set has none.
	 */
	public void setSqItems(int sqTag, BaseAttributes tags) {
		Sequence sqItem = this.getSequence(sqTag);
		if (sqItem == null) {
			sqItem = this.newSequence(sqTag, 1);
		}
		sqItem.add(tags);
	}

	public Sequence getExistingOrNewSq(int sqTag) {
		Sequence sqItem = this.getSequence(sqTag);
		if (sqItem == null) {
			sqItem = this.newSequence(sqTag, 1);
		}
		return sqItem;
	}

	/**
	 * Never returns null; a missing tag gives a zero-length array.
	 */
	public String[] getStringItems(int tag) {
		String[] items = super.getStrings(tag);
		if (items == null) {
			return new String[0];
		}
		return items;
	}

	/**
	 * The three UIDs must be non-empty or IODException is thrown; the implementation values are
	 * optional and an empty string leaves them out, so the set holds four to six elements.
	 */
	public Attributes createFileMetaInformation(String iuid, String cuid, String tsuid, String implSopClass,
			String implVersionName) {
		if (iuid.isEmpty()) {
			throw new IODException("Missing SOP Instance UID");
		}
		if (cuid.isEmpty()) {
			throw new IODException("Missing SOP Class UID");
		}
		if (tsuid.isEmpty()) {
			throw new IODException("Missing Transfer Syntax UID");
		}

		Attributes fmi = new Attributes(6);
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);

		if (!implSopClass.isEmpty()) {
			fmi.setString(Tag.ImplementationClassUID, VR.UI, implSopClass);
		}

		if (!implVersionName.isEmpty()) {
			fmi.setString(Tag.ImplementationVersionName, VR.SH, implVersionName);
		}
		return fmi;
	}

	/**
	 * Values come from this set with an empty-string default; a missing SOP Instance or SOP Class
	 * UID, or transfer syntax, makes createFileMetaInformation throw before anything is written.
	 */
	public void writeDataSet(DicomOutputStream dos) throws IOException {
		String iuid = this.getString(Tag.SOPInstanceUID, "");
		String cuid = this.getString(Tag.SOPClassUID, "");
		String tsuid = this.getString(Tag.TransferSyntaxUID, "");
		String implSopClass = this.getString(Tag.ImplementationClassUID, "");
		String implVersionName = this.getString(Tag.ImplementationVersionName, "");
		// These meta-only tags are removed so they go into the file meta information and not into
		// the dataset body.
		this.remove(Tag.TransferSyntaxUID);
		this.remove(Tag.ImplementationClassUID);
		this.remove(Tag.ImplementationVersionName);
		try {
			dos.writeDataset(createFileMetaInformation(iuid, cuid, tsuid, implSopClass, implVersionName), this);
		} finally {
			// Runs even when writing fails, putting back every non-empty removed value so the set
			// looks as before the call; the VRs are reset to UI and SH.
			if (!tsuid.isEmpty()) {
				this.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
			}
			if (!implSopClass.isEmpty()) {
				this.setString(Tag.ImplementationClassUID, VR.UI, implSopClass);
			}
			if (!implVersionName.isEmpty()) {
				this.setString(Tag.ImplementationVersionName, VR.SH, implVersionName);
			}
		}
	}

	/**
	 * Writes only the dataset; an empty set or missing path fails before the output file is
	 * opened.
	 */
	public void writeData(File dcmFile) {
		if (isEmpty()) {
			throw new IODException(EMPTY_TAGS_LIST_TO_WRITE);
		}

		if (Utils.isEmpty(dcmFile)) {
			throw new IODException(MISSING_DICOM_FILE_PATH);
		}

		// The stream is closed by try-with-resources before either catch runs, so the partial file
		// can be deleted; an IODException, such as a missing UID, is rethrown unchanged while
		// other exceptions are wrapped.
		try (DicomOutputStream dos = new DicomOutputStream(dcmFile);) {
			writeDataSet(dos);
		} catch (IODException e) {
			Utils.deleteFile(dcmFile);
			LOG.error("Failed to create DICOM:{}", dcmFile);
			throw e;
		} catch (Exception e) {
			Utils.deleteFile(dcmFile);
			failedCreateDicom(dcmFile, e);
		}
	}

	/**
	 * Never returns normally: it always throws, which is what ends the callers' catch blocks.
	 */
	public static void failedCreateDicom(File dicomPath, Exception e) {
		LOG.error("Failed to create DICOM:{}", dicomPath);
		throw new IODException("Failed to create DICOM", e);
	}

	/**
	 * Write pixels data encapsulated
	 *
	 * @param fileInput file with pixels source
	 * @param dcmFile   output file
	 * @param vr        vr
	 */
	public void writeData(File fileInput, File dcmFile, VR vr) {
		checkWriteData(fileInput, dcmFile);
		try (SeekableByteChannel channel = Files.newByteChannel(fileInput.toPath());
				DicomOutputStream dos = new DicomOutputStream(dcmFile);) {
			writeDataSet(dos);
			// PixelData with undefined length (-1), then an empty item for the offset table, then
			// the whole input as one fragment, closed by a sequence delimiter.
			dos.writeHeader(Tag.PixelData, vr, -1);
			dos.writeHeader(Tag.Item, null, 0);
			copyPixelData(Tag.Item, null, channel, dos);
			dos.writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} catch (Exception e) {
			Utils.deleteFile(dcmFile);
			failedCreateDicom(dcmFile, e);
		}
	}

	/**
	 * Reads the whole input into memory and writes it as a single attribute with the given tag and
	 * VR.
	 */
	public void writeData(File fileInput, File dcmFile, int tag, VR vr) {
		checkWriteData(fileInput, dcmFile);
		try (DicomOutputStream dos = new DicomOutputStream(dcmFile);) {
			writeDataSet(dos);
			dos.writeAttribute(tag, vr, Files.readAllBytes(fileInput.toPath()));
		} catch (Exception e) {
			Utils.deleteFile(dcmFile);
			failedCreateDicom(dcmFile, e);
		}
	}

	/**
	 * Copy from code stream file
	 *
	 * @param channel
	 *
	 * @throws IOException
	 */
	private void copyPixelData(int tag, VR vr, SeekableByteChannel channel, DicomOutputStream dos) throws IOException {
		long codeStreamSize = channel.size();
		// Header length is the size rounded up to even: 1001 bytes gives 1002, 1000 stays 1000.
		dos.writeHeader(tag, vr, (int) ((codeStreamSize + 1) & ~1));
		copy(channel, dos);

		// An odd size gets one zero pad byte so the bytes written match the header length, 1001 +
		// 1 = 1002.
		if ((codeStreamSize & 1) != 0) {
			dos.write(0);
		}
	}

	private void copy(ByteChannel in, OutputStream out) throws IOException {
		// Reads into the shared buffer until a read returns 0 or -1; SafeBuffer.clear rewinds it
		// so each read fills from the start.
		ByteBuffer bb = ByteBuffer.wrap(buf);
		int read;
		while ((read = in.read(bb)) > 0) {
			out.write(buf, 0, read);
			SafeBuffer.clear(bb);
		}
	}

	/**
	 * Checks run in order: non-empty tag set, existing input file, then output path; each failure
	 * throws IODException.
	 */
	public void checkWriteData(File fileInput, File dcmFile) {
		if (isEmpty()) {
			LOG.error("Empty tags list to write:{}, {}", fileInput, dcmFile);
			throw new IODException(EMPTY_TAGS_LIST_TO_WRITE);
		}

		if (!Utils.fileExist(fileInput)) {
			LOG.error("Data file do not exists:{}", fileInput);
			throw new IODException("Data file do not exists");
		}

		if (Utils.isEmpty(dcmFile)) {
			throw new IODException(MISSING_DICOM_FILE_PATH);
		}
	}

	/**
	 * Unlike the encapsulated writer, the input goes in as one PixelData element with a defined,
	 * even-padded length and no fragment items.
	 */
	public void writeDataDirect(File fileInput, File dcmFile, VR vr) {
		checkWriteData(fileInput, dcmFile);
		try (SeekableByteChannel channel = Files.newByteChannel(fileInput.toPath());
				DicomOutputStream dos = new DicomOutputStream(dcmFile);) {
			writeDataSet(dos);
			copyPixelData(Tag.PixelData, vr, channel, dos);
		} catch (Exception e) {
			Utils.deleteFile(dcmFile);
			failedCreateDicom(dcmFile, e);
		}
	}

	/**
	 * Read DICOM source data
	 *
	 * @param dcmFile source DICOM
	 */
	private void readData(File dcmFile, DicomReadHandler readHandler) {
		try (DicomInputStream dis = new DicomInputStream(dcmFile);) {
			// With URI mode, attributes the descriptor classes as bulk data are kept as BulkData
			// references into the file instead of being loaded.
			dis.setIncludeBulkData(IncludeBulkData.URI);
			dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());

			Attributes info = dis.readFileMetaInformation();
			// A file without file meta information gives null; its dataset is read into a new set.
			if (info == null) {
				info = new Attributes();
			}
			// The dataset is read into the same set as the meta information, so this object ends
			// up holding both; writeDataSet relies on that to find the transfer syntax.
			dis.readAllAttributes(info);
			this.addAll(info);

			// EncapsulatedDocument is tried only when PixelData recorded no items.
			setPixelsPointers(Tag.PixelData, readHandler);
			if (readHandler.getPixelItemsSize() == 0) {
				setPixelsPointers(Tag.EncapsulatedDocument, readHandler);
			}
		} catch (IOException e) {
			LOG.error("Failed to read DICOM:{}", dcmFile, e);
			throw new IODException("Failed to read DICOM");
		}
	}

	public static void updateData(File dcmFileIn, File dcmFileOut, List<ChangeTag> changTags) {
		// Any existing output is deleted before the input is opened for reading.
		if (dcmFileOut.exists()) {
			Utils.deleteFile(dcmFileOut);
		}
		try (DicomInputStream dis = new DicomInputStream(dcmFileIn);
				DicomOutputStream dos = new DicomOutputStream(dcmFileOut);) {
			dis.setIncludeBulkData(IncludeBulkData.URI);
			dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());

			Attributes info = dis.readFileMetaInformation();
			// A file without file meta information gives null; it gets one holding the transfer syntax.
			if (info == null) {
				info = new Attributes();
			}
			Attributes dataset = dis.readDataset();
			// A missing transfer syntax is filled from the encoding the input stream detected,
			// explicit or implicit VR, little endian in both cases.
			setMissingTs(dis, info);
			changeTags(dataset, changTags);
			dos.writeDataset(info, dataset);

		} catch (IOException e) {
			LOG.error("Failed read and write DICOM:{} -> {}", dcmFileIn, dcmFileOut, e);
			throw new IODException("Failed to read DICOM");
		}
	}

	private static void setMissingTs(DicomInputStream dis, Attributes info) {
		if (info.getString(Tag.TransferSyntaxUID, "").isEmpty()) {
			if (dis.explicitVR()) {
				info.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
			} else {
				info.setString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);
			}
		}
	}

	/**
	 * An empty dataset is left untouched, even for set-if-absent entries; entries run in list
	 * order, so a later entry for the same tag wins.
	 */
	public static void changeTags(Attributes allTags, List<ChangeTag> changTags) {
		if (allTags.isEmpty()) {
			return;
		}
		for (ChangeTag item : changTags) {
			int tag = item.getTag();
			// An absent tag is added only when setIfNotExist is true; a remove entry for an absent
			// tag does nothing.
			if (!allTags.contains(tag)) {
				if (item.isSetIfNotExist()) {
					allTags.setString(tag, getVrValue(tag, allTags), item.getValue());
				}
				continue;
			}
			if (item.isRemove()) {
				allTags.remove(tag);
			} else {
				allTags.setString(tag, getVrValue(tag, allTags), item.getValue());
			}
		}
	}

	private static VR getVrValue(int tag, Attributes tags) {
		// The VR comes from the element dictionary, using the tag's private creator for private
		// tags.
		return ElementDictionary.vrOf(tag, tags.getPrivateCreator(tag));
	}

	public static boolean isDicom(File dcmFile) {
		// Null exclusion sets mean nothing is excluded.
		return isDicom(dcmFile, null, null);
	}

	public static boolean isDicom(File dcmFile, Set<String> excludeSOPClass) {
		return isDicom(dcmFile, excludeSOPClass, null);
	}

	/**
	 * Check if file is DICOM
	 *
	 * @param dcmFile
	 * @param excludeSOPClass
	 *
	 * @return true if the file meta information has a SOP class and neither it nor the transfer syntax is excluded
	 */
	public static boolean isDicom(File dcmFile, Set<String> excludeSOPClass, Set<String> excludeTS) {
		boolean dicom = false;
		try (DicomInputStream dis = new DicomInputStream(dcmFile);) {
			dis.setIncludeBulkData(IncludeBulkData.URI);
			dis.setBulkDataDescriptor(new BasicBulkDataDescriptor());
			Attributes info = dis.readFileMetaInformation();
			// Only the file meta information is read; a file without it, or without a SOP class in
			// it, counts as not DICOM.
			if (info != null) {
				String sopClass = info.getString(Tag.MediaStorageSOPClassUID, "");
				dicom = !sopClass.isEmpty();
				if (dicom && (excludeSOPClass != null) && !excludeSOPClass.isEmpty()) {
					dicom = !excludeSOPClass.contains(sopClass);
				}
				// The transfer syntax exclusion applies only when the file names one; a missing
				// one passes.
				if (dicom && (excludeTS != null) && !excludeTS.isEmpty()) {
					String ts = info.getString(Tag.TransferSyntaxUID, "");
					if (!ts.isEmpty()) {
						dicom = !excludeTS.contains(ts);
					}
				}
				info.clear();
			}
		} catch (IOException e) {
			// Read failures are logged and reported as false instead of thrown.
			LOG.error("Failed to read DICOM:{}", dcmFile, e);
		}
		return dicom;
	}

	/**
	 * Encapsulated data is Fragments, and each BulkData fragment, the offset table included, is
	 * recorded in order; native data is one BulkData; any other value records nothing.
	 */
	private void setPixelsPointers(int tag, DicomReadHandler readHandler) {
		if (!this.contains(tag)) {
			return;
		}
		Object pixelsData = this.getValue(tag);
		if (pixelsData == null) {
			return;
		}

		if (pixelsData instanceof Fragments) {
			Fragments frs = (Fragments) pixelsData;
			for (Object item : frs) {
				if (item instanceof BulkData) {
					readHandler.addPixelDataItem((BulkData) item);
				}
			}
		} else if (pixelsData instanceof BulkData) {
			readHandler.addPixelDataItem((BulkData) pixelsData);
		}
	}

	/**
	 * Read DICOM source
	 *
	 * @param dcmFile source DICOM in
	 */
	public DicomReadHandler readData(File dcmFile) {
		// The file must exist before a handler is created for it.
		if (!Utils.fileExist(dcmFile)) {
			LOG.error("Dicom file do not exists:{}", dcmFile);
			throw new IODException("Dicom file do not exists");
		}
		// The handler is bound to this file, so every item it records points into it.
		DicomReadHandler readHandler = new DicomReadHandler(dcmFile);
		this.readData(dcmFile, readHandler);
		return readHandler;
	}

	public PixelPointerData getPixelPointerData(File fileOut, DicomReadHandler readHandler) {
		if (Utils.isEmpty(fileOut)) {
			LOG.error("Missing output file");
			throw new IODException("Missing output file");
		}
		if ((readHandler == null) || (readHandler.getPixelItemsSize() <= 0)) {
			LOG.error("No dicom source to read");
			throw new IODException("No dicom source to read");
		}

		// The first data item with non-zero length is used; the offset table is passed over.
		PixelPointerData item = readHandler.getPixelDataFirstNonEmptyItem();
		// Null means every candidate item has zero length.
		if ((item == null) || Utils.isEmpty(item.getFileName())) {
			LOG.error("No dicom source to read:{}", item);
			throw new IODException("Failed to read dicom source");
		}
		return item;
	}

	/**
	 * Copy pixel data to received output
	 *
	 * @param fileOut      output file
	 * @param readHandler  source DICOM out
	 */
	public void writePixelDataTo(File fileOut, DicomReadHandler readHandler) {
		// A maxDataSize of 0 means no cap.
		writePixelDataTo(fileOut, readHandler, 0);
	}

	public void writePixelDataTo(File fileOut, DicomReadHandler readHandler, long maxDataSize) {
		// Validation happens here, before the output file is created.
		PixelPointerData item = getPixelPointerData(fileOut, readHandler);
		writePixelDataTo(fileOut, item, maxDataSize);
	}

	/**
	 * Skips to the item's offset in the source file and copies its length, or at most maxDataSize
	 * bytes.
	 */
	public void writePixelDataTo(File fileOut, PixelPointerData item, long maxDataSize) {
		try (InputStream input = new FileInputStream(item.getFileName());
				OutputStream output = new FileOutputStream(fileOut);) {

			long pos = item.getPosition();
			if (pos > 0) {
				Utils.skip(input, pos);
			}

			// Chunks are at most 1 MiB and no larger than the bytes reported available or the item.
			long left = item.getLength();
			int length = (int) Math.min(Math.min(input.available(), 1048576), left);
			if (maxDataSize > 0) {
				left = Math.min(left, maxDataSize);
				if (length > maxDataSize) {
					length = (int) maxDataSize;
				}
			}
			// Example, no cap and an item of 3,000,000 bytes: two reads of 1,048,576 leave
			// 902,848, so the chunk shrinks to that and the last read brings left to 0; end of
			// file also stops the loop.
			while (true) {
				byte[] buffer = new byte[length];
				int len = input.read(buffer);
				if (len != -1) {
					output.write(buffer, 0, len);
					left -= len;
				} else left = 0;
				if (left <= 0) {
					break;
				}
				if (left < length) {
					length = (int) left;
				}
			}

		} catch (IODException e) {
			throw e;
		} catch (Exception e) {
			LOG.error("Failed to read DICOM:{} to:{}", item, fileOut, e);
			throw new IODException("Failed to copy DICOM");
		}
	}

	/**
	 * Equal only for the same class, equal tags by the parent's rule and the same creation hash,
	 * so separately built sets with the same tags are normally unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()) || !super.equals(o)) {
			return false;
		}
		BaseAttributes baseDicom = (BaseAttributes) o;
		return Objects.equals(hash, baseDicom.hash);
	}

	@Override
	public int hashCode() {
		// Combines the same two parts equals compares, keeping the two consistent.
		return Objects.hash(super.hashCode(), hash);
	}
}
