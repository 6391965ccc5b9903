package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.factory.BaseAttributeFactory;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.module.CommonSeriesModule;
import com.ellerel.dicom.module.EncapsulatedDocumentModule;
import com.ellerel.dicom.module.EncapsulatedDocumentSeriesModule;
import com.ellerel.dicom.module.GeneralEquipmentModule;
import com.ellerel.dicom.module.GeneralImageModule;
import com.ellerel.dicom.module.GeneralSeriesModule;
import com.ellerel.dicom.module.GeneralStudyModule;
import com.ellerel.dicom.module.ImagePixelModule;
import com.ellerel.dicom.module.PatientModule;
import com.ellerel.dicom.module.PatientStudyModule;
import com.ellerel.dicom.module.SCEquipmentModule;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.dicom.types.ScheduledSQData;
import com.ellerel.dicom.types.WorklistData;
import com.ellerel.sendtopacs.api.dicom.types.InstanceData;
import com.ellerel.sendtopacs.api.dicom.types.SeriesData;
import com.ellerel.sendtopacs.api.dicom.types.StudyData;
import com.ellerel.sendtopacs.api.exception.DicomException;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Common;
import com.ellerel.utils.DateTimeUtils;
import com.ellerel.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts file which is not DICOM file into DICOM file by adding necessary fields
 */
public final class ToDicom {

    private static final Logger LOG = LoggerFactory.getLogger(ToDicom.class);

    /**
     * Static utility class; not instantiable.
     */
    private ToDicom() {

    }

    /**
     * Convert file to DICOM.
     * <br>Information for the conversion is taken from WorklistData, and fields are filed if Worklist Data is present.
     *
     * @param studyData    contains information to identify Patient and Study. Before calling ensure that this parameter is not null.
     * @param seriesData   contains information to identify Series. Before calling ensure that this parameter is not null.
     * @param instanceData contains information to identify File. Before calling ensure that this parameter is not null.
     * @return true - if the convert was successful, otherwise - false.
     */
    public static boolean convertToDicom(final StudyData studyData, final SeriesData seriesData,
                                         final InstanceData instanceData) {
        boolean result = false;
        final String dataType = instanceData.getDataType();
        // These are separate ifs, not else-if, but the values are mutually exclusive. An unknown
        // or null data type matches none and returns false without writing anything.
        if ("PDF".equals(dataType)) {
            result = pdfToDicom(studyData, seriesData, instanceData);
        }
        if ("IMAGE".equals(dataType)) {
            result = imageToDicom(studyData, seriesData, instanceData);
        }
        if ("VIDEO".equals(dataType)) {
            result = videoToDicom(studyData, seriesData, instanceData);
        }
        return result;
    }

    /**
     * <p>Convert image to DICOM.
     * <br>Information for the conversion is taken from WorklistData, and fields are filed if Worklist Data is present.
     *
     * @param studyData    contains information to identify Patient and Study. Before calling ensure that this parameter is not null.
     * @param seriesData   contains information to identify Series. Before calling ensure that this parameter is not null.
     * @param instanceData contains information to identify File. Before calling ensure that this parameter is not null.
     * @return true - if the convert was successful, otherwise - false.
     */
    public static boolean imageToDicom(final StudyData studyData, final SeriesData seriesData,
                                       final InstanceData instanceData) {
        LOG.debug("Convert IMAGE to DICOM study:{}, series:{}, instance:{}", studyData, seriesData, instanceData);
        final BaseAttributeFactory factory = new BaseAttributeFactory();
        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new GeneralSeriesModule());
            // The DICOM conversion type is SI (scanned image) here, DV (digitized video) for
            // video, and SD (scanned document) for PDF.
            factory.addModule(getSCEquipment("SI"));
            factory.addModule(getGeneralImage(instanceData));
            factory.addModule(getImagePixel(instanceData, "YBR_FULL_422"));
            // Validation runs before anything is written, so an invalid module set never reaches
            // the output file.
            factory.validate();
            return buildDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new DicomException(e);
        }
    }

    /**
     * <p>Convert video to DICOM.
     * <br>Information for the conversion is taken from WorklistData, and fields are filed if Worklist Data is present.
     *
     * @param studyData    contains information to identify Patient and Study. Before calling ensure that this parameter is not null.
     * @param seriesData   contains information to identify Series. Before calling ensure that this parameter is not null.
     * @param instanceData contains information to identify File. Before calling ensure that this parameter is not null.
     * @return true - if the convert was successful, otherwise - false.
     */
    public static boolean videoToDicom(final StudyData studyData, final SeriesData seriesData,
                                       final InstanceData instanceData) {
        LOG.debug("Convert VIDEO to DICOM study:{}, series:{}, instance:{}", studyData, seriesData, instanceData);
        final BaseAttributeFactory factory = new BaseAttributeFactory();
        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new GeneralSeriesModule());
            factory.addModule(getSCEquipment("DV"));
            final GeneralImageModule image = getGeneralImage(instanceData);
            // Only video sets the image type explicitly, as ORIGINAL and PRIMARY followed by two
            // empty values. Still images leave it as the module builds it.
            image.setImageType("ORIGINAL", "PRIMARY", "", "");
            factory.addModule(image);
            factory.addModule(getImagePixel(instanceData, "YBR_PARTIAL_420"));
            factory.validate();
            return buildDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new DicomException(e);
        }
    }

    /**
     * <p>Convert PDF document to DICOM.
     * <br>Information for the conversion is taken from WorklistData, and fields are filed if Worklist Data is present.
     *
     * @param studyData    contains information to identify Patient and Study. Before calling ensure that this parameter is not null.
     * @param seriesData   contains information to identify Series. Before calling ensure that this parameter is not null.
     * @param instanceData contains information to identify File. Before calling ensure that this parameter is not null.
     * @return true - if the convert was successful, otherwise - false.
     */
    public static boolean pdfToDicom(final StudyData studyData, final SeriesData seriesData,
                                     final InstanceData instanceData) {
        LOG.debug("Convert PDF to DICOM study:{}, series:{}, instance:{}", studyData, seriesData, instanceData);
        final BaseAttributeFactory factory = new BaseAttributeFactory();
        try {
            setCommonModules(factory, studyData, seriesData, instanceData, new EncapsulatedDocumentSeriesModule());
            factory.addModule(getSCEquipment("SD"));
            final EncapsulatedDocumentModule documentModule = new EncapsulatedDocumentModule();
            documentModule.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
            documentModule.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
            documentModule.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
            documentModule.setBurnedInAnnotation("NO");
            // The title is the bare input file name, for example "report.pdf", without its
            // directory.
            documentModule.setDocumentTitle(instanceData.getFilePathIn().getName());
            documentModule.setEncapsulatedDocument(instanceData.getFilePathIn());
            documentModule.setMIMETypeOfEncapsulatedDocument("application/pdf");
            factory.addModule(documentModule);
            factory.validate();
            // The document bytes are already attached to the module, so this uses writeData with
            // only the output file rather than the OB-pixel writer used for images and video.
            return buildPdfDicom(factory, instanceData);
        } catch (Exception e) {
            factory.clear();
            throw new DicomException(e);
        }
    }

    private static void addCommon(final BaseAttributeFactory factory, final StudyData studyData,
                                  final InstanceData instanceData) {
        final SOPCommonModule sopCommon = new SOPCommonModule();
        sopCommon.setSpecificCharacterSet(studyData.getCharset());
        sopCommon.setSOPClassUID(instanceData.getSopClassUID());
        sopCommon.setTransferSyntaxUID(instanceData.getTransferSyntaxUID());
        sopCommon.setSOPInstanceUID(instanceData.getInstanceUID());
        sopCommon.setImplementationVersionName("MDSENDTOPACS");
        sopCommon.setImplementationClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
        // Creation date and time come from the current clock in DICOM form, for example a time of
        // "143005" for 14:30:05.
        sopCommon.setInstanceCreationDate(DateTimeUtils.currentDate("yyyyMMdd"));
        sopCommon.setInstanceCreationTime(DateTimeUtils.currentTime("HHmmss"));
        factory.addModule(sopCommon);
    }

    /**
     * Worklist is available if it has Study UID, and if contains scheduled procedure step sequence.
     *
     * @param wl Worklist. May be null.
     * @return true if Worklist is not null, Study UID is not empty, and scheduled procedure step sequence is not empty.
     */
    public static boolean hasWl(final WorklistData wl) {
        // Every worklist branch in this class is gated on this check. A worklist with a study UID
        // but no scheduled steps counts as absent.
        return wl != null && !Common.isEmpty(wl.getStudyUID()) && !Common.isEmpty(wl.getScheduledProcedureStepSequence());
    }

    private static void addPatient(final BaseAttributeFactory factory, final StudyData studyData) {
        final PatientModule patient = new PatientModule();
        patient.setPatientName(studyData.getPatientName());
        patient.setID(studyData.getPatientId());
        patient.setBirthDate(DateTimeUtils.reformatToDateDicom(studyData.getPatientBirthDate()));
        patient.setSex(studyData.getPatientSex());
        final WorklistData wl = studyData.getWorklist();
        // The StudyData values are always set. Worklist fields go through the separate Tag setters
        // only when the worklist is usable.
        if (hasWl(wl)) {
            patient.setBirthDateTag(DateTimeUtils.reformatToDateDicom(wl.getPatientBirthDate()));
            patient.setSexTag(wl.getPatientSex());
            patient.setIDTag(wl.getPatientID());
            patient.setPatientNameTag(wl.getPatientName());
            patient.setIssuerOfPatientIDTag(wl.getPatientIssuerOfPatientID());
            patient.setReferencedPatientSequenceTag(
                    DicomBase.getSOPInstanceReferenceMacro(wl.getReferencedPatientSequence()));
        }
        factory.addModule(patient);
    }

    private static void addGeneralStudy(final BaseAttributeFactory factory, final StudyData studyData) {
        final GeneralStudyModule study = new GeneralStudyModule();
        study.setUID(studyData.getStudyUID());
        study.setDate(DateTimeUtils.reformatToDateDicom(studyData.getStudyDate()));
        study.setTime(DateTimeUtils.reformatToTimeDicom(studyData.getStudyTime()));
        study.setDescription(studyData.getStudyDescription());
        study.setStudyID(studyData.getStudyId());
        study.setAccessionNumber(studyData.getAccessionNumber());
        final WorklistData wl = studyData.getWorklist();
        if (hasWl(wl)) {
            study.setProcedureCodeSequence(DicomBase.getBasicCodeMacro(wl.getRequestedProcedureCodeSequence()));
            study.setReferringPhysicianNameTag(wl.getReferringPhysicianName());
            study.setReferencedStudySequenceTag(
                    DicomBase.getSOPInstanceReferenceMacro(wl.getReferencedStudySequence()));
        }
        factory.addModule(study);
    }

    private static void addPatientStudy(final BaseAttributeFactory factory, final StudyData studyInfo) {
        final WorklistData wl = studyInfo.getWorklist();
        // Without a usable worklist, the patient-study module is omitted entirely rather than
        // added empty.
        if (!hasWl(wl)) {
            return;
        }
        final PatientStudyModule patientStudy = new PatientStudyModule();
        patientStudy.setPatientWeight(wl.getPatientWeight());
        patientStudy.setPatientMedicalAlerts(wl.getMedicalAlerts());
        patientStudy.setPatientAllergies(wl.getAllergies());
        patientStudy.setPatientPregnancyStatus(wl.getPregnancyStatus());
        patientStudy.setPatientState(wl.getPatientState());
        patientStudy.setPatientAdmissionID(wl.getAdmissionID());
        patientStudy.setAdditionalPatientHistory(wl.getAdditionalPatientHistory());
        factory.addModule(patientStudy);
    }

    private static void setCommonModules(final BaseAttributeFactory factory, final StudyData studyData,
                                         final SeriesData seriesData, final InstanceData instanceData,
                                         final CommonSeriesModule serieModule) {
        // Patient, study and series modules are filled from StudyData and SeriesData.
        // Worklist-derived fields are added only when hasWl is true.
        addCommon(factory, studyData, instanceData);
        addPatient(factory, studyData);
        addGeneralStudy(factory, studyData);
        addPatientStudy(factory, studyData);

        final WorklistData wl = studyData.getWorklist();
        final boolean iswl = hasWl(wl);
        serieModule.setUID(seriesData.getSeriesUID());
        serieModule.setNumber(Common.getString(seriesData.getSeriesNumber()));
        serieModule.setModality(seriesData.getModality());
        serieModule.setDate(DateTimeUtils.reformatToDateDicom(seriesData.getSeriesDate()));
        serieModule.setTime(DateTimeUtils.reformatToTimeDicom(seriesData.getSeriesTime()));
        serieModule.setDescription(seriesData.getSeriesDescription());

        if (iswl) {
            serieModule.setRequestAttributesSequence(getRequestAttributesSequence(wl));
            // With a worklist, the protocol name is taken from the requested procedure
            // description.
            serieModule.setProtocolName(wl.getRequestedProcedureDescription());
        }
        factory.addModule(serieModule);

        final GeneralEquipmentModule equipment = new GeneralEquipmentModule();
        equipment.setStationName(studyData.getStationAet());
        equipment.setSoftwareVersions(ConfigConstants.SOFTWARE_VERSION);
        // The manufacturer is set to an empty string rather than left unset.
        equipment.setManufacturer("");
        factory.addModule(equipment);
    }

    private static List<RequestAttributesMacro> getRequestAttributesSequence(final WorklistData wl) {
        final List<RequestAttributesMacro> requestAttributes = new ArrayList<>();
        final List<ScheduledSQData> items = wl.getScheduledProcedureStepSequence();
        // One request-attributes item per scheduled step. This is only called when hasWl is true,
        // so the list is never empty here.
        for (final ScheduledSQData item : items) {
            final RequestAttributesMacro attributeItem = new RequestAttributesMacro("");
            String stepId = item.getScheduledProcedureStepID();
            // A blank or whitespace-only scheduled step ID falls back to the worklist's requested
            // procedure ID, so each item still carries a step ID.
            if (stepId.trim().isEmpty()) {
                stepId = wl.getRequestedProcedureID();
            }
            attributeItem.setRequestedProcedureIDTag(wl.getRequestedProcedureID());
            attributeItem.setRequestedProcedureDescriptionTag(wl.getRequestedProcedureDescription());
            attributeItem.setScheduledProcedureStepID(stepId);
            attributeItem.setScheduledProcedureStepDescriptionTag(item.getScheduledProcedureStepDescription());
            attributeItem.setScheduledProtocolCodeSequenceTag(
                    DicomBase.getBasicCodeMacro(item.getScheduledProtocolCodeSequence()));
            requestAttributes.add(attributeItem);
        }
        return requestAttributes;
    }

    private static SCEquipmentModule getSCEquipment(final String conversionType) {
        final SCEquipmentModule scEquipment = new SCEquipmentModule();
        scEquipment.setConversionType(conversionType);
        scEquipment.setSecondaryCaptureDeviceManufacturer("Ellerel");
        scEquipment.setSecondaryCaptureDeviceManufacturersModelName("MedDream SendToPACS");
        return scEquipment;
    }

    private static GeneralImageModule getGeneralImage(final InstanceData instanceData) {
        final GeneralImageModule image = new GeneralImageModule();
        image.setInstanceNumber(Common.getString(instanceData.getInstanceNumber()));
        image.setContentDate(DateTimeUtils.reformatToDateDicom(instanceData.getContentDate()));
        image.setContentTime(DateTimeUtils.reformatToTimeDicom(instanceData.getContentTime()));
        // "01" marks the pixel data as having undergone lossy compression.
        image.setLossyImageCompression("01");
        // Patient orientation is given as two empty values.
        image.setPatientOrientation("", "");
        return image;
    }

    private static ImagePixelModule getImagePixel(final InstanceData instanceData, final String photometric) {
        final ImagePixelModule imagePixel = new ImagePixelModule();
        imagePixel.setColumns(getNonZero(instanceData.getColumns()));
        imagePixel.setRows(getNonZero(instanceData.getRows()));
        // Fixed layout for 8-bit, 3-sample colour pixels. Planar configuration 0 means
        // colour-by-pixel, pixel representation 0 means unsigned, and high bit 7 is bits stored
        // minus one.
        imagePixel.setPlanarConfiguration("0");
        imagePixel.setPixelRepresentation("0");
        imagePixel.setHighBit("7");
        imagePixel.setBitsStored("8");
        imagePixel.setBitsAllocated("8");
        // The caller chooses the colour model: YBR_FULL_422 for still images and YBR_PARTIAL_420
        // for video.
        imagePixel.setPhotometricInterpretation(photometric);
        imagePixel.setSamplesPerPixel("3");
        return imagePixel;
    }

    /**
     * Zero or negative dimensions become an empty string instead of "0". For example, 640 gives
     * "640" and 0 gives "".
     */
    private static String getNonZero(final int value) {
        if (value > 0) {
            return Common.getString(value);
        }
        return "";
    }

    private static boolean buildDicom(final BaseAttributeFactory factory, final InstanceData instanceData) {
        final File dataFile = instanceData.getFilePathIn();
        final File dicomFile = instanceData.getFilePathOut();
        LOG.info("Build DICOM {}->{}", dataFile, dicomFile);
        // The input file is handed to the writer together with the output file, unlike the PDF
        // path.
        factory.writeDataWithOBPixels(dataFile, dicomFile);
        return checkBuild(factory, dicomFile);
    }

    private static boolean buildPdfDicom(final BaseAttributeFactory factory, final InstanceData instanceData) {
        final File dataFile = instanceData.getFilePathIn();
        final File dicomFile = instanceData.getFilePathOut();
        LOG.info("Build PDF DICOM {}->{}", dataFile, dicomFile);
        factory.writeData(dicomFile);
        return checkBuild(factory, dicomFile);
    }

    /**
     * The factory is cleared on both outcomes, so it must not be reused after a build. Success is
     * judged only by whether the output file exists afterwards.
     */
    private static boolean checkBuild(final BaseAttributeFactory factory, final File dicomFile) {
        factory.clear();
        if (!PathUtils.pathExist(dicomFile.toPath())) {
            PathUtils.deletePath(dicomFile.toPath());
            return false;
        }
        return true;
    }

}
