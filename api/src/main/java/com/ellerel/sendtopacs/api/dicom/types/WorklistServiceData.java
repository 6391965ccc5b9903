/*
 * Collects the parameters of a DICOM modality worklist query: device and modality, patient name
 * and ID each with a wildcard flag, the scheduled AE title and procedure step start date, and the
 * root model and level of the query. Values are stored as given, String getters pass them through
 * Common.getString, and toString prints the raw fields. Each wildcard flag is kept apart from the
 * value it goes with and starts false.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.utils.Common;

public class WorklistServiceData {
    // root data
    private String deviceId;
    private String modality;
    // PatientIdentificationModule
    private String patientName;
    /**
     * Like patientIdWildCard, this flag has no initializer, so both read false until set.
     */
    private boolean patientNameWildCard;
    private String patientID;
    private boolean patientIdWildCard;
    // ModalityWorklistModule
    private String scheduledAet;
    private String scheduledProcedureStepStartDate;
    // DataRoot
    private String rootModel;
    private String modelLevel;

    //<editor-fold desc="Getter & Setter">
    public String getDeviceId() {
        return Common.getString(deviceId);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getPatientName() {
        return Common.getString(patientName);
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public boolean isPatientNameWildCard() {
        // Boolean getters use the is prefix and return the field directly, with no
        // Common.getString step.
        return patientNameWildCard;
    }

    public void setPatientNameWildCard(boolean patientNameWildCard) {
        this.patientNameWildCard = patientNameWildCard;
    }

    public String getPatientID() {
        return Common.getString(patientID);
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public boolean isPatientIdWildCard() {
        return patientIdWildCard;
    }

    public void setPatientIdWildCard(boolean patientIdWildCard) {
        this.patientIdWildCard = patientIdWildCard;
    }

    public String getScheduledAet() {
        return Common.getString(scheduledAet);
    }

    public void setScheduledAet(String scheduledAet) {
        this.scheduledAet = scheduledAet;
    }

    public String getScheduledProcedureStepStartDate() {
        return Common.getString(scheduledProcedureStepStartDate);
    }

    public void setScheduledProcedureStepStartDate(String scheduledProcedureStepStartDate) {
        this.scheduledProcedureStepStartDate = scheduledProcedureStepStartDate;
    }

    public String getRootModel() {
        return Common.getString(rootModel);
    }

    public void setRootModel(String rootModel) {
        this.rootModel = rootModel;
    }

    public String getModelLevel() {
        return Common.getString(modelLevel);
    }

    public void setModelLevel(String modelLevel) {
        this.modelLevel = modelLevel;
    }
    //</editor-fold>

    @Override
    public String toString() {
        // The patientID field is printed under the label patientId, so the text spells it
        // differently from the accessor name; the two boolean flags print without quotes.
        return "{deviceId='" + deviceId + '\''
                + ", modality='" + modality + '\''
                + ", patientName='" + patientName + '\''
                + ", patientNameWildCard=" + patientNameWildCard
                + ", patientId='" + patientID + '\''
                + ", patientIdWildCard=" + patientIdWildCard
                + ", scheduledAet='" + scheduledAet + '\''
                + ", scheduledProcedureStepStartDate='" + scheduledProcedureStepStartDate + '\''
                + ", rootModel='" + rootModel + '\''
                + ", modelLevel='" + modelLevel + '\''
                + '}';
    }
}
