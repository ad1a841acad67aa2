/*
 * Runs the storage replacement through the runJobInternal inherited from SyncStorageJob and passes
 * JobType.REPLACE_STORAGE to the superclass. runJob turns an interruption into CANCELLED and any
 * other exception into FAILED. It calls cleanup in both cases, then logs the exception and records
 * a progress detail.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Storage;

import java.util.logging.Logger;

/**
 * Job that replaces all referenced to storage "oldStorage" with
 * references to storage "newStorage" in its pool and all desktops in that pool.
 * 
 */
public class ReplaceStorageJob extends SyncStorageJob {
     
    public ReplaceStorageJob(Pool aPool, 
            Storage aOldStorage,
            String aNewStorageHostAddress,
            Credentials aNewStorageCredentials, String aEncryptionId)
    throws ServiceException {
        super(aPool, aOldStorage, aNewStorageHostAddress, aNewStorageCredentials, aEncryptionId,
                PersistentJob.JobType.REPLACE_STORAGE);
        // Assigns the inherited mLogger a logger named after the runtime class; the reload
        // constructor does not do this.
        mLogger = Logger.getLogger(getClass().getName());
    }
    
    public ReplaceStorageJob(PersistentJob aPersistentJob) throws ServiceException {
        super(aPersistentJob);
    }

    public void runJob() throws ServiceException {
        try {
            runJobInternal();
        } catch (InterruptedException e) {
            setStatus(Status.CANCELLED);
            cleanup();
            mLogger.throwing("ReplaceStorageJob", "runJob", e);
            addProgressDetail("Cancelled storage replace.");
        } catch (Exception e) {
            setStatus(Status.FAILED);
            cleanup();
            mLogger.throwing("ReplaceStorageJob", "runJob", e);
            addProgressDetail("Error replacing storage: " + e.getMessage());
        }
    }
 
}
