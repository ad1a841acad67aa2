/*
 * Pool job that runs one state change (start, stop, shutdown, suspend or reset) on a desktop or
 * other Startable. The constructor stores the action name, external id, desktop provider id and
 * name as job properties and locks on the desktop id. runJob rebuilds the Startable from the
 * external id and provider id through CoreFactory. After stop, shutdown or suspend, a Desktop
 * flagged as available-running has that flag cleared and committed.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;

import java.util.logging.Logger;

public class DesktopActionJob extends PoolJob {

	public static final String DESKTOP_NAME = "desktopName";
	public static final String ACTION = "action";
	public enum Action { START, STOP, SHUTDOWN, SUSPEND, RESET };
	private static final String EXTERNAL_ID = "externalId";
	private static final String DESKTOP_PROVIDER_ID = "desktopProviderId";

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	/**
	 * This constructor uses the desktop's own pool; the three-argument form lets a caller name a
	 * different pool.
	 */
	public DesktopActionJob(Startable desktop, Action action) 
			throws ServiceException {
		this(desktop, action, desktop.getPool());
	}

	public DesktopActionJob(Startable desktop, Action action, Pool pool) 
			throws ServiceException {
		super(PersistentJob.JobType.DESKTOP_ACTION, "UI", pool);
		setStartable(desktop);
		setAction(action);
		setLock(PersistentJob.LockType.DESKTOP_UUID, desktop.getId());
	}

	public DesktopActionJob(PersistentJob persistentJob) 
			throws ServiceException {
		super(persistentJob);
	}

	/**
	 * Any exception marks the job FAILED and is recorded as a progress detail rather than
	 * rethrown. This includes exceptions from reading the action, rebuilding the Startable or
	 * clearing the flag.
	 */
	@Override
	public void runJob() throws ServiceException {
		try {
			Action action = getAction();
			Startable startable = getStartable();
			if (action == Action.START) {
				startable.start();
			} else if (action == Action.STOP) {
				startable.stop();
				revertAvailableRunning(startable);
			} else if (action == Action.SHUTDOWN) {
				startable.shutdown();
				revertAvailableRunning(startable);
			} else if (action == Action.SUSPEND) {
				startable.suspend();
				revertAvailableRunning(startable);
			} else if (action == Action.RESET) {
				startable.reset();
			}
			setStatus(Status.COMPLETED);
		} catch (Exception e) {
			setStatus(Status.FAILED);
			mLogger.throwing("DesktopActionJob", "runJob", e);
			addProgressDetail("Error changing desktop state: " + e);
		}
	}

	/**
	 * Only Desktop instances carry the available-running flag, and other Startables are left as
	 * they are. The commit happens only when the flag is currently set.
	 */
	private void revertAvailableRunning(Startable startable) throws ServiceException {
		if (startable instanceof Desktop) {
			Desktop desktop  = (Desktop)startable;
			if (desktop.isAvailableRunning()) {
				commitAvailableRunning(desktop);
			}
		}
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	@Override
	public void cleanup() throws ServiceException {
		// no op
	}
	
	private void setAction(Action action) {
		setProperty(ACTION, action.toString());
	}
	
	/**
	 * Action.valueOf needs the exact enum name that setAction stored, such as SUSPEND. A missing
	 * property throws, and runJob turns that into a failed job.
	 */
	private Action getAction() throws ServiceException {
		return Action.valueOf((String)getProperty(ACTION));
	}
	
	private void setStartable(Startable startable) throws ServiceException {
		setProperty(EXTERNAL_ID, startable.getExternalId());
		setProperty(DESKTOP_PROVIDER_ID, startable.getPool().getDesktopProvider().getId());
		setProperty(DESKTOP_NAME, startable.getName());		
	}
	
	private Startable getStartable() throws ServiceException {
		return CoreFactory.newStartable((String)getProperty(EXTERNAL_ID), 
				(String)getProperty(DESKTOP_PROVIDER_ID));		
	}

	private void commitAvailableRunning(Desktop desktop) throws ServiceException {
		PersistenceRetryLogic retryLogic = new CommitAvailableRunning(desktop);
		PersistenceManager.retry(retryLogic, "Error reverting available running state for desktop " + desktop.getName());
	}

	/**
	 * This is the retry unit for the flag. doAction clears the flag and commits the desktop, and
	 * refresh reloads the desktop with update().
	 */
	class CommitAvailableRunning implements PersistenceRetryLogic {
		private Desktop mDesktop;
		public CommitAvailableRunning(Desktop desktop) {
			mDesktop = desktop;
		}
		
		public void doAction() throws ServiceException {
			mDesktop.setAvailableRunning(false);
			mDesktop.commit();
		}

		public void refresh() throws ServiceException {
			mDesktop.update();
		}

	}
}
