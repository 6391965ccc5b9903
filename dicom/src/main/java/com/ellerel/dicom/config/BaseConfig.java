package com.ellerel.dicom.config;

import com.ellerel.dicom.DicomToolServiceException;
import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.VRs;

/**
 * Identity settings shared by sender and receiver configs. Each setter checks first and throws
 * DicomToolServiceException, so a rejected value leaves the old one in place.
 */
public class BaseConfig extends TimeoutConfig {

    private String localAET, implClassUID, implVersionName;

    public BaseConfig() {
        super();
    }

    /**
     * Local Application Entity Title.
     */
    public String getLocalAET() {
        return Utils.getString(localAET);
    }

    /**
     * @param localAET must be a valid AE value
     */
    public void setLocalAET(String localAET) {
        // There is no empty exemption here, unlike the implementation fields: the value must
        // always pass the AE check.
        if (!VRs.validVrAE(localAET))
            throw new DicomToolServiceException("Invalid local AET: VR.AE, value='" + localAET + "'");
        this.localAET = localAET;
    }

    /**
     * Implementation's Class, reported during associate.
     */
    public String getImplClassUID() {
        return Utils.getString(implClassUID);
    }

    /**
     * Sets the Implementation's Class, reported during associate. Empty or a valid UI value.
     *
     * @param implClassUID
     */
    public void setImplClassUID(String implClassUID) {
        // An empty value skips the UI check and is stored as given.
        if (!Utils.isEmpty(implClassUID) && !VRs.validVrUI(implClassUID))
            throw new DicomToolServiceException("Invalid implementation Class Uid: VR.UI, value='" + implClassUID + "'");
        this.implClassUID = implClassUID;
    }

    /**
     * Implementation's Version.
     */
    public String getImplVersionName() {
        return Utils.getString(implVersionName);
    }

    /**
     * @param implVersionName empty or a valid SH value
     */
    public void setImplVersionName(String implVersionName) {
        if (!Utils.isEmpty(implVersionName) && !VRs.validVrSH(implVersionName))
            throw new DicomToolServiceException("Invalid implementation Version: VR.SH, value='" + implVersionName + "'");
        this.implVersionName = implVersionName;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so unset values show as null.
        return "localAET='" + localAET + '\'' +
                ", implClassUID='" + implClassUID + '\'' +
                ", implVersionName='" + implVersionName + '\'' +
                ", " + super.toString();
    }
}
