/*
 * Pool job that creates the suspend file system on a storage and then saves the storage's suspend
 * mount point. Only the storage id is kept as a job property, and the storage is rebuilt from it
 * when the job runs. The job locks on a key made of the storage address and ZFS pool name, and
 * keeps the same key as a property so that isSameStorage can compare another storage against it.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.storage.Storage;

import java.util.logging.Logger;

public class CreateSuspendMountPointJob extends PoolJob {

	private static final String STORAGE_ID = "StorageId";
	private static final String LOCK_PROP = "LockProperty";	

	private final Logger mLogger = Logger.getLogger(getClass().getName());

	public CreateSuspendMountPointJob(Pool pool, Storage storage) 
			throws ServiceException {
		super(PersistentJob.JobType.CREATE_MOUNT_POINT, "Service", pool);
		setProperty(STORAGE_ID, storage.getId());
		setLock(storage);
	}

	public CreateSuspendMountPointJob(String id) throws ServiceException {
		super(id);
	}

	public CreateSuspendMountPointJob(PersistentJob job) 
			throws ServiceException {
		super(job); 
	}

	/**
	 * A failure at any step is caught: the status becomes FAILED, and the message goes to the
	 * progress details and the log instead of being rethrown.
	 */
	@Override
	public void runJob() throws ServiceException {
		try {
			Storage storage = getStorage();
			storage.createSuspendFileSystem();
			commitStorageSuspendMountPoint(storage);			
			setStatus(Status.COMPLETED);
		} catch (Exception e) {
			setStatus(Status.FAILED);
			addProgressDetail("Error creating suspend share: " 
					+ e.getMessage());
			mLogger.warning("Error creating suspend share: " + e.getMessage());
			mLogger.throwing(this.getClass().getName(), "runJob", e);
		}
	}

	private void commitStorageSuspendMountPoint(Storage storage) throws ServiceException {
		SetStorageSuspendMountPoint retryLogic = 
				new SetStorageSuspendMountPoint(storage);
		PersistenceManager.retry(retryLogic, "Error setting Storage suspend mount point.");
	}

	private Storage getStorage() throws ServiceException {
		return CoreFactory.newStorage((String)getProperty(STORAGE_ID));
	}

	@Override
	public void cleanup() throws ServiceException {
		// no op
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	private void setLock(Storage storage) throws ServiceException {
		StringBuilder sb = new StringBuilder();
		sb.append(storage.getIpOrDnsName());
		sb.append(":");
		sb.append(storage.getZfsPoolname());
		setLock(PersistentJob.LockType.STORAGE_AND_ZFS_POOL, sb.toString());
		setProperty(LOCK_PROP, sb.toString());
	}

	private String getLock() {
		return (String)getProperty(LOCK_PROP);
	}

	/**
	 * Builds the same host:pool key as setLock and compares it with the stored one. A job with no
	 * stored key returns false.
	 */
	public boolean isSameStorage(Storage storage) {
		StringBuilder sb = new StringBuilder();
		sb.append(storage.getIpOrDnsName());
		sb.append(":");
		sb.append(storage.getZfsPoolname());
		return sb.toString().equals(getLock());
	}

	/**
	 * The mount point is read from the storage when this object is built. Each retry therefore
	 * writes that captured value again, even after refresh has reloaded the storage with update().
	 */
	class SetStorageSuspendMountPoint implements PersistenceRetryLogic {

		private Storage theStorage;
		private String theMountPoint;

		public SetStorageSuspendMountPoint(Storage storage) {
			theStorage = storage;
			theMountPoint = theStorage.getSuspendMountPoint();
		}

		public void doAction() throws ServiceException {
			theStorage.setSuspendMountPoint(theMountPoint);
			theStorage.commit();
		}

		public void refresh() throws ServiceException {
			theStorage.update();
		}
	}
}
