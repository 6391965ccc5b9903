package com.ellerel.license.service;

import com.ellerel.license.exception.LicenseException;
import com.ellerel.license.modules.LicenseModules;
import com.ellerel.license.service.type.ClientSessionData;
import com.ellerel.license.service.type.LicConfigData;
import com.ellerel.license.service.type.LicenseActivationData;
import com.ellerel.license.service.type.LicenseChanges;
import com.ellerel.license.service.type.LicenseData;
import com.ellerel.license.service.type.LicenseInfoData;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The license as the host application uses it: info, activation, demo state and the clients
 * connected under the license's connection limit.
 */
public class LicenseService {
    private static final Logger log = LoggerFactory.getLogger(LicenseService.class);
    private final LicenseHandler handler;
    private final Map<String, ClientSessionData> clients = new ConcurrentHashMap<>();
    private volatile LicenseChanges changeCallback;
    /**
     * Failure of the license loaded last; while set the license counts as demo.
     */
    private volatile Exception lastError;
    private boolean closed;

    /**
     * Configuration errors are thrown; a license that fails to load is only logged. The service
     * then counts as demo, but connect refuses clients unless the handler fell back to its demo data.
     */
    public LicenseService(LicConfigData licConfigData) {
        this.handler = new LicenseHandler(licConfigData);
        try {
            handler.loadLicenseData();
        } catch (Exception e) {
            log.error("License load failed: {}", e.getMessage(), e);
            lastError = e;
        }
    }

    public void setChangeCallback(LicenseChanges changeCallback) {
        this.changeCallback = changeCallback;
        handler.setChangeCallback(changeCallback);
    }

    /**
     * The callback runs on its own thread, since listeners may call back into this service.
     */
    private void notifyChange(Consumer<LicenseChanges> event) {
        LicenseChanges callback = changeCallback;
        if (callback != null) {
            new Thread(() -> event.accept(callback)).start();
        }
    }

    public Path getLicenseFilePath() {
        return handler.getLicPath();
    }

    /**
     * True for the demo license and for any license that failed to load or validate.
     */
    public boolean isDemo() {
        return lastError != null || handler.getData().isDemo();
    }

    public LicenseInfoData getInfo() {
        LicenseData data = handler.getData();
        LicenseModules modules = handler.getModules();
        LicenseInfoData info = new LicenseInfoData();
        info.setMaxConnection(data.getMaxConnection());
        info.setMaxConnectionName(handler.isUnlimitedMaxConnections() ? "Unlimited" : Integer.toString(data.getMaxConnection()));
        info.setConnected(clients.size());
        info.setSoftware(data.getSoftware());
        info.setSerial(data.getSerial());
        info.setUpdateTo(data.getUpdateTo());
        info.setValidTo(data.getValidTo());
        info.setVersion(handler.getLicBasic().getVersion());
        info.setReleaseDate(handler.getLicBasic().getReleaseDate());
        info.setRebranded(data.isRebranded());
        info.setUsedAsModule(data.isUsedAsModule());
        info.setDocker(data.isDocker());
        info.setOnline(data.isOnline());
        info.setDemo(isDemo());
        info.setModuleNames(modules.getNames());
        info.setModules(modules.getDataCopy());
        info.setProductID(data.getProductID());
        info.setHost(data.getHost());
        info.setDistributor(data.getDistributor());
        info.setEndUser(data.getEndUser());
        return info;
    }

    /**
     * Sends the activation to the license server and loads the license it returns. A license that
     * the handler took but did not validate leaves the service in demo.
     */
    public void activateLicense(LicenseActivationData activation) {
        String xml = LicenseRequest.activate(activation, handler.getLicBasic());
        LicenseData before = handler.getData();
        try {
            handler.updateLicenseData(xml);
            lastError = null;
            log.info("License activated");
        } catch (RuntimeException e) {
            if (handler.getData() != before) {
                lastError = e;
            }
            throw e instanceof LicenseException ? (LicenseException) e : new LicenseException("Failed to update license", e);
        } finally {
            if (handler.getData() != before) {
                notifyChange(LicenseChanges::onLicenseUpdate);
            }
        }
    }

    /**
     * A client already connected only refreshes its time and does not count again.
     */
    public synchronized void connect(String clientId) {
        handler.reviewAllowToConnect();
        ClientSessionData client = clients.get(clientId);
        if (client != null) {
            client.updateTime();
            return;
        }
        int max = handler.getData().getMaxConnection();
        if (!handler.isUnlimitedMaxConnections() && clients.size() >= max) {
            log.error("License already connected users:{}", max);
            throw new LicenseException("License connections " + max + " exceeded");
        }
        clients.put(clientId, new ClientSessionData());
        log.info("License client connected:{}", clientId);
        notifyChange(callback -> callback.onClientUpdated(clientId));
    }

    public void disconnect(String clientId) {
        handler.getModules().disconnect(clientId);
        if (clients.remove(clientId) != null) {
            log.info("License client disconnected:{}", clientId);
            notifyChange(callback -> callback.onClientUpdated(clientId));
        }
    }

    public boolean isConnected(String clientId) {
        return clients.containsKey(clientId);
    }

    public int getConnected() {
        return clients.size();
    }

    /**
     * Disconnects every client and closes the modules; later calls do nothing.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (String clientId : clients.keySet()) {
            disconnect(clientId);
        }
        handler.getModules().disconnect();
        // An empty module list closes every module.
        handler.getModules().parse(null);
    }
}
