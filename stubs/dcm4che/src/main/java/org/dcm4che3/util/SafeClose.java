// Small stand-in for dcm4che3's SafeClose, written for this project.
package org.dcm4che3.util;

import java.io.Closeable;
import java.io.IOException;

public final class SafeClose {
	private SafeClose() {
	}

	/** Closes c when not null, ignoring any IOException. */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do when closing fails
			}
		}
	}
}
