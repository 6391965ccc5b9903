/*
 * Pairs each C-FIND SOP class UID with the query level that CFind.setInformationModel writes as
 * QueryRetrieveLevel, and finds a model by its UID.
 */
package com.ellerel.dicom;

import org.dcm4che3.data.UID;

public enum InformationModel {
    PATIENT_ROOT(UID.PatientRootQueryRetrieveInformationModelFIND, CFind.Levels.PATIENT),
    STUDY_ROOT(UID.StudyRootQueryRetrieveInformationModelFIND, CFind.Levels.STUDY),
    PATIENT_STUDY_ONLY(UID.PatientStudyOnlyQueryRetrieveInformationModelFINDRetired, CFind.Levels.STUDY),
    /**
     * The worklist model has no level, so setLevel receives null for it.
     */
    MWL(UID.ModalityWorklistInformationModelFIND, null);

    private final String cuid;
    private final String level;

    InformationModel(String cuid, String level) {
        this.cuid = cuid;
        this.level = level;
    }

    public String getCuid() {
        return cuid;
    }

    public String getLevel() {
        return level;
    }

    public static InformationModel findByAbstractSyntax(String abstractSyntax) {
        for (InformationModel model : values()) {
            // Matching ignores case; a null or unknown UID matches nothing and the method returns
            // null.
            if(model.getCuid().equalsIgnoreCase(abstractSyntax)){
                return model;
            }
        }
        return null;
    }
}
