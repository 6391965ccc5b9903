package com.ellerel.license.service.type;

import java.time.Duration;
import java.time.Instant;

/**
 * Time a connected client was last seen. Sessions order by that time, oldest first.
 */
public class ClientSessionData implements Comparable<ClientSessionData> {
    private volatile Instant lastUpdate = Instant.now();

    public void updateTime() {
        lastUpdate = Instant.now();
    }

    public long getSpentSecondsFromLastUpdate() {
        return Duration.between(lastUpdate, Instant.now()).getSeconds();
    }

    @Override
    public int compareTo(ClientSessionData other) {
        return lastUpdate.compareTo(other.lastUpdate);
    }

    @Override
    public String toString() {
        return "{lastUpdate=" + lastUpdate + '}';
    }
}
