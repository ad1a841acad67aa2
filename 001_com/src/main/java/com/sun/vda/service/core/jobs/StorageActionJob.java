package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentStorageInitiator.LunType;
import com.sun.vda.service.persistence.PersistentStorageTarget;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.storage.Target;

import java.util.logging.Logger;

/**
 * StorageActionJob is for performing utility functions on Storage.
 */
public class StorageActionJob extends PoolJob {

	/**
	 * Parameters are kept as job properties under these keys, so a job rebuilt from its persistent
	 * record by the second constructor reads back the same values.
	 */
	private static final String STORAGE_ID = "storageId";
	
	/**
	 * Action to take
	 */
	public static final String ACTION = "action";
	
	/**
	 * Type of resource to work on
	 */
	private static final String RESOURCE_TYPE = "resourceType";
	
	/**
	 * Name of resource to work on
	 */
	public static final String RESOURCE = "resource";
	
	/**
	 * ID of the host to assign the initiator to
	 */
	public static final String HOST_ID = "hostId";	
	
	/**
	 * Type of lun of the initiator
	 * 
	 * default value is LUN0
	 */
	public static final String LUN_TYPE = "lunType";
	
	/**
	 * If deleting, also delete the resource on the storage itself.
	 */
	public static final String ACCESS_STORAGE = "accessStorage";
	
	public enum Action {
		CREATE,		// create
		DELETE		// delete a resource
	}

	public enum ResourceType {
		TARGET,
		INITIATOR,
		OFFLINE_INITIATOR
	}		
	
	private static final String LOCK_STRING = "lockString";



	/**
	 * Lock key built from the resource. INITIATOR appends the resource name, TARGET appends the
	 * storage id, and OFFLINE_INITIATOR stays the bare type name, so all offline-initiator jobs
	 * share one key. Example: INITIATOR with resource "abc" gives "INITIATOR:abc".
	 */
	public static class LockString {

		private String mLock;

		public LockString(Storage theStorage, ResourceType theType, String theResource) {

			// format is:   <resource type>[:<resource name or storage id>]
			//

			mLock = theType.toString();


			// for initiators we add the resource name
			if (theType == ResourceType.INITIATOR) {
				mLock += ":" + theResource;
			}
			
			// for targets we add the storageID
			if (theType == ResourceType.TARGET) {
				mLock += ":" + theStorage.getId();
			}
		}

		public String getLock() {
			return mLock;
		}
	}
	
	private final Logger mLogger = Logger.getLogger(getClass().getName());
	
	/*
	 * This constructor is for use by the owner
	 */
	public StorageActionJob(Storage theStorage, 
			Action theAction, 
			ResourceType theResourceType, 
			String theResource, 
			PersistentStorageInitiator.LunType theLunType, 
			Host theHost,
			Boolean theAccessStorage)
			throws ServiceException {

		// The base job requires a pool. The first pool of the storage's desktop providers is used,
		// and null is passed when none has a pool.
		super(PersistentJob.JobType.STORAGE_ACTION, "UI", getSomePool(theStorage));  // any pool of the storage will do

		setStorage(theStorage);
		setAction(theAction);
		setResourceType(theResourceType);
		setResource(theResource);
		setHost(theHost);
		setLunType(theLunType);
		setAccessStorage(theAccessStorage);
		setLock(new LockString(theStorage, theResourceType, theResource));
		setVisibility(false);
	}

	/**
	 * This constructor is for used by JobMgr to create the Job from an 
	 * existing Persistent Job.  It should not be used to create a new
	 * Job.
	 * 
	 * @param thePersistentJob			Existing Persistent Job
	 * 
	 * @throws ServiceException
	 */
	public StorageActionJob(PersistentJob thePersistentJob)
			throws ServiceException {

		super(thePersistentJob);
	}


	@Override
	public void runJob() throws ServiceException {

		try {
			Action action = getAction();
			ResourceType resourceType = getResourceType();
			Storage storage = getStorage();
			
			// Offline initiators share the create and delete paths with ordinary ones. Only create
			// adds a check for an existing offline initiator.
			if (resourceType == ResourceType.INITIATOR || resourceType == ResourceType.OFFLINE_INITIATOR) {
				if (action == Action.CREATE) { // add resource
					
					String resource = getResource();
					//
					// Storage may have changed since user selected it, 
					// so we need to refresh storage before checking for the initiator.
					storage.update();
					//
					boolean foundIt = false;
					// Creation is skipped when the refreshed vault already lists an initiator with
					// this IQN, so repeating the job creates no duplicate.
					for(PersistentStorageInitiator i: storage.getVault().getStorageInitiators()) {
						if (i.getIqn().equals(resource)) {
							foundIt = true;
							break;
						}
					}
					// create it if it doesn't exist.
					if (!foundIt) {
						
						// check to make sure that if user wants to create an offline initiator, one does not exist now
						boolean error = false;
						if (resourceType == ResourceType.OFFLINE_INITIATOR) {
							
							// At most one initiator of LunType.OFFLINE is created this way. If one
							// is already available, nothing is created and the job still reports
							// COMPLETED.
							Iterable<PersistentStorageInitiator> offlineInitiators = storage.getVault().getAvailableStorageInitiators(LunType.OFFLINE.maxLun());
							for (PersistentStorageInitiator persistentInitiator: offlineInitiators) {
								if (persistentInitiator.getLunType().equals(LunType.OFFLINE)) {
									error = true;
									break;
								}
							}
						}
						//
						if (!error) {
							// The initiator is created on the storage before its persistent record
							// is committed. A failure between the two marks the job FAILED with
							// the storage already changed.
							storage.createInitiator(resource, null, null, getLunType(), getHost());
							//
							Initiator initiator = new Initiator(getLunType(), resource);
							initiator.addStorage(getStorage());
							initiator.setHost(getHost());
							initiator.retryCommit();
						}
					}						
				} else if (action == Action.DELETE) { // remove resource
					
					//
					// in this case, we are associated with an initiator,
					// therefore, we should do it with an Initiator object
					//
					Initiator initiator = new Initiator(getResource());
					
					if (initiator.getVault() != null) {
						// Work continues only when setAndCommitSystemUseState returns true. On
						// false, or when no vault exists for the resource, nothing is removed and
						// the job still completes.
						if (initiator.getVault().setAndCommitSystemUseState(storage.getVault())) {

							initiator.removeStorage(storage);
							initiator.retryCommit();
							
							// if this is the only storage using the initiator, it can be destroyed, otherwise set back to available
							if (initiator.getStorages().size() == 0) {
								initiator.retryDestroy();
							} else {
								initiator.setState(PersistentStorageInitiator.InitiatorState.available);
							}	
							

							// on request, also remove it from the storage itself
							if (getAccessStorage()) {
								storage.deleteInitiator(initiator);
							}
							
						}
					}
				}
			} else if (resourceType == ResourceType.TARGET) {

				if (action == Action.CREATE) { // add resource
					
					String resource = getResource();
					//
					// Storage may have changed since user selected it, 
					// so we need to refresh storage before checking.
					storage.update();
					//
					boolean foundIt = false;
					for(PersistentStorageTarget t: storage.getVault().getStorageTargets()) {
						if (t.getIqn().equals(resource)) {
							foundIt = true;
							break;
						}
					}
					// create it if it doesn't exist.
					if (!foundIt) {
						// The target is created on the storage first, then its persistent record
						// is committed.
						storage.createTarget(resource, false);
						Target target = new Target();
						target.setIqn(resource);
						target.setStorage(getStorage());
						target.retryCommit();
					}						
				} else if (action == Action.DELETE) { // remove resource
					
					//
					// in this case, we are associated directly with a target,
					// therefore, we should do it with a Target object
					//
					Target target = new Target(getResource());
					
					if (target.getVault() != null) {
						// Same gate as for initiators: a false result skips the delete without
						// failing the job.
						if (target.getVault().setAndCommitSystemUseState(storage.getVault())) {
							target.retryDestroy();

							if (getAccessStorage()) {
								storage.deleteTarget(target);
							}
							
						}
					}
				}				
			}
			
			// Every exception, unchecked ones included, is caught below. runJob therefore never
			// throws, and the outcome shows only in the status and progress detail.
			setStatus(Job.Status.COMPLETED);

		} catch (Exception e) {
			setStatus(Job.Status.FAILED);
			mLogger.throwing("DesktopActionJob", "runJob", e);
			addProgressDetail("Error changing desktop state: " + e);
		}
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	@Override
	public void cleanup() throws ServiceException {
		// Nothing extra to do here
	}
	
	/**
	 * Returns the first pool reached through the providers' iteration order, or null when the
	 * storage has no provider with a pool.
	 */
	private static Pool getSomePool(Storage storage) {
		
		for (PersistentDesktopProvider pdp: storage.getVault().getDesktopProviders()) {	
			for (PersistentPool pp: (Iterable<PersistentPool>) pdp.getPools()) {   // just find first one
				return new Pool(pp);  // and return it
			}
		}
		return null;
	}
	
	private void setStorage(Storage storage) {
		setProperty(STORAGE_ID, storage.getId());
	}

	private Storage getStorage() throws ServiceException {
		return StorageFactory.getStorage((String) getProperty(STORAGE_ID));
	}



	private void setAction(Action action) {
		setProperty(ACTION, action.toString());
	}

	/**
	 * valueOf throws for an unknown name, and a missing property gives a NullPointerException.
	 */
	private Action getAction() throws ServiceException {
		return Action.valueOf((String) getProperty(ACTION));
	}
	
	private void setResourceType(ResourceType resourceType) {
		setProperty(RESOURCE_TYPE, resourceType.toString());
	}

	private ResourceType getResourceType() throws ServiceException {
		return ResourceType.valueOf((String) getProperty(RESOURCE_TYPE));
	}
	
	private void setResource(String resource) {
		setProperty(RESOURCE, resource);
	}

	private String getResource() throws ServiceException {
		return (String) getProperty(RESOURCE);
	}

	/**
	 * A missing host or host id is stored as the marker "null_string", which getHost maps back to
	 * null. A host whose id equals that marker would also read back as null.
	 */
	private void setHost(Host host) {
		if (host != null && host.getId() != null) {
			setProperty(HOST_ID, host.getId());
		} else {
			// On the backend, this will return as null
			setProperty(HOST_ID, "null_string");
		}
	}

	private Host getHost() throws ServiceException {
		
		String hostId = (String) getProperty(HOST_ID);
		if (hostId.equals("null_string")) {
			return null;
		} else {
			return CoreFactory.newHost(hostId);
		}
	}
	
	private void setLunType(LunType lunType) {
		// Defaults to LUN0 so getLunType always finds a stored name for jobs built by the first
		// constructor.
		if (lunType == null) {
			lunType = LunType.LUN0;

		}
		setProperty(LUN_TYPE, lunType.toString());
	}

	private LunType getLunType() throws ServiceException {
		return LunType.valueOf((String) getProperty(LUN_TYPE));
	}

	private void setAccessStorage(Boolean theAccessStorage) {
		setProperty(ACCESS_STORAGE, theAccessStorage);
	}

	private Boolean getAccessStorage() throws ServiceException {
		return (Boolean) getProperty(ACCESS_STORAGE);
	}	
	
	private void setLock(LockString lockString) throws ServiceException {
		// The key is registered as the job lock and also kept as a property, so getLock still
		// returns it after the job is reloaded.
		setLock(PersistentJob.LockType.STORAGE_AND_ISCSI_RESSOURCE, lockString.getLock());
		setProperty(LOCK_STRING, lockString.getLock());
	}
	
	public String getLock() {
		return (String) getProperty(LOCK_STRING);
	}
}
