package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.MaintenanceState;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Revision;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.Volume;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Job to put a storage into maintenance mode
 */

public class StorageMaintenanceJob extends PoolJob {

	private final Logger mLogger = Logger.getLogger(getClass().getName());
	public static final String STORAGE_NAME = "storageName";
	private static final String START_DATE = "startDate";
	private static final String STORAGE_ID = "storageId";
	private static final String PROVIDER_ID = "providerId";
	private static final String ACTION = "maintenanceAction";
	private static final String RANDOM_UUID = "RandomUUID";

	/**
	 * Resolved lazily from the stored ids on first use, so a job rebuilt from its persistent
	 * record needs no extra setup.
	 */
	private MultiHostDesktopProviderBaseImpl mProvider;
	private Storage mStorage;
	private Date mStartDate;
	
	public StorageMaintenanceJob(MultiHostDesktopProviderBaseImpl provider,
            Storage storage, Pool thePool, 
            HostMaintenanceJob.Action action, Date startDate) throws ServiceException {

		super(PersistentJob.JobType.STORAGE_MAINTENANCE_MODE, "UI", thePool); 

        // setup job properties
        setProperty(PROVIDER_ID, provider.getId());
        setProperty(STORAGE_ID, storage.getId());
        setProperty(STORAGE_NAME, storage.getIpOrDnsName());
        setProperty(ACTION, action.toString());
        // Stored as epoch milliseconds; getStartDate casts the property back to Long.
        setProperty(START_DATE, startDate.getTime());
        setProperty(RANDOM_UUID, UUID.randomUUID().toString());

        // mark the storage as scheduled for maintenance
        setMaintenanceState(MaintenanceState.scheduled);
    }

	/**
	 * 
	 * @param thePersistentJob PersistentJob.id for storage maintenance job to run
	 */
	public StorageMaintenanceJob(String thePersistentJob) throws ServiceException {
		super(thePersistentJob);
	}

	public StorageMaintenanceJob(PersistentJob thePersistentJob) throws ServiceException {
		super(thePersistentJob);
	}

	/**
	 * Job brings the storage to maintenance state.  The storage is first
	 * set to preparing (and disabled), then every managed VM on it is
	 * suspended or stopped.
	 * 
	 * When cancelled, the maintenance state is cleared and the
	 * initial enabled state is restored.
	 */
	@Override
	public void runJob() throws ServiceException {

		// Read before enterMainenanceMode disables the storage, so a cancel can restore the value
		// seen here.
		boolean initialEnabledState = getStorage().isEnabled();
		try {
			enterMainenanceMode();
			
			setMaintenanceState(MaintenanceState.maintenance);
			setStatus(Job.Status.COMPLETED);
		}
		catch (InterruptedException e) {
			setStatus(Job.Status.CANCELLED);
			setMaintenanceState(null);
			setEnabledState(initialEnabledState);
			String msg = "Desktop Migration cancelled. " + e.getMessage();
			addProgressDetail(msg);
			mLogger.warning(msg);
		}
		catch (Exception e) {
			setStatus(Job.Status.FAILED);
			setMaintenanceState(MaintenanceState.failed);
			
			String msg = "Error migrating storage: " + e.getMessage();
			addProgressDetail(msg);
			mLogger.warning(msg);
			mLogger.throwing(this.getClass().getName(), "runJob", e);
		}
	}

	private MultiHostDesktopProviderBaseImpl getProvider() throws ServiceException {
		if (mProvider == null) {
			mProvider = (MultiHostDesktopProviderBaseImpl) CoreFactory.newDesktopProvider((String) getProperty(PROVIDER_ID));
		}
		return mProvider;
	}

	private Storage getStorage() throws ServiceException {
		if (mStorage == null) {
			mStorage = CoreFactory.newStorage((String) getProperty(STORAGE_ID));
		}
		return mStorage;
	}
	
	private Date getStartDate() {
		if (mStartDate == null) {
			Long val = (Long) getProperty(START_DATE);
			mStartDate = new Date(val.longValue());
		}
		return mStartDate;
	}

	private HostMaintenanceJob.Action getAction() throws ServiceException {
		return HostMaintenanceJob.Action.valueOf((String) getProperty(ACTION));
	}
	
	@Override
	public boolean supportsCancel() {
		return true;
	}

	@Override
	public void cleanup() throws ServiceException {
		// nothing extra to cleanup when this job is removed
	}

	/**
	 * A maintenance job can only be run if the following are true:
	 * 	the provider is not preparing maintenance mode elsewhere.
	 *  startDate is passed.
	 *  
	 * @return true if job is ready to run
	 */
	@Override
	public boolean isReadyToRun() {
		
		// Also false when the provider check throws, so the job waits and is tried again later
		// instead of running.
		if (isProviderPreparingMaintenenceMode()) {
			return false;
		}
		
		// see if startDate has passed
		return new Date().after(getStartDate());
	}


	//
	// The storage should release all VMs.
	//
	private void enterMainenanceMode() throws ServiceException, InterruptedException {

		// Put the storage in the maintenance mode - preparing
		setMaintenanceState(MaintenanceState.preparing);
	
		// Names are collected rather than thrown per VM, so one failure does not stop the others.
		// The job then fails once, listing every name.
		LinkedList<String> notMigrated = new LinkedList<String>();

		// now handle all VMs managed on this storage
		for (Startable startable: getStorage().getManagedStartableVMs()) {

			if (startable instanceof Desktop) {
				migrateDesktop((LocallyManagedDesktop) startable, notMigrated);
			} else {
				migrateTemplate(startable, notMigrated);
			}
		}
		// if any VM could not be handled, fail the job
		if (notMigrated.size() > 0) {
			throw new ServiceException("Migration failed for the following virtual machines: " + notMigrated);
		}		
	}

	private void migrateTemplate(Startable startable, LinkedList<String> notMigrated) throws ServiceException {

		try {
			mLogger.fine("Migrating template " + startable.getName());		

			// stop a template only if it is running
			if (startable.isRunning()) {
				// Templates that are not running are left as they are.
				startable.stop();
			}		

		}  catch (ServiceException e) {
			// avoids the problem by which an error on one VM stops the entire migration
			mLogger.warning("Failed to migrate desktop " + startable.getName());  
			notMigrated.add(startable.getName());
		}

	}

	private void migrateDesktop(LocallyManagedDesktop desktop, LinkedList<String> notMigrated) throws ServiceException, InterruptedException {

		// handle a desktop only if it is running
		try {
			if (desktop.isRunning()) {
				PersistentPool.DesktopPowerState poolPowerState = desktop.getPool().getDesktopPowerState();

				// check if can safely revert an available.running to a suspended/powered off state
				if (desktop.isAvailableRunning() && 
						desktop.getState().equals(PersistentVM.State.available) &&
						!poolPowerState.equals(PersistentPool.DesktopPowerState.running)) {
					revertAvailableRunning(desktop);
				}
					
				// otherwise desktops are suspended, not stopped
				else {
					mLogger.fine("Suspending desktop " + desktop.getName());
					// Suspended directly here. The revert path instead goes through a separate
					// DesktopActionJob and waits for it.
					desktop.suspend();
				}

			}

			// remember the desktop as suspended on this storage
			if(getAction() == HostMaintenanceJob.Action.SUSPEND){
				// Refreshed so the record written to the storage reflects the state after
				// suspending.
				desktop.update();  // make sure it is up to date before persisting to storage
				addSuspendedDesktop(desktop);
			}
			
		} catch (ServiceException e) {
			// avoids the problem by which an error on one VM stops the entire migration
			mLogger.warning("Failed to migrate desktop " + desktop.getName());  
			notMigrated.add(desktop.getName());
		}
		
	}
	
	/**
	 * Convert an available.running state back to a 
	 * suspended or powered off state based on what the desktop
	 * pool state would have it.
	 * 
	 * @param desktop to revert
	 * 
	 * @throws ServiceException
	 */
	private void revertAvailableRunning(LocallyManagedDesktop desktop) throws ServiceException {
		
		// A pool state other than powered_off or suspended leaves the desktop running.
		Pool thePool = desktop.getPool();
		PersistentPool.DesktopPowerState poolState = thePool.getDesktopPowerState();
		
		if (poolState.equals(PersistentPool.DesktopPowerState.powered_off)) {
			stopDesktop(desktop);
		} else if (poolState.equals(PersistentPool.DesktopPowerState.suspended)) {
			suspendDesktop(desktop);
		}
	}

	private void suspendDesktop(LocallyManagedDesktop desktop) throws ServiceException {

		// Blocks until the submitted job ends. Any status other than COMPLETED, cancelled
		// included, becomes a ServiceException that migrateDesktop records as not migrated.
		DesktopActionJob job = new DesktopActionJob(desktop, DesktopActionJob.Action.SUSPEND);
        job.setVisibility(false);
        JobMgr.getInstance().submitJob(job);
        Job.Status status = JobMgr.getInstance().waitForCompletion(job);
        if (status != Job.Status.COMPLETED) {
            throw new ServiceException("error_desktop_suspend");
        }		
	}

	//
	// Stops desktop.  Errors if the stop job does not complete
	//
	private void stopDesktop(LocallyManagedDesktop desktop) throws ServiceException {
		
		DesktopActionJob job = new DesktopActionJob(desktop, DesktopActionJob.Action.STOP);
		JobMgr.getInstance().submitJob(job);
		Job.Status status = JobMgr.getInstance().waitForCompletion(job);
		if (status != Job.Status.COMPLETED) {
			throw new ServiceException("error_desktop_start");
		}
	}

	/**
	 * Check if the provider is in the middle of preparing for
	 * maintenance mode.
	 * 
	 * @return true if Provider is preparing for maintenance mode or the check fails, false otherwise.
	 */
	private boolean isProviderPreparingMaintenenceMode() {

        boolean isInMaintenanceMode = false;

        try {
			isInMaintenanceMode = getProvider().isPreparingMaintenenceMode();
		} catch (ServiceException e) {
			// Treating a failed check as preparing keeps isReadyToRun false until the check
			// succeeds.
			isInMaintenanceMode = true;
			mLogger.log(Level.WARNING, "Error checking hosts/storages for maintenance mode", e);  // ok to try again later
		}
		return isInMaintenanceMode;
	}

	
	/**
	 * This sets the maintenance state for the storage by storing the state
	 * to the persistent storage
	 * 
	 * @param maintenanceState - state to set storage to
	 * @throws ServiceException
	 */
	private void setMaintenanceState(MaintenanceState maintenanceState) throws ServiceException {

        String name = getStorage().getIpOrDnsName();
		// PersistenceManager.retry repeats doAction and calls refresh between attempts, so each
		// attempt works on current data.
		CommitMaintenanceState ping = new CommitMaintenanceState(getStorage(), maintenanceState);
		PersistenceManager.retry(ping, "Error setting host " + name + " maintenance state.");
	}
    

	/**
	 * This sets the enabled state for the storage by storing the state to the 
	 * persistent storage.
	 * 
	 * @param enabled 
	 * @throws ServiceException
	 */
	private void setEnabledState(boolean enabled) throws ServiceException {
        
		String name = getStorage().getIpOrDnsName();
		CommitEnabledState ping = new CommitEnabledState(getStorage(), enabled);
		PersistenceManager.retry(ping, "Error setting host " + name + " state.");
	}
	

	/**
	 * This adds the desktop to the list of suspended
	 * desktops for the storage by adding to the persistent list
	 * of suspended desktops of the storage.
	 * 
	 *  This should be called AFTER suspending a virtual machine
	 * 
	 * @param desktop the desktop to add
	 */
	private void addSuspendedDesktop(LocallyManagedDesktop desktop) throws ServiceException {

        String name = getStorage().getIpOrDnsName();
       

		CommitSuspendedDesktop persist = new CommitSuspendedDesktop(getStorage(), desktop);
		PersistenceManager.retry(persist, "Error adding suspended desktop  " + desktop.getId() + " to " + name);
	}

	/**
	 * Adds a progress detail to this job and commits it.
	 */
    class CommitProgressDetail implements PersistenceRetryLogic {
        private String mProgress;
        
        public CommitProgressDetail(String progress) {
        	mProgress = progress;
        }
        public void doAction() throws ServiceException {
            // The detail is added inside doAction, so each retry applies it to the job as
            // refreshed by refresh.
            addProgressDetail(mProgress);
            StorageMaintenanceJob.this.commit();
        }

        public void refresh() throws ServiceException {
        	StorageMaintenanceJob.this.update();
        }
    }
	
	/**
	 * This sets the maintenance state for the storage in the
	 * persistent storage.
	 */
	class CommitMaintenanceState implements PersistenceRetryLogic {
        private Storage theStorage;
		private MaintenanceState mMaintenanceState;
        
        public CommitMaintenanceState(Storage storage, MaintenanceState theMaintenanceState) {
            theStorage = storage;
            mMaintenanceState = theMaintenanceState;
        }
        public void doAction() throws ServiceException {
        	theStorage.setMaintenanceState(mMaintenanceState);

        	// save storage as disabled if storage is preparing for maintenance
        	// mode so that no more vm's are assigned to it
        	if (mMaintenanceState == MaintenanceState.preparing) {
        		// Disabled in the same commit as the preparing state. Later states leave the flag
        		// untouched, and only the cancel path sets it back.
        		theStorage.setEnabled(false);
        	}
            theStorage.commit();
        }
        public void refresh() throws ServiceException {
            theStorage.update();
        }
    }

	/**
	 * This sets the enabled state for the storage by storing the state to the 
	 * persistent storage.
	 */
	class CommitEnabledState implements PersistenceRetryLogic {
        private Storage theStorage;
		private boolean mEnabled;
        
        public CommitEnabledState(Storage persistentStorage, boolean theEnabled) {
            theStorage = persistentStorage;
            mEnabled = theEnabled;
        }
        public void doAction() throws ServiceException {
            theStorage.setEnabled(mEnabled);
            theStorage.commit();
        }
        public void refresh() throws ServiceException {
            theStorage.update();
        }
    }

	
	/**
	 * This adds the desktop to the list of suspended
	 * desktops for the storage by adding to the persistent list
	 * of suspended desktops of the storage.
	 * This should be called AFTER suspending a virtual machine
	 */
	class CommitSuspendedDesktop implements PersistenceRetryLogic {
        private Storage theStorage;
		private LocallyManagedDesktop mDesktop;
        
        public CommitSuspendedDesktop(Storage persistentStorage, LocallyManagedDesktop desktop) {
            theStorage = persistentStorage;
            mDesktop = desktop;
        }
        public void doAction() throws ServiceException {
            theStorage.addSuspendedDesktop(mDesktop);
            theStorage.commit();
        }
        public void refresh() throws ServiceException {
            theStorage.update();
        }
    }
    
	
	/*
	 * This sets the volume for the desktop in the persistent storage.
	 */
	class CommitDesktopVolume implements PersistenceRetryLogic {
        private LocallyManagedDesktop theDesktop;
		private Volume theVolume;
        
        public CommitDesktopVolume(LocallyManagedDesktop desktop, Volume volume) {
            theDesktop = desktop;
            theVolume = volume;
        }
        public void doAction() throws ServiceException {
        	theDesktop.setVolume(theVolume);
            theDesktop.commit();
        }
        public void refresh() throws ServiceException {
            // The fields are reassigned because update returns the refreshed objects the next
            // doAction must use.
            theVolume = (Volume) theVolume.update();
            theDesktop = (LocallyManagedDesktop) theDesktop.update();
            
        }
    }
    
    
	/**
	 * This sets the volume for the template in the persistent storage.
	 * 
	 * @param  theRevisions revisions refreshed along with the template
	 */
	class CommitTemplateVolume implements PersistenceRetryLogic {
        private LocallyManagedTemplate theTemplate;
		private Volume theVolume;
		private Collection<Revision> theRevisions;
        
        public CommitTemplateVolume(LocallyManagedTemplate template, Volume volume, Collection<Revision> revisions) {
            theTemplate = template;
            theVolume = volume;
            theRevisions = revisions;
        }
        public void doAction() throws ServiceException {
        	theTemplate.setVolume(theVolume);
            theTemplate.commit();
        }
        public void refresh() throws ServiceException {
            theVolume = (Volume) theVolume.update();
            theTemplate = (LocallyManagedTemplate) theTemplate.update();

            // Revisions are refreshed in place, and their return values are not kept.
            for (Revision revision: theRevisions) {
            	revision.update();
            }
        }
    }
    
 }
