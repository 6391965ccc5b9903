/*
 * Gathers one worklist item: patient, order and requested-procedure values, plus nested sequences
 * of referenced items, codes and scheduled steps. Each String getter passes its field through
 * Utils.getString. Each PersonData and List getter replaces a null field with a new empty object
 * and stores it, so a builder can fill nested parts by calling the getter and then editing or
 * adding to the result. Setters store references as given, which shares the caller's objects and
 * lists with this instance. toString reads the fields directly, so its output depends on which
 * getters have already run.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.PersonData;

import java.util.ArrayList;
import java.util.List;

public class WorklistData {
    private String studyAccessionNumber;
    /**
     * The patient name, the referring physician and the requesting physician are PersonData
     * objects rather than Strings, and their getters all follow the same create-on-first-read
     * rule.
     */
    private PersonData patientName;
    private PersonData referringPhysicianName;
    /**
     * These two lists share the element type ReferencedSQData but are separate fields; each null
     * field gets its own new ArrayList from its getter, though passing one list to both setters
     * would make them share it.
     */
    private List<ReferencedSQData>  referencedStudySequence;
    private List<ReferencedSQData>  referencedPatientSequence;
    private String patientID;
    private String patientIssuerOfPatientID;
    private String patientBirthDate;
    private String patientSex;
    /**
     * Weight is kept as a String, with no numeric parsing or unit handling in this class.
     */
    private String patientWeight;
    private String medicalAlerts;
    private String allergies;
    private String pregnancyStatus;
    /**
     * The study identifier here is named studyUID, unlike the studyInstanceUID fields of the other
     * types, so mappings must use this class's name.
     */
    private String studyUID;
    private PersonData requestingPhysician;
    private String requestingService;
    private String requestedProcedureDescription;
    private List<CodeSQData> requestedProcedureCodeSequence;
    private String admissionID;
    private String specialNeeds;
    private String currentPatientLocation;
    private String patientState;
    /**
     * Each element is a ScheduledSQData, which carries its own lazily created physician name and
     * protocol code list, so a worklist item nests lists two levels deep.
     */
    private List<ScheduledSQData> scheduledProcedureStepSequence;
    private String requestedProcedureID;
    private String requestedProcedurePriority;
    private String patientTransportArrangements;
    private String placerOrderNumberImagingServiceRequest;
    private String fillerOrderNumberImagingServiceRequest;
    private String confidentialityConstraintOnPatientDataDescription;
    private String additionalPatientHistory;

    public String getStudyAccessionNumber() {
        return Utils.getString(studyAccessionNumber);
    }

    public void setStudyAccessionNumber(String studyAccessionNumber) {
        this.studyAccessionNumber = studyAccessionNumber;
    }

    /**
     * Returns the stored PersonData, first creating and keeping an empty one when the field is
     * null; e.g. on a new instance getPatientName() == getPatientName() holds, and filling the
     * returned object sets the patient name.
     */
    public PersonData getPatientName() {
        if( this.patientName == null )
            this.patientName = new PersonData();
        return patientName;
    }

    public void setPatientName(PersonData patientName) {
        this.patientName = patientName;
    }

    public PersonData getReferringPhysicianName() {
        if( this.referringPhysicianName == null )
            this.referringPhysicianName = new PersonData();
        return referringPhysicianName;
    }

    public void setReferringPhysicianName(PersonData referringPhysicianName) {
        this.referringPhysicianName = referringPhysicianName;
    }

    /**
     * Returns the live list, so adding through the result adds to this item; a null field becomes
     * an empty ArrayList first.
     */
    public List<ReferencedSQData> getReferencedStudySequence() {
        if( this.referencedStudySequence == null )
            this.referencedStudySequence = new ArrayList<>();
        return referencedStudySequence;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list appear
     * here and in toString.
     */
    public void setReferencedStudySequence(List<ReferencedSQData> referencedStudySequence) {
        this.referencedStudySequence = referencedStudySequence;
    }

    public List<ReferencedSQData> getReferencedPatientSequence() {
        if( this.referencedPatientSequence == null )
            this.referencedPatientSequence = new ArrayList<>();
        return referencedPatientSequence;
    }

    public void setReferencedPatientSequence(List<ReferencedSQData> referencedPatientSequence) {
        this.referencedPatientSequence = referencedPatientSequence;
    }

    /**
     * Patient ID and its issuer are separate Strings; nothing here ties them together or validates
     * them.
     */
    public String getPatientID() {
        return Utils.getString(patientID);
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public String getPatientIssuerOfPatientID() {
        return Utils.getString(patientIssuerOfPatientID);
    }

    public void setPatientIssuerOfPatientID(String patientIssuerOfPatientID) {
        this.patientIssuerOfPatientID = patientIssuerOfPatientID;
    }

    public String getPatientBirthDate() {
        return Utils.getString(patientBirthDate);
    }

    public void setPatientBirthDate(String patientBirthDate) {
        this.patientBirthDate = patientBirthDate;
    }

    public String getPatientSex() {
        return Utils.getString(patientSex);
    }

    public void setPatientSex(String patientSex) {
        this.patientSex = patientSex;
    }

    public String getPatientWeight() {
        return Utils.getString(patientWeight);
    }

    public void setPatientWeight(String patientWeight) {
        this.patientWeight = patientWeight;
    }

    public String getMedicalAlerts() {
        return Utils.getString(medicalAlerts);
    }

    public void setMedicalAlerts(String medicalAlerts) {
        this.medicalAlerts = medicalAlerts;
    }

    public String getAllergies() {
        return Utils.getString(allergies);
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getPregnancyStatus() {
        return Utils.getString(pregnancyStatus);
    }

    public void setPregnancyStatus(String pregnancyStatus) {
        this.pregnancyStatus = pregnancyStatus;
    }

    public String getStudyUID() {
        return Utils.getString(studyUID);
    }

    public void setStudyUID(String studyUID) {
        this.studyUID = studyUID;
    }

    /**
     * Same lazy creation as getPatientName; the setter below can replace or clear the value, and
     * clearing makes the next read start from an empty PersonData.
     */
    public PersonData getRequestingPhysician() {
        if( this.requestingPhysician == null )
            this.requestingPhysician = new PersonData();
        return requestingPhysician;
    }

    public void setRequestingPhysician(PersonData requestingPhysician) {
        this.requestingPhysician = requestingPhysician;
    }

    public String getRequestingService() {
        return Utils.getString(requestingService);
    }

    public void setRequestingService(String requestingService) {
        this.requestingService = requestingService;
    }

    public String getRequestedProcedureDescription() {
        return Utils.getString(requestedProcedureDescription);
    }

    public void setRequestedProcedureDescription(String requestedProcedureDescription) {
        this.requestedProcedureDescription = requestedProcedureDescription;
    }

    /**
     * A null field becomes an empty ArrayList, so callers may add CodeSQData entries without a
     * null check; each call returns the same list.
     */
    public List<CodeSQData> getRequestedProcedureCodeSequence() {
        if( this.requestedProcedureCodeSequence == null )
            this.requestedProcedureCodeSequence = new ArrayList<>();
        return requestedProcedureCodeSequence;
    }

    public void setRequestedProcedureCodeSequence(List<CodeSQData> requestedProcedureCodeSequence) {
        this.requestedProcedureCodeSequence = requestedProcedureCodeSequence;
    }

    public String getAdmissionID() {
        return Utils.getString(admissionID);
    }

    public void setAdmissionID(String admissionID) {
        this.admissionID = admissionID;
    }

    public String getSpecialNeeds() {
        return Utils.getString(specialNeeds);
    }

    public void setSpecialNeeds(String specialNeeds) {
        this.specialNeeds = specialNeeds;
    }

    public String getCurrentPatientLocation() {
        return Utils.getString(currentPatientLocation);
    }

    public void setCurrentPatientLocation(String currentPatientLocation) {
        this.currentPatientLocation = currentPatientLocation;
    }

    public String getPatientState() {
        return Utils.getString(patientState);
    }

    public void setPatientState(String patientState) {
        this.patientState = patientState;
    }

    /**
     * Adding a filled ScheduledSQData to the result stores it in this item, because the returned
     * list is the stored one rather than a copy.
     */
    public List<ScheduledSQData> getScheduledProcedureStepSequence() {
        if( this.scheduledProcedureStepSequence == null )
            this.scheduledProcedureStepSequence = new ArrayList<>();
        return scheduledProcedureStepSequence;
    }

    /**
     * Null is accepted; the next getter call then creates a new empty list, so the old entries are
     * no longer part of this item.
     */
    public void setScheduledProcedureStepSequence(List<ScheduledSQData> scheduledProcedureStepSequence) {
        this.scheduledProcedureStepSequence = scheduledProcedureStepSequence;
    }

    public String getRequestedProcedureID() {
        return Utils.getString(requestedProcedureID);
    }

    public void setRequestedProcedureID(String requestedProcedureID) {
        this.requestedProcedureID = requestedProcedureID;
    }

    /**
     * Priority is free text here; no set of allowed values is enforced.
     */
    public String getRequestedProcedurePriority() {
        return Utils.getString(requestedProcedurePriority);
    }

    public void setRequestedProcedurePriority(String requestedProcedurePriority) {
        this.requestedProcedurePriority = requestedProcedurePriority;
    }

    public String getPatientTransportArrangements() {
        return Utils.getString(patientTransportArrangements);
    }

    public void setPatientTransportArrangements(String patientTransportArrangements) {
        this.patientTransportArrangements = patientTransportArrangements;
    }

    /**
     * Placer and filler order numbers are two independent String fields with the same getter and
     * setter handling.
     */
    public String getPlacerOrderNumberImagingServiceRequest() {
        return Utils.getString(placerOrderNumberImagingServiceRequest);
    }

    public void setPlacerOrderNumberImagingServiceRequest(String placerOrderNumberImagingServiceRequest) {
        this.placerOrderNumberImagingServiceRequest = placerOrderNumberImagingServiceRequest;
    }

    public String getFillerOrderNumberImagingServiceRequest() {
        return Utils.getString(fillerOrderNumberImagingServiceRequest);
    }

    public void setFillerOrderNumberImagingServiceRequest(String fillerOrderNumberImagingServiceRequest) {
        this.fillerOrderNumberImagingServiceRequest = fillerOrderNumberImagingServiceRequest;
    }

    /**
     * Returns Utils.getString of the field, as every String getter here does, rather than the raw
     * value that toString shows.
     */
    public String getConfidentialityConstraintOnPatientDataDescription() {
        return Utils.getString(confidentialityConstraintOnPatientDataDescription);
    }

    public void setConfidentialityConstraintOnPatientDataDescription(String confidentialityConstraintOnPatientDataDescription) {
        this.confidentialityConstraintOnPatientDataDescription = confidentialityConstraintOnPatientDataDescription;
    }

    public String getAdditionalPatientHistory() {
        return Utils.getString(additionalPatientHistory);
    }

    public void setAdditionalPatientHistory(String additionalPatientHistory) {
        this.additionalPatientHistory = additionalPatientHistory;
    }

    /**
     * Builds the text from the raw fields: Strings appear in single quotes, PersonData objects and
     * lists appear through their own toString without quotes, and any field not yet set or lazily
     * created prints as null; e.g. a fresh instance prints patientName=null, but after one
     * getPatientName() call it prints the empty PersonData instead.
     */
    @Override
    public String toString() {
        return "{" +
                "studyAccessionNumber='" + studyAccessionNumber + '\'' +
                ", patientName=" + patientName +
                ", referringPhysicianName=" + referringPhysicianName +
                ", referencedStudySequence=" + referencedStudySequence +
                ", referencedPatientSequence=" + referencedPatientSequence +
                ", patientID='" + patientID + '\'' +
                ", patientIssuerOfPatientID='" + patientIssuerOfPatientID + '\'' +
                ", patientBirthDate='" + patientBirthDate + '\'' +
                ", patientSex='" + patientSex + '\'' +
                ", patientWeight='" + patientWeight + '\'' +
                ", medicalAlerts='" + medicalAlerts + '\'' +
                ", allergies='" + allergies + '\'' +
                ", pregnancyStatus='" + pregnancyStatus + '\'' +
                ", studyUID='" + studyUID + '\'' +
                ", requestingPhysician=" + requestingPhysician +
                ", requestingService='" + requestingService + '\'' +
                ", requestedProcedureDescription='" + requestedProcedureDescription + '\'' +
                ", requestedProcedureCodeSequence=" + requestedProcedureCodeSequence +
                ", admissionID='" + admissionID + '\'' +
                ", specialNeeds='" + specialNeeds + '\'' +
                ", currentPatientLocation='" + currentPatientLocation + '\'' +
                ", patientState='" + patientState + '\'' +
                ", scheduledProcedureStepSequence=" + scheduledProcedureStepSequence +
                ", requestedProcedureID='" + requestedProcedureID + '\'' +
                ", requestedProcedurePriority='" + requestedProcedurePriority + '\'' +
                ", patientTransportArrangements='" + patientTransportArrangements + '\'' +
                ", placerOrderNumberImagingServiceRequest='" + placerOrderNumberImagingServiceRequest + '\'' +
                ", fillerOrderNumberImagingServiceRequest='" + fillerOrderNumberImagingServiceRequest + '\'' +
                ", confidentialityConstraintOnPatientDataDescription='" + confidentialityConstraintOnPatientDataDescription + '\'' +
                ", additionalPatientHistory='" + additionalPatientHistory + '\'' +
                '}';
    }
}
