/*
 * Watches the configured directories for newly created files and scans each one, keeping the
 * results until a caller collects them through getStatus. Each directory is first registered with
 * the platform WatchService, which is drained on a dedicated thread. Any directory that fails
 * registration falls back to a commons-io polling monitor. Both paths add the new file's path to
 * filesToTest and call runScanner, which keeps at most one scanner thread draining that set into
 * scannedData. scannedData is shared with getStatus under its own lock. updateWatcher rebuilds the
 * directory set from settings and restarts both monitors; close stops everything and drops pending
 * work.
 */
package com.ellerel.sendtopacs.api.files;

import com.ellerel.sendtopacs.api.dicom.BaseService;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.types.WatcherData;
import com.ellerel.utils.PathUtils;
import com.ellerel.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcher extends BaseService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(FileWatcher.class);

    /**
     * Results accumulated by the scanner thread. Every read or write is done while holding this
     * object's lock, and getStatus empties it as it reports.
     */
    private final ScannedData scannedData = new ScannedData();
    /**
     * Current valid watch directories. updateWatcher replaces the contents in place and close
     * clears them.
     */
    private final Set<Path> directories = Collections.synchronizedSet(new HashSet<>());
    /**
     * Paths waiting to be scanned. Because it is a set, repeated events for one path before the
     * scanner takes it collapse into one entry.
     */
    private final Set<Path> filesToTest = Collections.synchronizedSet(new HashSet<>());
    private Thread monitor;
    private Thread scanner;
    private FileAlterationMonitor alternativeMonitor;

    /**
     * One listener is shared by every polling observer, and only creations are acted on, matching
     * the native ENTRY_CREATE registration.
     */
    private final FileAlterationListener listener = new FileAlterationListenerAdaptor() {
        @Override
        public void onFileCreate(File file) {
            LOG.debug("Alternative monitor accepted file:{}", file);
            filesToTest.add(file.toPath());
            runScanner();
        }

        @Override
        public void onFileDelete(File file) {
        }

        @Override
        public void onFileChange(File file) {
        }
    };

    /**
     * Returns a copy of the scanned data and then removes the copied entries from the shared
     * lists. Both steps run under the same lock, so each file and study is reported by one call
     * only, and the next call sees only what was scanned since.
     */
    public WatcherStatus getStatus() {
        WatcherStatus status = new WatcherStatus();

        synchronized (scannedData) {
            ScannedData scannedDataClone = new ScannedData();

            scannedDataClone.getStudies().addAll(scannedData.getStudies());
            scannedDataClone.getFiles().addAll(scannedData.getFiles());
            status.setScannedData(scannedDataClone);
            // Release already returned data
            scannedData.getFiles().removeIf(item -> scannedDataClone.getFiles().contains(item));
            scannedData.getStudies().removeIf(item -> scannedDataClone.getStudies().contains(item));
            // Reflects only the native watch thread; a running polling monitor alone reports
            // false.
            status.setRunning(active());
        }

        LOG.debug("Monitor status:{}", status);
        return status;
    }

    public boolean start() {
        // updateWatcher already restarts the monitors on success, so a true result here leads to
        // runMonitor stopping and starting them again.
        boolean canRun = updateWatcher();

        if (canRun) {
            runMonitor();
        }

        return canRun;
    }

    /**
     * Returns false, with all monitoring closed, on a demo license or when no configured entry is
     * an existing directory. For example, settings "", "/data/in" (exists) and "/missing" leave
     * only /data/in.
     */
    public boolean updateWatcher() {
        if (InfoService.isDemo()) {
            LOG.debug("Monitor will not run on DEMO license");
            close();
            return false;
        }

        List<WatcherData> monitorDirectories = getSettings().getWatcherSettings();
        List<Path> md = new ArrayList<>();

        monitorDirectories.stream().forEach(item -> {
            // Empty entries are skipped before Paths.get; missing paths and plain files fail
            // isDirectory and are dropped.
            if (!item.getDirectory().isEmpty()) {
                Path dir = Paths.get(item.getDirectory());

                if (dir.toFile().isDirectory()) {
                    md.add(dir);
                }
            }
        });

        if (md.isEmpty()) {
            close();
            return false;
        }

        // Adding md and then removing everything not in md makes the set equal md without ever
        // clearing it.
        directories.addAll(md);
        directories.removeIf(item -> !md.contains(item));
        LOG.info("Monitor directories:{}", directories);
        runMonitor();
        return true;
    }

    public boolean active() {
        return ThreadUtils.threadAlive(monitor);
    }

    /**
     * Both monitors are stopped first, so a directory is never watched twice across restarts.
     * getWatcher fills keys with native registrations and keysAlternative with the directories
     * that failed.
     */
    private void runMonitor() {
        stopAlternativeMonitor();
        stopMonitor();

        HashMap<WatchKey, Path> keys = new HashMap<>();
        List<Path> keysAlternative = new ArrayList<>();

        try {
            WatchService watchService = getWatcher(directories, keys, keysAlternative);

            if (!keys.isEmpty()) {
                monitor = new Thread(() -> watchDirectories(watchService, keys));
                monitor.start();
            } else {
                // No directory registered natively, so the unused service is closed instead of
                // being left open.
                closeNativeWatcher(watchService);
            }
        } catch (Exception e) { // catch all issues for alternative monitor
            LOG.error("Fails start native monitor:{}", directories, e);
        }

        // Alternative monitor
        runAlternativeMonitor(keysAlternative);
    }

    private void runAlternativeMonitor(List<Path> files) {
        if (files.isEmpty()) {
            return;
        }
        LOG.debug("Alternative monitor directories:{}", files);

        try {
            // FileAlterationMonitor takes its polling interval in milliseconds; one monitor thread
            // serves every observer.
            alternativeMonitor = new FileAlterationMonitor(Config.getConfig().getAlternativeMonitorInterval());

            files.forEach(item -> {
                // One observer per directory, each checked on every polling interval.
                FileAlterationObserver observer = new FileAlterationObserver(item.toString());
                observer.addListener(listener);
                alternativeMonitor.addObserver(observer);
            });

            // Run alternative monitor
            alternativeMonitor.start();
        } catch (Exception e) { // catch all issues for alternative monitor
            LOG.error("Fails start alternative monitor:{}", directories, e);
        }
    }

    // Directories that can't be registered natively go to keysAlternative
    private WatchService getWatcher(Set<Path> directories, HashMap<WatchKey, Path> keys,
            List<Path> keysAlternative) throws IOException {
        WatchService watchService = FileSystems.getDefault().newWatchService();

        directories.stream().forEach(item -> addDirectory(watchService, item, keys, keysAlternative));
        return watchService;
    }

    /**
     * Blocks in setWatcher until the thread is interrupted or every key becomes invalid. It then
     * cancels the remaining keys, and the finally block closes the service on every exit path.
     */
    private void watchDirectories(WatchService watchService, HashMap<WatchKey, Path> keys) {
        try {
            LOG.debug("Native monitor directories:{}", keys.values());
            setWatcher(watchService, keys);

            for (WatchKey key : keys.keySet()) {
                key.cancel();
            }
        } catch (Exception e) { // catch all issues for monitor
            LOG.error("Fails native monitor:{}", directories, e);
            return;
        } finally {
            closeNativeWatcher(watchService);
        }
    }

    private void closeNativeWatcher(WatchService watchService) {
        try {
            watchService.close();
        } catch (IOException e) {
            LOG.trace(e.getMessage(), e);
        }
    }

    /**
     * Registers only ENTRY_CREATE on the directory itself, so files created in its subdirectories
     * raise no event.
     */
    private void addDirectory(WatchService watchService, Path item, HashMap<WatchKey, Path> keys,
            List<Path> keysAlternative) {
        try {
            WatchKey key = item.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
            keys.put(key, item);
        } catch (Exception e) {
            LOG.error("Fails to add to watch with native:{}", item, e);
            keysAlternative.add(item);
        }
    }

    /**
     * take blocks and never returns null, so the loop ends only through the break or an exception.
     * Closing the service surfaces as ClosedWatchServiceException, which the generic catch
     * handles.
     */
    private void setWatcher(WatchService watchService, HashMap<WatchKey, Path> keys) {
        try {
            WatchKey key;

            while ((key = watchService.take()) != null) {
                Path dir = keys.get(key);

                // Events must be drained before reset, or the key would be signalled again with
                // the same events.
                for (WatchEvent<?> event : key.pollEvents()) {
                    checkEvent(dir, event);
                }

                // A key that cannot be reset is no longer valid; its directory is dropped, and native
                // watching ends once no directory is left.
                if (!key.reset()) {
                    keys.remove(key);
                    if (keys.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            LOG.trace(e.getMessage(), e);
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } catch (Exception e) { // catch all issues for monitor
            LOG.error(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkEvent(Path dir, WatchEvent<?> event) {
        WatchEvent.Kind<?> kind = event.kind();

        if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
            return;
        }

        // Context for directory entry event is the file name of
        // entry
        WatchEvent<Path> ev = (WatchEvent<Path>)event;
        // The event context is relative: dir /data/in with context a.dcm resolves to
        // /data/in/a.dcm.
        Path found = dir.resolve(ev.context());
        LOG.debug("Native monitor accepted file:{}", found);
        filesToTest.add(found);
        runScanner();
    }

    /**
     * Called from the native watch thread and from the polling thread. A live scanner picks up
     * newly queued paths in its loop, so a second thread is not needed.
     */
    private void runScanner() {
        if (ThreadUtils.threadAlive(scanner)) { // Already running
            return;
        }

        scanner = new Thread(() -> {
            int addedFiles = 0;

            // Works in batches until the queue is empty or the thread is interrupted.
            while (!Thread.interrupted() && !filesToTest.isEmpty()) {
                List<Path> tmpFiles = new ArrayList<>(filesToTest);

                // Remove scanned
                filesToTest.removeIf(item -> tmpFiles.contains(item));
                // Counts every path taken, including those later skipped because they no longer
                // exist.
                addedFiles += tmpFiles.size();
                // Existence checks and waitFileFree run in parallel, but the scans themselves run
                // one at a time because they share the scannedData lock.
                tmpFiles.parallelStream().filter(path -> PathUtils.pathExist(path)).forEach(file -> {
                    PathUtils.waitFileFree(file);

                    // scannedData is shared with getStatus
                    synchronized (scannedData) {
                        FileScanner.scanFiles(scannedData, file, getRootTempDir(), false);
                    }
                });
            }

            LOG.debug("Found files:{}", addedFiles);
        });

        scanner.start();
    }

    private void stopMonitor() {
        LOG.info("Close native monitor");
        ThreadUtils.closeThread(monitor, 5000L);
    }

    private void stopAlternativeMonitor() {
        if (alternativeMonitor != null) {
            LOG.info("Close alternative monitor");

            try {
                alternativeMonitor.stop();
                // Remove to ensure that can`t run, when exception happen
                alternativeMonitor.getObservers().forEach(item -> alternativeMonitor.removeObserver(item));
            } catch (Exception e) {
                LOG.trace("Fails to stop alternative monitor", e);
            }
        }
    }

    @Override
    public void close() {
        directories.clear();
        filesToTest.clear();
        stopMonitor();
        stopAlternativeMonitor();
        ThreadUtils.closeThread(scanner, 5000L);
    }
}
