// Small stand-in for dcm4che3's BulkDataDescriptor, written for this project.
package org.dcm4che3.io;

import org.dcm4che3.data.VR;

/** Decides which values a DicomInputStream leaves in the file (or skips) instead of loading. */
public interface BulkDataDescriptor {
	/** level 0 is the top-level dataset; length -1 is undefined (encapsulated) length. */
	boolean isBulkData(int level, int tag, VR vr, long length);
}
