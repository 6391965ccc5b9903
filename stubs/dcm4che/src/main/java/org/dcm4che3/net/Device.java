// Small stand-in for dcm4che3, written for this project: holds the AEs, connections and the executor that runs association readers.
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {
    private final String deviceName;
    private final List<Connection> connections = new ArrayList<>();
    private final List<ApplicationEntity> aes = new ArrayList<>();
    private Executor executor;

    public Device(String deviceName) {
        this.deviceName = deviceName;
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    public void addApplicationEntity(ApplicationEntity ae) {
        aes.add(ae);
        ae.setDevice(this);
    }

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Ignored here; dcm4che's Device stores this executor.
     */
    public void setScheduledExecutor(ScheduledExecutorService executor) {
    }

    /**
     * Does nothing here; dcm4che's Device unbinds its connections.
     */
    public void unbindConnections() {
    }
}
