/*
 * Runs one caller-supplied Handler as a pool job for an HVDesktop, locked on a WS-Management
 * connection URI. The main constructor takes the pool from the desktop and the lock value from the
 * connection. runJob calls the handler once: a normal return gives COMPLETED, and any exception
 * gives FAILED with the exception's message as the reason. getJobDetail builds a cached label from
 * the handler and the desktop, and runJob uses that label in its log lines.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.hyperv.HVDesktop;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.persistence.PersistentJob;

import java.util.logging.Logger;

public class MSiSCSIJob extends PoolJob {

    /**
     * The single callback run by runJob; any Exception it throws, checked or unchecked, is caught
     * there and marks the job FAILED.
     */
    public interface Handler {
        public void execute() throws ServiceException;
    };

    private final Logger mLogger =
            Logger.getLogger(getClass().getName());

    private Handler mHandler;
    private HVDesktop mDesktop;
    /**
     * getReason reports this default until a failed run replaces it with the exception's message,
     * which is null if the exception carries none.
     */
    private String mReason = "MSiSCSI job failed";
    /**
     * Built on the first call to getJobDetail and reused afterwards, so later changes to the
     * desktop or its volume don't show in the label.
     */
    private String mDetail;
 
    public MSiSCSIJob(WSManConnection conn, Handler handler, HVDesktop desktop)
            throws ServiceException {
        super(PersistentJob.JobType.MSISCSI, "Service", desktop.getPool());

        mHandler = handler;
        mDesktop = desktop;

        // The WSMAN_CONNECTION lock takes the connection URI as its value; JobMgrTest shows
        // submitJob refusing a second job on a resource that is already locked.
        setLock(conn.getURI());

        setVisibility(false);
    }

    /**
     * This constructor leaves mHandler and mDesktop unset, so runJob marks such a job as failed
     * without running it.
     */
    public MSiSCSIJob(PersistentJob persistentJob) throws ServiceException {
        super(persistentJob);
    }

    public void runJob() throws ServiceException {
        // A job rebuilt from a PersistentJob has no handler, so it fails at once; the early return
        // also keeps getJobDetail, which dereferences mHandler and mDesktop, from running.
        if (mHandler == null) {
            setStatus(Status.FAILED);
            return;
        }
        try {
            mLogger.finest("MSiSCSIJob running: " + getJobDetail());
            mHandler.execute();
            mLogger.finest("MSiSCSIJob running complete: " + getJobDetail());
            setStatus(Status.COMPLETED);
        } catch (Exception e) {
            mLogger.finest("MSiSCSIJob running failed: " + getJobDetail() +
                           ": " + e.getMessage());
            mLogger.throwing("MSiSCSIJob", "runJob", e);
            setStatus(Status.FAILED);
            setReason(e.getMessage());
        }
    }

    public void cleanup() throws ServiceException {
    }

    @Override
    public boolean supportsCancel() {
        return false;
    }

    private void setLock(String value) throws ServiceException {
        setLock(PersistentJob.LockType.WSMAN_CONNECTION, value);
    }

    public String getLock() {
        return getLockValue();
    }

    private void setReason(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }

    /**
     * Produces [handler class][id][name][external id][volume name][iqn][lun]; it needs both
     * mHandler and mDesktop, so only jobs made by the first constructor can call it.
     */
    public String getJobDetail() {
        if (mDetail == null) {
            StringBuilder msg = new StringBuilder();
            msg.append("[").append(mHandler.getClass().getName()).append("]");
            msg.append("[").append(mDesktop.getId()).append("]");
            msg.append("[").append(mDesktop.getName()).append("]");
            msg.append("[").append(mDesktop.getExternalId()).append("]");
            msg.append("[").append(mDesktop.getVolume().getName()).append("]");
            msg.append("[").append(mDesktop.getVolume().getIqn()).append("]");
            msg.append("[").append(mDesktop.getVolume().getLun()).append("]");
            mDetail = msg.toString();
        }
        return mDetail;
    }
}
