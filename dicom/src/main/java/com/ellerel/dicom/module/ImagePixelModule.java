/*
 * Reads, checks and writes the image pixel description attributes in the module's BaseAttributes:
 * samples per pixel, photometric interpretation, rows, columns, bit depths, pixel representation,
 * planar configuration, and the smallest and largest pixel values. Enumerated values are checked
 * against the fixed option lists below and counts against the US rule. The smallest and largest
 * values are checked against US or SS, depending on the stored pixel representation. Each checking
 * setter throws IODException on rejection and passes the value to a *Tag setter that writes
 * without checking. The VR of the two extreme values follows the representation, so setting the
 * representation rewrites them, and validate() sets the representation again before rechecking
 * them.
 */
package com.ellerel.dicom.module;

import com.ellerel.dicom.Utils;
import com.ellerel.dicom.exceptions.IODException;
import com.ellerel.dicom.factory.BaseAttributes;
import com.ellerel.dicom.factory.VRs;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

public class ImagePixelModule extends BaseModule {
    /**
     * setPhotometricInterpretation accepts only these values; List.contains matches exactly, so
     * "rgb" is rejected.
     */
    public static final List<String> photometricInterpretationOptions = Collections.unmodifiableList(
            Arrays.asList("MONOCHROME1", "MONOCHROME2", "RGB", "HSV", "ARGB", "CMYK",
            "YBR_FULL", "YBR_FULL_422", "YBR_PARTIAL_422", "YBR_PARTIAL_420", "YBR_ICT", "YBR_RCT"));
    /**
     * Bits Allocated is checked only against these three strings, so a value such as "12" or "08"
     * fails even though it is a well-formed US number.
     */
    public static final List<String> bitsAllocatedOptions = Collections.unmodifiableList(Arrays.asList("1", "8", "16"));
    /**
     * Only a stored "0" selects US for the smallest and largest pixel values; any other stored
     * value, including an absent one, selects SS.
     */
    public static final List<String> pixelRepresentationOptions = Collections.unmodifiableList(Arrays.asList("0", "1"));
    public static final List<String> planarConfigurationOptions = Collections.unmodifiableList(Arrays.asList("0", "1"));

    private static final String NAME = "imagePixel";
    /**
     * Shared fragment of the option-list error messages, e.g. "... available options=[0, 1], but
     * value='2'".
     */
    public static final String BUT_VALUE = ", but value='";

    public ImagePixelModule() {
        super(NAME);
    }

    public ImagePixelModule(BaseAttributes tags) {
        super(NAME, tags);
    }

    public String getSamplesPerPixel() {
        return getTags().getString(Tag.SamplesPerPixel, "");
    }

    /**
     * A samples-per-pixel value above 1 makes a planar configuration required in both validate
     * methods.
     */
    public void setSamplesPerPixel(String samplesPerPixel) {
        if (!VRs.validVrUS(samplesPerPixel)) {
            throw new IODException(
                    "Bad Image Pixel Samples Per Pizxel: vr=US with value='" + samplesPerPixel + "'");
        }
        setSamplesPerPixelTag(samplesPerPixel);
    }

    public void setSamplesPerPixelTag(String samplesPerPixel) {
        getTags().setString(Tag.SamplesPerPixel, VR.US, samplesPerPixel);
    }

    public String getPhotometricInterpretation() {
        return getTags().getString(Tag.PhotometricInterpretation, "");
    }

    /**
     * Checks list membership exactly, so an empty or null value throws.
     */
    public void setPhotometricInterpretation(String photometricInterpretation) {
        if (!photometricInterpretationOptions.contains(photometricInterpretation)) {
            throw new IODException("Bad Image Pixel Photometric Interpretation: available options="
                    + photometricInterpretationOptions + BUT_VALUE + photometricInterpretation + "'");
        }
        setPhotometricInterpretationTag(photometricInterpretation);
    }

    public void setPhotometricInterpretationTag(String photometricInterpretation) {
        getTags().setString(Tag.PhotometricInterpretation, VR.CS, photometricInterpretation);
    }

    public String getRows() {
        return getTags().getString(Tag.Rows, "");
    }

    public void setRows(String pixelRows) {
        if (!VRs.validVrUS(pixelRows)) {
            throw new IODException(
                    "Bad Image Pixel Rows: vr=US with value='" + pixelRows + "'");
        }
        setRowsTag(pixelRows);
    }

    public void setRowsTag(String pixelRows) {
        getTags().setString(Tag.Rows, VR.US, pixelRows);
    }

    public String getColumns() {
        return getTags().getString(Tag.Columns, "");
    }

    public void setColumns(String pixelColumns) {
        if (!VRs.validVrUS(pixelColumns)) {
            throw new IODException(
                    "Bad Image Pixel Columns: vr=US with value='" + pixelColumns + "'");
        }
        setColumnsTag(pixelColumns);
    }

    public void setColumnsTag(String pixelColumns) {
        getTags().setString(Tag.Columns, VR.US, pixelColumns);
    }

    public String getBitsAllocated() {
        return getTags().getString(Tag.BitsAllocated, "");
    }

    public void setBitsAllocated(String pixelBitsAllocated) {
        if (!bitsAllocatedOptions.contains(pixelBitsAllocated)) {
            throw new IODException("Bad Image Pixel Bits Allocated: available options="
                    + bitsAllocatedOptions + BUT_VALUE + pixelBitsAllocated + "'");
        }
        setBitsAllocatedTag(pixelBitsAllocated);
    }

    public void setBitsAllocatedTag(String pixelBitsAllocated) {
        getTags().setString(Tag.BitsAllocated, VR.US, pixelBitsAllocated);
    }

    public String getBitsStored() {
        return getTags().getString(Tag.BitsStored, "");
    }

    public void setBitsStored(String pixelBitsStored) {
        if (!VRs.validVrUS(pixelBitsStored)) {
            throw new IODException(
                    "Bad Image Pixel Bits Stored: vr=US with value='" + pixelBitsStored + "'");
        }
        setBitsStoredTag(pixelBitsStored);
    }

    public void setBitsStoredTag(String pixelBitsStored) {
        getTags().setString(Tag.BitsStored, VR.US, pixelBitsStored);
    }

    public String getHighBit() {
        return getTags().getString(Tag.HighBit, "");
    }

    public void setHighBit(String pixelHighBit) {
        if (!VRs.validVrUS(pixelHighBit)) {
            throw new IODException(
                    "Bad Image Pixel High Bit: vr=US with value='" + pixelHighBit + "'");
        }
        setHighBitTag(pixelHighBit);
    }

    public void setHighBitTag(String pixelHighBit) {
        getTags().setString(Tag.HighBit, VR.US, pixelHighBit);
    }

    public String getPixelRepresentation() {
        return getTags().getString(Tag.PixelRepresentation, "");
    }

    public void setPixelRepresentation(String pixelRepresentation) {
        if (!pixelRepresentationOptions.contains(pixelRepresentation)) {
            throw new IODException("Bad Image Pixel Representation: available options="
                    + pixelRepresentationOptions + BUT_VALUE + pixelRepresentation + "'");
        }
        setPixelRepresentationTag(pixelRepresentation);
    }

    public void setPixelRepresentationTag(String pixelRepresentation) {
        // Written first so that the rewrites below read the new representation.
        getTags().setString(Tag.PixelRepresentation, VR.US, pixelRepresentation);

        // need to refresh values because VR can change
        String small = getSmallestImagePixelValue();
        // Only non-empty values are rewritten, and the unchecked *Tag setters do it. For example,
        // with representation "1" a stored "-5" is SS; after setting "0" it is re-stored as US
        // without any US check.
        if (!Utils.isEmpty(small)) {
            setSmallestImagePixelValueTag(small);
        }
        String large = getLargestImagePixelValue();
        if (!Utils.isEmpty(large)) {
            setLargestImagePixelValueTag(large);
        }
    }

    public String getPlanarConfiguration() {
        return getTags().getString(Tag.PlanarConfiguration, "");
    }

    public void setPlanarConfiguration(String pixelPlanarConfiguration) {
        if (!planarConfigurationOptions.contains(pixelPlanarConfiguration)) {
            throw new IODException("Bad Image Pixel Planar Configuration: available options="
                    + planarConfigurationOptions + BUT_VALUE + pixelPlanarConfiguration + "'");
        }
        setPlanarConfigurationTag(pixelPlanarConfiguration);
    }

    public void setPlanarConfigurationTag(String pixelPlanarConfiguration) {
        getTags().setString(Tag.PlanarConfiguration, VR.US, pixelPlanarConfiguration);
    }

    public String getSmallestImagePixelValue() {
        return getTags().getString(Tag.SmallestImagePixelValue, "");
    }

    /**
     * An empty value is neither checked nor written, so a stored value stays. The check reads the
     * representation already stored, so set that first.
     */
    public void setSmallestImagePixelValue(String smallestImagePixelValue) {
        if (!Utils.isEmpty(smallestImagePixelValue)) {
            validateShortUnsignedShort(smallestImagePixelValue, "Bad Smallest Image Pixel Value");

            setSmallestImagePixelValueTag(smallestImagePixelValue);
        }
    }

    /**
     * Checks against US only when the stored representation is exactly "0"; in every other case,
     * including when none is stored, it checks against SS.
     */
    private void validateShortUnsignedShort(String value, String message) {
        if ("0".equals(getPixelRepresentation())) { // Pixel_Representation==0
            if (!VRs.validVrUS(value)) {
                throw new IODException(message + ": vr=US with value='" + value + "'");
            }
        } else { // Pixel_Representation==1
            if (!VRs.validVrSS(value)) {
                throw new IODException(message + ": vr=SS with value='" + value + "'");
            }
        }
    }

    /**
     * Chooses the VR the same way as validateShortUnsignedShort, reading the representation at the
     * moment of writing.
     */
    public void setSmallestImagePixelValueTag(String smallestImagePixelValue) {
        String pixelRepresentation = getPixelRepresentation();
        if ("0".equals(pixelRepresentation)) { // Pixel_Representation==0
            getTags().setString(Tag.SmallestImagePixelValue, VR.US, smallestImagePixelValue);
        } else { // Pixel_Representation==1
            getTags().setString(Tag.SmallestImagePixelValue, VR.SS, smallestImagePixelValue);
        }
    }

    public String getLargestImagePixelValue() {
        return getTags().getString(Tag.LargestImagePixelValue, "");
    }

    /**
     * Follows the same rules as setSmallestImagePixelValue.
     */
    public void setLargestImagePixelValue(String pixelLargestImagePixelValue) {
        if (!Utils.isEmpty(pixelLargestImagePixelValue)) {
            validateShortUnsignedShort(pixelLargestImagePixelValue, "Bad Largest Image Pixel Value");

            setLargestImagePixelValueTag(pixelLargestImagePixelValue);
        }
    }

    public void setLargestImagePixelValueTag(String largestImagePixelValue) {
        String pixelRepresentation = getPixelRepresentation();
        if ("0".equals(pixelRepresentation)) { // Pixel_Representation==0
            getTags().setString(Tag.LargestImagePixelValue, VR.US, largestImagePixelValue);
        } else { // Pixel_Representation==1
            getTags().setString(Tag.LargestImagePixelValue, VR.SS, largestImagePixelValue);
        }
    }

    /**
     * Re-checks and rewrites every stored value. An absent enumerated value reads as "", which is
     * in no option list, so it throws here; an absent planar configuration is checked only when
     * Samples Per Pixel is above 1.
     */
    @Override
    public void validate() {
        // An empty attribute set has nothing to recheck.
        if (Utils.isEmpty(getTags()))
            return;

        setSamplesPerPixel(getSamplesPerPixel());
        setPhotometricInterpretation(getPhotometricInterpretation());
        setRows(getRows());
        setColumns(getColumns());
        setBitsAllocated(getBitsAllocated());
        setBitsStored(getBitsStored());
        setHighBit(getHighBit());
        // Runs before the two extreme values, and its *Tag setter has already rewritten them with
        // the matching VR by the time they are checked.
        setPixelRepresentation(getPixelRepresentation());
        setSmallestImagePixelValue(getSmallestImagePixelValue());
        setLargestImagePixelValue(getLargestImagePixelValue());
        // Planar configuration is checked when one is stored, or when samples per pixel (read as
        // an int, default 0) exceeds 1. For example, 3 samples with no planar value reaches
        // setPlanarConfiguration("") and throws.
        if (!getPlanarConfiguration().isEmpty() || getTags().getInt(Tag.SamplesPerPixel, 0) > 1)
            setPlanarConfiguration(getPlanarConfiguration());
    }

    @Override
    public void validate(BaseAttributes allTags) {
        // Values empty in both sets go through their checking setters as "". For photometric
        // interpretation and bits allocated, "" is in no option list, so those throw IODException.
        if (valueIsEmptyBoth(allTags, Tag.SamplesPerPixel))
            setSamplesPerPixel("");
        if (valueIsEmptyBoth(allTags, Tag.PhotometricInterpretation))
            setPhotometricInterpretation("");
        if (valueIsEmptyBoth(allTags, Tag.Rows))
            setRows("");
        if (valueIsEmptyBoth(allTags, Tag.Columns))
            setColumns("");
        if (valueIsEmptyBoth(allTags, Tag.BitsAllocated))
            setBitsAllocated("");

        // The remaining checks run before updateWithModuleTags merges the tags.
        validateContinue(allTags);

        updateWithModuleTags(allTags);
    }

    private void validateContinue(BaseAttributes allTags) {
        if (valueIsEmptyBoth(allTags, Tag.BitsStored))
            setBitsStored("");
        if (valueIsEmptyBoth(allTags, Tag.HighBit))
            setHighBit("");
        // An empty representation also throws, since "" is not in pixelRepresentationOptions.
        if (valueIsEmptyBoth(allTags, Tag.PixelRepresentation))
            setPixelRepresentation("");
        // A planar configuration is required only here: when valueIsEmpty reports it missing and
        // the non-empty full set has more than one sample per pixel, as with SamplesPerPixel 3,
        // this throws.
        if (valueIsEmpty(Tag.PlanarConfiguration) && !Utils.isEmpty(allTags)
                && allTags.getInt(Tag.SamplesPerPixel, 0) > 1)
            throw new IODException(
                    "Bad Image Pixel Planar Configuration, because Samples Per Pixel >1");
    }

    @Override
    public void clear() {
        BaseAttributes tags = getTags();
        if (!Utils.isEmpty(tags)) {
            // Removes only the eleven attributes this module handles.
            tags.remove(Tag.SamplesPerPixel);
            tags.remove(Tag.PhotometricInterpretation);
            tags.remove(Tag.Rows);
            tags.remove(Tag.Columns);
            tags.remove(Tag.BitsAllocated);
            tags.remove(Tag.BitsStored);
            tags.remove(Tag.HighBit);
            tags.remove(Tag.PixelRepresentation);
            tags.remove(Tag.PlanarConfiguration);
            tags.remove(Tag.SmallestImagePixelValue);
            tags.remove(Tag.LargestImagePixelValue);
        }
    }
}
