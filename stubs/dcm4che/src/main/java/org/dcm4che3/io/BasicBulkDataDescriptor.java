// Small stand-in for dcm4che3's BasicBulkDataDescriptor, written for this project.
package org.dcm4che3.io;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/** Top-level Pixel Data and Encapsulated Document are bulk data. */
public class BasicBulkDataDescriptor implements BulkDataDescriptor {
	@Override
	public boolean isBulkData(int level, int tag, VR vr, long length) {
		return level == 0 && (tag == Tag.PixelData || tag == Tag.EncapsulatedDocument);
	}
}
