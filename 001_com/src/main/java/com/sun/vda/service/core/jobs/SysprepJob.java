/*
 * Runs System Preparation for one revision and records the outcome as the job status. runJob
 * rebuilds the revision from the stored "id" property and hands it to prepareSysprep. That method
 * prepares the revision, runs sysprep, then enables sysprep cloning. After each step it reloads
 * the job to check for a cancel. Failures set FAILED with a progress detail. A cancel, an
 * interrupt or an exception undoes the work through revertChanges, which stops any running session
 * and revokes sysprep cloning; cleanup uses the same path.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.persistence.PersistentJob;

import java.util.Arrays;
import java.util.logging.Logger;

public class SysprepJob extends PoolJob {
    public static final Long WAITING_PERIOD = 20 * 1000L; // 20 seconds
    private final Logger mLogger = Logger.getLogger(getClass().getName());

    public SysprepJob(Revision revision) throws ServiceException {
        super(PersistentJob.JobType.SYSPREP, "UI", revision.getPool());
        setProperty("id", revision.getId());
        // The lock and the "id" property hold the same revision id, which getRevisionId later
        // reads back.
        setLock(PersistentJob.LockType.TEMPLATE_OR_REVISION_ID, revision.getId());
        setProperty("name", revision.getName());
    }

    public SysprepJob(PersistentJob job) throws ServiceException {
        super(job);
    }

    @Override
    public void runJob() throws ServiceException {

        // The revision is built from the persisted id, so a job restored through the PersistentJob
        // constructor runs the same way.
        Revision revision = new Revision(getRevisionId());

        try {
            // COMPLETED is set only on success; every false return has already set its own status
            // or left it as it was.
            if (prepareSysprep(revision)) {
                setStatus(Job.Status.COMPLETED);
            }

        } catch (ServiceException e) {
            // A revert failure is only logged, so the caller still gets the original exception.
            try {
                revertChanges(revision);
            } catch (ServiceException e1) {
                mLogger.warning("Failed to revert System Preparation changes: " +
                        e1.getMessage());
            }
            throw e;
        }
    }

    private boolean prepareSysprep(Revision revision) throws ServiceException {
        // With no cloning master, prepareForSysprep(true) creates one; with an existing master,
        // the job refuses to run if a session is running or cloning is already enabled.
        if (!revision.hasSysprepCloningMaster()) {
            revision.prepareForSysprep(true);
        } else {
            if (revision.isSysprepSessionRunning()) {
                setStatus(Job.Status.FAILED);
                addProgressDetail("Could not run Sysprep Job. A Sysprep session is already running.");
                return false;
            } else if (revision.isSysprepCloningEnabled()) {
                setStatus(Job.Status.FAILED);
                addProgressDetail("Could not run Sysprep Job. Sysprep cloning is enabled.");
                return false;
            }
        }

        if (revertChangesIfJobGotCancelled(revision)) {
            return false;
        }

        revision.update();// reload the revision state

        try {
            revision.executeSysprep();
        } catch (InterruptedException e) {
            // An interrupt counts as a cancel; CANCELLED is set only if the revert worked,
            // otherwise deleteSysprep has already set FAILED.
            if (revertChanges(revision)) {
                setStatus(Job.Status.CANCELLED);
            }
            return false;
        } catch (ServiceException e) {
            setStatus(Job.Status.FAILED);
            addProgressDetail("Could not execute sysprep.");
            mLogger.severe(Arrays.toString(e.getStackTrace()));
            // If this revoke throws, the exception reaches runJob, which tries the revert once
            // more.
            revision.revokeSysprepCloning();
            return false;
        }

        if (revertChangesIfJobGotCancelled(revision)) {
            return false;
        }

        try {
            revision.enableSysprepCloning(true);
        } catch (ServiceException e) {
            setStatus(Job.Status.FAILED);
            addProgressDetail("Could not enable Sysprep cloning.");
            revision.revokeSysprepCloning();
            return false;
        }

        if (revertChangesIfJobGotCancelled(revision)) {
            return false;
        }

        return true;
    }

    /**
     * A failure to revoke marks the job FAILED and returns false instead of throwing.
     */
    private boolean deleteSysprep(Revision revision) throws ServiceException {
        try {
            revision.revokeSysprepCloning();
            return true;
        } catch (ServiceException e) {
            setStatus(Job.Status.FAILED);
            addProgressDetail("Could not delete Sysprep clone.");
            return false;
        }

    }

    private boolean revertChangesIfJobGotCancelled(Revision revision) throws ServiceException {
        // need to update so we get the latest status
        update();
        if (getStatus().equals(Job.Status.CANCELLING)) {
            // This returns true whether or not the revert works, so the caller always stops;
            // CANCELLED is set only after a good revert.
            if (!revertChanges(revision)) {
                return true;
            }
            setStatus(Job.Status.CANCELLED);
            return true;
        }
        return false;
    }

    private boolean revertChanges(Revision revision) throws ServiceException {
        // A failure to stop the session is ignored so the cloning is still revoked.
        if (revision.isSysprepSessionRunning()) {
            try {
                revision.stopSysprepSession();
            } catch (ServiceException e) {
                // failure to stop the session is ignored
            }
        }

        return deleteSysprep(revision);
    }

    public String getRevisionId() {
        return (String) getProperty("id");
    }

    @Override
    public void cleanup() throws ServiceException {
        try {
            revertChanges(new Revision(getRevisionId()));
        } catch (ServiceException e) {
            throw e;
        }
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }
}
