/*
 * Keeps one registry of connected clients for the whole process, keyed by client id, and exposes
 * static entry points that parse a JSON request, look up the caller's ClientInfo and hand the work
 * to a per-client worker. A client must be registered through setClient before any other call,
 * because every lookup throws ClientServiceException for an unknown id. Long jobs (forward,
 * decompress, convert, to-DICOM, DICOM update) each get a worker created on first use and kept on
 * the ClientInfo. A new run is refused while the previous one has started but not completed, then
 * runs on a new thread, and callers poll its status object. The close methods stop a worker and
 * return its last status. Closing or removing clients can also wipe the temp and log directories,
 * depending on configuration flags.
 */
package com.ellerel.sendtopacs.api.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ellerel.converter.types.ConvertData;
import com.ellerel.sendtopacs.api.client.types.ClientData;
import com.ellerel.sendtopacs.api.client.types.ClientInfoData;
import com.ellerel.sendtopacs.api.dicom.Decompress;
import com.ellerel.sendtopacs.api.dicom.DicomConvert;
import com.ellerel.sendtopacs.api.dicom.DicomRaw;
import com.ellerel.sendtopacs.api.dicom.DicomUpdate;
import com.ellerel.sendtopacs.api.dicom.Forward;
import com.ellerel.sendtopacs.api.dicom.StatusService;
import com.ellerel.sendtopacs.api.dicom.WorklistService;
import com.ellerel.sendtopacs.api.dicom.types.DicomConvertData;
import com.ellerel.sendtopacs.api.dicom.types.JobData;
import com.ellerel.sendtopacs.api.dicom.types.JobStatus;
import com.ellerel.sendtopacs.api.dicom.types.UpdateData;
import com.ellerel.sendtopacs.api.exception.ClientServiceException;
import com.ellerel.sendtopacs.api.files.Convert;
import com.ellerel.sendtopacs.api.files.FileImage;
import com.ellerel.sendtopacs.api.files.FileScanner;
import com.ellerel.sendtopacs.api.files.FileWatcher;
import com.ellerel.sendtopacs.api.files.FilesRemover;
import com.ellerel.sendtopacs.api.files.types.ConvertFileData;
import com.ellerel.sendtopacs.api.files.types.FileData;
import com.ellerel.sendtopacs.api.files.types.FileDataAttributes;
import com.ellerel.sendtopacs.api.files.types.FileDataExt;
import com.ellerel.sendtopacs.api.files.types.FileDataExtDicom;
import com.ellerel.sendtopacs.api.files.types.FileMediaData;
import com.ellerel.sendtopacs.api.files.types.ScannedData;
import com.ellerel.sendtopacs.api.files.types.WatcherStatus;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.CommonValidator;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.ConfigConstants;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.sendtopacs.api.settings.types.ConfigData;
import com.ellerel.sendtopacs.api.settings.types.PrivateConfigData;
import com.ellerel.sendtopacs.api.settings.types.StationSettingsData;
import com.ellerel.sendtopacs.api.utils.Utils;
import com.ellerel.utils.ObjectUtils;
import com.ellerel.utils.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members; the private constructor prevents instances, so all state lives in the
 * shared clients map.
 */
public final class ClientServices {
    /**
     * Logger shared by every static method; failures are logged here before ClientServiceException
     * is thrown or an empty result is returned.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClientServices.class);

    /**
     * Concurrent map from client id to that client's workers, settings and monitor. Entries are
     * added only by setClient and removed by removeClient and close.
     */
    private static final ConcurrentHashMap<String, ClientInfo> clients = new ConcurrentHashMap<>();

    private ClientServices() {
    }

    /**
     * Shuts down every registered client, then cleans the log directory once and empties the
     * registry. The map is cleared only after each client's cleanup has run.
     */
    public static void close() {
        for (Map.Entry<String, ClientInfo> client : clients.entrySet()) {
            cleanClient(client.getValue());
        }
        cleanLogs();
        clients.clear();
    }

    /**
     * Closes the client first, then does the temp cleanup only if the station setting asks for it.
     * The cleanup runs the FilesRemover pass, then both directory cleanups of the private temp
     * dir, skipping the names Config.getExcludeFiles returns for that dir and the settings path.
     */
    private static void cleanClient(ClientInfo client) {
        client.close();
        if (client.getSettings().getSettings().getStation().isCleanTempAfterClose()) {
            cleanClientTemp(client);
            Path clientTmp = client.getSettings().getPrivateConfigData().getTempDir();
            List<String> exclude = Config.getExcludeFiles(clientTmp, client.getSettings().getSettingsPath());
            PathUtils.cleanDirectory(clientTmp, exclude);
            PathUtils.cleanDirectoryFileContents(clientTmp, exclude);
        }
    }

    /**
     * Log cleanup is driven by the global config flag, not by a per-client setting. It targets the
     * application-wide "log" folder under the public app directory, keeping the names
     * Config.getExcludeFiles returns for it.
     */
    private static void cleanLogs() {
        if (Config.getConfig().isCleanLogAfterClose()) {
            Path publicLog = Config.getAppPublicDirectory().resolve("log");
            LOG.debug("clean log: {}", publicLog);
            List<String> exclude = Config.getExcludeFiles(publicLog);
            PathUtils.cleanDirectory(publicLog, exclude);
            PathUtils.cleanDirectoryFileContents(publicLog, exclude);
        }
    }

    /**
     * Asks every registered client to refresh its folder monitor. Unlike setClient, it does not
     * first check whether watched folders are configured.
     */
    public static void updateClientDemo() {
        for (Map.Entry<String, ClientInfo> client : clients.entrySet()) {
            client.getValue().updateMonitor();
        }
    }

    /**
     * Validates the id first, so an unknown id raises ClientServiceException instead of returning
     * null.
     */
    public static ClientInfo getClient(String clientId) {
        checkClientActive(clientId);
        return clients.get(clientId);
    }

    /**
     * Order matters: cleanClient still needs the entry to be in the map, because getClient
     * validates it, so the entry is removed last. The log directory that cleanLogs wipes is shared
     * by all clients.
     */
    public static void removeClient(String clientId) {
        checkClientActive(clientId);
        cleanClient(getClient(clientId));
        cleanLogs();
        clients.remove(clientId);
    }

    /**
     * Registers a new client or updates an existing one from a JSON ClientData carrying the
     * working directory. Parsing and validation run before any registry change, so malformed JSON
     * leaves the registry as it was.
     */
    public static void setClient(String clientId, String jsonString) {
        ClientData clientLocation = ObjectUtils.parseJson(jsonString, ClientData.class);
        CommonValidator.nullBadJsonFormat(clientLocation);

        final ClientInfo client;
        final StationSettings settings;
        // For a first-time id, private config is derived from the requested working dir and
        // settings are loaded before the client is published in the map.
        if (!clients.containsKey(clientId)) {
            client = new ClientInfo();
            settings = new StationSettings();
            settings.setPrivateConfigData(Config.getPrivateData(clientLocation.getWorkingDir()));
            settings.loadSettingsData();
            client.setSettings(settings);
            clients.put(clientId, client);
            LOG.debug("Client private config:{}", settings.getPrivateConfigData());
        } else {
            client = getClient(clientId);
            settings = client.getSettings();
            // Private config is re-read and settings are reloaded when the requested working dir
            // differs from the stored one.
            if (!settings.getPrivateConfigData().getWorkingDir().toString().equals(clientLocation.getWorkingDir())) {
                settings.setPrivateConfigData(Config.getPrivateData(clientLocation.getWorkingDir()));
                settings.reLoadSettingsData();
            }
            LOG.debug("Client private config:{}", settings.getPrivateConfigData());
        }

        // start or refresh the folder monitor when watched folders are configured
        if(!settings.getSettings().getWatcher().isEmpty()) {
            // The monitor is created once and reused. It is refreshed both for new and for
            // existing clients, but an existing monitor is left untouched when the watcher list is
            // empty.
            if (client.getMonitor() == null) {
                client.setMonitor(new FileWatcher());
            }
            client.updateMonitor();
        }
    }

    /**
     * Membership check used by every lookup; the exception carries a fixed message, and the
     * offending id goes only to the log.
     */
    public static void checkClientActive(String clientId) {
        if (!clients.containsKey(clientId)) {
            LOG.error("Client not found:{}", clientId);
            throw new ClientServiceException("Client not fount");
        }
    }

    /**
     * Treats a job as running when its started value is non-empty and its completed value is
     * empty. A fresh worker (both empty) passes, a finished one (both non-empty) passes, and one
     * with started set but completed empty throws.
     */
    public static void checkClientStatusCompleted(StatusService<?> item) {
        if (!item.getStatus().getStarted().isEmpty() && item.getStatus().getCompleted().isEmpty()) {
            LOG.error("Status not completed:{}", item.getStatus());
            throw new ClientServiceException("Status not completed");
        }
    }

    /**
     * Returns the client's StationSettings object as held by the ClientInfo.
     */
    public static StationSettings getClientSettings(String clientId) {
        checkClientActive(clientId);
        return getClient(clientId).getSettings();
    }

    /**
     * Passes the raw JSON to StationSettings.setSettings and returns the settings data it then
     * holds. Unlike setClient, it does not create or refresh the folder monitor.
     */
    public static StationSettingsData setClientSettings(String clientId, String jsonStringData) {
        checkClientActive(clientId);
        StationSettings settings = getClient(clientId).getSettings();
        settings.setSettings(jsonStringData);

        return settings.getSettings();
    }

    /**
     * Builds a snapshot that merges the global ConfigData (supported extensions), the client's
     * private working and temp dirs, the license file path and fixed constants. Nothing is cached:
     * each call reads the current values.
     */
    public static ClientInfoData getClientInfoData(String clientId) {
        checkClientActive(clientId);
        ConfigData data = Config.getConfig();
        PrivateConfigData privateConfigData = getClient(clientId).getSettings().getPrivateConfigData();
        ClientInfoData result = new ClientInfoData();
        result.setClientId(clientId);
        result.setLicPath(InfoService.getLicense().getLicenseFilePath().toString());
        result.setWorkingDir(privateConfigData.getWorkingDir().toString());
        result.setTempDir(privateConfigData.getTempDir().toString());
        result.setSupportArchiveFileExt(data.getSupportArchiveFileExt());
        result.setSupportDICOMFileExt(data.getSupportDICOMFileExt());
        result.setSupportImageFileExt(data.getSupportImageFileExt());
        result.setSupportPdfFileExt(data.getSupportPdfFileExt());
        result.setSupportVideoFileExt(data.getSupportVideoFileExt());
        result.setSupportVideoTs(ConfigConstants.VIDEO_TS);
        result.setRootModels(ConfigConstants.ROOT_MODELS_LIST);
        result.setModelLevels(ConfigConstants.MODEL_LEVELS);
        result.setAbout(InfoService.about());
        LOG.debug("Client info:{}", result);
        return result;
    }

    /**
     * Shared parse step for forward requests; CommonValidator rejects a null result from malformed
     * JSON before any worker is touched.
     */
    private static JobData getJobData(String jsonString) {
        JobData data = ObjectUtils.parseJson(jsonString, JobData.class);
        CommonValidator.nullBadJsonFormat(data);
        return data;
    }

    /**
     * Lookup goes through getClient, so an unknown id fails before the null-worker check. A worker
     * exists only after forward has been called at least once.
     */
    public static Forward getForward(String clientId) {
        ClientInfo client = getClient(clientId);
        if (client.getForward() == null) {
            LOG.error("Forward not active for:{}", clientId);
            throw new ClientServiceException("Forward not active");
        }

        return client.getForward();
    }

    /**
     * Stops the forward worker and returns its status as it stands right after close.
     */
    public static JobStatus<FileData> forwardClose(String clientId) {
        Forward forward = getForward(clientId);
        forward.close();

        JobStatus<FileData> jobStatus = forward.getStatus();
        LOG.debug("Forward close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileData> getForwardStatus(String clientId) {
        JobStatus<FileData> jobStatus = getForward(clientId).getStatus();
        LOG.debug("Forward status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Parses the request first, so bad JSON fails without creating a worker. It then reuses or
     * creates the Forward, refuses to start while a previous run is incomplete, and starts send on
     * a new thread stored on the client. The returned status is read right after start, so it may
     * not yet show the new run.
     */
    public static JobStatus<FileData> forward(String clientId, String jsonString) {
        JobData data = getJobData(jsonString);
        ClientInfo client = getClient(clientId);
        if (client.getForward() == null) {
            client.setForward(new Forward());
        }
        checkClientStatusCompleted(client.getForward());
        // The lambda fetches the worker from the client when the thread runs instead of capturing
        // the local instance.
        Thread th = new Thread(() -> client.getForward().send(data));
        client.setForwardThread(th);
        th.start();
        JobStatus<FileData> jobStatus = client.getForward().getStatus();
        LOG.debug("Forward status:{}", jobStatus);

        return jobStatus;
    }

    /**
     * After the membership check, the client is read straight from the map instead of through
     * getClient.
     */
    public static Decompress getDecompress(String clientId) {
        checkClientActive(clientId);
        ClientInfo client = clients.get(clientId);
        if (client.getDecompress() == null) {
            LOG.error("Decompress not active for:{}", clientId);
            throw new ClientServiceException("Decompress not active");
        }

        return client.getDecompress();
    }

    /**
     * Stops the decompress worker and returns the status it holds right after close.
     */
    public static JobStatus<FileDataExtDicom> decompressClose(String clientId) {
        Decompress decompress = getDecompress(clientId);
        decompress.close();

        JobStatus<FileDataExtDicom> jobStatus = decompress.getStatus();
        LOG.debug("Decompress close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> getDecompressStatus(String clientId) {
        JobStatus<FileDataExtDicom> jobStatus = getDecompress(clientId).getStatus();
        LOG.debug("Decompress status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Expects a JSON array of FileDataExtDicom. Otherwise it follows the same parse, create-once,
     * completion-check and background-thread sequence as forward, with Decompress.convert doing
     * the work.
     */
    public static JobStatus<FileDataExtDicom> decompress(String clientId, String jsonString) {
        // The anonymous TypeReference subclass keeps the List element type at runtime, so Jackson
        // can build FileDataExtDicom items instead of plain maps.
        TypeReference<List<FileDataExtDicom>> listTypeReference = new TypeReference<List<FileDataExtDicom>>() {
        };
        List<FileDataExtDicom> data = ObjectUtils.parseJson(jsonString, listTypeReference);
        CommonValidator.nullBadJsonFormat(data);

        ClientInfo client = getClient(clientId);
        if (client.getDecompress() == null) {
            client.setDecompress(new Decompress());
        }
        checkClientStatusCompleted(client.getDecompress());
        Thread th = new Thread(() -> client.getDecompress().convert(data));
        client.setDecompressThread(th);
        th.start();

        JobStatus<FileDataExtDicom> jobStatus = client.getDecompress().getStatus();
        LOG.debug("Decompress status:{}", jobStatus);

        return jobStatus;
    }

    /**
     * Same lookup rule as getDecompress: a Convert worker exists only after convert has been
     * requested for this client.
     */
    public static Convert getConvert(String clientId) {
        checkClientActive(clientId);
        ClientInfo client = clients.get(clientId);

        if (client.getConvert() == null) {
            LOG.error("Convert not active for:{}", clientId);
            throw new ClientServiceException("Convert not active");
        }

        return client.getConvert();
    }

    public static JobStatus<FileDataExt> convertClose(String clientId) {
        Convert convert = getConvert(clientId);
        convert.close();

        JobStatus<FileDataExt> jobStatus = convert.getStatus();
        LOG.debug("Convert close status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExt> getConvertStatus(String clientId) {
        JobStatus<FileDataExt> jobStatus = getConvert(clientId).getStatus();
        LOG.debug("Convert status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Takes a single ConvertFileData object and runs Convert.convert on a new thread; a second
     * request while one is running fails in checkClientStatusCompleted.
     */
    public static JobStatus<FileDataExt> convert(String clientId, String jsonString) {
        ConvertFileData data = ObjectUtils.parseJson(jsonString, ConvertFileData.class);
        CommonValidator.nullBadJsonFormat(data);

        ClientInfo client = getClient(clientId);
        if (client.getConvert() == null) {
            client.setConvert(new Convert());
        }
        checkClientStatusCompleted(client.getConvert());
        Thread th = new Thread(() -> client.getConvert().convert(data));
        client.setConvertThread(th);
        th.start();

        JobStatus<FileDataExt> jobStatus = client.getConvert().getStatus();
        LOG.debug("Convert status:{}", jobStatus);

        return jobStatus;
    }

    /**
     * Lookup for the to-DICOM worker; it throws until toDicom has created one for this client.
     */
    public static DicomConvert getToDicom(String clientId) {
        checkClientActive(clientId);
        ClientInfo client = clients.get(clientId);

        if (client.getConvertDicom() == null) {
            LOG.error("Convert to DICOM not active for:{}", clientId);
            throw new ClientServiceException("Convert to DICOM not active");
        }

        return client.getConvertDicom();
    }

    public static JobStatus<FileDataExtDicom> getToDicomStatus(String clientId) {
        JobStatus<FileDataExtDicom> jobStatus = getToDicom(clientId).getStatus();
        LOG.debug("Convert to DICOM status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileDataExtDicom> toDicomClose(String clientId) {
        DicomConvert dicomConvert = getToDicom(clientId);
        dicomConvert.close();

        JobStatus<FileDataExtDicom> jobStatus = dicomConvert.getStatus();
        LOG.debug("Convert to DICOM close status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Same start sequence as the other jobs, with DicomConvertData as input and a DicomConvert
     * worker whose status lists FileDataExtDicom entries.
     */
    public static JobStatus<FileDataExtDicom> toDicom(String clientId, String jsonString) {
        DicomConvertData data = ObjectUtils.parseJson(jsonString, DicomConvertData.class);
        CommonValidator.nullBadJsonFormat(data);

        ClientInfo client = getClient(clientId);
        if (client.getConvertDicom() == null) {
            client.setConvertDicom(new DicomConvert());
        }
        checkClientStatusCompleted(client.getConvertDicom());
        Thread th = new Thread(() -> client.getConvertDicom().convert(data));
        client.setConvertDicomThread(th);
        th.start();

        JobStatus<FileDataExtDicom> jobStatus = client.getConvertDicom().getStatus();
        LOG.debug("Convert to DICOM status:{}", jobStatus);

        return jobStatus;
    }


    /**
     * Lookup for the DICOM update worker, which exists only after dicomUpdate has run once for
     * this client.
     */
    public static DicomUpdate getDicomUpdate(String clientId) {
        checkClientActive(clientId);
        ClientInfo client = clients.get(clientId);

        if (client.getDicomUpdate() == null) {
            LOG.error("Update DICOM files for:{}", clientId);
            throw new ClientServiceException("Update DICOM not active");
        }

        return client.getDicomUpdate();
    }

    public static JobStatus<FileData> getUpdateDicomStatus(String clientId) {
        JobStatus<FileData> jobStatus = getDicomUpdate(clientId).getStatus();
        LOG.debug("Update DICOM status:{}", jobStatus);
        return jobStatus;
    }

    public static JobStatus<FileData> updateDicomClose(String clientId) {
        DicomUpdate dicomUpdate = getDicomUpdate(clientId);
        dicomUpdate.close();

        JobStatus<FileData> jobStatus = dicomUpdate.getStatus();
        LOG.debug("Update DICOM close status:{}", jobStatus);
        return jobStatus;
    }

    /**
     * Parses UpdateData and runs DicomUpdate.update on its own thread; the status returned is the
     * worker's object read just after the thread starts.
     */
    public static JobStatus<FileData> dicomUpdate(String clientId, String jsonString) {
        UpdateData data = ObjectUtils.parseJson(jsonString, UpdateData.class);
        CommonValidator.nullBadJsonFormat(data);

        ClientInfo client = getClient(clientId);
        if (client.getDicomUpdate() == null) {
            client.setDicomUpdate(new DicomUpdate());
        }
        checkClientStatusCompleted(client.getDicomUpdate());
        Thread th = new Thread(() -> client.getDicomUpdate().update(data));
        client.setDicomUpdateThread(th);
        th.start();

        JobStatus<FileData> jobStatus = client.getDicomUpdate().getStatus();
        LOG.debug("Update DICOM status:{}", jobStatus);

        return jobStatus;
    }

    /**
     * Runs synchronously with a fresh WorklistService per call, configured with the client's
     * settings. There is no worker or completion check, so calls may overlap.
     */
    public static List<Map<String, Object>> worklist(String clientId, String jsonString) {
        ClientInfo client = getClient(clientId);
        WorklistService wl = new WorklistService();
        wl.setSettings(client.getSettings());
        return wl.jsonToWorklistMap(jsonString);
    }

    /**
     * Expects a JSON list of path strings and scans them synchronously, giving FileScanner the
     * client's private temp dir.
     */
    public static ScannedData scanFiles(String clientId, String jsonString) {
        List<String> findFiles = ObjectUtils.parseJson(jsonString, ObjectUtils.LIST_TYPE_REFERENCE);
        CommonValidator.nullBadJsonFormat(findFiles);

        ClientInfo client = getClient(clientId);

        return FileScanner.getFiles(findFiles, client.getSettings().getPrivateConfigData().getTempDir());
    }

    /**
     * A monitor exists only if setClient found watched folders, so clients without watchers get
     * ClientServiceException here.
     */
    public static WatcherStatus monitorStatus(String clientId) {
        ClientInfo client = getClient(clientId);
        FileWatcher monitor = client.getMonitor();
        if (monitor == null) {
            LOG.error("Monitor not active for:{}", clientId);
            throw new ClientServiceException("Monitor not active");
        }

        return monitor.getStatus();
    }

    /**
     * Public entry for temp cleanup; it validates the id, then delegates to cleanClientTemp.
     */
    public static void cleanTemp(String clientId) {
        cleanClientTemp(getClient(clientId));
    }

    /**
     * Also used by cleanClient during shutdown, which is why it takes the ClientInfo directly
     * instead of an id.
     */
    public static void cleanClientTemp(ClientInfo client) {
        FilesRemover remover = new FilesRemover();
        remover.setSettings(client.getSettings());
        remover.cleanTemp();
    }

    /**
     * Expects a JSON list of file path strings. A new FilesRemover configured with the client's
     * settings removes them.
     */
    public static void cleanFiles(String clientId, String jsonString) {
        List<String> removeFiles = ObjectUtils.parseJson(jsonString, ObjectUtils.LIST_TYPE_REFERENCE);
        CommonValidator.nullBadJsonFormat(removeFiles);

        ClientInfo client = getClient(clientId);

        FilesRemover remover = new FilesRemover();
        remover.setSettings(client.getSettings());
        remover.remove(removeFiles);
    }

    /**
     * Builds a thumbnail synchronously from one FileDataExtDicom description, using a FileImage
     * configured with the client's settings.
     */
    public static FileDataExt thumbnail(String clientId, String jsonString) {
        FileDataExtDicom fileData = ObjectUtils.parseJson(jsonString, FileDataExtDicom.class);
        CommonValidator.nullBadJsonFormat(fileData);

        ClientInfo client = getClient(clientId);

        FileImage fileImage = new FileImage();
        fileImage.setSettings(client.getSettings());
        return fileImage.makeImage(fileData);
    }

    /**
     * Echoes id, type, name and path back, and adds a text dump of DICOM tags only when the type
     * is "DICOM" and the resolved file exists. Other types, or a missing file, return the echo
     * without attributes.
     */
    public static FileDataAttributes readTags(String clientId, String jsonString) {
        FileData fileData = ObjectUtils.parseJson(jsonString, FileData.class);
        CommonValidator.nullBadJsonFormat(fileData);

        // The returned client is not used; the call only rejects unknown ids.
        getClient(clientId);

        FileDataAttributes result = new FileDataAttributes();
        result.setId(fileData.getId());
        result.setFileType(fileData.getFileType());
        result.setName(fileData.getName());
        result.setPath(fileData.getPath());

        Path dicomPath = Paths.get(Utils.getFile(fileData));
        if ("DICOM".equals(fileData.getFileType()) && PathUtils.pathExist(dicomPath)) {
            Attributes attributes = null;
            try {
                // Read failures are logged and swallowed, leaving attributes unset in the result.
                // The finally block clears the dcm4che Attributes whether or not formatting
                // succeeded.
                attributes = Utils.getAttributes(dicomPath);

                if (attributes != null) {
                    // dcm4che's toString(limit, maxWidth) caps the dump at 1024 lines, each at
                    // most 1024 characters wide.
                    result.setAttributes(attributes.toString(1024, 1024));
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            } finally {
                if (attributes != null) {
                    attributes.clear();
                }
            }
            // The validator output is appended on a new line after the tag dump, and only when it
            // is non-empty.
            String verifyData = getVerify(dicomPath);
            if (!verifyData.isEmpty()) {
                result.setAttributes(result.getAttributes() + "\n" + verifyData);
            }
        }

        return result;
    }

    // runs the bundled dciodvfy validator on the file and returns its error output
    public static String getVerify(Path filePath){
        // The executable is looked up under the application directory. When it or the target file
        // is missing, no process starts and the method returns an empty string.
        Path  verifyPath = Config.getAppDirectory().resolve("verify").resolve("dciodvfy.exe");
        if (PathUtils.pathExist(verifyPath) && PathUtils.pathExist(filePath)) {
            ProcessBuilder builder = new ProcessBuilder(verifyPath.toString(), filePath.toString());
            LOG.debug(" CMD:{}", builder.command());
            Path outFile = null;
            Path errFile = null;
            Process process = null;
            try {
                // Output goes to temp files rather than pipes, so the child cannot stall on a full
                // pipe while this thread waits. Stdout is captured but never read.
                outFile = Files.createTempFile("verify", ".out");
                errFile = Files.createTempFile("verify", ".err");
                builder.redirectOutput(outFile.toFile());
                builder.redirectError(errFile.toFile());
                process = builder.start();
                // Waits at most 3 seconds. On timeout the process is killed, but whatever it had
                // written to stderr is still read and returned.
                if (!process.waitFor(3L, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
                // Decodes with the platform default charset. Trimming means output made only of
                // whitespace becomes the empty string, which readTags then skips.
                String stdErr = new String(Files.readAllBytes(errFile));
                LOG.debug("CMD result:{}", stdErr);
                return stdErr.trim();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers higher up can still see the interruption;
                // the method then falls through to return "".
                Thread.currentThread().interrupt();
                LOG.error(e.getMessage(), e);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            } finally {
                // Runs on success and on failure alike: a process still alive is killed, and both
                // temp files are deleted even if only one was created.
                if (process != null && process.isAlive()) {
                    process.destroyForcibly();
                }
                deleteQuietly(outFile);
                deleteQuietly(errFile);
            }
        }
        return "";
    }

    /**
     * A null path means that temp file was never created. A failed delete is logged at debug level
     * and does not replace the method's result.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.debug(e.getMessage(), e);
        }
    }

    /**
     * Extracts pixel data synchronously from one FileDataExtDicom through a DicomRaw configured
     * with the client's settings, and returns what savePixels produces.
     */
    public static FileDataExt pixelData(String clientId, String jsonString) {
        FileDataExtDicom fileData = ObjectUtils.parseJson(jsonString, FileDataExtDicom.class);
        CommonValidator.nullBadJsonFormat(fileData);

        ClientInfo client = getClient(clientId);

        DicomRaw dicomRaw = new DicomRaw();
        dicomRaw.setSettings(client.getSettings());
        return dicomRaw.savePixels(fileData);
    }

    /**
     * Like readTags, it echoes the basic fields and uses getClient only to reject unknown ids. It
     * adds raw media info only when the resolved file exists and its type is "VIDEO" or "IMAGE".
     */
    public static FileMediaData readMediaInfo(String clientId, String jsonString) {
        FileData fileData = ObjectUtils.parseJson(jsonString, FileData.class);
        CommonValidator.nullBadJsonFormat(fileData);

        getClient(clientId);

        FileMediaData result = new FileMediaData();
        result.setId(fileData.getId());
        result.setFileType(fileData.getFileType());
        result.setName(fileData.getName());
        result.setPath(fileData.getPath());

        Path filePath = Paths.get(Utils.getFile(fileData));
        if (PathUtils.pathExist(filePath) && ("VIDEO".equals(fileData.getFileType()) || "IMAGE".equals(fileData.getFileType()))) {
            result.setRawInfo(new ConvertData(filePath).getFileInfo().getRawInfo());
        }

        return result;
    }
}
