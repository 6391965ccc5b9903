/*
 * Top-level container for a station's settings: one StationData and lists of PacsDeviceData,
 * WorklistDeviceData and WatcherData. Each getter creates its part when the field is null, and the
 * constructor calls all four getters, so a new object has a default station and empty lists. The
 * getters also rebuild a part after its setter has stored null.
 */
package com.ellerel.sendtopacs.api.settings.types;

import java.util.ArrayList;
import java.util.List;

public class StationSettingsData {
    private StationData station;
    private List<PacsDeviceData> pacs;
    private List<WorklistDeviceData> worklist;
    private List<WatcherData> watcher;

    public StationSettingsData() {
        // Called here so that toString, which reads the fields directly, never prints null for a
        // freshly built object.
        getStation();
        getWorklist();
        getPacs();
        getWatcher();
    }

    public StationData getStation() {
        if (station == null) {
            station = new StationData();
        }
        return station;
    }

    public void setStation(StationData station) {
        this.station = station;
    }

    public List<PacsDeviceData> getPacs() {
        if (pacs == null) {
            pacs = new ArrayList<>();
        }
        return pacs;
    }

    public void setPacs(List<PacsDeviceData> pacs) {
        this.pacs = pacs;
    }

    public List<WorklistDeviceData> getWorklist() {
        if (worklist == null) {
            worklist = new ArrayList<>();
        }
        return worklist;
    }

    public void setWorklist(List<WorklistDeviceData> worklist) {
        this.worklist = worklist;
    }

    public List<WatcherData> getWatcher() {
        if (watcher == null) {
            watcher = new ArrayList<>();
        }
        return watcher;
    }

    public void setWatcher(List<WatcherData> watcher) {
        this.watcher = watcher;
    }

    @Override
    public String toString() {
        return "{" +
                "station=" + station +
                ", pacs=" + pacs +
                ", worklist=" + worklist +
                ", watcher=" + watcher +
                '}';
    }
}
