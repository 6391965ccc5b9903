/*
 * Checks LicenseDecoder when it is built with placeholder key parts. Plain license XML must decode
 * into nested maps and lists. Input that carries a data element must be refused with a
 * LicenseException, because the placeholder key cannot serve.
 */
package com.ellerel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.license.exception.LicenseException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseDecoderTest {
    /**
     * Key parts like the placeholders the station ships.
     */
    private static final DecodeConfig PLACEHOLDERS = new DecodeConfig() {
        public String getPrivateExponent() { return "PRIVATE_EXPONENT_PLACEHOLDER"; }
        public String getPrimeP() { return "PRIME_P_PLACEHOLDER"; }
        public String getPrimeQ() { return "PRIME_Q_PLACEHOLDER"; }
        public String getPrimeExponentP() { return "PRIME_EXPONENT_P_PLACEHOLDER"; }
        public String getPrimeExponentQ() { return "PRIME_EXPONENT_Q_PLACEHOLDER"; }
        public String getCrtCoefficient() { return "CRT_COEFFICIENT_PLACEHOLDER"; }
    };

    /**
     * One decoder per test instance, always holding the placeholder key, so neither test can reach
     * a real private decode.
     */
    private final LicenseDecoder decoder = new LicenseDecoder(PLACEHOLDERS);

    @Test
    void publicPartDecodesToMap() {
        Map<String, Object> data = decoder.decode("<license><software>SendToPACS</software><productID>P1</productID>"
                + "<endUser><name>Clinic</name></endUser><m>1</m><m>2</m><empty> </empty></license>");
        // Expected shape: the repeated m elements become a list in document order, a nested
        // element becomes a map, and whitespace-only content becomes the empty string.
        assertEquals(Map.of("software", "SendToPACS", "productID", "P1", "endUser", Map.of("name", "Clinic"),
                "m", List.of("1", "2"), "empty", ""), data);
    }

    @Test
    void privateBlockIsRefused() {
        LicenseException e = assertThrows(LicenseException.class,
                () -> decoder.decode("<license><software>SendToPACS</software><data>AAAA</data></license>"));
        // The exact message is asserted, so rewording it in LicenseDecoder breaks this test.
        assertEquals("License decoder key missing or invalid", e.getMessage());
    }
}
