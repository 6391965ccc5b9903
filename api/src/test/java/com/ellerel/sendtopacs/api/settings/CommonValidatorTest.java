package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.sendtopacs.api.exception.SettingsException;

import org.junit.jupiter.api.Test;

/**
 * The host and video transfer syntax checks, which the settings tests do not reach.
 */
class CommonValidatorTest {

    @Test
    void hostAndVideoTsRefused() {
        assertThrows(SettingsException.class, () -> CommonValidator.validateHost(""));
        assertThrows(SettingsException.class, () -> CommonValidator.validateVideoTs("MPEG4"));
    }
}
