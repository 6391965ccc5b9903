package com.ellerel.sendtopacs.api.settings;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.sendtopacs.api.exception.SettingsException;

import org.junit.jupiter.api.Test;

/**
 * The bounds of the values the settings are checked against.
 */
class CommonValidatorTest {

    @Test
    void aeTitlePortCharsetAndHostBounds() {
        assertDoesNotThrow(() -> CommonValidator.validateAet("ABCDEFGHIJKLMNOP"));
        assertDoesNotThrow(() -> CommonValidator.validateAet(""));
        assertThrows(SettingsException.class, () -> CommonValidator.validateAet("ABCDEFGHIJKLMNOPQ"));
        assertThrows(SettingsException.class, () -> CommonValidator.validateAet("A\\B"));

        assertDoesNotThrow(() -> CommonValidator.validatePort(0));
        assertDoesNotThrow(() -> CommonValidator.validatePort(65535));
        assertThrows(SettingsException.class, () -> CommonValidator.validatePort(-1));
        assertThrows(SettingsException.class, () -> CommonValidator.validatePort(65536));

        assertDoesNotThrow(() -> CommonValidator.validateCharset(""));
        assertDoesNotThrow(() -> CommonValidator.validateCharset("ISO_IR 192"));
        assertThrows(SettingsException.class, () -> CommonValidator.validateCharset("iso_ir 192"));

        assertThrows(SettingsException.class, () -> CommonValidator.validateHost(""));
        assertThrows(SettingsException.class, () -> CommonValidator.validateVideoTs("MPEG4"));
    }
}
