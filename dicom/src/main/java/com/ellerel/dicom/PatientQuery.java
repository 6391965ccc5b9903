package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.PatientData;

import java.util.List;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send patient listing query to server
 */
public class PatientQuery extends AbstractQuery<PatientData, PatientQuery> {
    private static final Logger LOG = LoggerFactory.getLogger(PatientQuery.class);

    /**
     * Constructor prepare default query object for patient root model
     *
     * @param config Connection configuration
     * @throws DicomToolServiceException Throws if configuration is missing
     */
    public PatientQuery(ConnectionConfig config) {
        // Starts with the patient return keys, requested with zero-length values.
        super(config);
        // General Matching
        setAttributes(QueryLevel.PATIENT_KEYS);
    }

    @Override
    protected PatientData parse(Attributes item) {
        return QueryLevel.parsePatient(item);
    }

    /**
     * Send request to server using patient root model
     *
     * @return .
     * @throws DicomToolServiceException Throws if query operation in progress
     */
    @Override
    public List<PatientData> getQueryResult() {
        // Rejected while an association is active on this query's CFind.
        if (isActive()) {
            throw new DicomToolServiceException("Find patient root query in progress");
        }
        // Patient root with implicit VR first is added only when no model context exists.
        // Verification is not a model, so it does not count; a model set earlier is kept.
        if (!getCfind().hasPcAnyModel(InformationModel.values())) {
            setInformationModel(InformationModel.PATIENT_ROOT, CFind.IVR_LE_FIRST);
        }
        List<PatientData> result = super.getQueryResult();
        LOG.debug("Find Patient result size:{}", result.size());
        return result;
    }
}
