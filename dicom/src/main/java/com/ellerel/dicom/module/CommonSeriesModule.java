/*
 * Holds the series attributes of a DICOM object: modality, series instance UID, number, date,
 * time, description, protocol name and the request attributes sequence. Checked setters apply VRs
 * rules and throw IODException, then call the ...Tag setter that writes the value with its VR.
 * Modality is the only field here that rejects empty input; date, time, description and protocol
 * name ignore empty input and keep what is stored. validate() feeds stored values back through the
 * checked setters, validate(allTags) checks required values against a combined set, and clear
 * removes just these attributes.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.macro.RequestAttributesMacro;
import com.ellerel.dicom.macro.RequestAttributesSQMacro;

import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class CommonSeriesModule extends BaseModule {

    public CommonSeriesModule(String name) {
        super(name);
    }

    public CommonSeriesModule(String name, BaseAttributes tags) {
        super(name, tags);
    }

    public String getModality() {
        return getTags().getString(Tag.Modality, "");
    }

    /**
     * Required: null or empty input throws before the CS check runs.
     */
    public void setModality(String modality) {
        if (Utils.isEmpty(modality) || !VRs.validVrCS(modality)) {
            throw new IODException("Bad Series Modality: vr=CS with value='" + modality + "'");
        }
        setModalityTag(modality);
    }

    public void setModalityTag(String modality) {
        getTags().setString(Tag.Modality, VR.CS, modality);
    }

    public String getUID() {
        return getTags().getString(Tag.SeriesInstanceUID, "");
    }

    /**
     * Checked with validVrUIDStudy rather than validVrUI. There is no separate empty check, so
     * whether "" passes depends on that method.
     */
    public void setUID(String uid) {
        if (!VRs.validVrUIDStudy(uid)) {
            throw new IODException("Bad Series UID: vr=UI with value='" + uid + "'");
        }
        setUIDTag(uid);
    }

    public void setUIDTag(String uid) {
        getTags().setString(Tag.SeriesInstanceUID, VR.UI, uid);
    }

    public String getNumber() {
        return getTags().getString(Tag.SeriesNumber, "");
    }

    /**
     * Empty input skips both checks and is stored as given. Otherwise the value must pass the IS
     * check, is trimmed, and must then pass validInteger. The trimmed form is what gets stored, so
     * " 12", if it passes the IS check, is stored as "12".
     */
    public void setNumber(String number) {
        if (!Utils.isEmpty(number)) {
            if (!VRs.validVrIS(number)) {
                throw new IODException("Bad Series Number: vr=IS with value='" + number + "'");
            }
            number = Utils.getString(number).trim();
            if (!VRs.validInteger(number)) {
                throw new IODException("Bad Series Number: integer with value='" + number + "'");
            }
        }
        setNumberTag(number);
    }

    public void setNumberTag(String number) {
        getTags().setString(Tag.SeriesNumber, VR.IS, number);
    }

    public String getDate() {
        return getTags().getString(Tag.SeriesDate, "");
    }

    /**
     * Empty input is a no-op, so a stored date is never cleared through this setter; setDateTag
     * writes without this guard.
     */
    public void setDate(String date) {
        if (!Utils.isEmpty(date)) {
            if (!VRs.validVrDA(date)) {
                throw new IODException("Bad Series Date: vr=DA with value='" + date + "'");
            } else {
                setDateTag(date);
            }
        }
    }

    public void setDateTag(String date) {
        getTags().setString(Tag.SeriesDate, VR.DA, date);
    }

    public String getTime() {
        return getTags().getString(Tag.SeriesTime, "");
    }

    /**
     * Same rule as setDate: empty input leaves the stored time as it is.
     */
    public void setTime(String time) {
        if (!Utils.isEmpty(time)) {
            if (!VRs.validVrTM(time)) {
                throw new IODException("Bad Series Trime: vr=TM with value='" + time + "'");
            } else {
                setTimeTag(time);
            }
        }
    }

    public void setTimeTag(String time) {
        getTags().setString(Tag.SeriesTime, VR.TM, time);
    }

    public String getDescription() {
        return getTags().getString(Tag.SeriesDescription, "");
    }

    public void setDescription(String description) {
        if (!Utils.isEmpty(description)) {
            if (!VRs.validVrLO(description)) {
                throw new IODException("Bad Series Description: vr=LO with value='" + description + "'");
            } else {
                setDescriptionTag(description);
            }
        }
    }

    public void setDescriptionTag(String description) {
        getTags().setString(Tag.SeriesDescription, VR.LO, description);
    }

    /**
     * For a module named "series" this gives "series/RequestAttributesSequence", which the
     * sequence wrapper then extends with item indexes.
     */
    private String getRequestAttributesSequenceName() {
        return getName() + "/RequestAttributesSequence";
    }

    public RequestAttributesSQMacro getRequestAttributesSequence() {
        return new RequestAttributesSQMacro(getTags().getExistingOrNewSq(Tag.RequestAttributesSequence), Tag.RequestAttributesSequence, getRequestAttributesSequenceName());
    }

    /**
     * Every item is validated before any is written, so one bad item throws and leaves the stored
     * sequence unchanged.
     */
    public void setRequestAttributesSequence(List<RequestAttributesMacro> requestAttributes) {
        RequestAttributesSQMacro.validate(requestAttributes);
        setRequestAttributesSequenceTag(requestAttributes);
    }

    public void setRequestAttributesSequenceTag(List<RequestAttributesMacro> requestAttributes) {
        // Unlike setSequenceTags, an empty list here returns without clearing, so existing items
        // survive.
        if (Utils.isEmpty(requestAttributes)) {
            return;
        }
        RequestAttributesSQMacro seq = new RequestAttributesSQMacro(getTags().getExistingOrNewSq(Tag.RequestAttributesSequence), Tag.RequestAttributesSequence, getRequestAttributesSequenceName());
        seq.setSequenceTags(requestAttributes);
    }

    public String getProtocolName() {
        return getTags().getString(Tag.ProtocolName, "");
    }

    public void setProtocolName(String protocoName) {
        if (!Utils.isEmpty(protocoName)) {
            if (!VRs.validVrLO(protocoName)) {
                throw new IODException("Bad Series Protocol Name: vr=LO with value='" + protocoName + "'");
            } else {
                setProtocolNameTag(protocoName);
            }
        }
    }

    public void setProtocolNameTag(String protocoName) {
        getTags().setString(Tag.ProtocolName, VR.LO, protocoName);
    }

    @Override
    public void validate() {
        // Returns early when the tag set is empty. Otherwise a missing modality reads as "" and
        // makes setModality throw, so a module with other tags but no modality fails. The checks
        // run in this order and stop at the first exception.
        BaseAttributes tags = getTags();
        if (Utils.isEmpty(tags)) {
            return;
        }

        setModality(getModality());
        setUID(getUID());
        setNumber(getNumber());
        setDate(getDate());
        setTime(getTime());
        setDescription(getDescription());
        getRequestAttributesSequence().validate();
        setProtocolName(getProtocolName());
    }

    /**
     * A value counts if present in either allTags or this module. When both lack it, the
     * checked setter runs with "": for Modality that always throws, while Series Number is stored
     * empty.
     */
    @Override
    public void validate(BaseAttributes allTags) {
        // Series Instance UID
        if (valueIsEmptyBoth(allTags, Tag.SeriesInstanceUID)) {
            // Whether this throws depends on validVrUIDStudy accepting "".
            setUID("");
        }
        // Modality
        if (valueIsEmptyBoth(allTags, Tag.Modality)) {
            setModality("");
        }
        // Series Number
        if (valueIsEmptyBoth(allTags, Tag.SeriesNumber)) {
            setNumber("");
        }
    }

    @Override
    public void clear() {
        BaseAttributes tags = getTags();
        // Removes only these eight attributes, so other attributes sharing the same tag set stay,
        // unlike BaseModule.clear, which empties the whole set.
        if (Utils.isEmpty(tags)) {
            return;
        }
        tags.remove(Tag.Modality);
        tags.remove(Tag.SeriesInstanceUID);
        tags.remove(Tag.SeriesNumber);
        tags.remove(Tag.SeriesDate);
        tags.remove(Tag.SeriesTime);
        tags.remove(Tag.SeriesDescription);
        tags.remove(Tag.RequestAttributesSequence);
        tags.remove(Tag.ProtocolName);
    }

}
