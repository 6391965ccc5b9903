/*
 * Tracks one licensed module's enabled state and the set of client ids connected to it, and
 * reports each new connection to the registered LicenseChanges listener along with the module id.
 * connect adds the id and then fires the callback, while disconnect and close only remove ids and
 * tell no one. The client set is concurrent, so connect, connected and disconnect can be called
 * from different threads without outside locking.
 */
package com.ellerel.license.modules;

import com.ellerel.license.modules.config.BaseModuleConfigData;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.service.type.LicenseChanges;
import com.ellerel.license.util.CommonUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A licensed module without client limits. It keeps the ids of its connected clients; subclasses
 * that count clients override the client methods and call connect here once a client is accepted.
 */
public class BaseModule {
    private int id;
    private String name;
    private BaseModuleConfigData config;
    private LicenseChanges changeCallback;
    private boolean enabled;
    /**
     * A second connect with the same id keeps a single entry, so one disconnect removes it, but it
     * still fires the callback again.
     */
    private final Set<String> clients = ConcurrentHashMap.newKeySet();

    public BaseModule() {
    }

    public BaseModule(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return CommonUtils.getString(name);
    }

    public BaseModuleConfigData getConfig() {
        return config;
    }

    public void setConfig(BaseModuleConfigData config) {
        this.config = config;
    }

    public void setChangeCallback(LicenseChanges changeCallback) {
        this.changeCallback = changeCallback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * License data for this module enables it; null leaves the state as it is.
     */
    public void setModuleData(Map<?, ?> moData) {
        if (moData != null) {
            setEnabled(true);
        }
    }

    public BaseModuleData getDataCopy() {
        return new BaseModuleData(getId(), getName());
    }

    public void connect(String clientId) {
        clients.add(clientId);
        // The callback fires only after the id is in the set, so a listener that calls connected
        // during the callback gets true.
        onModuleClientsUpdated(clientId);
    }

    public boolean connected(String clientId) {
        return clients.contains(clientId);
    }

    public void refresh(String clientId) {
    }

    public void disconnect(String clientId) {
        clients.remove(clientId);
    }

    public void disconnect() {
        clients.clear();
    }

    /**
     * Closing only drops the clients; enabled, config and the callback keep their values.
     */
    public void close() {
        disconnect();
    }

    protected void onModuleClientsUpdated(String clientId) {
        // Without a registered callback, connections are still recorded but not reported.
        if (changeCallback != null) {
            changeCallback.onModuleClientsUpdated(getId(), clientId);
        }
    }

    @Override
    public String toString() {
        return "{id=" + id + ", name='" + name + '\'' + ", enabled=" + enabled + '}';
    }
}
