/*
 * Sends DICOM files to a remote node with C-STORE and reports each file's outcome through a
 * DicomSendStatus callback. query first runs addFiles, which reads each file's meta information
 * and records its transfer syntax, SOP class and instance UIDs and the offset where the dataset
 * starts. addFiles also adds a presentation context for each distinct class and syntax pair. query
 * then runs runQuery on the task executor, which opens the association, sends the files in order
 * and closes it. Each C-STORE response reaches onCStoreRSP through a per-file handler from
 * rspHandlerFactory. The files list and closeConnection flag are shared by the calling thread, the
 * worker and the response callbacks, and closeAll resets both.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.types.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.InputStreamDataWriter;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to send Store C.
 */
public class StoreSCU extends AbstractConnection<StoreSCU> {
    private static final Logger LOG = LoggerFactory.getLogger(StoreSCU.class);
    private static final String FAILED_SEND_FILE = "Failed send file:{}";

    /**
     * Holds the validated files in the order of the given paths. addFiles rebuilds it, closeAll
     * clears it, and onCStoreRSP searches it to match responses to files.
     */
    private final List<FileInfo> files = new ArrayList<>();
    /**
     * Set by closeAll so that sendFileData stops sending the remaining files; reset to false at
     * the start of each query.
     */
    private boolean closeConnection;
    /**
     * Receives each file's outcome; when it is null, outcomes are not reported.
     */
    private DicomSendStatus dicomSendStatus;

    /**
     * Creates a response handler bound to one file, so its C-STORE-RSP can be traced back to that
     * file.
     */
    public interface RSPHandlerFactory {
        DimseRSPHandler createDimseRSPHandler(final File f);
    }


    /**
     * An empty error string marks success, since updateFileStatus(File) passes "".
     */
    public interface DicomSendStatus {
        void onFileComplete(File fName, String error);
    }

    public StoreSCU(ConnectionConfig config) {
        super(config);
    }

    /**
     * Reads only the meta information, with bulk data excluded, to collect the UIDs and dataset
     * offset. Any failure throws DicomToolServiceException, which addFiles catches and reports for
     * that file.
     */
    private void addFile(File fileName) {
        if (!Utils.fileExist(fileName)) {
            throw new DicomToolServiceException("File do not exist");
        }
        if (fileName.isDirectory()) {
            throw new DicomToolServiceException("File is directory");
        }
        String ts = "";

        FileInfo info = new FileInfo(fileName);
        Attributes fmi;

        try (DicomInputStream in = new DicomInputStream(fileName)) {
            in.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
            fmi = in.readFileMetaInformation();
            // Captured before any fallback dataset read, so it still marks where the dataset
            // begins. sendFile skips this many bytes, so the meta information is never streamed.
            long dsPos = in.getPosition();

            // When meta information is absent or lacks one of the three UIDs, it is rebuilt from
            // the dataset read up to pixel data, using the stream's detected transfer syntax.
            if (fmi == null || !fmi.containsValue(Tag.TransferSyntaxUID)
                    || !fmi.containsValue(Tag.MediaStorageSOPClassUID)
                    || !fmi.containsValue(Tag.MediaStorageSOPInstanceUID)) {
                fmi = in.readDatasetUntilPixelData().createFileMetaInformation(in.getTransferSyntax());
            }

            ts = fmi.getString(Tag.TransferSyntaxUID, "");
            info.setTransferSyntaxUid(ts);
            info.setFmiEndPos(dsPos);

        } catch (IOException e) {
            throw new DicomToolServiceException("Failed to parse file:" + fileName, e);
        }

        if (Utils.isEmpty(ts)) {
            LOG.error("Missing Transfer Syntax UID {}, {}", info, fmi);
            throw new DicomToolServiceException("Missing Transfer Syntax UID for " + fileName);
        }

        // Prefers MediaStorageSOPClassUID, then SOPClassUID, and falls back to "" so the empty
        // check below rejects the file.
        String sopClassUid = fmi.getString(Tag.MediaStorageSOPClassUID, fmi.getString(Tag.SOPClassUID, ""));

        if (Utils.isEmpty(sopClassUid)) {
            LOG.error("Missing SOP Class UID {}, {}", info, fmi);
            throw new DicomToolServiceException("Missing SOP Class UID for " + fileName);
        }
        info.setSopClassUid(sopClassUid);

        String instanceUid = fmi.getString(Tag.MediaStorageSOPInstanceUID, fmi.getString(Tag.SOPInstanceUID, ""));

        if (Utils.isEmpty(instanceUid)) {
            LOG.error("Missing SOP Instance UID {}, {}", info, fmi);
            throw new DicomToolServiceException("Missing SOP Instance UID for " + fileName);
        }
        info.setInstaceUid(instanceUid);

        // The context is registered before the file is queued, so the association request offers
        // every class and syntax pair that will be sent.
        setPC(sopClassUid, ts);
        files.add(info);
    }

    /**
     * Adds a context only when no existing one covers the pair. Context IDs are odd: with 3
     * contexts present, the new ID is 3*2+1 = 7.
     */
    private void setPC(String sopClassUid, String ts) {
        AAssociateRQ rq = getRq();

        if (rq.containsPresentationContextFor(sopClassUid, ts)) {
            return;
        }

        rq.addPresentationContext(new PresentationContext(rq.getNumberOfPresentationContexts() * 2 + 1,
                sopClassUid, ts));
    }

    /**
     * A bad file is reported through the callback and skipped, so the list keeps only valid files.
     * Only an empty path list aborts the whole call.
     */
    private void addFiles(List<String> filePaths) {
        files.clear();

        if (Utils.isEmpty(filePaths)) {
            throw new DicomToolServiceException("No files to send");
        }

        for (String fileName : filePaths) {
            File file = new File(fileName);

            try {
                addFile(file);
            } catch (DicomToolServiceException e) {
                LOG.error("Failed {}", file, e);
                updateFileStatus(file, e.getMessage());
            }
        }
    }

    /**
     * Sends the files in order while the association stays active. fileIndex is incremented before
     * sendFileData, so it is the 1-based position of the current file. waitForRSP follows each
     * file whose send returned true.
     */
    public void sendFiles() {
        final int filesCount = files.size();
        LOG.debug("Send files:{}", filesCount);

        for (int fileIndex = 0; isActive() && fileIndex < filesCount; ) {
            FileInfo info = files.get(fileIndex);
            ++fileIndex;

            if (info != null) {
                LOG.info("Send file:{}", info);

                if (sendFileData(filesCount, fileIndex, info)) {
                    waitForRSP();
                }
            }
        }
    }

    /**
     * Returns false when sending is skipped: the connection is closing, the transfer syntax is
     * rejected, or the thread is interrupted. Returns true when the file was handed over or a
     * non-interrupt error was reported, so the caller still calls waitForRSP.
     */
    private boolean sendFileData(int filesCount, int fileIndex, FileInfo info) {
        try {
            if (closeConnection || !sendFile(info)) {
                return false;
            }
        } catch (SocketException se) {
            setUnknownExceptionMessage(se, info);
            // Reopens only if files remain and the association dropped. With fileIndex 2 of 3 and
            // the association inactive, open() runs; on file 3 of 3 it does not.
            checkConnection(fileIndex, filesCount);
        } catch (InterruptedException e) {
            setExceptionMessage(e, info);
            // Restores the interrupt flag, which callers such as future.get rely on.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            setExceptionMessage(e, info);
            checkConnection(fileIndex, filesCount);
        }
        return true;
    }

    private void setExceptionMessage(Exception e, FileInfo info) {
        String message = e.getMessage();
        LOG.error(FAILED_SEND_FILE, info, e);
        if (message == null) {
            message = unknownReasonMessage(info);
        }
        updateFileStatus(info.getFileName(), "Failed to send:" + message);
    }

    /**
     * For socket errors the diagnostic with UIDs and size is always appended, unlike
     * setExceptionMessage, which adds it only when the exception has no message.
     */
    private void setUnknownExceptionMessage(Exception e, FileInfo info) {
        LOG.error(FAILED_SEND_FILE, info, e);
        updateFileStatus(info.getFileName(), "Failed to send:" + e.getMessage() + unknownReasonMessage(info));
    }

    /**
     * The file size is File.length(), in bytes.
     */
    private String unknownReasonMessage(FileInfo info) {
        return " - Unknown reason and requires to check if file is acceptable(SOPClass=" +
                info.getSopClassUid() + ", TransferSyntax=" + info.getTransferSyntaxUid() +
                ", Instance UID=" + info.getInstaceUid() + ", file size=" + info.getFileName().length() + ")";
    }

    private void checkConnection(int fileIndex, int filesCount) {
        if (fileIndex < filesCount && !isActive()) {
            LOG.error("Tray open closed connection to:{}->{}",
                    getConfig().getLocalAET(), getConfig().getRemoteAET());
            open();
        }
    }

    /**
     * Sends only in the file's own transfer syntax, with no conversion. If the association did not
     * accept that syntax for the SOP class, it reports the failure and returns false without
     * opening the file.
     */
    public boolean sendFile(FileInfo info) throws IOException, InterruptedException {
        String cuid = info.getSopClassUid();
        String fileTs = info.getTransferSyntaxUid();
        String ts = selectTransferSyntax(cuid, fileTs);

        if (Utils.isEmpty(ts) || !ts.equals(fileTs)) {
            LOG.error(FAILED_SEND_FILE, info);

            updateFileStatus(info.getFileName(),
                    "Failed to send: Transfer syntax UID '" + fileTs + "' not supported");
            return false;
        }

        try (FileInputStream in = new FileInputStream(info.getFileName())) {
            Utils.skip(in, info.getFmiEndPos());

            // A handler is created per file so the response is matched to this file's FileInfo.
            getAs().cstore(cuid, info.getInstaceUid(), getPriority(), new InputStreamDataWriter(in), fileTs,
                    rspHandlerFactory.createDimseRSPHandler(info.getFileName()));
        }
        return true;
    }

    private String selectTransferSyntax(String cuid, String filets) {
        Set<String> tss = getAs().getTransferSyntaxesFor(cuid);

        if (tss.contains(filets)) {
            return filets;
        }

        return "";
    }

    /**
     * Linear search by File equality. Returns null when the file is not in the current list, for
     * example after closeAll has cleared it.
     */
    public FileInfo getFileInfoByFile(File file) {
        for (FileInfo info : files) {
            if (info.getFileName().equals(file)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Each handler takes the next message ID from the association when it is created.
     * super.onDimseRSP runs before the result is reported.
     */
    private final RSPHandlerFactory rspHandlerFactory = file -> new DimseRSPHandler(getAs().nextMessageID()) {
        @Override
        public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
            super.onDimseRSP(as, cmd, data);
            StoreSCU.this.onCStoreRSP(cmd, file);
        }
    };

    public void onCStoreRSP(Attributes cmd, File file) {
        FileInfo info = getFileInfoByFile(file);

        // A missing Status yields -1, which falls to the default branch and is reported as an
        // error.
        int status = cmd.getInt(Tag.Status, -1);

        if (LOG.isDebugEnabled()) {
            LOG.debug("cmd:{} Status:{}H, info:{}", cmd, TagUtils.shortToHexString(status), info);
        }

        // A response for a file not in the list deletes that file from disk if it exists and
        // reports no status.
        if (info == null) {
            LOG.error("Try remove unknown file:{}", file);
            try {
                Files.deleteIfExists(file.toPath());
            } catch (Exception e) {
                LOG.error("Failed to delete accepted file:{}", file, e);
            }
            return;
        }

        switch (status) {
            case 0:
                // Success
                updateFileStatus(info.getFileName());
                break;
            // These three codes count as success for the callback but are also logged as warnings.
            case 45056:
            case 45062:
            case 45063:
                // Warning
                updateFileStatus(info.getFileName());
                if (LOG.isWarnEnabled()) {
                    LOG.warn("WARNING: Received C-STORE-RSP with Status {}H for {}", TagUtils.shortToHexString(status), info);
                }
                break;
            // Any other status, including -1, is reported as an error naming the status in hex.
            default:
                updateFileStatus(info.getFileName(), "Received C-STORE-RSP with Status " +
                        TagUtils.shortToHexString(status) + "H");
        }
    }

    /**
     * Gives the device fresh single-thread executors for this run. The finally block closes the
     * association, waiting for responses, and shuts both executors down even if open or sending
     * throws.
     */
    public void runQuery() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        getDevice().setExecutor(executorService);
        getDevice().setScheduledExecutor(scheduledExecutorService);
        try {
            open();
            sendFiles();
        } finally {
            closeAssociation(true);
            executorService.shutdown();
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * After the base close, blocks until the socket closes. Interruption restores the flag; other
     * failures are logged only at trace level and not rethrown.
     */
    @Override
    public void closeAssociation(boolean waitRSP) {
        super.closeAssociation(waitRSP);

        if (getAs() != null) {
            try {
                getAs().waitForSocketClose();
                LOG.debug("Released connection to {}->{}",
                        getConfig().getLocalAET(), getConfig().getRemoteAET());
            } catch (InterruptedException e) {
                LOG.trace("Interrupted on released connection", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.trace("Failed on released connection", e);
            }
        }
    }

    /**
     * Clearing files and setting closeConnection makes any later sendFileData call return false.
     * The association is then aborted and closed without waiting for responses.
     */
    public void closeAll() {
        files.clear();
        closeConnection = true;
        abortAssoc();
        closeAssociation(false);
    }

    /**
     * A timeout of 0 means wait for completion without a limit.
     */
    public void query(List<String> filePaths, DicomSendStatus dicomSendStatus) {
        query(filePaths, dicomSendStatus, 0);
    }

    /**
     * Blocks until runQuery ends or the timeout elapses; a negative timeout is treated as 0,
     * meaning no limit. Every path runs closeAll and closeExecutor. For example, with 5000 ms and
     * a slower send, future.get throws TimeoutException, the association is aborted and the error
     * is rethrown as DicomToolServiceException.
     */
    public void query(List<String> filePaths, DicomSendStatus dicomSendStatus, long milliseconds) {
        closeConnection = false;

        if (milliseconds < 0) {
            milliseconds = 0;
        }
        this.dicomSendStatus = dicomSendStatus;
        addFiles(filePaths);
        ExecutorService taskExecutor = getTaskExecutor();
        Future<?> future = taskExecutor.submit(this::runQuery);

        try {
            if (milliseconds > 0) {
                future.get(milliseconds, TimeUnit.MILLISECONDS);
            } else {
                future.get();
            }
            closeAll();
            Utils.closeExecutor(taskExecutor, milliseconds);
        } catch (InterruptedException e) {
            closeAll();
            Utils.closeExecutor(taskExecutor, milliseconds);
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        } catch (Exception e) {
            closeAll();
            Utils.closeExecutor(taskExecutor, milliseconds);
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        }
    }

    @Override
    public void close() {
        closeAll();
        super.close();
    }

    private void updateFileStatus(File fileName) {
        updateFileStatus(fileName, "");
    }

    /**
     * Reports only when a callback is set and Utils.isEmpty does not report the file as empty.
     */
    private void updateFileStatus(File fileName, String error) {
        if (dicomSendStatus != null && !Utils.isEmpty(fileName)) {
            dicomSendStatus.onFileComplete(fileName, error);
        }
    }
}
