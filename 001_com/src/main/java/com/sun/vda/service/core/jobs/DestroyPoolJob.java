/*
 * Cancellable pool job that removes a pool together with its desktops and templates. isReadyToRun
 * holds the job back until the pool reports being locked down, which lockDownPool requests, and no
 * other active job remains for the pool. runJob detaches the pool's template, destroys each
 * desktop, then each template, then the pool, and finally deletes the pool folders for a
 * VCDesktopProvider. A cancel is checked before each desktop and template, and a cancelled run
 * restores the cloning and assignment settings captured in the constructor.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.vmware.VCDesktopProvider;
import com.sun.vda.service.vmware.VCVirtualMachine;

import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

public class DestroyPoolJob extends PoolJob {

	public static final String DELETE_DESKTOPS = "deleteDesktops";
	private static final String CLONING_ENABLED = "cloningEnabled";
	private static final String ASSIGNMENTS_DISABLED = "assignmentsDisabled";

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	/**
	 * The pool's automatic-cloning and disable-assignments flags are saved here so that
	 * reenablePool can put them back after a cancel.
	 */
	public DestroyPoolJob(Pool pool, boolean deleteDesktops) throws ServiceException {
		super(PersistentJob.JobType.DESTROY_POOL, "UI", pool);
		setProperty(DELETE_DESKTOPS, deleteDesktops);
		setProperty(CLONING_ENABLED, pool.getEnableAutomaticCloning());
		setProperty(ASSIGNMENTS_DISABLED, pool.getDisableAssignments());
	}

	public DestroyPoolJob(PersistentJob persistentJob)
			throws ServiceException {
		super(persistentJob);
	}

	@Override
	public boolean supportsCancel() {
		return true;
	}

	@Override
	public void runJob() throws ServiceException {
		Pool pool = getPool();
		mLogger.info("Destroying pool '" + pool.getName() + "'");
		
		// This call sits outside the try block, so a failure here propagates from runJob instead
		// of becoming a FAILED status.
		removeTemplateAssociationFromPool(pool);
		
		try {
			Collection<Desktop> desktops = pool.getDesktops();
			Collection<Template> templates = pool.getTemplates();
			for (Desktop desktop : desktops) {
				deleteDesktop(desktop);
			}
			for (Template template : templates) {
				deleteTemplate(template);
			}
			// The provider and name are read before retryDestroy so that folder deletion can still
			// use them once the pool is gone.
			DesktopProvider desktopProvider = pool.getDesktopProvider();
			String poolName = pool.getName();
			pool.retryDestroy("Error destroying pool: " + poolName);
			
			if (desktopProvider instanceof VCDesktopProvider) {
				((VCDesktopProvider) desktopProvider)
				.deletePoolFolders(poolName);
			}
			setStatus(Status.COMPLETED);
		} catch (InterruptedException e) {
			setStatus(Status.CANCELLED);
			mLogger.throwing("DestroyPoolJob", "runJob", e);
			addProgressDetail("Cancelled pool deletion.");
			reenablePool();
		} catch (Exception e) {
			setStatus(Status.FAILED);
			mLogger.throwing("DestroyPoolJob", "runJob", e);
			addProgressDetail("Error deleting pool: " + e.getMessage());			
		}
	}

	private void removeTemplateAssociationFromPool(Pool pool) throws ServiceException {
		RemoveTemplateFromPool retryLogic = new RemoveTemplateFromPool();
		PersistenceManager.retry(retryLogic, "Could not remove template from pool '" + pool.getName() + "'.");
	}

	/**
	 * Checks JobMgr for a cancel of the job on the current thread and signals it with
	 * InterruptedException, which runJob treats as cancellation. The VM delete runs only when
	 * deleteDesktops was requested, and a ServiceException from it is logged so the loop
	 * continues.
	 */
	private void deleteDesktop(Desktop desktop) throws ServiceException, InterruptedException {
		if (JobMgr.getInstance().isJobCancelled(Thread.currentThread().getId())) {
			throw new InterruptedException();
		}
		desktop.retryDestroy();
		if (desktop instanceof VCVirtualMachine && getDeleteDesktops()) {
			try {
				((VCVirtualMachine) desktop).delete();
			} catch (ServiceException e) {
				mLogger.throwing(getClass().getName(), "runJob", e);				
			}
		}		
	}

	private void deleteTemplate(Template template) throws ServiceException, InterruptedException {
		if (JobMgr.getInstance().isJobCancelled(Thread.currentThread().getId())) {
			throw new InterruptedException();
		}
		template.retryDestroy();
	}

	@Override
	public boolean isReadyToRun() {
		// Jobs are counted over the CANCELING, QUEUED and RUNNING states for this pool. For
		// example, if this job is the only one, the count is 1 and becomes 0 after the
		// subtraction, so readiness then rests on the lock-down check.
		int numRevisionJobs = 0;
		boolean ready = false;
		try {
			JobMgr jobMgr = JobMgr.getInstance();
			String poolId = getPool().getId();
			LinkedList<PersistentJob.JobStatus> inQueueStates = new LinkedList<PersistentJob.JobStatus>();
			inQueueStates.add(PersistentJob.JobStatus.CANCELING);
			inQueueStates.add(PersistentJob.JobStatus.QUEUED);
			inQueueStates.add(PersistentJob.JobStatus.RUNNING);
			numRevisionJobs = jobMgr.getJobCount(null, poolId, inQueueStates);
			numRevisionJobs -= 1; // remove this job to check which other pool
									// jobs are active
			Pool pool = new Pool(getPool().getId());
			boolean lockedDown = pool.isLockedDown();
			ready = numRevisionJobs == 0 && lockedDown;
		} catch (ServiceException e) {
			// Do nothing, safe to assume not ready
		}
		return ready;
	}

	/**
	 * A missing property counts as false, so the desktops' VMs are kept.
	 */
	private boolean getDeleteDesktops() {
		Boolean deleteDesktops = (Boolean) getProperty(DELETE_DESKTOPS);
		return deleteDesktops != null ? deleteDesktops.booleanValue() : false;
	}

	@Override
	public void cleanup() throws ServiceException {
		// no op
	}

	/**
	 * If locking down fails, the job reloads itself, is marked FAILED and committed with retries,
	 * and the original exception is rethrown.
	 */
	public void lockDownPool() throws ServiceException {
		try {
			getPool().lockDownPool();
		} catch (ServiceException e) {
			update();
			setStatus(Status.FAILED);
			PersistenceRetryLogic retryLogic = new Job.JobCommit();
			PersistenceManager.retry(retryLogic, "Error committing " + this);
			throw e;
		}
	}

	private void reenablePool() throws ServiceException {
		Pool pool = getPool();
		mLogger.finest("Re-enabling pool '" + pool.getName() + "'");
		boolean enableCloning = (Boolean)getProperty(CLONING_ENABLED);
		boolean disableAssignments = (Boolean)getProperty(ASSIGNMENTS_DISABLED);
		PersistenceRetryLogic retryLogic = new RenablePool(pool, enableCloning, disableAssignments);
		PersistenceManager.retry(retryLogic, "Error re-enabling pool " + pool.getName());
	}

	/**
	 * This retry unit clears the pool's template and commits the pool, fetching it through
	 * getPool() on each call. refresh reloads the pool with update().
	 */
	class RemoveTemplateFromPool implements PersistenceRetryLogic {

		public void doAction() throws ServiceException {
			getPool().removeTemplate();
			getPool().commit();
		}

		public void refresh() throws ServiceException {
			getPool().update();
		}
	}

	/**
	 * This retry unit unlocks the pool with the saved flags and commits it, and refresh reloads
	 * the pool with update().
	 */
	class RenablePool implements PersistenceRetryLogic {

		boolean enableCloning, disableAssignments;
		Pool pool;

		public RenablePool(Pool pool, boolean enableCloning, boolean disableAssignments) {
			this.enableCloning = enableCloning;
			this.disableAssignments = disableAssignments;
			this.pool = pool;
		}

		public void doAction() throws ServiceException {
			pool.unlockPool(disableAssignments, enableCloning);
			pool.commit();			
		}

		public void refresh() throws ServiceException {
			pool.update();
		}
	}
}
