// Small stand-in for dcm4che3's SafeBuffer, written for this project.
package org.dcm4che3.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SafeBuffer {
	private SafeBuffer() {
	}

	/** Resets position and limit so the buffer can be filled again. */
	public static void clear(ByteBuffer bb) {
		((Buffer) bb).clear();
	}
}
