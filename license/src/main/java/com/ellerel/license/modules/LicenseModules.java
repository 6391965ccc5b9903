/*
 * Keeps the set of licensed modules that are currently active and keeps it in step with the module
 * list of a license. A static table maps each known module id to its display name, and a factory
 * picks the module class for an id. parse reconciles the active map against license entries and
 * the per-module config set through setConfig, adding, updating or removing modules. Each add,
 * update or removal goes to the change callback on a separate thread. The other public methods
 * look modules up by id and pass connect, refresh and disconnect requests from clients on to them.
 */
package com.ellerel.license.modules;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.type.LicenseChanges;
import com.ellerel.license.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseModules {
    private static final Logger log = LoggerFactory.getLogger(LicenseModules.class);

    public final static int REPORT         =    1;
    public final static int PAY_PER_STUDY  =    8;
    public final static int VET            =   14;
    public final static int READAPT        =   20;
    public final static int MOSAIC         =   64;
    public final static int MOSAIC_PREMIUM =  128;
    public final static int M3D            =  256;
    public final static int LITE           =  257;
    public final static int EVALUATION     =  258;

    /**
     * Fixed table of known module ids; getModule and getModuleItem reject any id absent here,
     * whatever a license or config says.
     */
    private static Map<Integer, String> modules = new HashMap<>();
    static {
        modules.put(REPORT, "Report");
        modules.put(PAY_PER_STUDY, "PayPerStudy");
        modules.put(VET, "VET");
        modules.put(READAPT, "ReAdapt");
        modules.put(MOSAIC, "Mosaic");
        modules.put(MOSAIC_PREMIUM, "Mosaic(premium)");
        modules.put(M3D, "3D");
        modules.put(LITE, "Lite");
        modules.put(EVALUATION, "Evaluation");
    }

    /**
     * Factory for a module of the given id: Mosaic ids get ModuleMosaic, the 3D id gets Module3d,
     * the other registered ids get the plain BaseModule, and any other id gets null.
     */
    private static BaseModule getNewModule(int moduleId) {
        switch (moduleId) {
            case REPORT:
            case PAY_PER_STUDY:
            case VET:
            case READAPT:
            case LITE:
            case EVALUATION:
                return new BaseModule(moduleId, modules.get(moduleId));
            case MOSAIC:
            case MOSAIC_PREMIUM:
                return new ModuleMosaic(moduleId, modules.get(moduleId));
            case M3D:
                return new Module3d(moduleId, modules.get(moduleId));
            default:
                return null;
        }
    }

    /**
     * Active modules by id, filled by addNewModule and setDefault and emptied by removal or close;
     * it is a concurrent map, so the loops below may remove entries while iterating.
     */
    private final ConcurrentMap<Integer, BaseModule> modulesItems = new ConcurrentHashMap<>();
    /**
     * Per-module config keyed by id; getModule never builds a module whose id has no entry here.
     */
    private Map<Integer, BaseModuleConfigData> modulesConfig = new LinkedHashMap<>();
    private LicenseChanges changeCallback;

    /**
     * Also pushes the callback into every module already active, so modules created earlier report
     * through the new callback; modules created later get it in getModule.
     */
    public void setChangeCallback(LicenseChanges changeCallback) {
        this.changeCallback = changeCallback;
        if (hasModules()) {
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                item.getValue().setChangeCallback(this.changeCallback);
            }
        }
    }

    /**
     * A null map resets to an empty config, so lookups need no null check; a non-null map is kept
     * as the caller's own instance, so later changes to it are seen here.
     */
    public void setConfig(Map<Integer, BaseModuleConfigData> modulesConfig) {
        if (modulesConfig == null) {
            this.modulesConfig = new LinkedHashMap<>();
        } else {
            this.modulesConfig = modulesConfig;
        }
    }

    /**
     * Builds a fresh module for the id and gives it its config and the current callback. Returns
     * null for an unknown id, a missing config or an id the factory does not handle. The module is
     * not added to the active map here.
     */
    private BaseModule getModule(int moduleId) {
        if (modules.containsKey(moduleId)) {
            var config = getModuleConfig(moduleId);
            if (config != null) {
                var mod = getNewModule(moduleId);
                if (mod != null) {
                    mod.setConfig(config);
                    mod.setChangeCallback(changeCallback);
                    return mod;
                }
            }
        } else {
            log.error("Module not found id: {}", moduleId);
        }
        return null;
    }

    /**
     * A missing or disabled config is only logged and the config is returned either way, so
     * callers that test for null treat a disabled entry as present.
     */
    private BaseModuleConfigData getModuleConfig(int id) {
        var config = modulesConfig.get(id);
        if (config == null || !config.isEnabled()) {
            log.error("Module is not enabled {}", getModuleName(id));
        }
        return config;
    }

    private static String getModuleName(int moduleId) {
        return CommonUtils.getString(modules.get(moduleId));
    }

    /**
     * Each notification runs on its own new thread, so callbacks never block the caller and may
     * run concurrently and in any order.
     */
    private void onModuleUpdated(int id) {
        if (changeCallback != null) {
            new Thread(() -> changeCallback.onModuleUpdated(id)).start();
        }
    }

    public boolean hasModules() {
        return !modulesItems.isEmpty();
    }

    /**
     * Closes, removes and reports each active module in turn, removing it through the iterator.
     */
    private void closeModules() {
        if (!hasModules()) {
            return;
        }

        var iter = modulesItems.entrySet().iterator();
        while (iter.hasNext()) {
            var item = iter.next();
            item.getValue().close();
            iter.remove();
            onModuleUpdated(item.getKey());
        }
    }

    /**
     * Falls back to the REPORT module alone. If REPORT is active, every other module is closed,
     * removed and reported. Otherwise all modules are closed and, when a REPORT config exists, a
     * new REPORT module is created, forced enabled without license data, and reported.
     */
    public void setDefault() {
        if (hasModule(REPORT)) {
            Iterator<Map.Entry<Integer, BaseModule>> iter = modulesItems.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, BaseModule> item = iter.next();
                if (item.getKey() == REPORT) {
                    continue;
                }
                item.getValue().close();
                iter.remove();
                onModuleUpdated(item.getKey());
            }
        } else {
            closeModules();
            if (!modulesConfig.containsKey(REPORT)) {
                return;
            }
            var mod = getModule(REPORT);
            if (mod != null) {
                mod.setEnabled(true);
                modulesItems.put(REPORT, mod);
                log.info("Default module loaded {}", mod.getName());
                onModuleUpdated(REPORT);
            }
        }
    }

    private void removeModule(int moduleId) {
        var mod = modulesItems.get(moduleId);
        if (mod != null) {
            mod.close();
            modulesItems.remove(moduleId);
            log.info("Module removed {}", mod.getName());
        }
    }

    /**
     * Adds each license entry's id to moduleIds once and maps the id to its entry; entries that
     * are null or lack an id key are skipped. Example: active ids [1] and entries with ids "1" and
     * "256" give moduleIds [1, 256]. If two entries share an id, the later one wins in the map.
     */
    private static void updateModulesIds(List<Map<String, Object>> licenseModules,
                                         List<Integer> moduleIds,
                                         Map<Integer, Map<?, ?>> licenseItemsMap) {
        for (Map<String, Object> item : licenseModules) {
            if (item == null || !item.containsKey("id")) {
                continue;
            }

            int id = CommonUtils.getInt(CommonUtils.getString(item.get("id")));
            if (!moduleIds.contains(id)) {
                moduleIds.add(id);
            }
            licenseItemsMap.put(id, item);
        }
    }

    /**
     * Reconciles the active modules with a license module list; an empty or missing list closes
     * every module.
     */
    public void parse(List<Map<String, Object>> licenseModules) {
        if (CommonUtils.isEmpty(licenseModules)) {
            closeModules();
            return;
        }

        // Starts from the active ids so that modules no longer in the license are also visited and
        // removed.
        List<Integer> moduleIds = new ArrayList<>(modulesItems.keySet());
        Map<Integer, Map<?, ?>> licenseItemsMap = new HashMap<>();
        updateModulesIds(licenseModules, moduleIds, licenseItemsMap);

        for (int moduleId : moduleIds) {
            // Also reached for an id from the license that has no config and was never active;
            // removeModule then does nothing, but the callback is still notified.
            if (!licenseItemsMap.containsKey(moduleId) || getModuleConfig(moduleId) == null) {
                removeModule(moduleId);
                onModuleUpdated(moduleId);
                continue;
            }

            // An active module takes the new data in place and is removed if that leaves it
            // disabled; the callback is told either way.
            if (modulesItems.containsKey(moduleId)) {
                var mod = modulesItems.get(moduleId);
                mod.setModuleData(licenseItemsMap.get(moduleId));
                if (mod.isEnabled()) {
                    log.info("Module updated: {}", mod.getName());
                } else {
                    removeModule(moduleId);
                }
                onModuleUpdated(moduleId);

            } else {
                addNewModule(moduleId, licenseItemsMap);
            }
        }
    }

    /**
     * Creates the module and keeps it only if the license data leaves it enabled; a ModuleMosaic
     * never qualifies, since its isEnabled always returns false.
     */
    private void addNewModule(int moduleId, Map<Integer, Map<?, ?>> licenseItemsMap) {
        var mod = getModule(moduleId);
        if (mod != null) {
            mod.setModuleData(licenseItemsMap.get(moduleId));
            if (mod.isEnabled()) {
                modulesItems.put(moduleId, mod);
                log.info("Module loaded: {}", mod.getName());
                onModuleUpdated(moduleId);
            } else {
                log.info("Module not loaded: {}", mod.getName());
            }
        }
    }

    /**
     * Collects a data snapshot from each active module; returns an empty list when none are
     * active.
     */
    public List<BaseModuleData> getDataCopy() {
        List<BaseModuleData> items = new ArrayList<>();
        if (hasModules()) {
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                items.add(item.getValue().getDataCopy());
            }
        }
        return items;
    }

    /**
     * Returns the names of the active modules separated by commas, in the map's iteration order
     * rather than insertion order; returns an empty string when none are active.
     */
    public String getNames() {
        if (hasModules()) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                items.add(item.getValue().getName());
            }
            return String.join(", ", items);
        }
        return "";
    }

    /**
     * Throws LicenseException for an id missing from the known-module table, and for a known id
     * that is not active.
     */
    public BaseModule getModuleItem(int id) {
        if (!modules.containsKey(id)) {
            log.error("Module not found: {}", getModuleName(id));
            throw new LicenseException("Module not found: " + id);
        }
        if (!hasModules() || !modulesItems.containsKey(id)) {
            log.error("Module not active: {}", getModuleName(id));
            throw new LicenseException("Module not active: " + getModuleName(id));
        }
        return modulesItems.get(id);
    }

    /**
     * Synchronized, so connects through this method run one at a time; one module's check of its
     * connection limit and its recording of the client cannot interleave with another such
     * connect.
     */
    public synchronized void connect(int id, String clientId) {
        getModuleItem(id).connect(clientId);
    }

    /**
     * Returns false for an inactive module instead of throwing, unlike connect and refresh(int,
     * String).
     */
    public boolean isConnected(int id, String clientId) {
        return hasModule(id) && modulesItems.get(id).connected(clientId);
    }

    /**
     * Ids of zero or below are never treated as active.
     */
    public boolean hasModule(int id) {
        return id > 0 && hasModules() && modulesItems.containsKey(id);
    }

    public void disconnect(int id, String clientId) {
        if (hasModule(id)) {
            modulesItems.get(id).disconnect(clientId);
        }
    }

    /**
     * Disconnects all clients from every active module; the modules themselves stay active.
     */
    public void disconnect() {
        if (hasModules()) {
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                item.getValue().disconnect();
            }
        }
    }

    /**
     * Removes one client from every active module.
     */
    public void disconnect(String clientId) {
        if (hasModules()) {
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                item.getValue().disconnect(clientId);
            }
        }
    }

    /**
     * Throws through getModuleItem when the module is unknown or inactive.
     */
    public void refresh(int id, String clientId) {
        getModuleItem(id).refresh(clientId);
    }

    /**
     * Passes the refresh for one client to every active module; each module decides what a refresh
     * of an unknown client does.
     */
    public void refresh(String clientId) {
        if (hasModules()) {
            for (Map.Entry<Integer, BaseModule> item : modulesItems.entrySet()) {
                item.getValue().refresh(clientId);
            }
        }
    }
}
