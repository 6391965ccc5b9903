/*
 * Static helpers that copy DICOM sequence items into macro objects, one macro per item, in the
 * collection's iteration order.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.macro.BasicCodeMacro;
import com.ellerel.dicom.macro.SOPInstanceReferenceMacro;
import com.ellerel.dicom.types.CodeSQData;
import com.ellerel.dicom.types.ReferencedSQData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DicomBase {

    private DicomBase() {

    }

    /**
     * Copies each item's referenced SOP class and instance UIDs; the collection must not be null,
     * and an empty one gives an empty list sized zero.
     */
    public static List<SOPInstanceReferenceMacro> getSOPInstanceReferenceMacro(Collection<ReferencedSQData> items) {
        List<SOPInstanceReferenceMacro> referencedData = new ArrayList<>(items.size());
        items.forEach(item -> {
            SOPInstanceReferenceMacro data = new SOPInstanceReferenceMacro("");
            data.setReferencedSOPClassUIDTag(item.getReferencedSOPClassUID());
            data.setReferencedSOPInstanceUIDTag(item.getReferencedSOPInstanceUID());
            referencedData.add(data);
        });
        return referencedData;
    }

    /**
     * Copies code meaning, code value, coding scheme designator and scheme version from each item;
     * the result has one entry per input item.
     */
    public static List<BasicCodeMacro> getBasicCodeMacro(Collection<CodeSQData> items) {
        List<BasicCodeMacro> codeData = new ArrayList<>(items.size());
        items.forEach(item -> {
            BasicCodeMacro data = new BasicCodeMacro("");
            data.setCodeMeaningTag(item.getCodeMeaning());
            data.setCodeValueTag(item.getCodeValue());
            data.setCodingSchemeDesignatorTag(item.getCodingSchemeDesignator());
            data.setCodingSchemeVersionTag(item.getCodingSchemeVersion());
            codeData.add(data);
        });
        return codeData;
    }
}
