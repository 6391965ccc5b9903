/*
 * Builds a Modality Worklist C-FIND request and turns each response item into a WorklistData. The
 * constructor fills the shared template from getTags() with empty return keys, including one item
 * in each nested sequence, so the matching fields come back in responses. The fluent setters then
 * write search values either at top level or into that single ScheduledProcedureStepSequence item.
 * getQueryResult checks that no find is running and picks a worklist information model when none
 * is negotiable, then delegates to the base class. parse hands each item to parseWorklist, which
 * reads the same keys back, including nested sequences, into lists.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modality Worklist Query implementation
 */
public class WorklistQuery extends AbstractQuery<WorklistData, WorklistQuery> {
    private static final Logger LOG = LoggerFactory.getLogger(WorklistQuery.class);
    /**
     * Top-level keys requested from the worklist provider; several are sequence tags. The
     * constructor calls get(0) on those sequences right after setAttributes(tags, RETURN_KEYS), so
     * it relies on setAttributes leaving one item in each listed sequence tag. Adding a sequence
     * tag here means also filling its item below.
     */
    public static final List<Integer> RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.AccessionNumber, Tag.ReferringPhysicianName, Tag.ReferencedStudySequence, 0x00081120, Tag.PatientName, Tag.PatientID, Tag.IssuerOfPatientID,
            Tag.PatientBirthDate, Tag.PatientSex, Tag.PatientWeight, 0x00102000, 0x00102110, 0x001021b0, 0x001021c0,
            Tag.StudyInstanceUID, 0x00321032, 0x00321033, Tag.RequestedProcedureDescription, 0x00321064, 0x00380010, 0x00380050,
            0x00380300, 0x00380500, 0x00400100, Tag.RequestedProcedureID, 0x00401003, 0x00401004,
            0x00402016, 0x00402017, 0x00403001));
    /**
     * Item keys for both referenced sequences (study and patient); getReferencedSQ reads exactly
     * these two back from each item.
     */
    public static final List<Integer> REF_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(Tag.ReferencedSOPClassUID, Tag.ReferencedSOPInstanceUID));
    /**
     * Item keys shared by the requested procedure code item and the nested scheduled protocol code
     * item; getCodeSQ reads these same four back, so the request and the parser must stay in step.
     */
    public static final List<Integer> CODE_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(Tag.CodeValue, Tag.CodingSchemeDesignator, Tag.CodingSchemeVersion, Tag.CodeMeaning));
    /**
     * Item keys read back by getScheduledSQ. ScheduledProtocolCodeSequence is the nested code
     * sequence whose own keys are set in the constructor.
     */
    public static final List<Integer> SPS_RETURN_KEYS = Collections.unmodifiableList(Arrays.asList(Tag.Modality, 0x00321070, 0x00400001, 0x00400002, 0x00400003, 0x00400006, Tag.ScheduledProcedureStepDescription, Tag.ScheduledProtocolCodeSequence, Tag.ScheduledProcedureStepID, 0x00400010, 0x00400011, 0x00400012, 0x00400020));

    /**
     * Order matters: top-level keys must be set before any nested item is fetched, and the
     * scheduled step item must be populated before its own nested code sequence is reached through
     * it.
     */
    public WorklistQuery(ConnectionConfig config) {
        super(config);
        // Required set for response parsing
        Attributes tags = getTags();
        setAttributes(tags, RETURN_KEYS);
        // ReferencedStudySequence
        setAttributes(tags.getSequence(Tag.ReferencedStudySequence).get(0), REF_RETURN_KEYS);
        // ReferencedPatientSequence
        setAttributes(tags.getSequence(0x00081120).get(0), REF_RETURN_KEYS);
        // RequestedProcedureCodeSequence
        setAttributes(tags.getSequence(0x00321064).get(0), CODE_RETURN_KEYS);

        Attributes sProcedureStepSequence = getScheduledProcedureStepSequence(tags);
        setAttributes(sProcedureStepSequence, SPS_RETURN_KEYS);
        // ScheduledProtocolCodeSequence
        setAttributes(sProcedureStepSequence.getSequence(Tag.ScheduledProtocolCodeSequence).get(0), CODE_RETURN_KEYS);
    }

    /**
     * Always the first item, so every step-level search key set by the setters lands in the same
     * item and is matched together. The constructor must have run first so the sequence and its
     * item exist.
     */
    private Attributes getScheduledProcedureStepSequence(Attributes tags) {
        return tags.getSequence(0x00400100).get(0);
    }

    /**
     * Like the other setters it returns this for chaining. The value is stored inside the
     * scheduled step item, not at top level, because Modality is a step-level key.
     */
    public WorklistQuery setModality(String modality) {
        Attributes sProcedureStepSequence = getScheduledProcedureStepSequence(getTags());
        // Modality
        setSearchAttribute(sProcedureStepSequence, Tag.Modality, modality);
        LOG.debug("Set search key by Modality:{}", modality);
        return this;
    }

    public WorklistQuery setAccessionNumber(String number) {
        // AccessionNumber
        setSearchAttribute(Tag.AccessionNumber, number);
        LOG.debug("Set search key by AccessionNumber:{}", number);
        return this;
    }

    public WorklistQuery setRequestProcedureID(String procedureId) {
        // RequestedProcedureID
        setSearchAttribute(Tag.RequestedProcedureID, procedureId);
        LOG.debug("Set search key by RequestedProcedureID:{}", procedureId);
        return this;
    }

    public WorklistQuery setScheduledStationAETitle(String aeTitle) {
        Attributes sProcedureStepSequence = getScheduledProcedureStepSequence(getTags());
        // ScheduledStationAETitle
        setSearchAttribute(sProcedureStepSequence, 0x00400001, aeTitle);
        LOG.debug("Set search key by ScheduledStationAETitle:{}", aeTitle);
        return this;
    }

    public WorklistQuery setScheduledProcedureStepStartDate(String date) {
        // Blank or null input becomes an empty string. Other input is trimmed, and a value
        // matching the yyyy-MM-dd pattern is converted: "2023-07-14" becomes "20230714".
        // "20230714" passes through unchanged, and shorter or unrecognised strings are returned
        // trimmed as they are.
        date = Utils.escapeDate(date);
        Attributes sProcedureStepSequence = getScheduledProcedureStepSequence(getTags());
        // ScheduledProcedureStepStartDate
        setSearchAttribute(sProcedureStepSequence, 0x00400002, date);
        LOG.debug("Set search key by ScheduledProcedureStepStartDate:{}", date);
        return this;
    }

    public WorklistQuery setScheduledProcedureStepStartTime(String time) {
        // Converts recognised time layouts to HHmmss, dropping any fraction. For example
        // "14:30:05" becomes "143005" and "143005.25" also becomes "143005". A blank value becomes
        // an empty string, and unmatched strings are returned trimmed.
        time = Utils.escapeTime(time);
        Attributes sProcedureStepSequence = getScheduledProcedureStepSequence(getTags());
        // ScheduledProcedureStepStartTime
        setSearchAttribute(sProcedureStepSequence, 0x00400003, time);
        LOG.debug("Set search key by ScheduledProcedureStepStartTime:{}", time);
        return this;
    }

    /**
     * @param item worklist response attributes
     * @return parsed worklist
     */
    @Override
    protected WorklistData parse(final Attributes item) {
        // Delegates to the static parser so a response item can be converted without a query
        // instance.
        return parseWorklist(item);
    }

    /**
     * Reads the same keys the constructor requested. The birth date is normalised to yyyy-MM-dd by
     * reformatDate, so "19800102" is stored as "1980-01-02". Each nested sequence becomes a list
     * that is empty, never null, when the sequence is missing.
     */
    public static WorklistData parseWorklist(final Attributes item) {
        final WorklistData wl = new WorklistData();
        // AccessionNumber
        wl.setStudyAccessionNumber(item.getString(Tag.AccessionNumber));
        // ReferringPhysicianName
        wl.setReferringPhysicianName(getPerson(item, Tag.ReferringPhysicianName));
        // ReferencedStudySequence
        wl.setReferencedStudySequence(getReferencedSQ(item, Tag.ReferencedStudySequence));
        // ReferencedPatientSequence
        wl.setReferencedPatientSequence(getReferencedSQ(item, 0x00081120));
        // PatientName
        wl.setPatientName(getPerson(item, Tag.PatientName));
        // PatientID
        wl.setPatientID(getTagValue(item, Tag.PatientID));
        // IssuerOfPatientID
        wl.setPatientIssuerOfPatientID(getTagValue(item, Tag.IssuerOfPatientID));
        // PatientBirthDate
        wl.setPatientBirthDate(Utils.reformatDate(getTagValue(item, Tag.PatientBirthDate)));
        // PatientSex
        wl.setPatientSex(getTagValue(item, Tag.PatientSex));
        // PatientWeight
        wl.setPatientWeight(getTagValue(item, Tag.PatientWeight));
        // MedicalAlerts
        wl.setMedicalAlerts(getTagValue(item, 0x00102000));
        // Allergies
        wl.setAllergies(getTagValue(item, 0x00102110));
        // AdditionalPatientHistory
        wl.setAdditionalPatientHistory(getTagValue(item, 0x001021b0));
        // PregnancyStatus
        wl.setPregnancyStatus(getTagValue(item, 0x001021c0));
        // StudyInstanceUID
        wl.setStudyUID(getTagValue(item, Tag.StudyInstanceUID));
        // RequestingPhysician
        wl.setRequestingPhysician(getPerson(item, 0x00321032));
        // RequestingService
        wl.setRequestingService(getTagValue(item, 0x00321033));
        // RequestedProcedureDescription
        wl.setRequestedProcedureDescription(getTagValue(item, Tag.RequestedProcedureDescription));
        // RequestedProcedureCodeSequence
        wl.setRequestedProcedureCodeSequence(getCodeSQ(item, 0x00321064));
        // AdmissionID
        wl.setAdmissionID(getTagValue(item, 0x00380010));
        // SpecialNeeds
        wl.setSpecialNeeds(getTagValue(item, 0x00380050));
        // CurrentPatientLocation
        wl.setCurrentPatientLocation(getTagValue(item, 0x00380300));
        // PatientState
        wl.setPatientState(getTagValue(item, 0x00380500));
        // Scheduled Procedure Step Sequence
        wl.setScheduledProcedureStepSequence(getScheduledSQ(item));
        // RequestedProcedureID
        wl.setRequestedProcedureID(getTagValue(item, Tag.RequestedProcedureID));
        // RequestedProcedurePriority
        wl.setRequestedProcedurePriority(getTagValue(item, 0x00401003));
        // PatientTransportArrangements
        wl.setPatientTransportArrangements(getTagValue(item, 0x00401004));
        // PlacerOrderNumberImagingServiceRequest
        wl.setPlacerOrderNumberImagingServiceRequest(getTagValue(item, 0x00402016));
        // FillerOrderNumberImagingServiceRequest
        wl.setFillerOrderNumberImagingServiceRequest(getTagValue(item, 0x00402017));
        // ConfidentialityConstraintOnPatientDataDescription
        wl.setConfidentialityConstraintOnPatientDataDescription(getTagValue(item, 0x00403001));
        return wl;
    }

    /**
     * @param data     source
     * @param tagSQKey in data
     * @return list of parsed sequence
     */
    private static List<ReferencedSQData> getReferencedSQ(final Attributes data, final int tagSQKey) {
        // A new mutable list is returned in every case; it is empty for null or empty data and for
        // a missing or empty sequence.
        final List<ReferencedSQData> items = new ArrayList<>();
        if (Utils.isEmpty(data)) {
            return items;
        }

        // getSequence can give null for an absent tag; Utils.isEmpty(Sequence) treats null and
        // zero items alike, so both skip the loop.
        final Sequence sqItems = data.getSequence(tagSQKey);
        if (!Utils.isEmpty(sqItems)) {
            for (final Attributes item : sqItems) {
                // One ReferencedSQData per sequence item, kept in the response's item order.
                final ReferencedSQData itemData = new ReferencedSQData();
                // ReferencedSOPInstanceUID
                itemData.setReferencedSOPInstanceUID(getTagValue(item, Tag.ReferencedSOPInstanceUID));
                // ReferencedSOPClassUID
                itemData.setReferencedSOPClassUID(getTagValue(item, Tag.ReferencedSOPClassUID));
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * @param data     source
     * @param tagSQKey in data
     * @return list of parsed sequence
     */
    private static List<CodeSQData> getCodeSQ(final Attributes data, final int tagSQKey) {
        // Same contract as getReferencedSQ. It is reused both for the top-level requested
        // procedure code sequence and for the code sequence nested in each scheduled step item.
        final List<CodeSQData> items = new ArrayList<>();
        if (Utils.isEmpty(data)) {
            return items;
        }

        final Sequence sqItems = data.getSequence(tagSQKey);
        if (!Utils.isEmpty(sqItems)) {
            for (final Attributes item : sqItems) {
                final CodeSQData itemData = new CodeSQData();
                itemData.setCodeMeaning(getTagValue(item, Tag.CodeMeaning));
                itemData.setCodeValue(getTagValue(item, Tag.CodeValue));
                itemData.setCodingSchemeDesignator(getTagValue(item, Tag.CodingSchemeDesignator));
                itemData.setCodingSchemeVersion(getTagValue(item, Tag.CodingSchemeVersion));
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * Unlike the request, which fills only the first step item, parsing converts every item in the
     * response's step sequence.
     */
    private static List<ScheduledSQData> getScheduledSQ(final Attributes data) {
        final List<ScheduledSQData> items = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return items;
        }

        // ScheduledProcedureStepSequence
        final Sequence sqItems = data.getSequence(0x00400100);
        if (!Utils.isEmpty(sqItems)) {
            // Dates are reformatted to yyyy-MM-dd and times to HH:mm:ss; for example "083000"
            // becomes "08:30:00". Values in unrecognised layouts are kept trimmed but otherwise
            // unchanged.
            for (final Attributes item : sqItems) {
                final ScheduledSQData itemData = new ScheduledSQData();
                // Modality
                itemData.setModality(getTagValue(item, Tag.Modality));
                // RequestedContrastAgent
                itemData.setRequestedContrastAgent(getTagValue(item, 0x00321070));
                // ScheduledStationAETitle
                itemData.setScheduledStationAETitle(getTagValue(item, 0x00400001));
                // ScheduledProcedureStepStartDate
                itemData.setScheduledProcedureStepStartDate(Utils.reformatDate(getTagValue(item, 0x00400002)));
                // ScheduledProcedureStepStartTime
                itemData.setScheduledProcedureStepStartTime(Utils.reformatTime(getTagValue(item, 0x00400003)));
                // ScheduledPerformingPhysicianName
                itemData.setScheduledPerformingPhysicianName(getPerson(item, 0x00400006));
                // ScheduledProcedureStepDescription
                itemData.setScheduledProcedureStepDescription(getTagValue(item, Tag.ScheduledProcedureStepDescription));
                // ScheduledProcedureStepID
                itemData.setScheduledProcedureStepID(getTagValue(item, Tag.ScheduledProcedureStepID));
                // ScheduledStationName
                itemData.setScheduledStationName(getTagValue(item, 0x00400010));
                // ScheduledProcedureStepLocation
                itemData.setScheduledProcedureStepLocation(getTagValue(item, 0x00400011));
                // PreMedication
                itemData.setPreMedication(getTagValue(item, 0x00400012));
                // ScheduledProcedureStepStatus
                itemData.setScheduledProcedureStepStatus(getTagValue(item, 0x00400020));

                // ScheduledProtocolCodeSequence
                if (item.contains(Tag.ScheduledProtocolCodeSequence)) {
                    // Runs only when the item carries the nested code sequence; otherwise the
                    // setter is never called and the field keeps whatever a new ScheduledSQData
                    // holds.
                    itemData.setScheduledProtocolCodeSequence(getCodeSQ(item, Tag.ScheduledProtocolCodeSequence));
                }
                items.add(itemData);
            }
        }
        return items;
    }

    /**
     * @return modality worklist query result
     */
    @Override
    public List<WorklistData> getQueryResult() {
        // Refuses to start a second find on the same instance while one is active, so the shared
        // template is not changed under a running query.
        if (isActive()) {
            throw new DicomToolServiceException("Find worklist query in progress");
        }

        // When the C-FIND handler has no presentation context for any defined information model,
        // none has been chosen yet, so the worklist model is applied with implicit VR little
        // endian preferred.
        if (!getCfind().hasPcAnyModel(InformationModel.values())) {
            // fall back to the modality worklist information model
            setInformationModel(InformationModel.MWL, CFind.IVR_LE_FIRST);
        }

        // The base class runs the find and collects the parsed items; the size is logged only at
        // debug level.
        final List<WorklistData> result = super.getQueryResult();
        LOG.debug("Find worklist result size:{}", result.size());
        return result;
    }
}
