/*
 * Base for modules, holding a display name and a tag set that is created on first use. The
 * validate hooks do nothing here and are overridden by modules. The helper checks let a module
 * test a tag against both a combined tag set passed in and its own tags, treating a null combined
 * set as empty.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.factory.BaseAttributes;

import java.util.ArrayList;
import java.util.List;

public class BaseModule {

    private String name;
    private BaseAttributes tags;

    public BaseModule() {
    }

    public BaseModule(String name) {
        this.name = name;
    }

    public BaseModule(String name, BaseAttributes tags) {
        this.name = name;
        this.tags = tags;
    }

    public String getName() {
        return Utils.getString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never returns null: a null field, including after setTags(null), is replaced by a new empty
     * set that is then kept.
     */
    public BaseAttributes getTags() {
        if (tags == null) {
            tags = new BaseAttributes();
        }
        return tags;
    }

    public void setTags(BaseAttributes tags) {
        this.tags = tags;
    }

    public void validate() {
    }

    public void validate(BaseAttributes allTags) {
    }

    public void updateWithModuleTags(BaseAttributes allTags) {
        if (allTags != null) {
            allTags.addAll(getTags());
        }
    }

    /**
     * An ArrayList is treated as a list of strings. Any other non-null object must already be a
     * String[], or the cast throws ClassCastException.
     */
    public String[] listToArrayString(Object obj) {
        if (obj != null) {
            if (obj instanceof ArrayList) {
                List<String> stringList = (List<String>) obj;
                return stringList.toArray(new String[0]);
            } else {
                return (String[]) obj;
            }
        } else {
            return new String[]{};
        }
    }

    public void clear() {
        getTags().clear();
    }

    public boolean valueIsEmpty(BaseAttributes allTags, int tag) {
        if (allTags == null) {
            return true;
        }
        return Utils.isEmpty(allTags.getString(tag));
    }

    /**
     * True only if the tag's value is empty both in allTags and in this module's own tags.
     */
    public boolean valueIsEmptyBoth(BaseAttributes allTags, int tag) {
        boolean bool = true;
        if (allTags != null) {
            bool = Utils.isEmpty(allTags.getString(tag));
        }
        return bool && Utils.isEmpty(getTags().getString(tag));
    }

    public boolean tagExist(BaseAttributes allTags, int tag) {
        boolean bool = false;
        if (allTags != null) {
            bool = allTags.contains(tag);
        }
        return bool || getTags().contains(tag);
    }

    public boolean valueIsEmpty(int tag) {
        return Utils.isEmpty(getTags().getString(tag));
    }

}
