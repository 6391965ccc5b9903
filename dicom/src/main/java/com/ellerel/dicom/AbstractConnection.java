/*
 * Builds a dcm4che device, application entity and local connection, plus a remote connection and
 * an association request, all from one ConnectionConfig, and keeps at most one association in the
 * shared field that subclasses such as CFind use. open() connects with the prepared request and
 * stores the association. closeAssociation waits for outstanding responses if asked, then releases
 * and unbinds. echo runs echoQuery on the single-thread task executor, which installs fresh device
 * executors, opens, sends a C-ECHO and cleans up in its finally block. close() releases without
 * waiting and shuts the task executor.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the concrete subclass type, as in CFind extends AbstractConnection<CFind>, so setPriority
 * can return it for chained calls.
 */
abstract class AbstractConnection<T> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnection.class);
    private final Device device;
    private final ApplicationEntity ae;
    private final Connection conn;
    private final Connection remote;
    private final AAssociateRQ rq;
    /**
     * Stays 0 until setPriority is called; CFind passes it with each C-FIND request.
     */
    private int priority;
    /**
     * Replaced by each open() and left set after release, so isActive checks readiness rather than
     * null alone.
     */
    private Association as;
    private final String remoteAET;
    private final ConnectionConfig config;
    /**
     * Created on demand by getTaskExecutor and created again once an earlier echo or query has
     * shut it down.
     */
    private ExecutorService taskExecutor;

    /**
     * Prepare local device and association request for the remote AE
     *
     * @param config Connection configuration
     * @throws DicomToolServiceException Throws if configuration is missing
     */
    AbstractConnection(ConnectionConfig config) {
        if(config == null) {
            throw new DicomToolServiceException("Missing connection configuration");
        }
        this.config = config;
        String localAET = config.getLocalAET();
        // The device and the AE share the local AET, and the local connection is registered with
        // both so that ae.connect can use it.
        this.device = new Device(localAET);
        this.conn = new Connection();
        this.device.addConnection(this.conn);
        this.ae = new ApplicationEntity(localAET);
        this.device.addApplicationEntity(this.ae);
        this.ae.addConnection(this.conn);
        // Only a non-empty local host is applied; an empty one leaves the connection's hostname
        // unset.
        if(!config.getLocalHost().isEmpty()) {
            this.conn.setHostname(config.getLocalHost());
        }
        this.remoteAET = config.getRemoteAET();
        this.rq = new AAssociateRQ();
        this.rq.setCalledAET(this.remoteAET);
        // An empty implementation version name falls back to a fixed default, while an empty class
        // UID leaves the request's own value.
        if (config.getImplVersionName().isEmpty()) {
            this.rq.setImplVersionName("dcm4che-5");
        } else {
            this.rq.setImplVersionName(config.getImplVersionName());
        }
        if(!config.getImplClassUID().isEmpty()) {
            this.rq.setImplClassUID(config.getImplClassUID());
        }
        this.remote = new Connection();
        this.remote.setHostname(config.getRemoteHost());
        this.remote.setPort(config.getRemotePort());
        // The proxy is used only with a non-empty host and a positive port, passed as "host:port",
        // e.g. host gw and port 3128 give "gw:3128"; port 0 means no proxy.
        if(!config.getProxyHost().isEmpty() && config.getProxyPort() > 0) {
            this.remote.setHttpProxy(config.getProxyHost() + ":" + config.getProxyPort());
        }
        this.conn.setConnectTimeout(config.getConnectTimeout());
        this.conn.setRequestTimeout(config.getRequestTimeout());
        this.conn.setAcceptTimeout(config.getAcceptTimeout());
        this.conn.setReleaseTimeout(config.getReleaseTimeout());
        this.conn.setSendTimeout(config.getSendTimeout());
        this.conn.setStoreTimeout(config.getStoreTimeout());
        this.conn.setResponseTimeout(config.getResponseTimeout());
        // A retrieve timeout of zero or less is not applied, and the total flag is only set
        // together with it.
        if(config.getRetrieveTimeout() > 0) {
            this.conn.setRetrieveTimeout(config.getRetrieveTimeout());
            this.conn.setRetrieveTimeoutTotal(config.isRetrieveTimeoutTotal());
        }
        this.conn.setIdleTimeout(config.getIdlTimeout());
        this.conn.setTcpNoDelay(true);
        // The remote copies the local TLS protocols and cipher suites so both ends of the connect
        // use the same settings.
        this.remote.setTlsProtocols(this.conn.getTlsProtocols());
        this.remote.setTlsCipherSuites(this.conn.getTlsCipherSuites());
    }

    public Device getDevice() {
        return device;
    }

    public ApplicationEntity getAe() {
        return ae;
    }

    public Connection getConn() {
        return conn;
    }

    public Connection getRemote() {
        return remote;
    }

    public AAssociateRQ getRq() {
        return rq;
    }

    public int getPriority() {
        return priority;
    }

    public Association getAs() {
        return as;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public T setPriority(int priority) {
        this.priority = priority;
        return (T) this;
    }

    public boolean hasPc(String abstractSyntax) {
        int count = rq.getNumberOfPresentationContexts();
        // Context IDs are odd, so contexts are looked up by ID 1..count*2. An ID with no context
        // returns null and is skipped.
        for (int i = 1; i <= count * 2; i++) {
            PresentationContext pc = rq.getPresentationContext(i);
            if (pc != null && pc.getAbstractSyntax().equals(abstractSyntax)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any model's CUID has a context; an empty array gives false.
     */
    public boolean hasPcAnyModel(InformationModel[] models) {
        for (InformationModel item : models) {
            if (hasPc(item.getCuid())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Adds a Verification context with the odd ID count*2+1 only if none exists, and removes it
     * afterwards. Each run gets fresh executors, because the finally block shuts them down.
     */
    private boolean echoQuery() {
        // -1 marks that no context was added, so the finally block removes nothing.
        int index = -1;
        boolean alreadyExist = hasPc(UID.Verification);
        if(!alreadyExist) {
            // Example: with 2 contexts in the request the new ID is 2*2+1 = 5.
            index = this.rq.getNumberOfPresentationContexts() * 2 + 1;
            this.rq.addPresentationContext(new PresentationContext(index, UID.Verification, UID.ImplicitVRLittleEndian));
        }
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The device needs these executors in place before open(); each run sets its own.
        this.device.setExecutor(executorService);
        this.device.setScheduledExecutor(scheduledExecutorService);
        try {
            open();
            // next() waits for the C-ECHO response and its boolean becomes the echo result.
            boolean result = as.cecho().next();
            LOG.debug("Echo success {}", this.config);
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(e);
        } catch (DicomToolServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new DicomToolServiceException(e);
        } finally {
            // Release comes first while the executors still run, and the temporary context is
            // removed last so the request is back as before for later opens.
            closeAssociation(true);
            executorService.shutdown();
            scheduledExecutorService.shutdown();
            if(index > -1) {
                this.rq.removePresentationContext(this.rq.getPresentationContext(index));
            }
        }
    }

    /**
     * Every failure becomes a DicomToolServiceException; only abort and reject errors keep their
     * message in it.
     */
    public void open() {
        try {
            this.as = this.ae.connect(this.conn, this.remote, this.rq);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Interrupted to establish association on {}", this.config, e);
            throw new DicomToolServiceException("Interrupted to establish association");
        } catch (AAbort | AAssociateRJ e) {
            LOG.error("Failed to establish association on {}", this.config, e);
            throw new DicomToolServiceException("Failed to establish association:" + e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to establish association on {}", this.config, e);
            throw new DicomToolServiceException("Failed to establish association");
        }
    }

    /**
     * Does nothing when open() has never succeeded.
     */
    public void abortAssoc() {
        if(this.as != null) {
            LOG.info("Send abort {}", this.remoteAET);
            this.as.abort();
        }
    }

    /**
     * Errors and interrupts are only logged at trace level, so closeAssociation still goes on to
     * release.
     */
    public void waitForRSP() {
        try {
            this.as.waitForOutstandingRSP();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.trace("Interrupted on wait connection RSP", e);
        } catch (Exception e) {
            LOG.trace("Failed on wait connection RSP", e);
        }
    }

    /**
     * Acts only on an association ready for data transfer; an IOException on release is logged and
     * unbinding still happens.
     */
    public void closeAssociation(boolean waitRSP) {
        if(isActive()) {
            try {
                if (waitRSP) {
                    waitForRSP();
                }
                this.as.release();
                LOG.debug("Released connection to {}->{}", this.config.getLocalAET(), this.config.getRemoteAET());
            } catch (IOException e) {
                LOG.trace("Failed on released connection", e);
            }
            this.remote.unbind();
            this.device.unbindConnections();
        }
    }

    public boolean isActive() {
        return this.as != null && this.as.isReadyForDataTransfer();
    }

    /**
     * A negative timeout is clamped to 0, which means waiting without a limit; e.g. -5 gives
     * future.get() with no timeout.
     */
    public boolean echo(long milliseconds) {
        if (milliseconds < 0) {
            milliseconds = 0L;
        }
        // Makes sure the task executor exists and is not shut down, since a previous echo closed
        // it.
        getTaskExecutor();
        try {
            Future<Boolean> future = this.taskExecutor.submit(this::echoQuery);
            boolean result;
            if (milliseconds > 0) {
                result = future.get(milliseconds, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }
            closeAssociation(true);
            Utils.closeExecutor(this.taskExecutor, milliseconds);
            return result;
        } catch (InterruptedException e) {
            Utils.closeExecutor(this.taskExecutor, milliseconds);
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        } catch (Exception e) {
            Utils.closeExecutor(this.taskExecutor, milliseconds);
            throw new DicomToolServiceException(Utils.getExceptionMessage(e), e);
        }
    }

    /**
     * Lazily replaces a missing or shut-down executor, so callers always get one that accepts
     * tasks.
     */
    public ExecutorService getTaskExecutor() {
        if(taskExecutor == null || taskExecutor.isShutdown()) {
            taskExecutor = Executors.newSingleThreadExecutor();
        }
        return taskExecutor;
    }

    @Override
    public void close() {
        // Releases without waiting for outstanding responses, then gives the task executor up to
        // 5000 ms through Utils.closeExecutor.
        closeAssociation(false);
        Utils.closeExecutor(taskExecutor, 5000L);
    }
}
