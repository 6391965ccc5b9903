/*
 * Keeps a station's settings in memory, loaded from a JSON file in the private settings directory
 * on first use and written back in full after every change. Getters go through getSettings, which
 * loads the file when nothing is held yet. Setters parse JSON, validate it, then either replace a
 * section (station, PACS devices, worklist devices, watchers) or merge one entry by id, and then
 * save. privateConfigData must be set before the first load or path lookup. Watcher changes and
 * full replacement then call the optional SettingsUpdater after saving.
 */
package com.ellerel.sendtopacs.api.settings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ellerel.dicom.factory.VRs;
import com.ellerel.dicom.module.SOPCommonModule;
import com.ellerel.sendtopacs.api.exception.SettingsException;
import com.ellerel.sendtopacs.api.settings.types.BaseDeviceData;
import com.ellerel.sendtopacs.api.settings.types.CharsetItem;
import com.ellerel.sendtopacs.api.settings.types.PacsDeviceData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.sendtopacs.api.settings.types.SOPClassData;
import com.ellerel.sendtopacs.api.settings.types.StationData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.settings.types.VideoTsData;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.sendtopacs.api.settings.types.WorklistDeviceData;
import com.ellerel.utils.Common;
import com.ellerel.utils.Language;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StationSettings {

    private static final Logger LOG = LoggerFactory.getLogger(StationSettings.class);

    /**
     * Null until the first load; clear() nulls it again so that the next getSettings rereads the
     * file.
     */
    private StationSettingsData settingsData;
    /**
     * Resolved once by getSettingsPath and cached; clear() and reLoadSettingsData() reset it so it
     * is resolved again.
     */
    private Path settingsPath;
    /**
     * Optional callback; every call site checks it for null, so leaving it unset only skips the
     * notification.
     */
    private SettingsUpdater settingsUpdater;
    /**
     * Must be set before getSettingsPath runs, because that method calls getSettingsDir() on it.
     */
    private PrivateConfigData privateConfigData;

    public PrivateConfigData getPrivateConfigData() {
        return privateConfigData;
    }

    public void setPrivateConfigData(PrivateConfigData privateConfigData) {
        this.privateConfigData = privateConfigData;
    }

    public StationSettings() {
    }


    ///////////////////////////////////////////////////////////////////////
    /// Public methods

    /**
     * Interface to set on update settings function
     * @param settingsUpdater Settings Updater
     */
    public void setSettingsUpdater(SettingsUpdater settingsUpdater) {
        this.settingsUpdater = settingsUpdater;
    }

    /**
     * Clear settings in RAM
     */
    public void clear() {
        // Dropping the path as well means the next load re-resolves it, which may copy the public
        // settings file again.
        settingsPath = null;
        settingsData = null;
    }

    /**
     * Reload Settings Data.
     */
    public void reLoadSettingsData() {
        // The path is reset first so loadSettingsData resolves it again; settingsData is replaced
        // even if it was already loaded.
        settingsPath = null;
        loadSettingsData();
    }

    /**
     * Settings Data
     * @return Current settings data
     */
    public StationSettingsData getSettings() {
        // Lazy load: a missing file gives an empty StationSettingsData rather than null.
        if (settingsData == null) {
            loadSettingsData();
        }
        return settingsData;
    }

    /**
     * Save Current Settings
     */
    public void saveSettings() {
        // Serialises the whole settingsData, not just the changed section. getSettingsPath() runs
        // before the message is built, so settingsPath is filled when the exception text uses it.
        if (!ObjectUtils.writeJson(getSettingsPath(), ObjectUtils.objectCleanToMap(settingsData, true, false))) {
            throw new SettingsException(Language.translate("settings.failsToWriteStationSetting", "Fails to write station settings:%s", settingsPath));
        }
    }


    ///////////////////////////////////////////////////////////////////////
    /// General Settings

    /**
     * The General Settings
     * @return General Settings
     */
    public StationData getStationSettings() {
        // Normalises the stored SOP class default flags on every read, so the returned object
        // reflects that change in the held settings.
        StationData item = getSettings().getStation();
        updateSopClass(item);
        LOG.debug("Get station settings:{}", item);
        return item;
    }

    /**
     * Set General settings
     * @param jsonString JSON String
     */
    public void setStationSettings(String jsonString) {
        LOG.debug("Set general settings:{}", jsonString);
        // The parsed object is passed to CommonValidator.nullBadJsonFormat before the typed
        // overload validates and saves it.
        StationData data = ObjectUtils.parseJson(jsonString, StationData.class);
        CommonValidator.nullBadJsonFormat(data);
        setStationSettings(data);
    }

    /**
     * Save General settings
     * @param data Station settings data
     */
    public void setStationSettings(StationData data) {
        // Validation runs before the station is replaced and also rewrites the SOP class default
        // flags in data, so the saved copy holds the normalised flags.
        validateStationSettings(data);
        getSettings().setStation(data);
        LOG.debug("Save general settings:{}", data);
        saveSettings();
    }

    /**
     * The Video transfer syntax matching the given one
     * @param ts The transfer syntax
     * @return The Video transfer syntax or Default
     */
    public String getVideoTs(String ts) {
        // The first case-insensitive match returns the stored spelling. Without a match, the last
        // entry flagged defaultForAll wins, and the result is "" if none is flagged. Example: with
        // entries A (default) and B, "b" returns "B" and "C" returns "A".
        String defaultTs = "";
        for (VideoTsData item : ConfigConstants.VIDEO_TS) {
            if (item.getTransferSyntax().equalsIgnoreCase(ts)) {
                return item.getTransferSyntax();
            } if (item.isDefaultForAll()) {
                defaultTs = item.getTransferSyntax();
            }
        }
        return defaultTs;
    }

    /**
     * The SOP Class UID by file extension
     * @param ext The File extension
     * @return The Sop Class UID or Default
     */
    public String getSopClass(String ext) {
        // Reads the stored list without calling updateSopClass. The order is: an extension match,
        // ignoring case, then the last entry flagged default, then the first built-in SOP class in
        // ConfigConstants.SOP_CLASS.
        List<SOPClassData> items = getSettings().getStation().getSopClass();
        String defaultSopClass = "";
        for (SOPClassData item : items) {
            if (item.getFileExt().equalsIgnoreCase(ext)) {
                return item.getSopClass();
            } if (item.isDefaultForAll()) {
                defaultSopClass = item.getSopClass();
            }
        }
        if (Common.isEmpty(defaultSopClass)) {
            defaultSopClass = ConfigConstants.SOP_CLASS.get(0).getSopClass();
        }
        return defaultSopClass;
    }

    ///////////////////////////////////////////////////////////////////////
    /// Pacs Settings


    /**
     * The Device Settings
     * @return List of Device Settings
     */
    public List<PacsDeviceData> getPacsSettings() {
        List<PacsDeviceData> item = getSettings().getPacs();
        LOG.debug("Get pacs devices settings:{}", item);
        return item;
    }

    public void setPacsSettings(String jsonString) {
        LOG.debug("Set pacs device settings:{}", jsonString);
        PacsDeviceData data = ObjectUtils.parseJson(jsonString, PacsDeviceData.class);
        CommonValidator.nullBadJsonFormat(data);
        setPacsSettings(data);
    }

    public void setPacsSettingsAll(String jsonString) {
        LOG.debug("Set all pacs device settings:{}", jsonString);
        // The anonymous TypeReference subclass keeps the List<PacsDeviceData> element type
        // available to Jackson at runtime.
        TypeReference<List<PacsDeviceData>> refList = new TypeReference<>() {};
        List<PacsDeviceData> data = ObjectUtils.parseJson(jsonString, refList);
        CommonValidator.nullBadJsonFormat(data);
        // An empty list clears the held list in place and skips validation. Otherwise every device
        // is validated before the list is swapped, so one bad entry leaves the held settings
        // unchanged.
        if (data.isEmpty()) {
            getSettings().getPacs().clear();
        } else {
            validateDevice(data);
            getSettings().setPacs(data);
        }
        LOG.debug("Save all pacs device settings:{}", data);
        saveSettings();
    }

    /**
     * Upsert by id, ignoring case. Only the first device with a matching id is updated: it gets
     * decompress and the base fields but keeps its own id. Without a match the new object is
     * appended.
     */
    public void setPacsSettings(PacsDeviceData data) {
        validateDevice(data);
        boolean updated = false;
        List<PacsDeviceData> devices = getSettings().getPacs();
        for (PacsDeviceData device : devices) {
            if (device.getId().equalsIgnoreCase(data.getId())) {
                device.setDecompress(data.isDecompress());
                setDeviceData(device, data);
                updated = true;
                break;
            }
        }
        if (!updated) {
            devices.add(data);
        }
        LOG.debug("Save pacs device settings:{}", data);
        saveSettings();
    }

    /**
     * Returns the first device whose id matches ignoring case; a missing id throws instead of
     * returning null.
     */
    public PacsDeviceData getPacsDevice(String id) {
        PacsDeviceData deviceData = getSettings().getPacs().stream().filter(item ->
                item.getId().equalsIgnoreCase(id)
        ).findFirst().orElse(null);
        if (deviceData == null) {
            LOG.error("Pacs device not found:{}", id);
            throw new SettingsException(Language.translate("settings.invalidModality", "Pacs device not found:%s", id));
        } else {
            LOG.debug("Found device:{}", deviceData);
        }
        return deviceData;
    }

    ///////////////////////////////////////////////////////////////////////
    /// Worklist Settings

    public WorklistDeviceData getWorklistDevice(String id) {
        // Same lookup as getPacsDevice, over the worklist devices; the log line and message key
        // are shared with that method.
        WorklistDeviceData deviceData = getSettings().getWorklist().stream().filter(item ->
                item.getId().equalsIgnoreCase(id)
        ).findFirst().orElse(null);
        if (deviceData == null) {
            LOG.error("Pacs device not found:{}", id);
            throw new SettingsException(Language.translate("settings.invalidModality", "Pacs device not found:%s", id));
        }
        return deviceData;
    }


    /**
     * The Device Settings
     * @return List of Device Settings
     */
    public List<WorklistDeviceData> getWorklistSettings() {
        List<WorklistDeviceData> item = getSettings().getWorklist();
        LOG.debug("Get worklist settings:{}", item);
        return item;
    }

    public void setWorklistSettings(String jsonString) {
        LOG.debug("Set worklist device settings:{}", jsonString);
        WorklistDeviceData data = ObjectUtils.parseJson(jsonString, WorklistDeviceData.class);
        CommonValidator.nullBadJsonFormat(data);
        setWorklistSettings(data);
    }

    public void setWorklistSettingsAll(String jsonString) {
        LOG.debug("Set all worklist device settings:{}", jsonString);
        // Same replace-or-clear flow as setPacsSettingsAll, but each entry goes through
        // validateWorklist, which may also rewrite its root model and model level.
        TypeReference<List<WorklistDeviceData>> refList = new TypeReference<>() {};
        List<WorklistDeviceData> data = ObjectUtils.parseJson(jsonString, refList);
        CommonValidator.nullBadJsonFormat(data);
        if (data.isEmpty()) {
            getSettings().getWorklist().clear();
        } else {
            validateWorklist(data);
            getSettings().setWorklist(data);
        }
        LOG.debug("Save all worklist device settings:{}", data);
        saveSettings();
    }

    /**
     * validateWorklist may rewrite rootModel and modelLevel on data. A merge into an existing
     * device copies only modality, scheduled AET and the base fields, so an existing entry keeps
     * its old root model and level; only appended entries carry the normalised values.
     */
    public void setWorklistSettings(WorklistDeviceData data) {
        validateWorklist(data);
        boolean updated = false;
        List<WorklistDeviceData> devices = getSettings().getWorklist();
        for (WorklistDeviceData device : devices) {
            if (device.getId().equalsIgnoreCase(data.getId())) {
                device.setModality(data.getModality());
                device.setScheduledAet(data.getScheduledAet());
                setDeviceData(device, data);
                updated = true;
                break;
            }
        }
        if (!updated) {
            devices.add(data);
        }
        LOG.debug("Save worklist device settings:{}", data);
        saveSettings();
    }


    ///////////////////////////////////////////////////////////////////////
    /// Common device api

    /**
     * The available character sets
     * @return List of charset items
     */
    public static List<CharsetItem> getCharset() {
        // Builds a fresh list on each call, with the map value as the first constructor argument
        // and the key as the second; order follows the map's iteration order.
        List<CharsetItem> items = new ArrayList<>();
        for (Map.Entry<String, String> item : SOPCommonModule.CHARSET.entrySet()) {
            items.add(new CharsetItem(item.getValue(), item.getKey()));
        }
        LOG.debug("Get charset settings:{}", items);
        return items;
    }


    ///////////////////////////////////////////////////////////////////////
    /// Watcher api

    /**
     * The Watcher Settings
     * @return Watch directory settings
     */
    public List<WatcherData> getWatcherSettings() {
        List<WatcherData> item = getSettings().getWatcher();
        LOG.debug("Get watcher settings:{}", item);
        return item;
    }

    /**
     * The updater is called only after the save succeeds, so it sees the persisted watcher list.
     */
    public void setWatcherSettingsAll(String jsonString) {
        LOG.debug("Set all watcher directory settings:{}", jsonString);
        TypeReference<List<WatcherData>> refList = new TypeReference<>() {};
        List<WatcherData> data = ObjectUtils.parseJson(jsonString, refList);
        CommonValidator.nullBadJsonFormat(data);
        if (data.isEmpty()) {
            getSettings().getWatcher().clear();
        } else {
            validateWatcher(data);
            getSettings().setWatcher(data);
        }
        LOG.debug("Save all watcher settings:{}", data);
        saveSettings();
        if (settingsUpdater != null) {
            settingsUpdater.updateWatcher();
        }
    }


    public void setWatcherSettings(String jsonString) {
        LOG.debug("Set watcher directory settings:{}", jsonString);
        WatcherData data = ObjectUtils.parseJson(jsonString, WatcherData.class);
        CommonValidator.nullBadJsonFormat(data);
        setWatcherSettings(data);
    }

    /**
     * An empty directory acts as a delete: a matching entry is removed, and an unknown id with an
     * empty directory adds nothing. Either way the settings are still saved and the updater is
     * called.
     */
    public void setWatcherSettings(WatcherData data) {
        validateWatcher(data);
        boolean updated = false;
        List<WatcherData> monitors = getSettings().getWatcher();
        for (WatcherData monitor : monitors) {
            if (monitor.getId().equalsIgnoreCase(data.getId())) {
                monitor.setDirectory(data.getDirectory());
                updated = true;
                if (monitor.getDirectory().isEmpty()) {
                    // Removing during the for-each is survivable only because the loop breaks at
                    // once, before the iterator advances.
                    monitors.remove(monitor);
                }
                break;
            }
        }
        if (!updated && !data.getDirectory().isEmpty()) {
            monitors.add(data);
        }
        LOG.debug("Save watcher settings:{}", data);
        saveSettings();
        if (settingsUpdater != null) {
            settingsUpdater.updateWatcher();
        }
    }


    ///////////////////////////////////////////////////////////////////////
    /// Private methods

    /**
     * Set on settings updated functionality interface
     */
    public interface SettingsUpdater {
        /**
         * Called after watcher settings change or all settings are replaced; no other section
         * triggers it.
         */
        void updateWatcher();
    }

    /**
     * Load Settings Data.
     */
    public void loadSettingsData() {
        // A file that exists but cannot be parsed throws. A missing file yields empty settings in
        // memory that are not written until a setter saves them.
        if (PathUtils.pathExist(getSettingsPath())) {
            settingsData = ObjectUtils.readJson(getSettingsPath(), StationSettingsData.class);
            if (settingsData == null) {
                throw new SettingsException(Language.translate("settings.failsToReadStationSetting", "Fails to read station settings:%s", settingsPath));
            }
            updateSopClass(settingsData.getStation());
        } else {
            settingsData = new StationSettingsData();
        }
    }

    /**
     * Settings Data Path.
     * @return Path of settings data
     */
    public Path getSettingsPath() {
        // The public copy is used only when the private settings directory itself is absent. If
        // the directory exists without settings.json, nothing is copied and the load starts empty.
        if (settingsPath == null) {
            settingsPath = privateConfigData.getSettingsDir().resolve("settings.json");
            Path publicConfig = Config.getAppPublicDirectory().resolve("settings.json");
            // no private settings yet: start from the public copy
            if (!PathUtils.pathExist(privateConfigData.getSettingsDir()) && PathUtils.pathExist(publicConfig)) {
               PathUtils.copyPaths(publicConfig, settingsPath);
            }
            LOG.debug("Settings path:{}", settingsPath);
        }
        return settingsPath;
    }

    /**
     * Copies the base fields from data onto device. The id is not copied.
     */
    private void setDeviceData(BaseDeviceData device, BaseDeviceData data) {
        // Shared by the PACS and worklist upserts; type-specific fields are copied by the callers.
        device.setAddress(data.getAddress());
        device.setAet(data.getAet());
        device.setDescription(data.getDescription());
        device.setCharset(data.getCharset());
        device.setPort(data.getPort());
        device.setSelected(data.isSelected());
    }

    /**
     * Example: {jpg, default, X}, {*, default, Y}, {"", not default, Z}. The first loop clears
     * jpg's flag and picks Y; the last loop then flags every entry whose UID equals Y. A default
     * flag holds only on an entry whose extension is empty or "*", and a later one overrides an
     * earlier one.
     */
    private void updateSopClass(StationData data) {
        // update default Sop Class
        String defaultSopClass = "";
        for (SOPClassData item : data.getSopClass()) {
            if (item.isDefaultForAll()) {
                String ext = item.getFileExt();
                if (!ext.isEmpty() && !"*".equals(ext)) {
                    item.setDefaultForAll(false);
                } else {
                    defaultSopClass = item.getSopClass();
                }
            }
        }
        if (defaultSopClass.isEmpty()) {
            // With no default left, the first entry with an empty or "*" extension is chosen. An
            // empty list is replaced by a fixed-size list holding the first built-in entry.
            if (!data.getSopClass().isEmpty()) {
                defaultSopClass = data.getSopClass().stream().filter(item ->
                        (item.getFileExt().isEmpty() || "*".equals(item.getFileExt()))
                ).findFirst().map(SOPClassData::getSopClass).orElse("");
            } else {
                data.setSopClass(Arrays.asList(ConfigConstants.SOP_CLASS.get(0)));
            }
        }
        // This fallback UID may match no entry in the list, and then every flag ends up false.
        if (defaultSopClass.isEmpty()) {
            defaultSopClass = ConfigConstants.SOP_CLASS.get(0).getSopClass();
        }
        String selectedDefault = defaultSopClass;
        data.getSopClass().forEach(item -> item.setDefaultForAll(item.getSopClass().equals(selectedDefault)));
    }

    private void validateStationSettings(StationData data) {
        CommonValidator.validateAet(data.getAet());
        // Comma-separated modalities are each trimmed before validation, but a single value is
        // validated as given.
        if (data.getModality().contains(",")) {
            String[] modalities = data.getModality().split(",");
            for (String mod : modalities) {
                CommonValidator.validateModality(mod.trim());
            }
        } else {
            CommonValidator.validateModality(data.getModality());
        }
        for (SOPClassData item : data.getSopClass()) {
            CommonValidator.validateSOPClassData(item);
        }
        // Normalisation follows the per-item SOP class checks, so it runs only on entries that
        // have passed validation.
        updateSopClass(data);
        CommonValidator.validateVideoTs(data.getVideoTs());
    }

    private void validateDevice(List<PacsDeviceData> data) {
        for (PacsDeviceData device : data) {
            validateDevice(device);
        }
    }

    private void validateDevice(BaseDeviceData data) {
        // PACS devices get only these three checks; worklist devices also check modality and
        // charset.
        CommonValidator.validateAet(data.getAet());
        CommonValidator.validateHost(data.getAddress());
        CommonValidator.validatePort(data.getPort());
    }

    private void validateWatcher(List<WatcherData> data) {
        for (WatcherData item : data) {
            validateWatcher(item);
        }
    }

    private void validateWatcher(WatcherData data) {
        // Only the id is checked; an empty directory is valid because setWatcherSettings treats it
        // as a delete.
        if (data.getId().isEmpty()) {
            throw new SettingsException(Language.translate("settings.invalidWatcherId", "Invalid watcher id value"));
        }
    }

    private void validateWorklist(WorklistDeviceData data) {
        validateDevice(data);
        CommonValidator.validateModality(data.getModality());
        CommonValidator.validateCharset(data.getCharset());
        String scheduledAet = data.getScheduledAet();
        // The scheduled AET is optional, but a non-empty value must pass the AE value
        // representation check.
        if (!scheduledAet.isEmpty() && !VRs.validVrAE(scheduledAet)) {
            throw new SettingsException(Language.translate("settings.invalidScheduledAET", "Invalid scheduled AEtitle value:%s", scheduledAet));
        }
        String rootModel = data.getRootModel();
        // An empty or unknown root model becomes "WORKLIST".
        if (rootModel.isEmpty() || !ConfigConstants.ROOT_MODELS.containsKey(rootModel)) {
            data.setRootModel("WORKLIST");
        }
        // An unknown level is cleared rather than rejected.
        String modelLevel = data.getModelLevel();
        if (!modelLevel.isEmpty() && !ConfigConstants.MODEL_LEVELS.contains(modelLevel)) {
            data.setModelLevel("");
        }
    }

    private void validateWorklist(List<WorklistDeviceData> data) {
        for (WorklistDeviceData device : data) {
            validateWorklist(device);
        }
    }

    /**
     * Replaces every section at once. Each section is validated before assignment, so a failure
     * leaves the held settings untouched, although the parsed object may already carry normalised
     * SOP flags and worklist values.
     */
    public void setSettings(String jsonString) {
        LOG.debug("Set settings:{}", jsonString);
        StationSettingsData data = ObjectUtils.parseJson(jsonString, StationSettingsData.class);
        CommonValidator.nullBadJsonFormat(data);
        validateStationSettings(data.getStation());
        if (!data.getPacs().isEmpty()) {
            validateDevice(data.getPacs());
        }
        if (!data.getWatcher().isEmpty()) {
            validateWatcher(data.getWatcher());
        }
        if (!data.getWorklist().isEmpty()) {
            validateWorklist(data.getWorklist());
        }
        settingsData = data;
        LOG.debug("Save settings:{}", data);
        saveSettings();
        if (settingsUpdater != null) {
            settingsUpdater.updateWatcher();
        }
    }

}
