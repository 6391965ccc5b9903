/*
 * Builds study, series and image UIDs from the product name and a numeric form of the software
 * version, leaving the UID layout to UIDGeneratorUtil.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.uid.UIDGeneratorUtil;
import com.ellerel.uid.UIDLevel;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make unique DICOM UID's
 */
public final class DicomUID {
  private static final Logger LOG = LoggerFactory.getLogger(DicomUID.class);
  private static final Pattern UID_VERSION = Pattern.compile("\\.");

  private DicomUID() {
  }

  private static String getVersion() {
    String version = ConfigConstants.SOFTWARE_VERSION;
    try {
      // Dots are stripped and the rest parsed as an int, so "2.1.5" gives "215" and "0.9" gives
      // "9"; non-numeric or out-of-range versions fall back to "0".
      return Integer.valueOf(UID_VERSION.matcher(version).replaceAll("")).toString();
    } catch(NumberFormatException ex) {
      LOG.error("Unknown version to generate UID:{}", version, ex);
      return "0";
    }
  }

  public static String getStudyUID() {
    return UIDGeneratorUtil.generateStudyUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion());
  }

  public static String getSeriesUID(int seriesIndex) {
    return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(), UIDLevel.SERIES, seriesIndex);
  }

  public static String getImageUID(int imageIndex) {
    return UIDGeneratorUtil.generateUID(ConfigConstants.SOFTWARE_PRODUCT, getVersion(), UIDLevel.IMAGE, imageIndex);
  }


}
