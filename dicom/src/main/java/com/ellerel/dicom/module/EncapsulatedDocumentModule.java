/*
 * Holds the encapsulated document attributes: instance number, content date and time, acquisition
 * date-time, burned-in annotation, document title, MIME type, the referenced instance and concept
 * name code sequences, and document bytes read from a file. As in the series module, checked
 * setters throw IODException on bad input and delegate to ...Tag setters that write with a fixed
 * VR. Here, though, the optional fields write empty input through instead of ignoring it.
 * validate() re-checks stored scalar values, validate(allTags) checks presence against a combined
 * set and then merges this module's tags into it, and clear removes just these attributes.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.BasicCodeSQMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceSQMacro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class EncapsulatedDocumentModule extends BaseModule {

    /**
     * Prefix for the sequence names, for example
     * "encapsulatedDocument/ReferencedInstanceSequence".
     */
    private static final String NAME = "encapsulatedDocument";
    /**
     * Matching is exact and case-sensitive, so "yes", "" and null are all rejected by
     * setBurnedInAnnotation.
     */
    public final static List<String> burnedInAnnotationOptions = Collections.unmodifiableList(Arrays.asList("YES", "NO"));

    public EncapsulatedDocumentModule() {
        super(NAME);
    }

    public EncapsulatedDocumentModule(BaseAttributes tags) {
        super(NAME, tags);
    }

    public String getInstanceNumber() {
        return getTags().getString(Tag.InstanceNumber, "");
    }

    /**
     * Only the IS check applies. Unlike setNumber in the series module, the value is neither
     * trimmed nor checked as an integer, and empty input is stored as given.
     */
    public void setInstanceNumber(String number) {
        if (!Utils.isEmpty(number)) {
            if (!VRs.validVrIS(number)) {
                throw new IODException("Bad Encapsulated Document Instance Number: vr=IS with value='" + number + "'");
            }
        }
        setInstanceNumberTag(number);
    }

    public void setInstanceNumberTag(String number) {
        getTags().setString(Tag.InstanceNumber, VR.IS, number);
    }

    public String getContentDate() {
        return getTags().getString(Tag.ContentDate, "");
    }

    /**
     * Empty input skips the DA check and overwrites any stored date with the empty value.
     */
    public void setContentDate(String date) {
        if (!Utils.isEmpty(date)) {
            if (!VRs.validVrDA(date)) {
                throw new IODException("Bad Encapsulated Document Content Date: vr=DA with value='" + date + "'");
            }
        }
        setContentDateTag(date);
    }

    public void setContentDateTag(String date) {
        getTags().setString(Tag.ContentDate, VR.DA, date);
    }

    public String getContentTime() {
        return getTags().getString(Tag.ContentTime, "");
    }

    public void setContentTime(String time) {
        if (!Utils.isEmpty(time)) {
            if (!VRs.validVrTM(time)) {
                throw new IODException("Bad Encapsulated Document Content Time: vr=TM with value='" + time + "'");
            }
        }
        setContentTimeTag(time);
    }

    public void setContentTimeTag(String time) {
        getTags().setString(Tag.ContentTime, VR.TM, time);
    }

    public String getAcquisitionDateTime() {
        return getTags().getString(Tag.AcquisitionDateTime, "");
    }

    /**
     * Same pattern as the content date and time setters: empty input is allowed and written
     * through.
     */
    public void setAcquisitionDateTime(String dateTime) {
        if (!Utils.isEmpty(dateTime)) {
            if (!VRs.validVrDT(dateTime)) {
                throw new IODException("Bad Encapsulated Document Acquisition Date Time: vr=DT with value='" + dateTime + "'");
            }
        }
        setAcquisitionDateTimeTag(dateTime);
    }

    public void setAcquisitionDateTimeTag(String dateTime) {
        getTags().setString(Tag.AcquisitionDateTime, VR.DT, dateTime);
    }

    public String getBurnedInAnnotation() {
        return getTags().getString(Tag.BurnedInAnnotation, "");
    }

    /**
     * Empty input is not allowed: only "YES" or "NO" reach setBurnedInAnnotationTag, which stores
     * the value as VR CS.
     */
    public void setBurnedInAnnotation(String value) {
        if (!burnedInAnnotationOptions.contains(value)) {
            throw new IODException("Bad Encapsulated Document Burned In Annotation: available options=" + burnedInAnnotationOptions + ", but value='" + value + "'");
        }
        setBurnedInAnnotationTag(value);
    }

    public void setBurnedInAnnotationTag(String value) {
        getTags().setString(Tag.BurnedInAnnotation, VR.CS, value);
    }

    private String getReferencedInstanceSequenceName() {
        return getName() + "/ReferencedInstanceSequence";
    }

    /**
     * Each call builds a new wrapper over the sequence returned by getExistingOrNewSq, named from
     * getReferencedInstanceSequenceName.
     */
    public SOPInstanceReferenceSQMacro getReferencedInstanceSequence() {
        return new SOPInstanceReferenceSQMacro(getTags().getExistingOrNewSq(Tag.ReferencedInstanceSequence), Tag.ReferencedInstanceSequence, getReferencedInstanceSequenceName());
    }

    /**
     * All items are validated before any is written, so a failure leaves the stored sequence
     * unchanged.
     */
    public void setReferencedInstanceSequence(List<SOPInstanceReferenceMacro> referencedInstanceSequence) {
        SOPInstanceReferenceSQMacro.validate(referencedInstanceSequence);
        setReferencedInstanceSequenceTag(referencedInstanceSequence);
    }

    /**
     * An empty list returns early and keeps any existing references. A non-empty list replaces
     * them, because setSequenceTags clears the sequence first.
     */
    public void setReferencedInstanceSequenceTag(List<SOPInstanceReferenceMacro> referencedInstanceSequence) {
        if (Utils.isEmpty(referencedInstanceSequence)) {
            return;
        }
        getReferencedInstanceSequence().setSequenceTags(referencedInstanceSequence);
    }

    public String getDocumentTitle() {
        return getTags().getString(Tag.DocumentTitle, "");
    }

    /**
     * Required: null or empty input throws, as does any value that fails the ST check.
     */
    public void setDocumentTitle(String title) {
        if (Utils.isEmpty(title) || !VRs.validVrST(title)) {
            throw new IODException("Bad Encapsulated Document Document Title: vr=ST with value='" + title + "'");
        }
        setDocumentTitleTag(title);
    }

    public void setDocumentTitleTag(String title) {
        getTags().setString(Tag.DocumentTitle, VR.ST, title);
    }

    private String getConceptNameCodeSequenceName() {
        return getName() + "/ConceptNameCodeSequence";
    }

    public BasicCodeSQMacro getConceptNameCodeSequence() {
        return new BasicCodeSQMacro(getTags().getExistingOrNewSq(Tag.ConceptNameCodeSequence), Tag.ConceptNameCodeSequence, getConceptNameCodeSequenceName());
    }

    /**
     * A non-empty list is validated and then written. An empty one only calls
     * getConceptNameCodeSequence, so existing codes are kept.
     */
    public void setConceptNameCodeSequence(List<BasicCodeMacro> conceptNameCodes) {
        if (!Utils.isEmpty(conceptNameCodes)) {
            BasicCodeSQMacro.validate(conceptNameCodes);
            setConceptNameCodeSequenceTag(conceptNameCodes);
        } else {
            getConceptNameCodeSequence();
        }
    }

    public void setConceptNameCodeSequenceTag(List<BasicCodeMacro> conceptNameCodes) {
        if (Utils.isEmpty(conceptNameCodes)) {
            return;
        }
        getConceptNameCodeSequence().setSequenceTags(conceptNameCodes);
    }

    public String getMIMETypeOfEncapsulatedDocument() {
        return getTags().getString(Tag.MIMETypeOfEncapsulatedDocument, "");
    }

    public void setMIMETypeOfEncapsulatedDocument(String mimeType) {
        if (Utils.isEmpty(mimeType) || !VRs.validVrLO(mimeType)) {
            throw new IODException("Bad Encapsulated Document MIME Type: vr=LO with value='" + mimeType + "'");
        }
        setMIMETypeOfEncapsulatedDocumentTag(mimeType);
    }

    public void setMIMETypeOfEncapsulatedDocumentTag(String mimeType) {
        getTags().setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, mimeType);
    }

    /**
     * An IOException while reading the value yields an empty array instead of propagating.
     */
    public byte[] getEncapsulatedDocument() {
        try {
            return getTags().getBytes(Tag.EncapsulatedDocument);
        } catch (IOException ex) {
            return new byte[]{};
        }
    }

    /**
     * The file must pass Utils.fileExist before it is read; a failure throws with the file in the
     * message.
     */
    public void setEncapsulatedDocument(File encapsulatedDocument) {
        if (!Utils.fileExist(encapsulatedDocument)) {
            throw new IODException("Bad Encapsulated Document data:" + encapsulatedDocument);
        }
        setEncapsulatedDocumentTag(encapsulatedDocument);
    }

    /**
     * Loads the whole file into memory and stores it as VR OB. Any exception, including a read
     * failure, is rethrown as IODException without the original cause.
     */
    public void setEncapsulatedDocumentTag(File encapsulatedDocument) {
        try {
            getTags().setBytes(Tag.EncapsulatedDocument, VR.OB, Files.readAllBytes(encapsulatedDocument.toPath()));
        } catch (Exception e) {
            throw new IODException("Fails add Encapsulated Document data:" + encapsulatedDocument);
        }
    }

    @Override
    public void validate() {
        // An empty tag set skips all checks. Otherwise burned-in annotation, title and MIME type
        // are required, so a missing one reads as "" and throws. The sequences and document bytes
        // are not checked here.
        BaseAttributes tags = getTags();
        if (Utils.isEmpty(tags)) {
            return;
        }

        setInstanceNumber(getInstanceNumber());
        setContentDate(getContentDate());
        setContentTime(getContentTime());
        setAcquisitionDateTime(getAcquisitionDateTime());
        setBurnedInAnnotation(getBurnedInAnnotation());
        setDocumentTitle(getDocumentTitle());
        setMIMETypeOfEncapsulatedDocument(getMIMETypeOfEncapsulatedDocument());
    }

    /**
     * MIME type needs a non-empty value in either set; Instance Number may be empty. Title, annotation,
     * acquisition date-time and document need only the tag to exist. When missing, the title,
     * annotation and MIME type setters throw on "", while acquisition date-time is stored empty.
     */
    @Override
    public void validate(BaseAttributes allTags) {
        // setInstanceNumber("") passes and stores an empty value, which also makes the tag exist
        // afterwards.
        if (valueIsEmptyBoth(allTags, Tag.InstanceNumber)) {
            setInstanceNumber("");
        }
        if (!tagExist(allTags, Tag.DocumentTitle)) {
            setDocumentTitle("");
        }
        if (!tagExist(allTags, Tag.BurnedInAnnotation)) {
            setBurnedInAnnotation("");
        }
        if (!tagExist(allTags, Tag.AcquisitionDateTime)) {
            setAcquisitionDateTime("");
        }
        // The concept name sequence is fetched through getExistingOrNewSq, and its items are
        // validated only when there is at least one.
        BasicCodeSQMacro codeSQ = getConceptNameCodeSequence();
        if (!codeSQ.getSequenceTags().isEmpty()) {
            codeSQ.validate();
        }
        if (!tagExist(allTags, Tag.EncapsulatedDocument)) {
            // With no document tag in either set, null is passed to setEncapsulatedDocument, whose
            // file check decides whether this throws.
            setEncapsulatedDocument(null);
        }
        if (valueIsEmptyBoth(allTags, Tag.MIMETypeOfEncapsulatedDocument)) {
            setMIMETypeOfEncapsulatedDocument("");
        }
        // Merged last, so allTags receives this module's tags only after every check above has
        // passed.
        updateWithModuleTags(allTags);
    }

    @Override
    public void clear() {
        // Removes only this module's ten attributes, leaving any other attributes in a shared tag
        // set in place.
        BaseAttributes tags = getTags();
        if (Utils.isEmpty(tags)) {
            return;
        }

        tags.remove(Tag.InstanceNumber);
        tags.remove(Tag.ContentDate);
        tags.remove(Tag.ContentTime);
        tags.remove(Tag.AcquisitionDateTime);
        tags.remove(Tag.BurnedInAnnotation);
        tags.remove(Tag.ReferencedInstanceSequence);
        tags.remove(Tag.DocumentTitle);
        tags.remove(Tag.ConceptNameCodeSequence);
        tags.remove(Tag.MIMETypeOfEncapsulatedDocument);
        tags.remove(Tag.EncapsulatedDocument);
    }

}
