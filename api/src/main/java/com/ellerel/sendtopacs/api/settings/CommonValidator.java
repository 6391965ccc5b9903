package com.ellerel.sendtopacs.api.settings;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.SettingsException;
import com.ellerel.sendtopacs.api.exception.StationException;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.utils.Language;

/**
 * Station setting validation helper
 */
public final class CommonValidator {

    private CommonValidator() {
    }

    /**
     * Validate parsed Json request body is not null
     *
     * @param data from raw request body
     */
    public static void nullBadJsonFormat(Object data) {
        // A null result from JSON parsing means the body could not be read as the expected type.
        if (data == null) {
            throw new StationException(Language.translate("badJson", "Bad json format"));
        }
    }

    /**
     * Validate Modality from request
     * @param value to validate
     */
    public static void validateModality(String value) {
        // The value must be non-null; an empty value is allowed and skips the check.
        if (!value.isEmpty() && !VRs.validVrCS(value)) {
            throw new SettingsException(Language.translate("settings.invalidModality", "Invalid modality value:%s", value));
        }
    }
    /**
     * Validate Charset from request
     * @param value to validate
     */
    public static void validateCharset(String value) {
        // An empty value is allowed; any other value must be one of the listed charset options.
        if (!value.isEmpty() && !SOPCommonModule.CHARSET_OPTIONS.contains(value)) {
            throw new SettingsException(Language.translate("settings.invalidCharsets", "Invalid charset value:%s", value));
        }
    }
    public static void validateAet(String value){
        // An empty value is allowed; otherwise it must be a valid AE title.
        if (!value.isEmpty() && !VRs.validVrAE(value)) {
            throw new SettingsException(Language.translate("settings.invalidAET", "Invalid AEtitle value:%s", value));
        }
    }
    /**
     * Validate port value from request
     * @param value to validate
     */
    public static void validatePort(int value) {
        // Any value from 0 to 65535 is accepted, both ends included.
        if (value < 0 || value > 65535) {
            throw new SettingsException(Language.translate("settings.invalidPort", "Invalid port value:%s", value));
        }
    }

    /**
     * Validate host ip
     * @param value to validate
     */
    public static void validateHost(String value) {
        // Only emptiness is checked here; the IP or host name format is not validated.
        if (Utils.isEmpty(value)) {
            throw new SettingsException(Language.translate("settings.invalidHost", "Invalid IP/host value:%s", value));
        }
    }

    /**
     * Validate sop class data
     *
     * @param value to validate
     */
    public static void validateSOPClassData(SOPClassData value) {
        // The null check comes first, so getSopClass and getName run only on a real object; the
        // name must not be empty.
        if (value == null || !VRs.validVrUI(value.getSopClass()) || value.getName().isEmpty()) {
            throw new SettingsException(Language.translate("settings.invalidSopClass", "Invalid SOP Class options:%s", value));
        }
    }

    public static void validateVideoTs(String value) {
        // An empty value is allowed; otherwise it must be a valid UID.
        if (!value.isEmpty() && !VRs.validVrUI(value)) {
            throw new SettingsException(Language.translate("settings.invalidVideoTs", "Invalid Transfer Syntax :%s", value));
        }
    }
}
