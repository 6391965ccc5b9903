/*
 * Maps a list of SOP instance reference macros onto a sequence attribute and back. setSequenceTags
 * empties the sequence, then adds the tag set of each item that is non-null and not empty.
 * getSequenceTags and getSequenceItemTag wrap stored items in new macros named from the sequence
 * name, a slash and the item index. validate runs each wrapped item's validate in order.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Sequence;

public class SOPInstanceReferenceSQMacro extends BaseSQMacro {

    public SOPInstanceReferenceSQMacro(Sequence sq, int sqTag, String name) {
        super(sq, sqTag, name);
    }

    /**
     * Null or empty input leaves the sequence cleared rather than untouched.
     */
    public void setSequenceTags(List<SOPInstanceReferenceMacro> value) {
        getSequence().clear();
        if (Utils.isEmpty(value)) {
            return;
        }
        for (SOPInstanceReferenceMacro sop: value) {
            setSequenceItemTag(sop);
        }
    }

    public void setSequenceItemTag(SOPInstanceReferenceMacro value) {
        if (value != null && !Utils.isEmpty(value.getTags())) {
            setTagItem(value.getTags());
        }
    }

    public List<SOPInstanceReferenceMacro> getSequenceTags() {
        List<BaseAttributes> list = getTagItems();
        int listSize = list.size();
        List<SOPInstanceReferenceMacro> result = new ArrayList<>(listSize);
        for (int i = 0; i < listSize; i++) {
            result.add(new SOPInstanceReferenceMacro(list.get(i), getTagSQName() + "/" + i));
        }
        return result;
    }

    public SOPInstanceReferenceMacro getSequenceItemTag(int index) {
        BaseAttributes item = getTagItem(index);
        if (item != null) {
            return new SOPInstanceReferenceMacro(item, getTagSQName() + "/" + index);
        }
        return null;
    }

    @Override
    public void validate() {
        validate(getSequenceTags());
    }

    /**
     * Static, so a caller can check a list before storing it, as EncapsulatedDocumentModule does.
     * Null or empty input passes.
     */
    public static void validate(List<SOPInstanceReferenceMacro> sopList) {
        if (Utils.isEmpty(sopList)) {
            return;
        }
        for (SOPInstanceReferenceMacro item : sopList) {
            item.validate();
        }
    }

}
