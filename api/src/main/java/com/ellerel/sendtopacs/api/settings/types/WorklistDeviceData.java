/*
 * Extends BaseDeviceData with worklist query fields: modality, scheduledAet, rootModel and
 * modelLevel. Modality defaults to "OT" and the other three fields to empty strings, and the
 * getters pass values through Common.getString. toString prints these fields before the inherited
 * ones.
 */
package com.ellerel.sendtopacs.api.settings.types;

import com.ellerel.utils.Common;

public class WorklistDeviceData extends BaseDeviceData {

    private String modality = "OT";
    private String scheduledAet = "";
    private String rootModel = "";
    private String modelLevel = "";

    /**
     * Sets the inherited charset to "ISO_IR 100" for every new instance; a later setCharset call
     * can still change it.
     */
    public WorklistDeviceData() {
        setCharset("ISO_IR 100");
    }

    public String getModality() {
        return Common.getString(modality);
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getScheduledAet() {
        return Common.getString(scheduledAet);
    }

    public void setScheduledAet(String scheduledAet) {
        this.scheduledAet = scheduledAet;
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

    @Override
    public String toString() {
        return "{" +
                "modality='" + modality + '\'' +
                ", scheduledAet='" + scheduledAet + '\'' +
                ", rootModel='" + rootModel + '\'' +
                ", modelLevel='" + modelLevel + '\'' +
                "," + super.toString() +
                '}';
    }
}
