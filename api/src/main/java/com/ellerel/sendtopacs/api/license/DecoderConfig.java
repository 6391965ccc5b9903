/*
 * Supplies the key values used to decode the license as fixed strings.
 * StationConfiguration.getDecoderConfig returns a new instance on each call, and the license
 * service reads the six values through the DecodeConfig interface.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.DecodeConfig;

public class DecoderConfig implements DecodeConfig {

    @Override
    public String getPrivateExponent() {
        return "PRIVATE_EXPONENT_PLACEHOLDER";
    }

    @Override
    public String getPrimeP() {
        return "PRIME_P_PLACEHOLDER";
    }

    @Override
    public String getPrimeQ() {
        return "PRIME_Q_PLACEHOLDER";
    }

    @Override
    public String getPrimeExponentP() {
        return "PRIME_EXPONENT_P_PLACEHOLDER";
    }

    @Override
    public String getPrimeExponentQ() {
        return "PRIME_EXPONENT_Q_PLACEHOLDER";
    }

    @Override
    public String getCrtCoefficient() {
        return "CRT_COEFFICIENT_PLACEHOLDER";
    }


}
