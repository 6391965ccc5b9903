package com.ellerel.uid;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * This class generates a 64 character Medical-UID type numbers that play nice
 * with DICOM constraints by aiding with component ordering.
 * When there is an incorrect data it throws {@code com.ellerel.uid.UIDGeneratorException}
 */
public class UIDGenerator {
    private static final String ROOT_UID = "1.3.6.1.4.1.44316";
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final Supplier<LocalDateTime> dateTimeSupplier;
    private final Function<Integer, String> randomNumberGenerator;

    /**
     * Clock and digit source are passed in; the digit source must return exactly the requested
     * number of digits, since the lengths below depend on it.
     */
    UIDGenerator(Supplier<LocalDateTime> dateTimeSupplier,
                 Function<Integer, String> randomNumberGenerator) {
        this.dateTimeSupplier = dateTimeSupplier;
        this.randomNumberGenerator = randomNumberGenerator;
    }

    /**
     * Generates Study UID; the number component is the millisecond of the current time
     *
     * @param product        Product by which to construct the UID
     * @param productVersion version string, all non-digit characters are removed, f.e.
     *                       "TYPICALLY A DATE (AS Y[YYY]MMDD OR Y[YYY]MMDDHHMM), DECIMAL REVISION NUMBER OR
     *                       ALPHANUMERERIC FORMAT ( F.E. A=1.0, A_0_0_1, V2.0.1.3)"
     * @return generated UID
     */
    public String generateStudyUID(Product product, String productVersion) {
        var dateTime = dateTimeSupplier.get();
        // The number component for a study is the millisecond of the time, 0 to 999.
        return generate(product, productVersion, UIDLevel.STUDY, (dateTime.getNano() / 1_000_000), dateTime);
    }

    /**
     * Generates UID for Series and Image components
     *
     * @param product        Product by which to construct the UID
     * @param productVersion version string, all non-digit characters are removed, f.e.
     *                       "TYPICALLY A DATE (AS Y[YYY]MMDD OR Y[YYY]MMDDHHMM), DECIMAL REVISION NUMBER OR
     *                       ALPHANUMERERIC FORMAT ( F.E. A=1.0, A_0_0_1, V2.0.1.3)"
     * @param uidLevel       For which UID level should one be generated (cannot be STUDY and for that use {@link UIDGenerator#generateStudyUID} )
     * @param number         series Number - for Series, instance Number - for Image
     * @return generated UID
     */
    public String generateUID(Product product, String productVersion, UIDLevel uidLevel, int number) {
        // Study UIDs take their number from the clock, so this path is refused for STUDY.
        if (uidLevel == UIDLevel.STUDY) {
            throw new UIDGeneratorException("This method is not designed for study UIDs, use generateStudyUID instead");
        }
        return generate(product, productVersion, uidLevel, number, dateTimeSupplier.get());
    }

    private String generate(Product product, String productVersion, UIDLevel uidLevel, int number, LocalDateTime dateTime) {
        // The layout is root, product id, version digits, level, 14-digit timestamp, number, then
        // random digits.
        var uid = ROOT_UID +
                '.' + product.id +
                '.' + normalizeVersionNumber(productVersion) +
                '.' + uidLevel.value +
                '.' + dateTime.format(DATE_TIME_FORMATTER) +
                '.' + number + '.';
        return uid + getRandomNumber(64 - uid.length());
    }

    private String getRandomNumber(int length) {
        if (length <= 0) {
            throw new UIDGeneratorException("UID components too long, no characters remaining for random part");
        }
        // The loop repeats until the first digit is non-zero. An all-zero result is stripped to
        // empty and fully regenerated.
        var result = randomNumberGenerator.apply(length).trim();
        // strip leading zeros and top up with new digits to the required length
        while (result.startsWith("0")) {
            result = leadingZeroReplace.matcher(result).replaceFirst("");
            result = addRandomNumber(result, length - result.length());
        }
        return result;
    }

    private static final Pattern leadingZeroReplace = Pattern.compile("^0+");

    private String addRandomNumber(String random, int size) {
        return random + randomNumberGenerator.apply(size);
    }

    private static final Pattern productVersionReplace = Pattern.compile("[^0-9]");

    /**
     * UID components must not have leading zeros. For example, "V02.1" becomes "21" and "0.0"
     * becomes "0". Input with no digits throws.
     */
    private static String normalizeVersionNumber(String productVersion) {
        var versionNumber = productVersionReplace.matcher(productVersion).replaceAll("");
        if (versionNumber.length() < 1) {
            throw new UIDGeneratorException("No numbers present in given version number: '" + productVersion + '\'');
        }
        versionNumber = leadingZeroReplace.matcher(versionNumber).replaceFirst("");
        if (versionNumber.length() < 1) {
            return "0";
        } else {
            return versionNumber;
        }
    }

}
