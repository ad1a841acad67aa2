/*
 * Restarts the desktops recorded as suspended on one storage, then clears that storage's
 * suspended-desktop records. The (Storage, Pool) constructor saves the storage id as a job
 * property, and getStorage later reloads the storage from it on first use. runJob calls
 * resumeDesktops, which starts templates that are not running and restarts desktops whose suspend
 * time still matches the record. Each progress note and the final record removal are committed
 * through PersistenceManager.retry, with a refresh callback that reloads before the next attempt.
 * Desktops that failed are gathered and reported in one exception, and runJob turns that exception
 * into a FAILED status.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.vbox.SuspendedDesktopInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResumeStorageJob extends PoolJob {
	private final Logger mLogger = Logger.getLogger(getClass().getName());

	private static final String STORAGE_ID = "storageId";

    public static final String STORAGE_NAME = "storageName";

    /**
     * Null until getStorage first runs, so a job rebuilt through either id-based constructor
     * reloads the storage by its stored id when needed.
     */
    private Storage mStorage;

	public ResumeStorageJob(String iId) throws ServiceException {
		super(iId);
	}

	/** Copy constructor. */
	public ResumeStorageJob(PersistentJob iPersistenceObject)
			throws ServiceException {
		super(iPersistenceObject);
	}

    public ResumeStorageJob(Storage iStorage, Pool iPool)
            throws ServiceException {
        super(PersistentJob.JobType.RESUME_STORAGE, "UI", iPool);

        // The id is what getStorage later reads back, so the storage can be looked up again after
        // the job has been persisted and reloaded; the public STORAGE_NAME key holds the storage's
        // IP or DNS name.
        setProperty(STORAGE_ID, iStorage.getId());
        setProperty(STORAGE_NAME, iStorage.getIpOrDnsName());
    }

	@Override
	public void cleanup() throws ServiceException {
	}

	@Override
	public void runJob() throws ServiceException {
		try {
			// COMPLETED is set only when resumeDesktops returns normally, which means no desktop
			// raised a ServiceException; persistence lookup errors are only logged, so they do not
			// prevent COMPLETED.
			resumeDesktops();

			setStatus(Status.COMPLETED);
		} catch (InterruptedException e) {
            setStatus(Status.CANCELLED);

            String progress = "Desktop resuming cancelled. " + e.getMessage();
            addProgressDetail(progress);
            mLogger.warning(progress);
		} catch (Exception e) {
			setStatus(Status.FAILED);

			addProgressDetail("Error resuming desktops: " + e.getMessage());
			mLogger.warning("Error resuming desktops: " + e.getMessage());
			mLogger.throwing(getClass().getName(), "runJob", e);
		}
	}

	@Override
	public boolean supportsCancel() {
	    return true;
	}

    private Storage getStorage() throws ServiceException {
        if (mStorage == null) {
            mStorage = CoreFactory.newStorage((String) getProperty(STORAGE_ID));
        }
        return mStorage;
    }

	private void resumeDesktops() throws ServiceException, InterruptedException {
	    List<String> failedDesktops = new LinkedList<String>();

		for (SuspendedDesktopInfo suspendedDesktop :
		    getStorage().getSuspendedDesktops()) {

			String desktopName = null;
			try {
				Startable startable =
				    CoreFactory.newStartable(suspendedDesktop.getExternalId(),
				            suspendedDesktop.getProviderId());

				// Templates are started only if they are not already running, then skipped; they
				// produce no progress note and never enter the failed list.
				if (startable instanceof Template) {
					/* Do we really want to start the Template ? */
					if (!startable.isRunning()) {
					    startable.start();
					}
					continue;
				}

				// Otherwise it's a desktop...
				LocallyManagedDesktop desktop = (LocallyManagedDesktop) startable;
				desktopName = desktop.getName();

				// The desktop is restarted only if it is still suspended and its suspend time in
				// milliseconds equals the recorded one; a desktop that has since been resumed, or
				// suspended again later, is left alone.
				if (desktop.isSuspended() &&
				    desktop.getSuspendTime() != null &&
				    desktop.getSuspendTime().getTime() ==
				        suspendedDesktop.getSuspendTime()){

					/* Resume the Desktop. */
					mLogger.fine("Resuming desktop " + desktopName);
					// The note is committed before and after start, so the persisted job shows
					// "Starting desktop X..." while the start runs, and "done" or "failed" after
					// it.
					commitProgressDetail("Starting desktop " + desktop.getName() +
					        "...");
					desktop.start();
					commitProgressDetail("done\n");
				}
		    } catch (ServiceException e) {
		        commitProgressDetail("failed\n");
		        mLogger.warning("Failed to resume desktop " + desktopName);
		        failedDesktops.add(desktopName);
                } catch (PersistenceOLException e) {
			mLogger.log(Level.WARNING,
			        "Error resuming desktop. Unable to retrieve desktop: " +
			        suspendedDesktop.getId(), e);
		} catch (PersistenceException e) {
			mLogger.log(Level.WARNING,
			        "Error resuming desktop. Unable to retrieve desktop: " +
			        suspendedDesktop.getId(), e);
		} catch (IllegalArgumentException e) {
			mLogger.log(Level.WARNING,
			        "Error resuming desktop. Unable to retrieve desktop: " +
			        suspendedDesktop.getId());
		}
		}

		// Now remove the entries from the domainStorage suspended table.
		removeSuspendedDesktops();

		// The exception is thrown only after removal, so a failed resume still leaves the
		// suspended table cleared.
		if (failedDesktops.size() > 0) {
		    throw new ServiceException(
                    "Resume failed for the following desktops: " +
                    failedDesktops);
		}
	}

	/**
	 * doAction appends the text and commits the job; refresh reloads the job through update, so
	 * the next attempt appends the text again to the fresh copy rather than to stale state.
	 */
	private void commitProgressDetail(final String iProgress)
	        throws ServiceException {
	    class CommitProgressDetail implements PersistenceRetryLogic {
	        private String mProgress;

	        public CommitProgressDetail(String iProgress) {
	            mProgress = iProgress;
	        }

	        @Override
	        public void doAction() throws ServiceException {
	            addProgressDetail(mProgress);
                commit();
            }

            @Override
            public void refresh() throws ServiceException {
                update();
            }
        }

	    PersistenceManager.retry(new CommitProgressDetail(iProgress),
	            "Error adding progress detail.");
    }

    private void removeSuspendedDesktops()
            throws ServiceException {
        // Read outside the retry so that the error message can name the storage.
        final String storageName = getStorage().getIpOrDnsName();
        class CommitRemoveSuspendedDesktops implements PersistenceRetryLogic {
            private Storage theStorage;

            public CommitRemoveSuspendedDesktops(Storage theStorage) {
                this.theStorage = theStorage;
            }

            @Override
            public void doAction() throws ServiceException {
                // Removes every suspended-desktop entry of this storage and commits; refresh
                // reloads the storage before another attempt.
                theStorage.removeSuspendedDesktops();
                theStorage.commit();
            }

            @Override
            public void refresh() throws ServiceException {
                theStorage.update();
            }
        }

        PersistenceManager.retry(new CommitRemoveSuspendedDesktops(getStorage()),
                "Error removing suspended desktop information from " +
                storageName);
    }
}
