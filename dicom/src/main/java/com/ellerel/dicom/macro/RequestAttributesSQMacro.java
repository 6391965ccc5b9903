/*
 * Writes a list of request-attribute macros into a sequence attribute and reads them back as macro
 * wrappers. Writing clears the sequence first, then passes each non-null item with a non-empty tag
 * set to setTagItem. Reading wraps every stored item in a new RequestAttributesMacro whose name is
 * the sequence name plus "/" and the item's index. Validation reads the items back this way and
 * calls validate on each one, stopping at the first exception.
 */
package com.ellerel.dicom.macro;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Sequence;

public class RequestAttributesSQMacro extends BaseSQMacro {

    public RequestAttributesSQMacro(Sequence sq, int sqTag, String name) {
        super(sq, sqTag, name);
    }

    public void setSequenceTags(List<RequestAttributesMacro> value) {
        getSequence().clear();
        if (Utils.isEmpty(value)) {
            return;
        }
        for (RequestAttributesMacro item : value) {
            setSequenceItemTag(item);
        }
    }

    public void setSequenceItemTag(RequestAttributesMacro value) {
        if (value != null && !Utils.isEmpty(value.getTags())) {
            setTagItem(value.getTags());
        }
    }

    public List<RequestAttributesMacro> getSequenceTags() {
        List<BaseAttributes> list = getTagItems();
        int listSize = list.size();
        List<RequestAttributesMacro> result = new ArrayList<>(listSize);
        for (int i = 0; i < listSize; i++) {
            // With a sequence name "S", the third stored item is named "S/2". Names follow stored
            // positions, which can differ from the list that was passed in, because skipped null
            // or empty items leave no gap.
            result.add(new RequestAttributesMacro(list.get(i), getTagSQName() + "/" + i));
        }
        return result;
    }

    public RequestAttributesMacro getSequenceItemTag(int index) {
        BaseAttributes item = getTagItem(index);
        if (item != null) {
            return new RequestAttributesMacro(item, getTagSQName() + "/" + index);
        }
        return null;
    }

    @Override
    public void validate() {
        validate(getSequenceTags());
    }

    public static void validate(List<RequestAttributesMacro> items) {
        if (Utils.isEmpty(items)) {
            return;
        }
        for (RequestAttributesMacro item : items) {
            item.validate();
        }
    }

}
