/*
 * Adds a list of validation errors to a worklist entry.
 */
package com.ellerel.sendtopacs.api.dicom.types;

import com.ellerel.dicom.types.WorklistData;

import java.util.ArrayList;
import java.util.List;

/**
 * A worklist entry with the validation errors found on it.
 */
public class WorklistDataExt extends WorklistData {
    /**
     * Created with the object and never replaced, so getErrors never yields null.
     */
    private List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Appends one error rather than replacing the list.
     */
    public void setErrorsItem(String error) {
        errors.add(error);
    }

    @Override
    public String toString() {
        return "{" + super.toString() + ", errors=" + errors + '}';
    }
}
