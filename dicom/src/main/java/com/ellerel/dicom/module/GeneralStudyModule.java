/*
 * Reads, checks and writes the study-level attributes held in the module's BaseAttributes: study
 * UID, date, time, ID, accession number, description, referring physician name, and the procedure
 * code and referenced study sequences. Each plain value has a getter that returns "" when absent,
 * a checking setter that throws IODException on a value its VR check rejects, and a matching *Tag
 * setter that writes without checking. The sequences and the person name are handled by macro and
 * PersonName wrappers built fresh on each call over the same tags. validate() replays every stored
 * value through the checking setters, validate(BaseAttributes) handles values empty in both sets,
 * and clear() removes the module's attributes.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.factory.PersonName;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.BasicCodeSQMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class GeneralStudyModule extends BaseModule {
    /**
     * Module name handed to BaseModule; the path helpers below append a suffix such as
     * "/ProcedureCodeSequence" to getName().
     */
    private static final String NAME = "generalStudy";

    public GeneralStudyModule() {
        super(NAME);
    }

    public GeneralStudyModule(BaseAttributes tags) {
        super(NAME, tags);
    }

    public String getUID() {
        return getTags().getString(Tag.StudyInstanceUID, "");
    }

    /**
     * Uses the looser validVrUIDMin rule, while setUIDStrict uses validVrUIDStudy; both write
     * through setUIDTag, which does no checking.
     */
    public void setUID(String studyUID) {
        if (!VRs.validVrUIDMin(studyUID)) {
            throw new IODException("Bad Study UID: vr=UI with value='" + studyUID + "'");
        }
        setUIDTag(studyUID);
    }

    public void setUIDStrict(String studyUID) {
        if (!VRs.validVrUIDStudy(studyUID)) {
            throw new IODException("Bad Study UID: vr=UI with value='" + studyUID + "'");
        }
        setUIDTag(studyUID);
    }

    public void setUIDTag(String studyUID) {
        getTags().setString(Tag.StudyInstanceUID, VR.UI, studyUID);
    }

    public String getDate() {
        return getTags().getString(Tag.StudyDate, "");
    }

    /**
     * An empty value skips the DA check and is still written, which lets validate(BaseAttributes)
     * store an empty date; a non-empty value must pass validVrDA, or IODException is thrown before
     * anything is written.
     */
    public void setDate(String studyDate) {
        if (!Utils.isEmpty(studyDate)) {
            if (!VRs.validVrDA(studyDate)) {
                throw new IODException("Bad Study Date: vr=DA with value='" + studyDate + "'");
            }
        }
        setDateTag(studyDate);
    }

    public void setDateTag(String studyDate) {
        getTags().setString(Tag.StudyDate, VR.DA, studyDate);
    }

    public String getTime() {
        return getTags().getString(Tag.StudyTime, "");
    }

    /**
     * Follows the same empty-skips-check rule as setDate, with the TM check.
     */
    public void setTime(String studyTime) {
        if (!Utils.isEmpty(studyTime)) {
            if (!VRs.validVrTM(studyTime)) {
                throw new IODException("Bad Study Trime: vr=TM with value='" + studyTime + "'");
            }
        }
        setTimeTag(studyTime);
    }

    public void setTimeTag(String studyTime) {
        getTags().setString(Tag.StudyTime, VR.TM, studyTime);
    }

    public String getStudyID() {
        return getTags().getString(Tag.StudyID, "");
    }

    /**
     * Empty skips the check; the ID and the accession number are both limited by the same SH rule.
     */
    public void setStudyID(String studyID) {
        if (!Utils.isEmpty(studyID)) {
            if (!VRs.validVrSH(studyID)) {
                throw new IODException("Bad Study ID: vr=SH with value='" + studyID + "'");
            }
        }
        setStudyIDTag(studyID);
    }

    public void setStudyIDTag(String studyID) {
        getTags().setString(Tag.StudyID, VR.SH, studyID);
    }

    public String getAccessionNumber() {
        return getTags().getString(Tag.AccessionNumber, "");
    }

    public void setAccessionNumber(String accessuionNumber) {
        if (!Utils.isEmpty(accessuionNumber)) {
            if (!VRs.validVrSH(accessuionNumber)) {
                throw new IODException("Bad Accession Number: vr=SH with value='" + accessuionNumber + "'");
            }
        }
        setAccessionNumberTag(accessuionNumber);
    }

    public void setAccessionNumberTag(String accessuionNumber) {
        getTags().setString(Tag.AccessionNumber, VR.SH, accessuionNumber);
    }

    public String getDescription() {
        return getTags().getString(Tag.StudyDescription, "");
    }

    /**
     * Unlike the other setters, an empty description is neither checked nor written, so a stored
     * description is left unchanged rather than blanked.
     */
    public void setDescription(String studyDescription) {
        if (!Utils.isEmpty(studyDescription)) {
            if (!VRs.validVrLO(studyDescription)) {
                throw new IODException("Bad Study Description: vr=LO with value='" + studyDescription + "'");
            }
            setDescriptionTag(studyDescription);
        }
    }

    public void setDescriptionTag(String studyDescription) {
        getTags().setString(Tag.StudyDescription, VR.LO, studyDescription);
    }

    private String getProcedureCodeSequenceName() {
        return getName() + "/ProcedureCodeSequence";
    }

    /**
     * Builds a new wrapper on each call over the sequence from getExistingOrNewSq, passing the tag
     * and the path that names it.
     */
    public BasicCodeSQMacro getProcedureCodeSequence() {
        return new BasicCodeSQMacro(getTags().getExistingOrNewSq(Tag.ProcedureCodeSequence), Tag.ProcedureCodeSequence,
                getProcedureCodeSequenceName());
    }

    /**
     * The static validate sees the whole list before setProcedureCodeSequenceTag writes any of it.
     */
    public void setProcedureCodeSequence(List<BasicCodeMacro> procedureCodes) {
        BasicCodeSQMacro.validate(procedureCodes);

        setProcedureCodeSequenceTag(procedureCodes);
    }

    /**
     * An empty list returns early, leaving any stored sequence untouched instead of clearing it.
     */
    public void setProcedureCodeSequenceTag(List<BasicCodeMacro> procedureCodes) {
        if (Utils.isEmpty(procedureCodes))
            return;
        getProcedureCodeSequence().setSequenceTags(procedureCodes);
    }

    private String getReferencedStudySequenceName() {
        return getName() + "/ReferencedStudySequence";
    }

    public SOPInstanceReferenceSQMacro getReferencedStudySequence() {
        return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(Tag.ReferencedStudySequence),
                Tag.ReferencedStudySequence, getReferencedStudySequenceName());
    }

    public void setReferencedStudySequence(List<SOPInstanceReferenceMacro> referencedStudySequence) {
        SOPInstanceReferenceSQMacro.validate(referencedStudySequence);

        setReferencedStudySequenceTag(referencedStudySequence);
    }

    /**
     * Returns early on an empty list, as the procedure code setter does.
     */
    public void setReferencedStudySequenceTag(List<SOPInstanceReferenceMacro> referencedStudySequence) {
        if (Utils.isEmpty(referencedStudySequence))
            return;

        getReferencedStudySequence().setSequenceTags(referencedStudySequence);
    }

    private String getReferringPhysicianNameTagName() {
        return getName() + "/ReferringPhysicianName";
    }

    /**
     * The getter and all four setters build a PersonName with the same tag, path and flag, so they
     * all act on one attribute.
     */
    public PersonName getReferringPhysicianName() {
        return new PersonName(getTags(), Tag.ReferringPhysicianName, getReferringPhysicianNameTagName(), true);
    }

    public void setReferringPhysicianName(PersonData data) {
        new PersonName(getTags(), Tag.ReferringPhysicianName, getReferringPhysicianNameTagName(), true).setName(data);
    }

    public void setReferringPhysicianNameTag(PersonData data) {
        new PersonName(getTags(), Tag.ReferringPhysicianName, getReferringPhysicianNameTagName(), true).setNameTag(data);
    }

    /**
     * The String overloads let validate() pass the stored raw value straight back in.
     */
    public void setReferringPhysicianName(String data) {
        new PersonName(getTags(), Tag.ReferringPhysicianName, getReferringPhysicianNameTagName(), true).setName(data);
    }

    public void setReferringPhysicianNameTag(String data) {
        new PersonName(getTags(), Tag.ReferringPhysicianName, getReferringPhysicianNameTagName(), true)
                .setNameTag(data);
    }

    @Override
    public void validate() {
        BaseAttributes tags = getTags();
        // An empty attribute set has nothing to check, so this returns before any setter runs.
        if (Utils.isEmpty(tags))
            return;

        // Each setter rewrites its own stored value; the first value that fails throws
        // IODException, and the values after it go unchecked.
        setReferringPhysicianName(tags.getString(Tag.ReferringPhysicianName));
        setUID(getUID());
        setDate(getDate());
        setTime(getTime());
        setDescription(getDescription());
        setStudyID(getStudyID());
        setAccessionNumber(getAccessionNumber());
        // The sequence wrappers check their own items.
        getProcedureCodeSequence().validate();
        getReferencedStudySequence().validate();
    }

    @Override
    public void validate(BaseAttributes allTags) {
        // Only these five values are handled when empty in both sets; the accession number,
        // description and sequences are not. The date, time and ID are then written empty, because
        // their setters skip the check for "", while the UID still goes through validVrUIDMin.
        if (valueIsEmptyBoth(allTags, Tag.StudyInstanceUID))
            setUID("");
        if (valueIsEmptyBoth(allTags, Tag.StudyDate))
            setDate("");
        if (valueIsEmptyBoth(allTags, Tag.StudyTime))
            setTime("");
        if (valueIsEmptyBoth(allTags, Tag.StudyID))
            setStudyID("");
        if (valueIsEmptyBoth(allTags, Tag.ReferringPhysicianName))
            setReferringPhysicianName("");

        updateWithModuleTags(allTags);
    }

    @Override
    public void clear() {
        BaseAttributes tags = getTags();
        if (!Utils.isEmpty(tags)) {
            // Removes only the nine attributes this module handles; other attributes in the same
            // set stay.
            tags.remove(Tag.StudyInstanceUID);
            tags.remove(Tag.StudyDate);
            tags.remove(Tag.StudyTime);
            tags.remove(Tag.StudyID);
            tags.remove(Tag.AccessionNumber);
            tags.remove(Tag.StudyDescription);
            tags.remove(Tag.ProcedureCodeSequence);
            tags.remove(Tag.ReferencedStudySequence);
            tags.remove(Tag.ReferringPhysicianName);
        }
    }
}
