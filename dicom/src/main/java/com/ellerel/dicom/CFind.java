package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.SafeClose;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for querying SCP, for obtaining attribute matches from an SCP
 *
 */
public class CFind extends AbstractConnection<CFind> {
    private static final Logger LOG = LoggerFactory.getLogger(CFind.class);

    /**
     * DICOM query levels
     */
    public static final class Levels {
        public static final String STUDY = "STUDY";
        public static final String SERIES = "SERIES";
        public static final String PATIENT = "PATIENT";
        public static final String IMAGE = "IMAGE";

        private Levels() {
        }
    }

    /**
     * The first UID is the preferred transfer syntax; order is kept in the presentation context.
     */
    public static final List<String> IVR_LE_FIRST = Collections.unmodifiableList(
            Arrays.asList(UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian, UID.ExplicitVRBigEndian)
    );

    public static final List<String> EVR_LE_FIRST = Collections.unmodifiableList(
            Arrays.asList(UID.ExplicitVRLittleEndian, UID.ExplicitVRBigEndian, UID.ImplicitVRLittleEndian)
    );

    public static final List<String> EVR_BE_FIRST = Collections.unmodifiableList(
            Arrays.asList(UID.ExplicitVRBigEndian, UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian)
    );

    public static final List<String> IVR_LE_ONLY = Collections.unmodifiableList(Collections.singletonList(
            UID.ImplicitVRLittleEndian
    ));

    /**
     * 0 means no C-CANCEL is sent.
     */
    private int cancelAfter;
    private InformationModel model;
    private final Attributes keys = new Attributes();
    private OutputStream out;
    private String charset;
    /**
     * Holds matches across queries on this instance; only close() clears it.
     */
    private final List<Attributes> queryResult = new ArrayList<>();

    /**
     * @param config Connection configuration
     * @throws DicomToolServiceException Throws if configuration is missing
     */
    public CFind(ConnectionConfig config) {
        super(config);
        // ID 1 is always Verification, so later contexts start at 3 via count*2+1.
        getRq().addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));
    }

    /**
     * Add search tags to the query keys
     *
     * @param tags Modify search tags
     * @return .
     */
    public CFind setTags(Attributes tags) {
        this.keys.addAll(tags);
        return this;
    }

    public Attributes getTags() {
        return this.keys;
    }

    /**
     * Set/replace search information model and transfer syntax
     *
     * @param model Information model
     * @param tss Pending transfer syntaxes
     * @return .
     */
    public CFind setInformationModel(InformationModel model, List<String> tss) {
        this.model = model;
        // Each call appends another context with the odd ID count*2+1. Model and level are replaced.
        getRq().addPresentationContext(new PresentationContext(
                getRq().getNumberOfPresentationContexts() * 2 + 1, model.getCuid(),
                tss.toArray(new String[0])));
        return setLevel(model.getLevel());
    }



    /**
     * Set query level
     *
     * @param value Level
     * @return .
     */
    public CFind setLevel(String value) {
        this.keys.setString(Tag.QueryRetrieveLevel, VR.CS, value);
        return this;
    }

    /**
     * Set the number of results wanted
     *
     * @param cancelAfter Limit result size, do not sent cancel operation if value is 0
     * @return .
     */
    public CFind setMaxResult(int cancelAfter) {
        this.cancelAfter = cancelAfter;
        return this;
    }

    /**
     * Set default charset for search/result Data
     *
     * @param charset SpecificCharacterSet value
     * @return .
     * @throws DicomToolServiceException Throws if invalid charset
     */
    public CFind setCharset(String charset) {
        if(charset == null) {
            return this;
        }
        // A charset for which checkSpecificCharacterSet returns an empty result is rejected.
        if(SpecificCharacterSet.checkSpecificCharacterSet(charset).isEmpty()) {
            throw new DicomToolServiceException("Invalid charset: value='" + charset + "'");
        }
        this.charset = charset;
        LOG.debug("Set default search/result SpecificCharacterSet:{}", charset);
        return this;
    }



    /**
     * Fresh executors each run, because the finally block shuts them down. The association is
     * closed waiting for responses even on failure, and a copy of the results is returned.
     */
    public List<Attributes> runQuery() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        getDevice().setExecutor(executorService);
        getDevice().setScheduledExecutor(scheduledExecutorService);
        try {
            open();
            queryData(keys);
        } finally {
            closeAssociation(true);
            executorService.shutdown();
            scheduledExecutorService.shutdown();
        }
        return new ArrayList<>(queryResult);
    }

    /**
     * Run query and save query result in memory.
     *
     * @param keys Query keys
     * @throws DicomToolServiceException .
     */
    private void queryData(Attributes keys) {
        DimseRSPHandler rspHandler = new DimseRSPHandler(getAs().nextMessageID()) {
            // Per-handler copy. Setting it to 0 after cancelling makes sure C-CANCEL is sent once.
            private int cancelAfter = CFind.this.cancelAfter;
            private int numMatches;
            @Override
            public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                super.onDimseRSP(as, cmd, data);
                int status = cmd.getInt(Tag.Status, -1);
                // Only pending responses with a non-empty dataset count as matches.
                if (Status.isPending(status) && !data.isEmpty()) {
                    onResult(data);
                    numMatches++;
                    // With cancelAfter 10, C-CANCEL goes out at the 10th match. Pending matches
                    // arriving afterwards are still stored.
                    if (this.cancelAfter != 0 && numMatches >= this.cancelAfter) {
                        try {
                            cancel(as);
                            this.cancelAfter = 0;
                        } catch (IOException e) {
                            LOG.debug("Bad cancel association", e);
                        }
                    }
                }
            }
        };
        try {
            getAs().cfind(this.model.getCuid(), getPriority(), keys, null, rspHandler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(e);
        } catch (Exception e) {
            throw new DicomToolServiceException(e);
        }
    }

    private void onResult(Attributes data) {
        // A match without its own charset gets the default one, so later decoding uses it.
        if(!data.contains(Tag.SpecificCharacterSet) && !Utils.isEmpty(this.charset)) {
            data.setString(Tag.SpecificCharacterSet, VR.CS, this.charset);
        }
        queryResult.add(data);
    }

    @Override
    public void closeAssociation(boolean waitRSP) {
        super.closeAssociation(waitRSP);
        SafeClose.close(this.out);
        this.out = null;
    }

    /**
     * Default call query and return query result
     *
     * @return List of found instances
     * @throws DicomToolServiceException Throws exceptions
     */
    public List<Attributes> query() {
        return query(0L);
    }

    /**
     * Method for querying by abstract syntax
     *
     * @param milliseconds Execution timeout in milliseconds, if == 0 work without timeout
     * @return List of found instances
     * @throws DicomToolServiceException Throws exceptions
     */
    public List<Attributes> query(long milliseconds) {
        // A negative timeout becomes 0, which waits without limit. A timeout surfaces as a wrapped
        // exception, and the executor is closed on every path.
        if (milliseconds < 0) {
            milliseconds = 0L;
        }
        ExecutorService taskExecutor = getTaskExecutor();
        try {
            Future<List<Attributes>> future = taskExecutor.submit(this::runQuery);
            List<Attributes> result;
            if (milliseconds > 0) {
                result = future.get(milliseconds, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }
            // Harmless when runQuery already closed it, since closeAssociation does nothing on an
            // inactive association.
            closeAssociation(true);
            Utils.closeExecutor(taskExecutor, milliseconds);
            return result;
        } catch (InterruptedException e) {
            Utils.closeExecutor(taskExecutor, milliseconds);
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        } catch (Exception e) {
            Utils.closeExecutor(taskExecutor, milliseconds);
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        }
    }

    @Override
    public void close() {
        super.close();
        queryResult.clear();
    }
}
