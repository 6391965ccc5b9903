package com.ellerel.dicom.factory;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.module.BaseModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Holds a tag set and the modules that contribute to it.
 */
public class BaseAttributeFactory {
    private BaseAttributes tags = new BaseAttributes();
    private final List<BaseModule> modules = new ArrayList<>();

    public BaseAttributeFactory() {
    }

    /**
     * Gets the tags
     */
    public BaseAttributes getTags() {
        return tags;
    }

    /**
     * Sets the tags
     *
     * @param tags
     */
    public void setTags(BaseAttributes tags) {
        // Replaces the target only; modules already added keep the character set taken from the
        // old tags.
        this.tags = tags;
    }

    /**
     * Gets the list with modules
     */
    public List<BaseModule> getModules() {
        return modules;
    }

    /**
     * Adds the given modules; an empty or null list clears the modules
     *
     * @param modules
     */
    public void setModules(List<BaseModule> modules) {
        // Adds to the current list rather than replacing it; only a null or empty argument clears
        // it.
        if (!Utils.isEmpty(modules))
            for (BaseModule module : modules)
                addModule(module);
        else
            this.modules.clear();
    }

    /**
     * Adds a module and shares the specific character set between the module and the tags
     *
     * @param module
     */
    public void addModule(BaseModule module) {
        if (module != null) {
            // A module's own character set wins and overwrites the factory's, so the last module
            // added with one decides it; otherwise the factory's set is copied into the module.
            if (module.getTags().contains(Tag.SpecificCharacterSet)) {
                getTags().setSpecificCharacterSet(module.getTags().getSpecificCharacterSet().toCodes());
            }else if (getTags().contains(Tag.SpecificCharacterSet)){
                module.getTags().setSpecificCharacterSet(getTags().getSpecificCharacterSet().toCodes());
            }
            modules.add(module);
        }
    }

    /**
     * Updates the tags with the tags of each module
     */
    public void collectModuleTags() {
        if (!modules.isEmpty()) {
            modules.forEach(itrModule -> itrModule.updateWithModuleTags(tags));
        }
    }

    /**
     * Collects the module tags, validates them with each module and checks the tags
     */
    public void validate() {
        // Module tags are merged first so the checks below see them; each call merges again.
        collectModuleTags();
        if (!modules.isEmpty()) { //validate module tags
            modules.forEach(itrModule -> itrModule.validate(tags));
        }

        if (tags.isEmpty())
            throw new IODException("Empty tags list");

        String tSuid = tags.getString(Tag.TransferSyntaxUID);
        if (Utils.isEmpty(tSuid)) {
            throw new IODException("Missing Common Transfer Syntax UID");
        }
    }

    /**
     * Writes data with current data representation
     *
     * @param dicomFile
     */
    public void writeData(File dicomFile) {
        // Writes the tags as they are; module tags are merged only by collectModuleTags or
        // validate.
        tags.writeData(dicomFile);
    }

    public void writeDataDirect(File dataFile, File dicomFile, VR vr) {
        tags.writeData(dataFile, dicomFile, vr);
    }

    public void writeData(File dataFile, File dicomFile, int tag, VR vr) {
        tags.writeData(dataFile, dicomFile, tag, vr);
    }

    public void writeDataWithOWPixels(File dataFile, File dicomFile) {
        tags.writeData(dataFile, dicomFile, VR.OW);
    }

    public void writeDataWithOBPixels(File dataFile, File dicomFile) {
        tags.writeData(dataFile, dicomFile, VR.OB);
    }

    public void clear() {
        tags.clear();
        // Each module is cleared before the list is dropped.
        if (!modules.isEmpty()) {
            modules.forEach(BaseModule::clear);
        }
        modules.clear();
    }
}
