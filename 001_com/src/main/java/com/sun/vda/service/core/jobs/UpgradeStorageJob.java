/*
 * Upgrades a pool's storage by running the shared storage sync and turning its result into a job
 * status.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Storage;

import java.util.logging.Logger;

public class UpgradeStorageJob extends SyncStorageJob {
    public UpgradeStorageJob(Pool pool, Storage storage, String targetIp,
            Credentials credentials, String targetPool) throws ServiceException {
        super(pool, storage, targetIp, credentials, targetPool, PersistentJob.JobType.UPGRADE_STORAGE);
        // This logger must be set because the base class's volume loop logs through mLogger and
        // never assigns it.
        mLogger = Logger.getLogger(getClass().getName());
    }

    public UpgradeStorageJob(PersistentJob job) throws ServiceException {
        super(job);
        mLogger = Logger.getLogger(getClass().getName());
    }

    /**
     * A cancel, seen as InterruptedException, becomes CANCELLED and any other exception becomes
     * FAILED; neither is rethrown.
     */
    @Override
    public void runJob() throws ServiceException {
        try {
            this.runJobInternal();
        } catch (InterruptedException e) {
            setStatus(Job.Status.CANCELLED);
            cleanup();
            mLogger.throwing("UpgradeStorageJob", "runJob", e);
            addProgressDetail("Cancelled storage upgrade.");
        } catch (Exception e) {
            setStatus(Job.Status.FAILED);
            cleanup();
            mLogger.throwing("UpgradeStorageJob", "runJob", e);
            addProgressDetail("Error upgrading storage: " + e.getMessage());
        }
    }
}
