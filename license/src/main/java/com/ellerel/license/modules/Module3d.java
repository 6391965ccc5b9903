/*
 * Licensed 3D module that counts client sessions against a maximum taken from the license entry
 * and checks the entry's expiry and update-to dates. setModuleData loads the limit and the dates
 * and disconnects everyone if they are invalid. Otherwise it starts a background thread that drops
 * clients not refreshed within the configured expiry, and it trims clients when the limit changes.
 * connect validates again and records a session per client id; refresh renews a session,
 * disconnect removes it, and each removal is reported through onModuleClientsUpdated. close
 * disconnects all clients and stops the thread.
 */
package com.ellerel.license.modules;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.config.Module3dConfigData;
import com.ellerel.license.modules.types.BaseModuleData;
import com.ellerel.license.modules.types.Module3dData;
import com.ellerel.license.service.type.ClientSessionData;
import com.ellerel.license.util.CommonUtils;
import com.ellerel.license.util.DateTimeUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Module3d extends BaseModule {
    private static final Logger log = LoggerFactory.getLogger(Module3d.class);
    /**
     * Sessions by client id; the refresh thread shares this map with callers, so it is concurrent.
     */
    private final ConcurrentHashMap<String, ClientSessionData> clients = new ConcurrentHashMap<>();
    /**
     * Created lazily on the first setModuleData and reused afterwards, so the old limit is still
     * known when a new one is compared.
     */
    private Module3dData moduleData;
    private Thread refreshThread;

    public Module3d() {
    }

    public Module3d(int id, String name) {
        super(id, name);
    }

    private void initModuleData() {
        if (moduleData == null) {
            moduleData = new Module3dData(getId(), getName());
        }
    }

    /**
     * Loads keys a (max connections, 0 if absent), v (valid-to) and u (update-to). Null data or
     * any failed check disconnects all clients and returns before the refresh thread is started.
     * Example: a = 5 after a previous 10 marks the count as changed, so clients beyond five are
     * forcibly removed.
     */
    @Override
    public void setModuleData(Map<?, ?> moData) {
        super.setModuleData(moData);
        initModuleData();
        if (moData == null) {
            disconnect();
            return;
        }

        int count = CommonUtils.getMapInt(moData, "a", 0);
        boolean countChanged = moduleData.getMaxConnection() != count;

        moduleData.setValidTo(CommonUtils.getMapString(moData, "v", ""));
        moduleData.setUpdateTo(CommonUtils.getMapString(moData, "u", ""));
        moduleData.setMaxConnection(count);

        if (!validConnections() || !validValidTo() || !validUpdateTo()) {
            disconnect();
            return;
        }

        setUnlimitedName();
        runRefresh();

        if (countChanged) {
            removeOldLastClients(moduleData.getMaxConnection());
        }
    }

    /**
     * Builds a separate snapshot whose connected count is the current number of sessions; without
     * loaded data, only id and name are set.
     */
    @Override
    public BaseModuleData getDataCopy() {
        Module3dData data = new Module3dData(getId(), getName());
        if (moduleData != null) {
            data.setMaxConnection(moduleData.getMaxConnection());
            data.setUpdateTo(moduleData.getUpdateTo());
            data.setValidTo(moduleData.getValidTo());
            data.setConnected(clients.size());

            data.setMaxConnectionName(moduleData.getMaxConnectionName());
        }
        return data;
    }

    /**
     * A zero or negative limit makes the license invalid, and that includes the default of 0 when
     * key a is missing.
     */
    private boolean validConnections() {
        if (moduleData.getMaxConnection() <= 0) {
            log.error("Invalid license {} module max connection {}", getName(), moduleData.getMaxConnection());
            return false;
        }
        return true;
    }

    private boolean validValidTo() {
        if (DateTimeUtils.dateIsOlderThanNow(moduleData.getValidTo())) {
            log.error("Invalid license {} module valid to date {} - expired", getName(), moduleData.getValidTo());
            return false;
        }
        return true;
    }

    /**
     * Passes without a config; otherwise fails only when the config's release date is after the
     * license's update-to date.
     */
    private boolean validUpdateTo() {
        var cfg = (Module3dConfigData) getConfig();
        if (cfg == null) {
            return true;
        }
        if (!DateTimeUtils.date1IsAfterDate2(cfg.getReleaseDate(),moduleData.getUpdateTo())) {
            return true;
        }
        log.error("Invalid license {} module update to date {} - requires older version", getName(), moduleData.getUpdateTo());
        return false;
    }

    /**
     * Rechecks all three conditions on every call, since the dates can lapse after loading. A
     * known client only has its time renewed. A new client is refused when the count would exceed
     * the limit: with a limit of 3 and 3 sessions, 3 + 1 > 3 throws. Unlimited modules skip this
     * check.
     */
    @Override
    public void connect(String clientId) {
        if (!validConnections()) {
            log.error("{} module invalid max connection count", getName());
            throw new LicenseException(getName() + " module invalid max connection count");
        }
        if (!validValidTo()) {
            log.error("{} module expired", getName());
            throw new LicenseException(getName() + " module expired");
        }
        if (!validUpdateTo()) {
            log.error("Please update your license to use {} module for newest version", getName());
            throw new LicenseException("Please update your license to use " + getName() + " module for newest version");
        }

        if (connected(clientId)) {
            ClientSessionData client = clients.get(clientId);
            client.updateTime();
            log.debug("Update {} module for client {}, {}", getName(), clientId, client);
            super.connect(clientId);
            return;
        }

        int maxConn = moduleData.getMaxConnection();
        if (!isUnlimited() && clients.size() + 1 > maxConn) {
            log.error("{} module already connected users:{}", getName(), maxConn);
            throw new LicenseException("License " + getName() + " module connections " + maxConn + " exceeded.\nPlease wait few minutes and try again");
        }
        ClientSessionData client = new ClientSessionData();
        clients.put(clientId, client);

        log.debug("Client {} connected {} module", clientId, getName());
        super.connect(clientId);
    }

    /**
     * A limit of 0xFFFF (65535) or more counts as unlimited.
     */
    private boolean isUnlimited() {
        return moduleData.getMaxConnection() >= 0xFFFF;
    }

    /**
     * Sets the display name for the limit: "Unlimited", or the number itself, such as "5".
     */
    private void setUnlimitedName() {
        if (isUnlimited()) {
            moduleData.setMaxConnectionName("Unlimited");
        } else {
            moduleData.setMaxConnectionName(Integer.toString(moduleData.getMaxConnection()));
        }
    }

    @Override
    public boolean connected(String clientId) {
        return clients.containsKey(clientId);
    }

    @Override
    public void refresh(String clientId) {
        if (connected(clientId)) {
            ClientSessionData client = clients.get(clientId);
            client.updateTime();
            log.debug("Update {} module for client {}, {}", getName(), clientId, client);
        }
    }

    /**
     * Removes the session and reports the client; callers check first whether the client exists.
     */
    private void disconnectLocal(String clientId) {
        ClientSessionData client = clients.get(clientId);
        log.debug("Disconnect module {} for client {}, {}", getName(), clientId, client);
        clients.remove(clientId);
        onModuleClientsUpdated(clientId);
    }

    @Override
    public void disconnect(String clientId) {
        if (connected(clientId)) {
            disconnectLocal(clientId);
        }
    }

    /**
     * Removing entries while iterating the key set is allowed because the map is concurrent.
     */
    @Override
    public void disconnect() {
        if (!clients.isEmpty()) {
            log.debug("Disconnected {} module clients {}", getName(), clients.size());
            for (String clientId : clients.keySet()) {
                disconnectLocal(clientId);
            }
        }
    }

    /**
     * Acts only when the limit is finite and exceeded; CommonUtils.removeLatestClients does the
     * removal and returns the ids it took out, and each of those is then reported.
     */
    private void removeOldLastClients(int maxUsers) {
        if (isUnlimited() || clients.size() <= maxUsers) {
            return;
        }

        List<String> removedClientIds = CommonUtils.removeLatestClients(clients, maxUsers);
        if (removedClientIds.isEmpty()) {
            return;
        }

        for (String id : removedClientIds) {
            log.info("Force remove {} module client {}", getName(), id);
            onModuleClientsUpdated(id);
        }
    }

    /**
     * Starts at most one refresh thread per module and keeps an existing live thread. The config
     * is cast to Module3dConfigData. An expiry of zero or less disables auto-disconnect.
     */
    private void runRefresh() {
        if (CommonUtils.activeThread(refreshThread)) {
            return;
        }

        int expire = ((Module3dConfigData) getConfig()).getClientExpireInSeconds();
        if (expire <= 0) {
            return;
        }

        refreshThread = new Thread(()-> refreshRunner(expire));
        refreshThread.start();
    }

    /**
     * Every expire seconds, removes clients whose last update is at least expire seconds old.
     * Example with expire 60: a client refreshed 61 seconds before the check is removed, and one
     * refreshed 30 seconds before survives until the next pass. Ends on interrupt or when the
     * sleep reports failure.
     */
    private void refreshRunner(int expire) {
        log.info("License {} module refresh clients running", getName());
        while (!Thread.interrupted()) {
            if (!CommonUtils.sleep(expire * 1000L)) {
                log.info("License {} module refresh clients interrupted", getName());
                break;
            }

            Iterator<Map.Entry<String, ClientSessionData>> it = clients.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ClientSessionData> item = it.next();
                if (item.getValue().getSpentSecondsFromLastUpdate() < expire) {
                    continue;
                }

                String clientId = item.getKey();
                log.info("Auto disconnect {} module clientId:{}, {}", getName(), clientId, item.getValue());
                it.remove();
                onModuleClientsUpdated(clientId);
            }
        }
        log.info("License {} module refresh clients ended", getName());
    }

    @Override
    public String toString() {
        if (moduleData != null) {
            return moduleData.toString();
        }
        return super.toString();
    }

    /**
     * Disconnects before stopping the thread, so every client is reported as removed.
     */
    @Override
    public void close() {
        this.disconnect();
        CommonUtils.stopThread(refreshThread);
    }
}
