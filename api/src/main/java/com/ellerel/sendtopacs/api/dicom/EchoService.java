/*
 * Parses a JSON connection request and builds a connection configuration with the station as local
 * AE. It then runs a DICOM echo, returning a success message map or throwing EchoException with a
 * translated error.
 */
package com.ellerel.sendtopacs.api.dicom;

import com.ellerel.dicom.EchoQuery;
import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.exception.EchoException;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM Echo service
 */
public final class EchoService {
  private static final Logger LOG = LoggerFactory.getLogger(EchoService.class);

  private EchoService() {
  }

  public static Object makeEcho(String jsonString, String stationAet) {
    LOG.debug(jsonString);
    EchoServiceData data = ObjectUtils.parseJson(jsonString, EchoServiceData.class);
    CommonValidator.nullBadJsonFormat(data);
    String message;
    ConnectionConfig config;
    try {
      config = new ConnectionConfig();
      config.setLocalAET(stationAet);
      config.setRemoteAET(data.getRemoteAET());
      config.setRemoteHost(data.getRemoteHost());
      config.setRemotePort(data.getRemotePort());
      config.setImplVersionName("MDSENDTOPACS");
      config.setImplClassUID(ConfigConstants.IMPLEMENTATION_CLASS_UID);
      // Kept as the error text when the echo returns false without an exception.
      message = "Failed echo";
    } catch(Exception ex) {
      LOG.error("Failed echo:{}", data, ex);
      message = ex.getMessage();
      // A configuration failure throws straight away, without attempting the echo.
      throw new EchoException(WorklistService.translateCommonMessage(message));
    }
    try {
      // On success the result holds one entry, messageData, with the translated success text.
      if(EchoQuery.query(config, 10000)) {
        Map<String, String> result = new HashMap<>(1);
        result.put("messageData", Language.translate("dicom.echo.success", "Echo Succeeded"));
        return result;
      }
    } catch(Exception ex) {
      LOG.error("Failed echo:{}", data, ex);
      message = ex.getMessage();
    }
    // Reached after a false echo result or a caught exception; the message is translated through
    // WorklistService before throwing.
    throw new EchoException(WorklistService.translateCommonMessage(message));
  }
}
