package com.ellerel.license;

/**
 * The six parts of the RSA CRT key that the private block of a license file is encrypted for.
 */
public interface DecodeConfig {

    String getPrivateExponent();

    String getPrimeP();

    String getPrimeQ();

    String getPrimeExponentP();

    String getPrimeExponentQ();

    String getCrtCoefficient();
}
