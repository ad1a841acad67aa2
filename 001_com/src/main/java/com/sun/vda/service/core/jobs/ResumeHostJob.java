/*
 * Restarts the desktops and templates recorded as suspended on one host, then clears that record.
 * The host id and name are kept as job properties, and getHost rebuilds the Host from the id and
 * caches it. runJob calls resumeDesktops and maps the outcome to COMPLETED, to CANCELLED on an
 * InterruptedException, or to FAILED on any other exception. Each progress message and the final
 * removal of the record go through PersistenceManager.retry with the inner PersistenceRetryLogic
 * classes. Each of these classes pairs a change-and-commit with a refresh.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.vbox.SuspendedDesktopInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResumeHostJob extends PoolJob {

    public static final String HOST_NAME = "hostname";
    private static final String HOST_ID = "hostId";

    private final Logger mLogger = 
        Logger.getLogger(getClass().getName());

    /**
     * Cached by getHost, so resumeDesktops and removeSuspendedDesktops work on the same Host
     * instance.
     */
    private Host mHost;

    public ResumeHostJob(Host aHost, Pool aPool) throws ServiceException {
        super(PersistentJob.JobType.RESUME_HOST, "UI", aPool);
        
        setProperty(HOST_ID, aHost.getId());
        setProperty(HOST_NAME, aHost.getIpOrDnsName());
    }
    
    public ResumeHostJob(String aJobId) throws ServiceException {
        super(aJobId);
    }

    public ResumeHostJob(PersistentJob aPersistentJob) throws ServiceException {
        super(aPersistentJob);
    }
    
    public void runJob() throws ServiceException {
        try {
            resumeDesktops();
            setStatus(Status.COMPLETED);
            return;
        } catch (InterruptedException e) {
            setStatus(Status.CANCELLED);
            String msg = "Desktop resuming cancelled. " + e.getMessage();
            addProgressDetail(msg);
            mLogger.warning(msg);
            return;
        } catch (Exception e) {
            setStatus(Status.FAILED);
            addProgressDetail("Error resuming desktops: " + e.getMessage());
            mLogger.warning("Error resuming desktops: " + e.getMessage());
            mLogger.throwing(this.getClass().getName(), "runJob", e);
        }
    }

    private Host getHost() throws ServiceException {
        if (null == mHost) {
            mHost = CoreFactory.newHost((String) getProperty(HOST_ID));
        }
        return mHost;
    }

    /**
     * Cancellation is supported; an InterruptedException escaping resumeDesktops ends the job
     * CANCELLED.
     */
    public boolean supportsCancel() {
        return true;
    }
    
    public void cleanup() throws ServiceException {
    }

    private void resumeDesktops() 
            throws ServiceException, InterruptedException {
        
        List<String> failed = new LinkedList<String>();
        // Errors for one entry are caught inside the loop, so the remaining entries are still
        // processed.
        for (SuspendedDesktopInfo info : getHost().getSuspendedDesktops()) {
            String name = null;
            try {
                Startable startable = CoreFactory.newStartable(
                        info.getExternalId(), info.getProviderId());
                // Templates are started only if they are not already running, and they skip the
                // desktop checks and progress text below.
                if (startable instanceof Template) {
                    if (!startable.isRunning()) {
                        startable.start();
                    }
                    continue;
                }

                LocallyManagedDesktop desktop = (LocallyManagedDesktop) startable;
                name = desktop.getName();
                // Resumes a desktop only if it is still suspended at the exact millisecond
                // recorded in the info. For example, recorded 1000 and current 1000 resumes it,
                // while a current 2000 or a missing suspend time leaves it alone.
                if (desktop.isSuspended() && 
                        null != desktop.getSuspendTime() && 
                                desktop.getSuspendTime().getTime() 
                                    == info.getSuspendTime()) {
                    mLogger.fine("Resuming desktop " + name);
                    commitProgressDetail("Starting desktop " + name + "...");
                    desktop.start();
                    commitProgressDetail("done\n");
                }
            } catch (ServiceException e) {
                // This "failed" text is written even when the error came before "Starting
                // desktop". The name is still null if the failure came before it was read, so null
                // can appear in the failure list.
                commitProgressDetail("failed\n");
                mLogger.warning("Failed to resume desktop " + name);
                failed.add(name);
            } catch (PersistenceOLException e) {
                mLogger.log(Level.WARNING, "Error resuming desktop. " +
                        "Unable to retrieve desktop: " + info.getId(), e);
            } catch (PersistenceException e) {
                mLogger.log(Level.WARNING, "Error resuming desktop. " +
                        "Unable to retrieve desktop: " + info.getId(), e);
            } catch (IllegalArgumentException e) {
                mLogger.log(Level.WARNING, "Error resuming desktop. " +
                        "Unable to retrieve desktop: " + info.getId());
            }

        }
        // Runs after the whole loop, even when some desktops failed, so the host's suspended
        // record is cleared before the failure is reported.
        removeSuspendedDesktops();
        if (0 < failed.size()) {
            throw new ServiceException("Resume failed for the following desktops: " + failed);
        }
    }

    /**
     * Commits each fragment as it is added, so "Starting desktop", "done" and "failed" each become
     * a separate committed progress update.
     */
    private void commitProgressDetail(String progress)
            throws ServiceException {
        PersistenceManager.retry(new CommitProgressDetail(progress),
                "Error adding progress detail.");
    }

    private void removeSuspendedDesktops() throws ServiceException {
        String hostName = getHost().getIpOrDnsName();
        PersistenceManager.retry(new CommitRemoveSuspendedDesktops(getHost()),
                "Error removing suspended desktop information from "
                        + hostName);

    }

    class CommitProgressDetail implements PersistenceRetryLogic {
        private String mProgress;

        public CommitProgressDetail(String progress) {
            mProgress = progress;
        }

        public void doAction() throws ServiceException {
            addProgressDetail(mProgress);
            commit();
        }

        /**
         * Reloads the job through update, so a retried doAction sees status changes committed
         * elsewhere.
         */
        public void refresh() throws ServiceException {
            // on a commit failure, we need to the get the latest committed
            // job from the persistence layer to allow us to detect status
            // changes
            update();
        }
    }

    // the commit logic to remove the entry in the host which keeps track
    // of suspended desktops
    class CommitRemoveSuspendedDesktops implements PersistenceRetryLogic {
        private Host theHost;

        public CommitRemoveSuspendedDesktops(Host host) {
            theHost = host;
        }

        /**
         * Removal and commit are one action, so after refresh reloads the host through update, a
         * retried doAction repeats both steps.
         */
        public void doAction() throws ServiceException {
            theHost.removeSuspendedDesktops();
            theHost.commit();
        }

        public void refresh() throws ServiceException {
            theHost.update();
        }
    }
}
