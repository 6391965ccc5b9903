/*
 * Reads, decodes and validates a license file, falling back to demo license data when validation
 * fails and demo use is permitted, and exposes the resulting license data and module settings. A
 * constructor runs load, which checks the configuration and sets up the decoder and module config.
 * loadLicenseData then reads the file (writing a demo XML first if none exists), decodes it
 * through parse, copies host, product ID and lock flag into licBasic, and validates. The flags
 * loadedLicense and allowDemoLicense are reset at each load and checked later by
 * reviewAllowToConnect, so a load must come first.
 */
package com.ellerel.license.service;

import com.ellerel.license.LicenseDecoder;
import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.LicenseModules;
import com.ellerel.license.pc.MyPCData;
import com.ellerel.license.pc.types.Virtual;
import com.ellerel.license.service.type.DistributorData;
import com.ellerel.license.service.type.EndUserData;
import com.ellerel.license.service.type.LicConfigData;
import com.ellerel.license.service.type.LicenseBasicData;
import com.ellerel.license.service.type.LicenseChanges;
import com.ellerel.license.service.type.LicenseData;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.DateTimeUtils;
import com.ellerel.license.util.FileUtils;
import com.ellerel.license.util.SerialUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHandler {
    private static final Logger log = LoggerFactory.getLogger(LicenseHandler.class);
    public static final String API_VERSION = "1.1";
    public static final String LIC_URL = "https://lic.ellerel.com";
    private static final String FAILED_TO_LOAD_LICENSE = "Failed to load license";
    private static final String FAILED_TO_PARSE_LICENSE_XML = "Failed to parse license xml";
    /**
     * Holds the software identity taken from the configuration, plus the host, product ID and lock
     * flag copied from the most recently loaded license data.
     */
    private final LicenseBasicData licBasic = new LicenseBasicData();
    private Path licPath;
    /**
     * Becomes true once license data has been assigned or demo data set, even if validation later
     * fails; reviewAllowToConnect rejects while it is false.
     */
    private boolean loadedLicense;
    /**
     * Decides whether a validation failure falls back to demo data. Validation sets it for demo
     * licenses, and for other licenses once the hash and software checks pass.
     */
    private boolean allowDemoLicense;
    /**
     * Set only after the serial, connection-count and online checks pass; setDemo keeps the
     * rebranded flag only while this is true.
     */
    private boolean allowExpiredInfo;
    private LicenseDecoder licenseDecoder;
    private LicenseData licenseData;
    private final LicenseModules modules = new LicenseModules();

    public LicenseHandler(LicConfigData licConfigData) {
        load(licConfigData, null);
    }

    public LicenseHandler(LicConfigData licConfigData, LicenseChanges changeCallback) {
        load(licConfigData, changeCallback);
    }

    /**
     * Creates an empty LicenseData under the instance lock when none exists, so callers get a
     * non-null object even before any load.
     */
    public LicenseData getData() {
        synchronized(this) {
            if (this.licenseData == null) {
                this.licenseData = new LicenseData();
            }

            return this.licenseData;
        }
    }

    public LicenseBasicData getLicBasic() {
        return this.licBasic;
    }

    public LicenseModules getModules() {
        return this.modules;
    }

    public void setAllowDemoLicense(boolean allowDemoLicense) {
        this.allowDemoLicense = allowDemoLicense;
    }

    private void resetAllow() {
        this.allowDemoLicense = false;
        this.allowExpiredInfo = false;
    }

    public boolean isAllowDemoLicense() {
        return this.allowDemoLicense;
    }

    public boolean isAllowExpiredInfo() {
        return this.allowExpiredInfo;
    }

    public Path getLicPath() {
        return this.licPath;
    }

    public void setChangeCallback(LicenseChanges changeCallback) {
        this.modules.setChangeCallback(changeCallback);
    }

    /**
     * Throws instead of returning an empty host, so an empty license host can never be accepted as
     * a match.
     */
    private static String getHost() {
        String host = MyPCData.getHost();
        if (host.isEmpty()) {
            log.error("Fails to get host name");
            throw new LicenseException("Fails to get PC identifiers");
        } else {
            return host;
        }
    }

    private static String getPid() {
        String pid = MyPCData.getPid();
        if (pid.isEmpty()) {
            log.error("Fails to generate product ID");
            throw new LicenseException("Fails to get PC identifiers");
        } else {
            return pid;
        }
    }

    /**
     * Example: a maximum of 65535 or 70000 gives true, and 1000 gives false.
     */
    public boolean isUnlimitedMaxConnections() {
        return this.getData().getMaxConnection() >= 65535;
    }

    /**
     * Example: software "abc" with instance "2" yields "MD1abc2".
     */
    public String getInstanceName() {
        return "MD1" + this.licBasic.getSoftware() + this.getData().getInstance();
    }

    /**
     * Checks run in order: null config, empty path, software, version, then release date. The
     * decoder and module config are set up only after every check passes. The server URL gets its
     * default only when the configured one is empty.
     */
    private void load(LicConfigData licConfigData, LicenseChanges changeCallback) {
        if (licConfigData == null) {
            throw new LicenseException("Invalid licensing configuration");
        } else {
            this.licPath = licConfigData.getLicFilePath();
            // Clears the previous host, product ID and lock values before the new configuration is
            // applied.
            this.licBasic.clearPidHostLock();
            this.licBasic.setSoftware(CommonUtils.getString(licConfigData.getSoftware()));
            this.licBasic.setVersion(CommonUtils.getString(licConfigData.getVersion()));
            this.licBasic.setReleaseDate(CommonUtils.getString(licConfigData.getReleaseDate()));
            this.licBasic.setUrl(CommonUtils.getString(licConfigData.getLicServerUrl()));
            if (FileUtils.isEmpty(this.licPath)) {
                throw new LicenseException("Empty license file path");
            } else if (this.licBasic.getSoftware().isEmpty()) {
                throw new LicenseException("Empty software name");
            } else if (this.licBasic.getVersion().isEmpty()) {
                throw new LicenseException("Empty software version");
            } else if (this.licBasic.getReleaseDate().isEmpty()) {
                throw new LicenseException("Empty software release date");
            } else {
                if (this.licBasic.getUrl().isEmpty()) {
                    this.licBasic.setUrl("https://lic.ellerel.com");
                }

                this.licenseDecoder = new LicenseDecoder(licConfigData.getDecoderConfig());
                this.modules.setConfig(licConfigData.getModuleConfig());
                this.setChangeCallback(changeCallback);
            }
        }
    }

    /**
     * With null data the host, product ID and lock fields stay cleared rather than keeping old
     * values.
     */
    private void setSmallParsedData(LicenseData data) {
        this.licBasic.clearPidHostLock();
        if (data != null) {
            this.licBasic.setHost(data.getHost());
            this.licBasic.setProductID(data.getProductID());
            this.licBasic.setLockSerial(data.isLockSerial());
        }

    }

    /**
     * Runs file read, then parse, then load and validate, in that order; a failure at any step
     * throws and skips the later ones.
     */
    public void loadLicenseData() {
        this.loadedLicense = false;
        this.resetAllow();
        this.loadLicenseData(this.parse(this.loadLicenseFileData()));
    }

    private String loadLicenseFileData() {
        this.resetAllow();
        // When the file is missing, a demo file is written first so the read below has something
        // to read; if writing fails, generateDemoLicense throws.
        if (!FileUtils.pathExist(this.licPath)) {
            log.info("License file not found: {} - create DEMO license", this.licPath);
            this.generateDemoLicense();
        }

        try {
            // Lines are joined with no separator, so line breaks in the file are dropped before
            // decoding.
            String xmlData = String.join("", Files.readAllLines(this.licPath, StandardCharsets.UTF_8));
            return xmlData;
        } catch (IOException e) {
            log.error("Failed to read license file:{}", this.licPath, e);
            throw new LicenseException("Failed to load license");
        }
    }

    private LicenseData parse(String xmlData) {
        xmlData = CommonUtils.getString(xmlData);
        // The limit counts characters, not bytes: at most 1048576 characters are accepted.
        long size = (long)xmlData.length();
        // reject oversized input before decoding
        if (size > 1048576L) {
            log.error("Not normal license public data size:{}", size);
            throw new LicenseException("Failed to parse license xml");
        } else {
            Map<String, Object> publicData;
            // Any decoder exception, including the one thrown for an empty result, is rethrown as
            // the same parse-failure LicenseException with its cause.
            try {
                publicData = this.licenseDecoder.decode(xmlData);
                if (publicData.isEmpty()) {
                    log.error("Failed to read license xml");
                    throw new LicenseException("Failed to parse license xml");
                }
            } catch (Exception e) {
                throw new LicenseException("Failed to parse license xml", e);
            }

            LicenseData licData = new LicenseData();
            // The "data" entry is removed before hashing, so the computed hash covers only the
            // remaining public entries; validateLicenseData compares it with the stored public
            // data hash. Without an "l" entry the data stays unmounted.
            if (publicData.containsKey("data")) {
                Map<String, Object> privateXmlData = (Map)publicData.get("data");
                publicData.remove("data");
                if (privateXmlData.containsKey("l")) {
                    licData.mount((Map<String, Object>)privateXmlData.get("l"));
                    licData.setCalcPublicDataHash(CommonUtils.getValuesHashCode(publicData));
                }
            }

            // Distributor and end-user sections are optional and are left unset when absent.
            if (publicData.containsKey("distributor")) {
                licData.setDistributor(CommonUtils.mapData(publicData.get("distributor"), DistributorData.class));
            }

            if (publicData.containsKey("endUser")) {
                licData.setEndUser(CommonUtils.mapData(publicData.get("endUser"), EndUserData.class));
            }

            return licData;
        }
    }

    /**
     * The demo XML holds only software, optional host and product ID; the host is omitted for
     * software matched by sendToPACSSoftware, which mirrors validatePidHost skipping the host
     * check for that software.
     */
    private void generateDemoLicense() {
        String endLine = System.lineSeparator();
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append(endLine);
        xml.append("<license>");
        xml.append(endLine);
        xml.append("  <software>");
        xml.append(this.licBasic.getSoftware());
        xml.append("</software>");
        if (!sendToPACSSoftware(this.licBasic.getSoftware())) {
            xml.append(endLine);
            xml.append("  <host>");
            // getHost and getPid run before the file is opened and sit outside the try below, so
            // their LicenseException is not rewrapped.
            xml.append(getHost());
            xml.append("</host>");
        }

        xml.append(endLine);
        xml.append("  <productID>");
        xml.append(getPid());
        xml.append("</productID>");
        xml.append(endLine);
        xml.append("</license>");
        xml.append(endLine);
        log.debug("Generated DEMO data:{}", xml);

        try {
            // The default options create or truncate the file; the finally block closes the writer
            // and attaches any close failure to the primary exception as suppressed.
            BufferedWriter writer = Files.newBufferedWriter(this.licPath, StandardCharsets.UTF_8);
            Throwable primary = null;

            try {
                writer.write(xml.toString());
            } catch (Throwable thrown) {
                primary = thrown;
                throw thrown;
            } finally {
                if (writer != null) {
                    if (primary != null) {
                        try {
                            writer.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        writer.close();
                    }
                }

            }

        } catch (Exception e) {
            log.error("Failed to save DEMO license to {}", this.licPath, e);
            throw new LicenseException("Failed to generate DEMO license");
        }
    }

    /**
     * Overwrites the license file with the given XML; any failure is logged with that XML and
     * rethrown as a LicenseException wrapping the cause.
     */
    private synchronized void saveLicenseData(String xmlData) {
        try {
            BufferedWriter writer = Files.newBufferedWriter(this.licPath, StandardCharsets.UTF_8);
            Throwable primary = null;

            try {
                writer.write(xmlData);
                log.info("License save:{}", this.licPath);
            } catch (Throwable thrown) {
                primary = thrown;
                throw thrown;
            } finally {
                if (writer != null) {
                    if (primary != null) {
                        try {
                            writer.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        writer.close();
                    }
                }

            }

        } catch (Exception e) {
            log.error("Failed to save license:{}, path:{}", xmlData, this.licPath);
            throw new LicenseException(e);
        }
    }

    /**
     * loadedLicense is set before validation, so after a failure reviewAllowToConnect depends only
     * on allowDemoLicense. Null data gets through setSmallParsedData and then fails validation
     * with "Empty license data".
     */
    public void loadLicenseData(LicenseData data) {
        this.resetAllow();

        try {
            this.licenseData = data;
            this.setSmallParsedData(this.licenseData);
            this.loadedLicense = true;
            this.validateLicenseData(this.licenseData);
            // Demo licenses get demo defaults; other licenses have their module list parsed into
            // modules.
            if (this.licenseData.isDemo()) {
                this.setDemo();
            } else {
                this.modules.parse(this.licenseData.getModules());
            }

        } catch (Exception e) {
            // Demo data replaces the loaded data only if validation had already permitted demo use
            // before failing.
            if (this.allowDemoLicense) {
                this.setDemo();
            }

            throw e;
        }
    }

    /**
     * Parsing first keeps malformed XML from being written. Saving comes before loading, so XML
     * that parses but fails validation is still on disk. On failure the error is sent with the
     * parsed data, which is null if parsing failed.
     */
    public synchronized void updateLicenseData(String xmlData) {
        LicenseData data = null;

        try {
            data = this.parse(xmlData);
            this.saveLicenseData(xmlData);
            this.loadLicenseData(data);
        } catch (Exception e) {
            LicenseRequest.sendErrorMessage(e.getMessage(), data, this.getLicBasic());
            throw e;
        }
    }

    /**
     * Revalidates the license data already held, with the same demo fallback as a load.
     */
    public void validateLicenseData() {
        this.resetAllow();

        try {
            this.validateLicenseData(this.licenseData);
        } catch (Exception e) {
            if (this.allowDemoLicense) {
                this.setDemo();
            }

            throw e;
        }
    }

    /**
     * Checks run in order: null data, demo flag, public data hash, software name, then the
     * remaining checks in validateAllowsDemo.
     */
    public void validateLicenseData(LicenseData licData) {
        if (licData == null) {
            log.error("Empty license data");
            throw new LicenseException("Empty license data");
        } else if (licData.isDemo()) {
            // Both flags are set before the old-version check, so even when it throws, the caller
            // falls back to demo data.
            this.loadedLicense = true;
            this.allowDemoLicense = true;
            validateDetectOldVersion(licData, this.licBasic.getSoftware());
        } else if (!licData.getCalcPublicDataHash().equals(licData.getPublicDataHash())) {
            log.error("Invalid license public data xml(modified public data)");
            throw new LicenseException("Invalid license public data xml - please ensure, that license xml was not changed");
        } else if (!this.licBasic.getSoftware().equalsIgnoreCase(licData.getSoftware())) {
            log.error("Invalid license software:{}", licData.getSoftware());
            throw new LicenseException("Invalid license software");
        } else {
            this.validateAllowsDemo(licData);
            log.info("License valid");
        }
    }

    private void validateAllowsDemo(LicenseData licData) {
        // Set before any check below, so every later failure still permits demo fallback.
        this.allowDemoLicense = true;
        // A license without the docker flag is rejected when this machine is detected as a Docker
        // environment.
        if (!licData.isDocker() && MyPCData.VIRTUAL_MACHINE == Virtual.DOCKER) {
            log.error("License do not allow docker virtual environment");
            throw new LicenseException("License do not allow docker virtual environment");
        } else {
            validatePidHost(licData);
            if (!validSerial(licData.getSoftware(), licData.getSerial())) {
                log.error("Invalid license serial:{}", licData.getSerial());
                throw new LicenseException("Invalid license serial: " + licData.getSerial());
            } else if (licData.getMaxConnection() < 1) {
                log.error("Invalid license connection count: {}", licData.getMaxConnection());
                throw new LicenseException("Invalid license connection count");
            } else {
                // Online licenses need an update interval of at least 1; an expired online date is
                // only logged here.
                if (licData.isOnline()) {
                    if (licData.getOnlineUpdate() < 1) {
                        log.error("Invalid license online update data: {}", licData.getOnlineUpdate());
                        throw new LicenseException("Invalid license online update data");
                    }

                    if (DateTimeUtils.dateTimeIsOlderThanNow(licData.getOnlineExpire())) {
                        log.warn("License online expired:{}", licData.getOnlineExpire());
                    }
                }

                // Set before the date checks, so a license that fails only on dates keeps its
                // rebranded flag in setDemo.
                this.allowExpiredInfo = true;
                // Rejects when the software release date is after the license's update limit, then
                // when the validity date has passed.
                if (DateTimeUtils.date1IsAfterDate2(this.licBasic.getReleaseDate(), licData.getUpdateTo())) {
                    log.error("License is for older software version until: {}, this version release date is {}", licData.getUpdateTo(), this.licBasic.getReleaseDate());
                    throw new LicenseException("Please update your license to use newest version of software");
                } else if (DateTimeUtils.dateIsOlderThanNow(licData.getValidTo())) {
                    log.error("License expired:{}", licData.getValidTo());
                    throw new LicenseException("License expired");
                }
            }
        }
    }

    /**
     * A license marked demo that carries a non-empty valid serial for this same software is
     * rejected as an older license format.
     */
    private static void validateDetectOldVersion(LicenseData licData, String software) {
        if (!licData.getSerial().isEmpty() && validSerial(licData.getSoftware(), licData.getSerial()) && software.equalsIgnoreCase(licData.getSoftware())) {
            log.error("Old license version - requires update");
            throw new LicenseException("Detected old license version, please update your license");
        }
    }

    /**
     * Skipped when the license is lock-serial. Otherwise the product ID must match this machine's,
     * and the host must match too unless the software is matched by sendToPACSSoftware.
     */
    private static void validatePidHost(LicenseData licData) {
        if (!licData.isLockSerial()) {
            String host = licData.getHost();
            String pid = licData.getProductID();
            String nowPid = getPid();
            String nowHost = getHost();
            boolean invalid = pid.isEmpty() || !pid.equals(nowPid);
            if (!invalid && !sendToPACSSoftware(licData.getSoftware())) {
                invalid = host.isEmpty() || !host.equals(nowHost);
            }

            if (invalid) {
                log.error("Invalid license PC data current host:{}, pid:{}, license host:{}, pid:{}, ", new Object[]{nowHost, nowPid, host, pid});
                throw new LicenseException("Invalid license PC data host:" + host + ", pid:" + pid);
            }
        }

    }

    /**
     * Reads the field directly, so license data must have been loaded or demo data set first. It
     * returns 0 for demo or offline licenses and once the online expiry has passed, and otherwise
     * the update interval.
     */
    public int getOnlineRepeat() {
        if (!this.licenseData.isDemo() && this.licenseData.isOnline()) {
            return DateTimeUtils.dateTimeIsOlderThanNow(this.licenseData.getOnlineExpire()) ? 0 : this.licenseData.getOnlineUpdate();
        } else {
            return 0;
        }
    }

    /**
     * Compares against lowercase names only; validSerial lowercases the software name before
     * calling this.
     */
    private static boolean optomedSoftware(String software) {
        return "pictorworkstationpro".equals(software) || "optomedworkstation".equals(software) || "optomedworkstationchina".equals(software) || "optomedworkstationchinacloud".equals(software);
    }

    public static boolean sendToPACSSoftware(String software) {
        return "SendToPACS".equals(software);
    }

    /**
     * Example: a camera-format serial with one of the names listed in optomedSoftware is checked
     * by validSerialCamera; any other combination goes to validSerial. Lowercasing uses the
     * default locale.
     */
    public static boolean validSerial(String software, String serial) {
        software = software.toLowerCase(Locale.getDefault());
        return optomedSoftware(software) && SerialUtils.isCameraSerial(serial) ? SerialUtils.validSerialCamera(serial) : SerialUtils.validSerial(serial);
    }

    /**
     * Throws unless a load has run and demo use is permitted, so it passes for both valid and
     * demo-fallback licenses.
     */
    public void reviewAllowToConnect() {
        if (!this.loadedLicense) {
            log.error("License was not loaded properly");
            throw new LicenseException("License was not loaded properly - please see last error");
        } else if (!this.allowDemoLicense) {
            log.error("License was not loaded properly - do not allow DEMO");
            throw new LicenseException("License is not valid to be used even for DEMO - please see last error");
        }
    }

    /**
     * Reuses the loaded data object when a load set it, which keeps fields not reset here, such as
     * host and product ID; otherwise it starts from a new LicenseData. Demo limits are one
     * connection and an online update interval of 1.
     */
    private void setDemo() {
        log.info("Set DEMO data");
        this.allowDemoLicense = true;
        if (this.licenseData == null || !this.loadedLicense) {
            this.licenseData = new LicenseData();
        }

        this.loadedLicense = true;
        this.licenseData.setDistributor(null);
        this.licenseData.setEndUser(null);
        this.licenseData.setLockSerial(0);
        this.licenseData.setSerial("");
        this.licenseData.setUpdateTo("");
        this.licenseData.setValidTo("");
        this.licenseData.setPublicDataHash("");
        this.licenseData.setOnline(0);
        this.licenseData.setOnlineExpire("");
        this.licenseData.setOnlineUpdate(1);
        this.licenseData.setMaxConnection(1);
        this.licenseData.setDocker(0);
        if (!this.allowExpiredInfo) {
            this.licenseData.setRebranded(0);
        }

        this.licenseData.setUsedAsModule(0);
        this.licenseData.setInstance("");
        this.licenseData.setLockSerial(0);
        this.licenseData.setSoftware(this.licBasic.getSoftware());
        // Module settings return to their defaults, which replaces any modules parsed from the
        // license.
        this.modules.setDefault();
    }
}
