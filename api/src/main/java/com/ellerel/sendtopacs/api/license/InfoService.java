/*
 * Static facade over one lazily created LicenseService shared by the whole application. getLicense
 * builds it on first use from StationConfiguration and registers Changes as its change callback;
 * every other method except closeLicense goes through getLicense. about copies the license info
 * into an InfoData and adds fixed product names and versions. registerLicense parses a JSON
 * activation body, copies registerTo into the end user's name and activates. The connect,
 * disconnect and isConnected methods pass client ids straight to the service.
 */
package com.ellerel.sendtopacs.api.license;

import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.LicenseService;
import com.ellerel.license.service.type.LicenseInfoData;
import com.ellerel.sendtopacs.api.license.types.ActivationData;
import com.ellerel.sendtopacs.api.license.types.InfoData;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides License Info & Actions
 */
public final class InfoService {
    private static final Logger LOG = LoggerFactory.getLogger(InfoService.class);
    /**
     * Assigned only inside the synchronized getLicense; closeLicense and disconnectLicense read
     * the field directly rather than through getLicense.
     */
    private static LicenseService licService;

    private InfoService() {
    }

    public static void loadLicense() {
        // Called to create the service and load the license early; the returned instance is
        // discarded.
        getLicense();
    }

    /**
     * return license info
     *
     * @return License info data
     */
    public static InfoData about() {
        // The license info is fetched again on every call, and a new InfoData is built each time,
        // so callers never share one result.
        LicenseInfoData licData = getLicense().getInfo();
        InfoData licInfo = new InfoData();
        licInfo.setEndUser(licData.getEndUser());
        licInfo.setDistributor(licData.getDistributor());
        licInfo.setConnected(licData.getConnected());
        licInfo.setDocker(licData.isDocker());
        licInfo.setMaxConnection(licData.getMaxConnection());
        licInfo.setMaxConnectionName(licData.getMaxConnectionName());
        licInfo.setDemo(licData.isDemo());
        licInfo.setValidTo(licData.getValidTo());
        licInfo.setUpdateTo(licData.getUpdateTo());
        licInfo.setSerial(licData.getSerial());
        licInfo.setReleaseDate(licData.getReleaseDate());
        // These four strings are fixed here, not read from the license; the function name and
        // version repeat what StationConfiguration reports, so change both places together.
        licInfo.setSoftware("MedDream");
        licInfo.setVersion("7.7.0");
        licInfo.setFunctionSoftware("SendToPACS");
        licInfo.setFunctionVersion("2.0.0");
        licInfo.setOnline(licData.isOnline());
        licInfo.setRebranded(licData.isRebranded());
        licInfo.setUsedAsModule(licData.isUsedAsModule());
        licInfo.setReleaseDate(licData.getReleaseDate());
        licInfo.setModuleNames(licData.getModuleNames());
        List<String> names=new ArrayList<>();
        List<BaseModuleData> modules = licData.getModules();
        // With no modules, setModules is skipped and InfoData keeps its default empty list; with
        // modules named A and B the result is ["A", "B"] in license order.
        if (!modules.isEmpty()){
            for (BaseModuleData item : modules) {
                names.add(item.getName());
            }
            licInfo.setModules(names);
        }
        LOG.debug("About:{}", licInfo);
        return licInfo;
    }

    /**
     * Get current license instance for app
     *
     * @return Current license service
     */
    public static synchronized LicenseService getLicense() {
        // The check runs under the class lock, so concurrent first calls create only one service,
        // and the callback is set before any caller receives it.
        if (licService == null) {
            licService = new LicenseService(new StationConfiguration());
            licService.setChangeCallback(new Changes());
        }
        return licService;
    }

    /**
     * Activate new license
     *
     * @param jsonString New license data
     * @return Message about activation result
     */
    public static Map<String, Object> registerLicense(String jsonString) {
        LOG.info("Register license for:{}", jsonString);
        // If parsing yields null, nullBadJsonFormat throws a StationException with the translated
        // "Bad json format" message before any field is touched.
        ActivationData activationData = ObjectUtils.parseJson(jsonString, ActivationData.class);
        CommonValidator.nullBadJsonFormat(activationData);
        // The name given in registerTo becomes the end user's name, replacing whatever endUser
        // name the JSON carried.
        activationData.getEndUser().setName(activationData.getRegisterTo());
        activationData.setSerial(activationData.getSerial());
        LOG.info("Register license for station");
        getLicense().activateLicense(activationData);
        // The success map is built only after activateLicense returns; it holds one "message" key
        // with translated text, or the default English text.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("message", Language.translate("license.success", "License updated successfully"));
        LOG.debug("Activated:{}", result);
        return result;
    }

    /**
     * Check if app is demo version
     */
    public static boolean isDemo() {
        return getLicense().isDemo();
    }

    /**
     * Close license service if it was created
     */
    public static void closeLicense() {
        // Closes only a service that already exists; licService is not cleared, so a later
        // getLicense returns the same closed instance.
        if (licService != null) {
            licService.close();
        }
    }

    /**
     * Connect new client to License.
     *
     * @param clientId of software request to connect
     * @return Connected client id
     */

    public static String connectLicense(String clientId) {
        // Returns the same id it was given, after the license service accepts the connection.
        getLicense().connect(clientId);
        LOG.debug("Connected:{}", clientId);
        return clientId;
    }

    /**
     * disconnect
     *
     * @param id to disconnect
     */
    public static void disconnectLicense(String id) {
        // isConnected goes through getLicense, so licService is non-null by the time disconnect
        // runs; unknown ids are silently ignored.
        if (isConnected(id)) {
            licService.disconnect(id);
        }
    }

    /**
     * is id connected
     *
     * @param id to check
     * @return is connected
     */
    public static boolean isConnected(String id) {
        return getLicense().isConnected(id);
    }

    /**
     * is there any id connected to license
     *
     * @return is any connected
     */
    public static boolean isConnected() {
        // True when at least one client is connected; a count of 0 gives false.
        return getLicense().getConnected() > 0;
    }
}
