/*
 * Base for pool jobs that create a desktop. Subclasses record the ids of the new system volume and
 * desktop as job properties while they work, and cleanup uses those ids to remove whatever was
 * left behind. Each id is committed at once through a retried persistence action, so it is stored
 * with the job and not only held in memory.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Volume;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CreateDesktopJobBaseImpl extends PoolJob {
	private final Logger mLogger = Logger.getLogger(getClass().getName());
	
	private static final String NEW_VOLUME_ID = "newVolumeId";
	private static final String NEW_DESKTOP_ID = "newDesktopId";
	
	public CreateDesktopJobBaseImpl(PersistentJob.JobType type, String owner, Pool pool) 
			throws ServiceException {
		super(type, owner, pool);
	}

	public CreateDesktopJobBaseImpl(String id) throws ServiceException {
		super(id);
	}
	
	public CreateDesktopJobBaseImpl(PersistentJob persistentJob) 
			throws ServiceException {
		super(persistentJob);
	}

	/**
	 * If a desktop was recorded, cleanup destroys it and stops there, so it does not touch the
	 * recorded volume. It goes on to the volume only when no desktop id was stored, or when
	 * finding or destroying the desktop threw. Errors in either step are logged as warnings and
	 * never rethrown.
	 */
	@Override
	public void cleanup() throws ServiceException {
		try {
			Desktop desktop = getNewDesktop();
			if (desktop != null) {
				mLogger.fine("Cleaning up orphaned desktop " +  desktop.getName());
				desktop.retryDestroy();
				return;
			}
		} catch (Exception exc) {
			mLogger.log(Level.WARNING, "An error occured destroying desktop", exc);
		}
		
		try {
			Volume volume = getNewVolume();
			if (volume != null && volume.getVault() != null) {
				mLogger.fine("Cleaning up orphaned system volume " + volume.getName());
				volume.delete(true);
			}
		} catch (Exception exc) {
			mLogger.log(Level.WARNING, "An error occured destroying system volume", exc);
		}
	}

	/**
	 * A null volume, or a volume without an id, is ignored, so an id recorded earlier is never
	 * overwritten with nothing.
	 */
	public void setNewVolume(Volume volume) throws ServiceException {
		if (volume == null || volume.getId() == null) {
			return;
		}
		commitProperty(NEW_VOLUME_ID, volume.getId());
	}

	private Volume getNewVolume() {
		if (getProperty(NEW_VOLUME_ID) == null) {
			return null;
		}
		return new Volume((String) getProperty(NEW_VOLUME_ID));
	}
	
	public void setNewDesktopId(String desktopId) throws ServiceException {
		if (desktopId == null) {
			return;
		}
		commitProperty(NEW_DESKTOP_ID, desktopId);		
	}
	
	protected Desktop getNewDesktop() throws ServiceException {
		if (getProperty(NEW_DESKTOP_ID) == null) {
			return null;
		}
		return CoreFactory.newDesktop((String) getProperty(NEW_DESKTOP_ID));	
	}

	private void commitProperty(String property, String value) 
	throws ServiceException {
		CommitProperty propertyCommit = new CommitProperty(property, value);
		PersistenceManager.retry(propertyCommit, "Error committing property " + property);
	}
	
	/**
	 * This is the retry unit for a job property. doAction sets the property and commits the job,
	 * and refresh reloads the job with update(). Both are handed to PersistenceManager.retry.
	 */
	class CommitProperty implements PersistenceRetryLogic {

		private String mProperty, mValue;
		
		public CommitProperty(String property, String value) {
			mProperty = property;
			mValue = value;
		}
		
		public void doAction() throws ServiceException {
			setProperty(mProperty, mValue);
			commit();
		}

		public void refresh() throws ServiceException {
			update();
		}
		
	}
}
