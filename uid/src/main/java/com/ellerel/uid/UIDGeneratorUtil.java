/*
 * Exposes the generator through static methods that share one instance, which reads the system
 * clock and draws digits from a SecureRandom. getRandomNumber returns exactly the requested number
 * of decimal digits with a nonzero first digit, so the generator's leading-zero loop never has to
 * top up.
 */
package com.ellerel.uid;

import java.security.SecureRandom;
import java.time.LocalDateTime;

public final class UIDGeneratorUtil {
    private final static UIDGenerator UID_GENERATOR = new UIDGenerator(LocalDateTime::now, UIDGeneratorUtil::getRandomNumber);

    UIDGeneratorUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static String generateStudyUID(Product product, String productVersion) {
        return UID_GENERATOR.generateStudyUID(product, productVersion);
    }

    public static String generateUID(Product product, String productVersion, UIDLevel uidLevel, int number) {
        return UID_GENERATOR.generateUID(product, productVersion, uidLevel, number);
    }

    private static final SecureRandom random = new SecureRandom();

    private static String getRandomNumber(int length) {
        var result = new StringBuilder(length);
        while (length-- != 0) {
            int i;
            // the first digit must not be zero
            do {
                i = random.nextInt(10);
            } while (i == 0 && result.length() == 0);
            result.append(i);
        }
        return result.toString();
    }
}
