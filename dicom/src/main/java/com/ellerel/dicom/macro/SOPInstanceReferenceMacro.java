/*
 * Reads and writes a referenced SOP Class UID and a referenced SOP Instance UID in the macro's tag
 * set. Each field has a checked setter, which throws IODException when VRs.validVrUI rejects the
 * value. Each also has a matching ...Tag setter, which stores the string as VR UI without any
 * check. Getters return "" when the tag is absent. validate re-reads both values and passes them
 * through the checked setters, so it both checks them and writes them back.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class SOPInstanceReferenceMacro extends BaseMacro {

    public SOPInstanceReferenceMacro(String name) {
        super(name);
    }

    public SOPInstanceReferenceMacro(BaseAttributes tags, String name) {
        super(tags, name);
    }

    public String getReferencedSOPClassUID() {
        return getTags().getString(Tag.ReferencedSOPClassUID, "");
    }

    public void setReferencedSOPClassUID(String referencedClassUID) {
        if (!VRs.validVrUI(referencedClassUID)) {
            throw new IODException("Bad " + getTagSQName() + " Referenced SOP Class UID: vr=UI with value='" + referencedClassUID + "'");
        }
        setReferencedSOPClassUIDTag(referencedClassUID);
    }

    public void setReferencedSOPClassUIDTag(String referencedClassUID) {
        getTags().setString(Tag.ReferencedSOPClassUID, VR.UI, referencedClassUID);
    }

    public String getReferencedSOPInstanceUID() {
        return getTags().getString(Tag.ReferencedSOPInstanceUID, "");
    }

    public void setReferencedSOPInstanceUID(String referencedUID) {
        if (!VRs.validVrUI(referencedUID)) {
            throw new IODException("Bad " + getTagSQName() + " Referenced SOP Instance UID: vr=UI with value='" + referencedUID + "'");
        }
        setReferencedSOPInstanceUIDTag(referencedUID);
    }

    public void setReferencedSOPInstanceUIDTag(String referencedUID) {
        getTags().setString(Tag.ReferencedSOPInstanceUID, VR.UI, referencedUID);
    }

    /**
     * An empty tag set is skipped. Otherwise a missing UID reads as "" and is judged by validVrUI
     * like any other value.
     */
    public void validate() {
        BaseAttributes tags = getTags();
        if (Utils.isEmpty(tags)) {
            return;
        }

        setReferencedSOPClassUID(getReferencedSOPClassUID());
        setReferencedSOPInstanceUID(getReferencedSOPInstanceUID());
    }

}
