/*
 * Holds one scheduled-step entry as mutable fields that are set one by one through setters and
 * read back through getters. Each String getter returns Utils.getString applied to its field
 * rather than the field itself. The PersonData and list getters instead create an empty object on
 * first read when the field is null and store it, so later reads and any edits by the caller share
 * that one instance. toString reads the fields directly, so it shows unset values as null and
 * shows the lazily created objects only after a getter has made them.
 */
package com.ellerel.dicom.types;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.PersonData;

import java.util.ArrayList;
import java.util.List;

public class ScheduledSQData {
    private String modality;
    private String requestedContrastAgent;
    private String scheduledStationAETitle;
    private String scheduledProcedureStepStartDate;
    private String scheduledProcedureStepStartTime;
    /**
     * Stored as a PersonData object rather than a String, so it bypasses Utils.getString and is
     * filled in place through the object its getter returns.
     */
    private PersonData scheduledPerformingPhysicianName;
    private String scheduledProcedureStepDescription;
    private String scheduledProcedureStepID;
    private String scheduledStationName;
    private String scheduledProcedureStepLocation;
    private String preMedication;
    private String scheduledProcedureStepStatus;
    /**
     * Null until either the setter or the getter assigns it; the empty ArrayList the getter
     * creates is the list that callers add entries to.
     */
    private List<CodeSQData> scheduledProtocolCodeSequence;

    /**
     * Like every String getter here, the result comes from Utils.getString, so it may differ from
     * what toString prints for the same field.
     */
    public String getModality() {
        return Utils.getString(modality);
    }

    /**
     * Setters store the argument as given, with no checks; passing null resets the field, so its
     * getter's handling applies again.
     */
    public void setModality(String modality) {
        this.modality = modality;
    }

    public String getRequestedContrastAgent() {
        return Utils.getString(requestedContrastAgent);
    }

    public void setRequestedContrastAgent(String requestedContrastAgent) {
        this.requestedContrastAgent = requestedContrastAgent;
    }

    public String getScheduledStationAETitle() {
        return Utils.getString(scheduledStationAETitle);
    }

    public void setScheduledStationAETitle(String scheduledStationAETitle) {
        this.scheduledStationAETitle = scheduledStationAETitle;
    }

    public String getScheduledProcedureStepStartDate() {
        return Utils.getString(scheduledProcedureStepStartDate);
    }

    public void setScheduledProcedureStepStartDate(String scheduledProcedureStepStartDate) {
        this.scheduledProcedureStepStartDate = scheduledProcedureStepStartDate;
    }

    public String getScheduledProcedureStepStartTime() {
        return Utils.getString(scheduledProcedureStepStartTime);
    }

    public void setScheduledProcedureStepStartTime(String scheduledProcedureStepStartTime) {
        this.scheduledProcedureStepStartTime = scheduledProcedureStepStartTime;
    }

    /**
     * Creates and keeps an empty PersonData on first read when the field is null, so a caller can
     * fill the name through the returned object without calling the setter; e.g. on a new
     * instance, two calls return the same object.
     */
    public PersonData getScheduledPerformingPhysicianName() {
        if( this.scheduledPerformingPhysicianName == null )
            this.scheduledPerformingPhysicianName = new PersonData();
        return scheduledPerformingPhysicianName;
    }

    /**
     * The passed object itself is stored, so later changes the caller makes to it show up here;
     * setting null makes the next getter call create a fresh empty PersonData.
     */
    public void setScheduledPerformingPhysicianName(PersonData scheduledPerformingPhysicianName) {
        this.scheduledPerformingPhysicianName = scheduledPerformingPhysicianName;
    }

    public String getScheduledProcedureStepDescription() {
        return Utils.getString(scheduledProcedureStepDescription);
    }

    public void setScheduledProcedureStepDescription(String scheduledProcedureStepDescription) {
        this.scheduledProcedureStepDescription = scheduledProcedureStepDescription;
    }

    public String getScheduledProcedureStepID() {
        return Utils.getString(scheduledProcedureStepID);
    }

    public void setScheduledProcedureStepID(String scheduledProcedureStepID) {
        this.scheduledProcedureStepID = scheduledProcedureStepID;
    }

    public String getScheduledStationName() {
        return Utils.getString(scheduledStationName);
    }

    public void setScheduledStationName(String scheduledStationName) {
        this.scheduledStationName = scheduledStationName;
    }

    public String getScheduledProcedureStepLocation() {
        return Utils.getString(scheduledProcedureStepLocation);
    }

    public void setScheduledProcedureStepLocation(String scheduledProcedureStepLocation) {
        this.scheduledProcedureStepLocation = scheduledProcedureStepLocation;
    }

    public String getPreMedication() {
        return Utils.getString(preMedication);
    }

    public void setPreMedication(String preMedication) {
        this.preMedication = preMedication;
    }

    public String getScheduledProcedureStepStatus() {
        return Utils.getString(scheduledProcedureStepStatus);
    }

    public void setScheduledProcedureStepStatus(String scheduledProcedureStepStatus) {
        this.scheduledProcedureStepStatus = scheduledProcedureStepStatus;
    }

    /**
     * Returns the live list, not a copy, so adding a CodeSQData to the result adds it to this
     * entry. A null field is first replaced by a new empty ArrayList, so the result is never null.
     */
    public List<CodeSQData> getScheduledProtocolCodeSequence() {
        if( this.scheduledProtocolCodeSequence == null )
            this.scheduledProtocolCodeSequence = new ArrayList<>();
        return scheduledProtocolCodeSequence;
    }

    /**
     * Stores the caller's list reference itself; a null argument is allowed and becomes an empty
     * list on the next getter call.
     */
    public void setScheduledProtocolCodeSequence(List<CodeSQData> scheduledProtocolCodeSequence) {
        this.scheduledProtocolCodeSequence = scheduledProtocolCodeSequence;
    }

    /**
     * Prints String fields in single quotes and the PersonData and list fields through their own
     * toString, unquoted; a field never set or created prints as null, e.g. modality='null' on a
     * fresh instance.
     */
    @Override
    public String toString() {
        return "{" +
                "modality='" + modality + '\'' +
                ", requestedContrastAgent='" + requestedContrastAgent + '\'' +
                ", scheduledStationAETitle='" + scheduledStationAETitle + '\'' +
                ", scheduledProcedureStepStartDate='" + scheduledProcedureStepStartDate + '\'' +
                ", scheduledProcedureStepStartTime='" + scheduledProcedureStepStartTime + '\'' +
                ", scheduledPerformingPhysicianName=" + scheduledPerformingPhysicianName +
                ", scheduledProcedureStepDescription='" + scheduledProcedureStepDescription + '\'' +
                ", scheduledProcedureStepID='" + scheduledProcedureStepID + '\'' +
                ", scheduledStationName='" + scheduledStationName + '\'' +
                ", scheduledProcedureStepLocation='" + scheduledProcedureStepLocation + '\'' +
                ", preMedication='" + preMedication + '\'' +
                ", scheduledProcedureStepStatus='" + scheduledProcedureStepStatus + '\'' +
                ", scheduledProtocolCodeSequence=" + scheduledProtocolCodeSequence +
                '}';
    }
}
