/*
 * Defines the attribute keys requested at patient, study, series and instance level, and turns
 * C-FIND result Attributes into typed data objects. parse passes each result through unchanged, so
 * callers get the server's raw Attributes and can convert them with the static parse methods.
 * getQueryResult refuses to run while a query is active. If no presentation context exists for any
 * information model, it falls back to Study Root. It then delegates to the superclass and, with
 * debug logging on, logs the result size for each query context.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.InstanceData;
import com.ellerel.dicom.types.PatientData;
import com.ellerel.dicom.types.SeriesData;
import com.ellerel.dicom.types.StudyData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to query Patient Level, Series Level, Study Level and Instance level.
 */
public class QueryLevel extends AbstractQuery<Attributes, QueryLevel> {
    private static final Logger LOG = LoggerFactory.getLogger(QueryLevel.class);

    /**
     * Tags to request at Series level from server
     */
    public final static List<Integer> SERIES_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.SeriesDate, Tag.SeriesTime, Tag.Modality, Tag.BodyPartExamined,
            Tag.SeriesInstanceUID, Tag.SeriesNumber, Tag.SeriesDescription, Tag.StudyInstanceUID));
    /**
     * Extra tags to request at Study level from server
     */
    public final static List<Integer> STUDY_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber, Tag.ReferringPhysicianName,
            Tag.StudyDescription, Tag.StudyInstanceUID, Tag.StudyID, Tag.ModalitiesInStudy
    ));
    /**
     * Extra tags to request at Instance level from server
     */
    public final static List<Integer> INSTANCE_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.InstanceNumber, 2097186,
            2097188, 2097190, Tag.SamplesPerPixel, Tag.Rows, Tag.Columns,
            Tag.BitsAllocated, Tag.BitsStored, Tag.PixelPresentation
    ));

    /**
     * Extra tags to request at Patient level from server
     */
    public final static List<Integer> PATIENT_KEYS = Collections.unmodifiableList(Arrays.asList(
            Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate,
            Tag.PatientAge, Tag.PatientSize, Tag.PatientWeight,
            Tag.PatientSex, Tag.IssuerOfPatientID
    ));

    public QueryLevel(ConnectionConfig config) {
        super(config);
    }

    /**
     * Copies each SERIES_KEYS tag into a SeriesData. Date and time go through Utils.reformatDate
     * and Utils.reformatTime; the other tags are stored as getTagValue returns them.
     */
    public static SeriesData parseSeries(Attributes item) {
        SeriesData data = new SeriesData();
        data.setSeriesDate(Utils.reformatDate(getTagValue(item, Tag.SeriesDate)));
        data.setSeriesTime(Utils.reformatTime(getTagValue(item, Tag.SeriesTime)));
        data.setModality(getTagValue(item, Tag.Modality));
        data.setBodyPartExamined(getTagValue(item, Tag.BodyPartExamined));
        data.setSeriesInstanceUID(getTagValue(item, Tag.SeriesInstanceUID));
        data.setSeriesNumber(getTagValue(item, Tag.SeriesNumber));
        data.setSeriesDescription(getTagValue(item, Tag.SeriesDescription));
        data.setStudyInstanceUID(getTagValue(item, Tag.StudyInstanceUID));
        return data;
    }

    /**
     * Fills StudyData from the STUDY_KEYS tags. Date and time are reformatted, and the referring
     * physician is read with getPerson rather than getTagValue, unlike the plain string tags.
     */
    public static StudyData parseStudy(Attributes item) {
        StudyData data = new StudyData();
        data.setStudyDate(Utils.reformatDate(getTagValue(item, Tag.StudyDate)));
        data.setStudyTime(Utils.reformatTime(getTagValue(item, Tag.StudyTime)));
        data.setStudyAccessionNumber(getTagValue(item, Tag.AccessionNumber));
        data.setReferringPhysicianName(getPerson(item, Tag.ReferringPhysicianName));
        data.setStudyDescription(getTagValue(item, Tag.StudyDescription));
        data.setStudyInstanceUID(getTagValue(item, Tag.StudyInstanceUID));
        data.setStudyID(getTagValue(item, Tag.StudyID));
        data.setModalitiesInStudy(getTagValue(item, Tag.ModalitiesInStudy));
        return data;
    }

    /**
     * Maps the INSTANCE_KEYS tags into InstanceData. The three numeric literals are the same
     * values listed in INSTANCE_KEYS and go to the overlay, curve and LUT number setters. No value
     * here is reformatted.
     */
    public static InstanceData parseInstance(Attributes item) {
        InstanceData data = new InstanceData();
        data.setsOPClassUID(getTagValue(item, Tag.SOPClassUID));
        data.setsOPInstanceUID(getTagValue(item, Tag.SOPInstanceUID));
        data.setInstanceNumber(getTagValue(item, Tag.InstanceNumber));
        data.setOverlayNumber(getTagValue(item, 2097186));
        data.setCurveNumber(getTagValue(item, 2097188));
        data.setlUTNumber(getTagValue(item, 2097190));
        data.setSamplesPerPixel(getTagValue(item, Tag.SamplesPerPixel));
        data.setRows(getTagValue(item, Tag.Rows));
        data.setColumns(getTagValue(item, Tag.Columns));
        data.setBitsAllocated(getTagValue(item, Tag.BitsAllocated));
        data.setBitsStored(getTagValue(item, Tag.BitsStored));
        data.setPixelPresentation(getTagValue(item, Tag.PixelPresentation));
        return data;
    }

    /**
     * Builds PatientData from the PATIENT_KEYS tags. Only the birth date is reformatted, and the
     * name goes through getPerson.
     */
    public static PatientData parsePatient(Attributes item) {
        PatientData data = new PatientData();
        data.setPatientID(getTagValue(item, Tag.PatientID));
        data.setPatientIssuerOfPatientID(getTagValue(item, Tag.IssuerOfPatientID));
        data.setPatientBirthDate(Utils.reformatDate(getTagValue(item, Tag.PatientBirthDate)));
        data.setPatientAge(getTagValue(item, Tag.PatientAge));
        data.setPatientSize(getTagValue(item, Tag.PatientSize));
        data.setPatientWeight(getTagValue(item, Tag.PatientWeight));
        data.setPatientSex(getTagValue(item, Tag.PatientSex));
        data.setPatientName(getPerson(item, Tag.PatientName));
        return data;
    }

    /**
     * Identity conversion: the result list holds the server's Attributes objects as received, and
     * level-specific mapping is left to the static parse methods.
     */
    @Override
    protected Attributes parse(Attributes item) {
        return item;
    }

    @Override
    public List<Attributes> getQueryResult() {
        // Fails fast when the association is still active, so a second call cannot run alongside a
        // query in progress.
        if (isActive()) {
            throw new DicomToolServiceException("Find Series query in progress");
        }

        // Fallback when the find request offers no context for any InformationModel: Study Root
        // with CFind.IVR_LE_FIRST is configured, so the query always has a context to run on.
        if (!getCfind().hasPcAnyModel(InformationModel.values())) {
            setInformationModel(InformationModel.STUDY_ROOT, CFind.IVR_LE_FIRST);
        }
        List<Attributes> result = super.getQueryResult();

        // The association request is walked only when debug logging is on, so normal runs skip the
        // loop.
        if (LOG.isDebugEnabled()) {
            AAssociateRQ rq = getCfind().getRq();
            int count = rq.getNumberOfPresentationContexts();

            // Context IDs are odd, so they are looked up by ID 1..count*2.
            for (int i = 1; i <= count * 2; i++) {
                PresentationContext pc = rq.getPresentationContext(i);
                // skip the Verification context
                if (pc != null && !pc.getAbstractSyntax().equals(UID.Verification)) {
                    // Logs one line per query context. The level comes from QueryRetrieveLevel in
                    // the request tags, and is empty when that tag is unset.
                    LOG.debug("Find root:{} level:{} result size:{}",
                            InformationModel.findByAbstractSyntax(pc.getAbstractSyntax()),
                            getTags().getString(Tag.QueryRetrieveLevel, ""),
                            result.size());
                }
            }
        }
        return result;
    }

}
