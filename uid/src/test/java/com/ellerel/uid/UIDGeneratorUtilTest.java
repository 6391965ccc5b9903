/*
 * Checks the UIDs built by UIDGeneratorUtil and UIDGenerator. A series UID and a study UID must
 * each be exactly 64 characters, follow the dotted layout expected for their level, and have no
 * part with a leading zero. The study level and an overlong version must throw
 * UIDGeneratorException. With an injected clock and digit source, the study UID must come out
 * exactly as expected.
 */
package com.ellerel.uid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class UIDGeneratorUtilTest {

	/**
	 * Each dot-separated part must be "0" or start with a digit other than zero, as well as the
	 * whole string matching the pattern.
	 */
	private static void assertValidUid(String uid, String pattern) {
		assertEquals(64, uid.length(), uid);
		assertTrue(uid.matches(pattern), uid);
		for (String part : uid.split("\\.")) {
			assertTrue(part.equals("0") || !part.startsWith("0"), uid);
		}
	}

	@Test
	void generatesSeriesAndStudyUids() {
		String series = UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "V02.1", UIDLevel.SERIES, 7);
		assertValidUid(series, "1\\.3\\.6\\.1\\.4\\.1\\.44316\\.3\\.21\\.2\\.\\d{14}\\.7\\.\\d+");

		String study = UIDGeneratorUtil.generateStudyUID(Product.MEDDREAM_SENDTOPACS, "1.0");
		assertValidUid(study, "1\\.3\\.6\\.1\\.4\\.1\\.44316\\.3\\.10\\.1\\.\\d{14}\\.\\d{1,3}\\.\\d+");
	}

	@Test
	void refusesStudyLevelAndOverflow() {
		assertThrows(UIDGeneratorException.class,
				() -> UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "1", UIDLevel.STUDY, 1));
		assertThrows(UIDGeneratorException.class,
				() -> UIDGeneratorUtil.generateUID(Product.MEDDREAM_SENDTOPACS, "1234567890123456789012345", UIDLevel.IMAGE, 1));
	}

	@Test
	void studyNumberIsMillisAndRandomPartLosesLeadingZeros() {
		LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5, 678_000_000);
		// The first draw starts with zeros, which must be stripped and topped up.
		int[] calls = {0};
		UIDGenerator generator = new UIDGenerator(() -> time,
				length -> calls[0]++ == 0 ? "00" + "5".repeat(length - 2) : "5".repeat(length));
		String uid = generator.generateStudyUID(Product.MEDDREAM_SENDTOPACS, "0.0");
		// 678_000_000 nanoseconds become the millisecond part "678".
		String head = "1.3.6.1.4.1.44316.3.0.1.20240102030405.678.";
		// The digits after the head must be all fives up to 64 characters, so no zero from the
		// first draw survives.
		assertEquals(head + "5".repeat(64 - head.length()), uid);
	}
}
