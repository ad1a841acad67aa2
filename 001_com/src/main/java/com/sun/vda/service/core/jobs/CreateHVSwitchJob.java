/*
 * Hidden pool job that cannot be cancelled and asks a caller-supplied HVSwitchCreator to create a
 * virtual switch for one subnet. The job is locked on the creator's WSMAN connection URI. runJob
 * records COMPLETED or FAILED instead of throwing, and on failure it adds the error message as a
 * progress detail.
 */
package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.persistence.PersistentJob;

import java.util.logging.Logger;

public class CreateHVSwitchJob extends PoolJob{
	
	private final Logger mLogger = Logger.getLogger(getClass().getName());
	
	private HVSwitchCreator mSwitchCreator;
	private String mSubnet;

	public CreateHVSwitchJob(HVSwitchCreator switchCreator, Desktop desktop, String subnet) 
			throws ServiceException {
		super(PersistentJob.JobType.CREATE_HV_SWITCH, "Service", desktop.getPool());
		mSwitchCreator = switchCreator;
		mSubnet = subnet;
		setLock(mSwitchCreator.getConnectionURI());
		setVisibility(false);
	}
	
	public CreateHVSwitchJob(PersistentJob persistentJob) throws ServiceException {
		super(persistentJob);
	}

	@Override
	public void cleanup() throws ServiceException {
		
	}

	@Override
	public boolean supportsCancel() {
		return false;
	}

	@Override
	public void runJob() throws ServiceException {
		try {
			mSwitchCreator.createSwitch(mSubnet);
			setStatus(Status.COMPLETED);
		} catch (Exception e) {
			setStatus(Status.FAILED);
			mLogger.throwing("CreateHVSwitchJob", "runJob", e);
			addProgressDetail("Error creating Virtual Switch: " + e.getMessage());
		}
	}
	
	private void setLock(String lock) throws ServiceException {
		setLock(PersistentJob.LockType.WSMAN_CONNECTION, lock);
	}
	
	/**
	 * Returns the lock value, which is the connection URI set as the WSMAN_CONNECTION lock in the
	 * first constructor.
	 */
	public String getLock() {
		return getLockValue();
	}

	/**
	 * The interface to show what is needed to be provided by the caller to create 
	 * a CreateHVSwitchJob.
	 */
	public interface HVSwitchCreator {
		/**
		 * This is called with the subnet given to the job, and any exception it throws marks the
		 * job FAILED.
		 */
		public void createSwitch(String subnet) throws ServiceException;
		public String getConnectionURI();
	}
}
