package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.DesktopBaseImpl;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVCDesktop;
import com.sun.vda.service.persistence.PersistentVM;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.OptionValue;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;
import com.vmware.vim.VirtualMachinePowerState;
import com.vmware.vim.VirtualMachineToolsStatus;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Map;

/**
 * 
 * VMware VirtualCenter implementation of a virtual machine.
 * 
 *
 */
public class VCVirtualMachine extends DesktopBaseImpl implements VCManagedObject {
   
	/**
     * The vCenter type.
     */
    public static final String TYPE = "VirtualMachine";

    /**
     * IP of the virtual machine.
     */
    public static final String IP = "summary.guest.ipAddress";

    /**
     * Whether or not this is a template.
     */
    public static final String IS_TEMPLATE = "config.template";
    
    /**
     * Power state of the virtual machine.
     */
    public static final String POWER_STATE = "summary.runtime.powerState";
    
    /**
     * Number of logged in users reported by the guest.
     */
    public static final String LOGGED_IN_USERS = "config.extraConfig[\"guestinfo.LoggedInUsers\"]";
    
    /** 
     * Full name of guest OS
     */
    public static final String GUEST_OS = "summary.config.guestFullName";

    /**
     * Amount of configured RAM
     */
    public static final String MEMORY = "summary.config.memorySizeMB";
    
    /**
     * Status of guest OS
     */
    public static final String GUEST_OS_STATUS = "guest.guestState";
    
    /**
     * Connection state of the virtual machine.
     */
    public static final String VM_CONNECTION_STATE = "summary.runtime.connectionState";
    
    /**
     * The devices configured in the virtual machine.
     */
    public static final String DEVICE_LIST = "config.hardware.device";
    
    /**
     * The datastore URLs where the virtual machine resides.
     */
    public static final String DATASTORE_LIST = "config.datastoreUrl";
    
    /**
     * The resource pool the virtual machine belongs to.
     */
    public static final String RESOURCE_POOL = "resourcePool";

    /**
     * The host where the virtual machine runs.
     */
    public static final String HOST = "runtime.host";
    
    /**
     * The guest hostname.
     */
    public static final String GUEST_HOSTNAME = "guest.hostName";

    /**
     * The VMware tools status.
     */
    public static final String VMWARE_TOOLS_STATUS = "guest.toolsStatus";

    private static final String TEMPLATE_NAME = "templateName";
    
    private static final String TEMPLATE_ID = "templateId";
 
    /**
     * The shutdown wait timeout in seconds
     */
    public static final int SHUTDOWN_WAIT = 300;

    private ObjectContent mObjectContent;

    private VCDesktopProvider mProvider;

    private Map mProperties;
    
    private static final String SNAPSHOT_DESCRIPTION = "SUN VDI Snapshot";
    
    private static final int RDP_PORT = 3389;

    private static final int DELAY = 1000 ;

    private static final int RETRIES = 300 ;

	/**
	 * Create a property spec for this type.
	 * @return the property spec.
	 */
	public static PropertySpec createPropertySpec() {
        return createPropertySpec(new String[]{"name"});
    }
    
    /**
     * Create a property spec for this type.
     * @param propertyPaths The property paths to use in the property spec.
     * @return the property spec.
     */
    public static PropertySpec createPropertySpec(String[] propertyPaths) {
        return VCManagedObjectHelper.createPropertySpec(propertyPaths, 
                TYPE);
    }
    
    /**
     * Create an object spec for this type.
     * @return the object spec.
     */
    public static ObjectSpec createObjectSpec() {
        // Constants for TraversalSpec
        final String FOLDER = "Folder";
        
        // Create traversal spec to go from a Datacenter into its vmFolder
        TraversalSpec tSpec = new TraversalSpec();
        // The Datacenter step is listed by value in both select sets, so it needs no name. From
        // the starting object it enters vmFolder and then hands off to the folder walk.
        tSpec.setType("Datacenter");
        tSpec.setSkip(Boolean.TRUE);
        tSpec.setPath("vmFolder");
        tSpec.setSelectSet(new SelectionSpec[]{new SelectionSpec("folderSpec")});

        // Create traversal spec to traverse Folders
        TraversalSpec folderTravSpec = new TraversalSpec();
        // The folder walk refers to itself by this name, so it recurses through nested folders. It
        // also reaches into Datacenters found inside folders.
        folderTravSpec.setName("folderSpec");
        folderTravSpec.setType(FOLDER);
        folderTravSpec.setSkip(Boolean.TRUE);
        folderTravSpec.setPath("childEntity");
        folderTravSpec.setSelectSet(new SelectionSpec[]{new SelectionSpec("folderSpec"), tSpec});

        ObjectSpec os = new ObjectSpec();
        // The starting object is left out of the results. Its reference must be set by the caller
        // before the spec is used.
        os.setSkip(Boolean.TRUE);
        os.setSelectSet(new SelectionSpec[]{folderTravSpec, tSpec});
        return os;
    }

    /**
     * Creates a VCDesktop from a persistance layer implementation.
     * @param pmv the persistence object
     * @throws ServiceException
     */
    public VCVirtualMachine(PersistentVM pmv) throws ServiceException {
        super(pmv);
        if (null != getDesktopProvider())
        {
            this.mProvider = new VCDesktopProvider(getDesktopProvider().getId());
        }
    }
    
    /**
     * Creates a VCDesktop from the static data.
     */
    public VCVirtualMachine()
    {
        super(new PersistentVCDesktop());
    }
    
    /**
     * Creates a VCDesktop from its persistence object.
     */
    public VCVirtualMachine(String pVmId) throws ServiceException {
        super(PersistentVCDesktop.getFromDB(pVmId));
    	this.mProvider = new VCDesktopProvider(getDesktopProvider().getId());
    }
    
    /**
     * Create a vmware virtual machine object
     * @param pMo the vmware object content.
     */
    public VCVirtualMachine(ObjectContent pMo) {
        // The order matters: mObjectContent must be set before getManagedObjectReference, because
        // getExternalId reads the reference value from it. mProperties must be filled before the
        // name is read. The provider stays null here and is created lazily on first use.
        super(new PersistentVCDesktop());
        this.mObjectContent = pMo;
        this.mProperties = VCManagedObjectHelper.getProperties(mObjectContent.getPropSet());
        setName((String) this.mProperties.get("name"));
        String externalId = getManagedObjectReference().get_value();
        setExternalId(externalId);       
    }

    /**
     * @return the desktop provider
     * @throws ServiceException
     */
    private VCDesktopProvider getVCDesktopProvider() throws ServiceException{
        // The provider is created on first use, so objects built from ObjectContent or from the
        // no-argument constructor can still reach vCenter later.
        if (this.mProvider == null)
        {
            this.mProvider = new VCDesktopProvider(getDesktopProvider().getId());
        }
        return this.mProvider;
    }
    
	/**
	 * Get the current power state of the virtual machine. 
	 * @return the power state
	 * @throws ServiceException
	 */
	@Override
	public Startable.PowerState getPowerState() throws ServiceException {
		return vmPowerStateToPowerState((VirtualMachinePowerState) 
				getVCDesktopProvider().getConnection().retrieveProperty(
						getManagedObjectReference(), POWER_STATE));
	}
	
	/**
	 * Convert a VM power state to a power state enum. 
	 * @param pPowerState the power state
	 * @return the power state.
	 * @throws ServiceException in case the power state is unknown.
	 */
	public static Startable.PowerState vmPowerStateToPowerState(
			VirtualMachinePowerState pPowerState) throws ServiceException {
		// A missing power state is treated as an error, not as powered off. Any state outside the
		// three mapped ones is rejected too.
		if (pPowerState == null) {
			throw new ServiceException("Error getting machine power state");
		}
		if (VirtualMachinePowerState.poweredOn == pPowerState) {
			return Startable.PowerState.running;
		} else if (VirtualMachinePowerState.poweredOff == pPowerState) {
			return Startable.PowerState.poweredOff;
		} else if (VirtualMachinePowerState.suspended == pPowerState) {
			return Startable.PowerState.suspended;
		} else {
			throw new ServiceException("Unknown virtual machine power state:" 
					+ pPowerState);
		}
	}
	
	/**
	 * Starts the virtual machine.
	 * One-to-one mapping with the operation in Virtual Center.
	 * If the VM is already powered on, will be ignored.
	 * 
	 * @throws ServiceException if the task of power on the machine throws a remote
     *  exception.
	 */
	@Override
	public void start() throws ServiceException {
		try {
			// Any state other than running goes through power on, so a suspended machine is
			// resumed here.
			if (Startable.PowerState.running != getPowerState()) {
				mLogger.info("Starting virtual machine '" + 
						getName() + "'");
				ManagedObjectReference task = 
					getVCDesktopProvider().getConnection().getService().powerOnVM_Task(
								getManagedObjectReference(), null);
				TaskMonitor.waitForTask(getVCDesktopProvider() , task);
			}
		} catch (RemoteException re) {
			throw new ServiceException("error_starting_vm", 
					new Object[] { getName(), re.getMessage() }, re);
		}
	}
	
	/**
	 * Stops the virtual machine (powered off).
	 * One-to-one mapping with the operation in Virtual Center.
	 * If the VM is already powered off, will be ignored.
	 * 
	 * @throws ServiceException if the task of power off the machine throws a remote
     *  exception.
	 */
	@Override
	public void stop() throws ServiceException {
		try {
			// Only a running machine is powered off. A suspended machine is left as it is.
			if (Startable.PowerState.running == getPowerState()) {				
				mLogger.info("Stopping virtual machine '" + 
						getName() + "'");
				ManagedObjectReference task = 
					getVCDesktopProvider().getConnection().getService().powerOffVM_Task(
							getManagedObjectReference());
				TaskMonitor.waitForTask(getVCDesktopProvider(), task);
			}
		} catch (RemoteException re) {
			throw new ServiceException("error_stopping_vm", 
					new Object[] { getName(), re.getMessage() }, re);
		}
	}
    
    /**
     * @return true when VM is up and running ,false otherwise.
     * @throws ServiceException
     */
    public boolean isRunning() throws ServiceException{
        return Startable.PowerState.running == getPowerState();
    }
    
    /**
     * @return true when VM is suspended , false otherwise.
     * @throws ServiceException
     */
    public boolean isSuspended() throws ServiceException{
        return Startable.PowerState.suspended == getPowerState();
    }
    
	/**
	 * Resets the virtual machine.
	 * One-to-one mapping with the operation in Virtual Center.
	 * 
	 * @throws ServiceException if the task of reset the machine throws a remote
     *  exception.
	 */
	@Override
	public void reset() throws ServiceException {
		try {
			mLogger.info("Resetting virtual machine '" + getName() + "'");
			// Unlike the other power operations, reset is sent whatever the current state is.
			ManagedObjectReference task = getVCDesktopProvider().getConnection().getService().resetVM_Task(getManagedObjectReference());
			TaskMonitor.waitForTask(getVCDesktopProvider(), task);
		} catch (RemoteException re) {
			throw new ServiceException("error_resetting_vm", 
					new Object[] { getName(), re.getMessage() }, re);
		}
	}
	
	/**
	 * Suspends the virtual machine.
	 * One-to-one mapping with the operation in Virtual Center.
	 * If the VM is not running, will be ignored.
	 * 
	 * @throws ServiceException if the task of suspend the machine throws a remote
     *  exception.
	 */
	public void suspend() throws ServiceException {
		try {
			if (Startable.PowerState.running == getPowerState()) {				
				mLogger.info("Suspending virtual machine '" + 
						getName() + "'");
				ManagedObjectReference task = 
					getVCDesktopProvider().getConnection().getService().suspendVM_Task(
							getManagedObjectReference());
				TaskMonitor.waitForTask(getVCDesktopProvider(), task);
			}
		} catch (RemoteException re) {
			throw new ServiceException("error_suspending_vm", 
					new Object[] { getName(), re.getMessage() }, re);
		}
	}
	
	/**
	 * Shut down the guest OS on a virtual machine.
	 * If the VM is already powered off, will be ignored.
	 * If VMWare Tools are not running in the virtual 
	 * machine will wait until only time out at which point
	 * will power off the machine instead.
	 * 
	 * @throws ServiceException if the task of shutdown the machine throws a remote
     *  exception.
	 */
	@Override
	public void shutdown() throws ServiceException {
	    shutdown(SHUTDOWN_WAIT);
	}
	
	/**
	 * Shut down the guest OS on a virtual machine.
	 * If the VM is already powered off, will be ignored.
	 * If VMWare Tools are not running in the virtual 
	 * machine will wait until only time out at which point
	 * will power off the machine instead.
	 * 
     * @param timeout The timeout in seconds.
	 * @throws ServiceException if the task of shutdown the machine throws a remote
     *  exception.
	 */
	public void shutdown( final int timeout ) throws ServiceException {
		try {
			if (Startable.PowerState.running == getPowerState()) {
				mLogger.info("Shutting down guest OS on virtual machine '" + 
						getName() + "'");
				try {
                    // A guest shutdown needs working VMware tools. If they are missing, or do not
                    // come up within the wait, the machine is powered off hard instead.
                    waitForVMwareTools();
                } catch (ServiceException se) {
                    mLogger.info("Cannot shutdown virtual machine '" + 
                            getName() + "', because of a problem with the " + 
                            "VMware tools: '" + se.getMessage() + 
                            "'. Powering off.");
                    stop();
                    return;
                }
                getVCDesktopProvider().getConnection().getService().shutdownGuest(getManagedObjectReference());
                // A timeout of 0 sends the shutdown request and returns without waiting for it to
                // finish.
                if (0 != timeout) {
                    boolean complete = false;
                    int triesMillis = 0;
                    // The loop polls every 10 seconds. Only the sleep time is counted, not the
                    // time spent on vCenter calls. For the default of 300 seconds that gives up to
                    // 30 polls. A timeout that is not a multiple of 10 rounds up: 15 seconds polls
                    // at 10 and 20.
                    int timeoutMillis = timeout * 1000;
                    while (triesMillis < timeoutMillis) {
                        try {
                            // An interrupted sleep is ignored, so the wait goes on.
                            Thread.sleep(10000);
                        } catch (Exception e) {}
                        if (Startable.PowerState.poweredOff == getPowerState()) {
                            complete = true;
                            break;
                        }
                        triesMillis += 10000;
                    }
                    if (complete) {
                        mLogger.finest("Shutdown of virtual machine '" + 
                                getName() + "' completed");
                    } else {
                        mLogger.warning("Timed out waiting for guest OS to shut " +
                                "down on virtual machine '" + getName() + 
                                "'. Powering off.");
                        // If the guest does not power off in time, it is forced off so the caller
                        // never gets back a machine that is still running.
                        stop();
                    }
                }
			}
		} catch (RemoteException re) {
			throw new ServiceException("error_shuttingdown_vm", 
					new Object[] { getName(), re.getMessage() }, re);
		}
	}
	
	/**
     * Deletes the virtual machine from VirtualCenter and its backing
     * files
     * @throws ServiceException if there are any errors deleting the machine.
     */
	public void delete() throws ServiceException {
		mLogger.info("Deleting virtual machine '" + getName() + "'");
        // The machine is powered off before it is removed from vCenter. The directory entry is
        // removed last, so a failure on vCenter leaves the entry in place.
        stop();
        getVCDesktopProvider().deleteFromVirtualCenter(this);
        removeFromDirectory();
	}
	
	/**
	 * Creates a snapshot of the virtual machine.
	 * One-to-one mapping with the operation in Virtual Center.
	 * 
	 * @param safeToFail Whether or not snapshot failure is ok.
	 */
	public void createSnapshot(boolean safeToFail) throws ServiceException {
		try {
            createSnapshot();
        } catch (ServiceException se) {
            // When safeToFail is set, the snapshot is tried once more after 10 seconds, and a
            // second failure propagates. When it is not set, the first failure propagates.
            if ( safeToFail ) {
                try {
                    Thread.sleep(10000);
                } catch (Exception e) { }
                createSnapshot();
            } else {
                throw se ;
            }
        }
	}
	
	/**
	 * Creates a snapshot of the virtual machine.
	 * One-to-one mapping with the operation in Virtual Center.
	 * 
	 */
	public void createSnapshot() throws ServiceException {
        mLogger.info("Creating snapshot of virtual machine '" + 
                getName() + "'");
        try {
            // The snapshot is named after the machine. The two flags ask vCenter to include memory
            // and to quiesce the guest file system.
            ManagedObjectReference task = 
                getVCDesktopProvider().getConnection().getService().
                    createSnapshot_Task(getManagedObjectReference(),
                            getName(), SNAPSHOT_DESCRIPTION, true, true);
            TaskMonitor.waitForTask(getVCDesktopProvider(), task);
        } catch (RemoteException re) {
            throw new ServiceException("error_creating_snapshot", 
                    new Object[] { getName(), re.getMessage() }, re);
        }
	}
	
	/**
	 * Reverts the machine to its current snapshot
	 * 
	 * @throws ServiceException if there are any errors reverting the snapshot
	 */
	public void revertToSnapshot() throws ServiceException {
        mLogger.info("Reverting virtual machine '" + 
            getName() + "' to snapshot");
        try {
            ManagedObjectReference task = 
                getVCDesktopProvider().getConnection().getService().
                    revertToCurrentSnapshot_Task(getManagedObjectReference(), null);
            TaskMonitor.waitForTask(getVCDesktopProvider(), task);
        } catch (RemoteException re) {
            throw new ServiceException("error_reverting_snapshot", 
                    new Object[] { getName(), re.getMessage() }, re);
        }
    }
	
	/**
	 * Check for RDP availability on a port. 
	 * @param pAttemptTime the time in milliseconds to wait between attempts.
	 * @param pFinalTries the number of attempts.
	 * @return true if RDP is available, false otherwise.
	 * @throws ServiceException
	 * @throws InterruptedException
	 */
	public boolean waitForRDP(int pAttemptTime, int pFinalTries) throws ServiceException, InterruptedException {
		// Without a usable address, false is returned at once, with no waiting.
		String dns = getIpOrDns();
		if (!isValidIp(dns)) {
			return false;
		}
		
		InetSocketAddress addr = new InetSocketAddress(dns, RDP_PORT);
		Socket socket;
		
		// A pFinalTries of 0 keeps trying until RDP answers or the job is cancelled.
		for (int i = 0; pFinalTries == 0 || i < pFinalTries; i++) {
			interruptIfJobCancelled();
			try {
			    socket = new Socket();
			    socket.connect(addr, pAttemptTime);
			    socket.close();
			    return true;
			} catch (ConnectException e) {
				// A refused connection fails fast, so the wait is added here. A timeout has
				// already waited pAttemptTime inside connect, so it retries right away.
				Thread.sleep(pAttemptTime);
			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
			   // Any other I/O error ends the check with false instead of retrying.
			   return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Wait for an IP address to become available on the virtual machine
	 * @param pAttemptTime the time in milliseconds to wait between attempts.
	 * @param pFinalTries the number of attempts.
	 * @return the IP address.
	 * @throws ServiceException
	 * @throws InterruptedException
	 */
	public String waitForIp(int pAttemptTime, int pFinalTries) throws ServiceException, InterruptedException {
		// Unlike waitForRDP, a pFinalTries of 0 here means a single read with no waiting. With
		// DELAY and RETRIES the wait is up to about 300 seconds.
		int i = pFinalTries;
		String temp = getIpOrDns();
		while(i > 0 && !isValidIp(temp)) {
		    interruptIfJobCancelled();
		    Thread.sleep(pAttemptTime);
		    temp = getIpOrDns();
		    i--;
		}
		if (isValidIp(temp)) {
		    return temp;
		} else {
		    throw new ServiceException("error_timed_out_waiting_for_ip", 
		            new Object[] {getName()});
		}
	}
	
	// Rejects empty, unspecified, loopback and link-local addresses
	private boolean isValidIp(String ip) {
        if (ip != null && 
                ip.length() != 0 && 
                !ip.startsWith("0.0.0.0") && 
                !ip.startsWith("127.0.0.1") && 
                !ip.startsWith("169.254.")) {
            return true;
        }
	    return false;
	}

	/**
	 * Throws an InterruptedException if the job of the current thread has been cancelled.
	 * @throws InterruptedException
	 * @throws ServiceException
	 */
	void interruptIfJobCancelled() throws InterruptedException, ServiceException {
	    // Cancellation is looked up by the id of the calling thread, so this only works on the
	    // thread that runs the job.
	    if (JobMgr.getInstance().isJobCancelled( Thread.currentThread().getId())) {
	      throw new InterruptedException("Task cancelled") ;
	    }		
	}	
	
	/**
	 * Polls the tools status every 20 seconds for up to 300 seconds, which is 15 reads. toolsOk
	 * and toolsOld both count as usable. toolsNotInstalled fails at once. A null status or any
	 * other status keeps the wait going.
	 */
	private void waitForVMwareTools() throws ServiceException {
		int i = 0;
		int delay = 20000;
		int timeout = 300000;
		boolean verbose = false;
		VirtualMachineToolsStatus status = null;
		do {
			status = (VirtualMachineToolsStatus) 
					getVCDesktopProvider().getConnection().retrieveProperty(
							getManagedObjectReference(), VMWARE_TOOLS_STATUS);
			if (null != status) {
				if (status == VirtualMachineToolsStatus.toolsOk) {
				    mLogger.finest("VMware tools available on virtual machine '" + 
		                    getName() + "'");
					return;
				} else if (status == VirtualMachineToolsStatus.toolsOld) {
				    mLogger.warning("VMware tools out of date on virtual machine '" + 
		                    getName() + "'");
					return;
				} else if (status == VirtualMachineToolsStatus.toolsNotInstalled) {
				    throw new ServiceException("error_vmware_tools_not_installed", 
				            new Object[] {getName()});
				}
			}
			// The waiting message is logged only once per call.
			if (verbose == false) {
			    mLogger.finest("Waiting for VMware tools to become available on virtual machine '" + 
			            getName() + "'");
				verbose = true;
			}
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) { }
			// An interrupted sleep is ignored, and the elapsed time still counts the full delay.
			i += delay;
		} while (i < timeout);
		
		// The second message key is used when the last read returned a status, which is passed
		// along with the name. The first key is used when the status was never read.
		String str = "error_timed_out_waiting_for_tools";
		if (status != null) {
			str = "error_timed_out_waiting_for_tools2";
		}
		throw new ServiceException(str, new Object[] {getName(), status});
	}

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getExternalId() {
        // For objects built from ObjectContent, the vCenter reference value is used in place of
        // the stored id.
        if (null == mObjectContent) {
            return super.getExternalId();
        }
        return this.mObjectContent.getObj().get_value();
    }
    
    /**
     * @return - true if the VM is a template.
     */
    public boolean isTemplate() {
        // The flag is present only if the property spec asked for IS_TEMPLATE. When it is missing,
        // the machine counts as not a template.
        if (null != mProperties) {
            Boolean isTemplate = (Boolean) this.mProperties.get(IS_TEMPLATE);
            if (null != isTemplate) {
                return isTemplate.booleanValue();
            }
        }
        return Boolean.FALSE.booleanValue();
    }
    
    /**
     * @return the vCenter object content.
     */
    public ObjectContent getObjectContent() {
        return this.mObjectContent;
    }

    public String getType() {
        return TYPE;
    }
    
    /**
     * @return the vCenter managed object reference for this VM.
     */
    public ManagedObjectReference getManagedObjectReference() {
        // A new reference is built on every call from the current external id.
        ManagedObjectReference managedObjectRef = new ManagedObjectReference(this.getExternalId());
        managedObjectRef.setType(TYPE);
        return managedObjectRef;
    }

    /**
     * @return the VM vcenter properties.
     */
    public Map<String, Object> getProperties() {
        return this.mProperties;
    }
    
    /**
     * Set the VM vcenter properties.
     * @param pProps the user vsphere properties
     */
    public void setProperties(Map<String, Object> pProps) {
        this.mProperties = pProps;
    }

    /**
     * @return a textual represetation of this object
     */
    @Override
    public String toString() {
        if (null != this.mObjectContent) {
            return VCManagedObjectHelper.toString(this.mObjectContent);
        } else {
            return getPersistenceObject().toString();
        }
    }

    @Override
    public void prepareForUse() throws ServiceException {
        // The steps run in this order: power on, wait for an IP, then wait for RDP. Each wait
        // takes up to about 300 seconds. Cancellation of the job shows up as InterruptedException
        // and is turned into a ServiceException.
        start();
        try {
            waitForIp(DELAY, RETRIES);
            if (!waitForRDP(DELAY, RETRIES)) {
                throw new ServiceException("error_waiting_for_rdp", 
                        new Object[] {getName()});
            }
        } catch (InterruptedException ie) {
            throw new ServiceException("Interrupted while preparing virtual machine '" + 
                    getName() + "' for use.", ie);    
        }
        // The log off time is set to now, so the idle timeout for the new assignment counts from
        // this point.
        setState(PersistentVM.State.assigned_idle);
        setLogOffTime(new Timestamp(System.currentTimeMillis()));
        setSuspendTime(null);
        // The retry object copies state and times when it is created, so it must be made after
        // they are set.
        retryCommitOsStatusAndState();
    }

    /**
     * Return the ip address of this instance.
     * @return the ip address, or null if it cannot be retrieved.
     */
    @Override
    public String getIpOrDns() {
        // Lookup errors are swallowed and turn into null, which isValidIp rejects.
        try {
            return (String) getVCDesktopProvider().getConnection().retrieveProperty(
                    getManagedObjectReference(), IP);
        } catch (ServiceException e) {
        }
        return null;
    }
    
    @Override
    /**
     * @return -1, not supported under VC 
     */
    public int getPort() {
        return -1;
    }

    @Override
    public void setPort(int port) {
        throw new UnsupportedOperationException("Not supported for VirtualCenter");
    }
    
    /**
     * @return the name of the template used to create the VM
     */
    public String getTemplateName() {
        return (String) getOptionalValue(TEMPLATE_NAME);
    }
    
    /**
     * @return the id of the template used to create the VM
     */
    public String getTemplateId() {
        return (String) getOptionalValue(TEMPLATE_ID);
    }
    
    /**
     * @param template populate the given template.
     */
    protected void setTemplate(com.sun.vda.service.core.Cloneable template) {
        setOptionalValue(TEMPLATE_NAME, template.getName());
        setOptionalValue(TEMPLATE_ID, template.getId());
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean wasImported() {
        // Only setTemplate records a template name, so a machine with no name recorded is taken as
        // imported.
        return getTemplateName() == null;
    }
    
    /**
     * The log off time follows a simple rule. A value of 0 means a user is logged in, a real time
     * means the time of log off, and null means not known. A count of -1 (unknown) on a powered-on
     * machine leaves the log off time alone.
     */
    void setOsStatus(int loggedInUsers, VirtualMachinePowerState powerState, String guestState) throws ServiceException {
        Timestamp oldLogOff = getLogOffTime();
        Timestamp oldSuspend = getSuspendTime();
        Timestamp suspend = oldSuspend;
        Timestamp logOff = oldLogOff;
        
        if (powerState == VirtualMachinePowerState.poweredOff || loggedInUsers == 0) {
            // time of log off is set when user logged out of VM; vm not in use
            if (oldLogOff != null && oldLogOff.getTime() == 0) {
                mLogger.finest("User logged out of virtual machine '" + getName() + "'.");
                logOff = new Timestamp(System.currentTimeMillis());
            }
        } else if (loggedInUsers >= 1) {
            // user is logged in
            if (oldLogOff == null || oldLogOff.getTime() != 0) {
                mLogger.finest("User logged in to virtual machine '" + getName() + "'.");
            }
            logOff = new Timestamp(0);
        }
        if (powerState == VirtualMachinePowerState.poweredOn
                && !"standby".equals(guestState)) {
            // running and not in standby
            suspend = null;
        } else if (oldSuspend == null) {
            // standby, suspended or powered off
            mLogger.finest("Virtual machine '" + getName() + "' became idle, it is in " +
                    "standby, suspend or powered off.");
            suspend = new Timestamp(System.currentTimeMillis());
        }
        boolean comitt = false;
        // Changes are found by reference, and only a new Timestamp object counts as a change.
        if (logOff != oldLogOff) {
            setLogOffTime(logOff);
            comitt = true;
        }
        if (suspend != oldSuspend) {
            setSuspendTime(suspend);
            comitt = true;
        }
        if (comitt) {
            // something changed
            try {
                commit();
            } catch (PersistenceOLException pe) {
                // A PersistenceOLException is only logged and the new times stay in memory. Per
                // the method comment, they are saved on a later commit.
                mLogger.fine("Error setting OS status for virtual machine '" + getName() + "'");
            }
        }
    }
    
    /**
     * Number of vmware tool reported logged users
     * @return number of logged in users or -1 if unknown
     */
    public int getLoggedInUsers() throws ServiceException {
        OptionValue ov =  (OptionValue)
            getVCDesktopProvider().getConnection().retrieveProperty(
                    getManagedObjectReference(), LOGGED_IN_USERS);
        // The result is -1 when the option is absent (the NullPointerException case) or when its
        // value is not an integer.
        int ret = -1;
        try {
            ret = Integer.parseInt((String) ov.getValue());
        } catch (NumberFormatException nfe) {
            // ignore, unknown value
        } catch (NullPointerException npe) {
            // ignore, unknown value
        }
        return ret;
    }

    /**
     * Check whether assignment state of this virtual machine has changed.
     * If it has changed update persistence with new state (in memory)
     * If anything goes wrong the changes are persisted on next commit
     * @param suspendTime
     * @param logOffTime
     */
    public void updateAssigmentState(long suspendTime, long logOffTime) {
        PersistentVM.State currentState = getState();
        PersistentVM.State newState = currentState;
        
        // The checks run in priority order: a suspend time means idle, then a log off time of 0
        // means in use, then a real log off time means idle. A value of -1 (null time) leaves the
        // state unchanged.
        if (suspendTime > 0) {
            newState = PersistentVM.State.assigned_idle;
        } else if (logOffTime == 0L) {
            newState = PersistentVM.State.assigned_used;
        } else if (logOffTime > 0) {
            newState = PersistentVM.State.assigned_idle;
        }
        if (newState != currentState) {
            setState(newState);
            try {
                commit();
                mLogger.finest("Virtual machine '" + getName() + 
                        "' changed state to " + newState);
            } catch (ServiceException se) {
                mLogger.throwing(this.getClass().getName(), "updateAssigmentState", se);
            } catch (PersistenceOLException poe) {
                mLogger.warning("Could not update state of virtual machine '" + 
                                getName() + "'");
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needsRecycling(int idleMinutes) {
        if (super.needsRecycling(idleMinutes)) {
            return true;
        } else {
            // Only assigned machines, idle or in use, are checked for an idle timeout.
            if (getState() != PersistentVM.State.assigned_idle 
                    && getState() != PersistentVM.State.assigned_used ) {
                return false;
            }
            // all vms in pool that are in use or idle
            long suspendTime = 
                getUnixTimestamp(getSuspendTime());
            long logOffTime = 
                getUnixTimestamp(getLogOffTime());

            // assignment state discovery
            updateAssigmentState(suspendTime, logOffTime);
            
            // Only temporary assignments are recycled on timeout. The state is moved to system_use
            // before true is returned. If the commit fails, false is returned and the machine is
            // not recycled.
            if ("temporary".equals(getAssignmentType())
                    && hasTimedOut(suspendTime, logOffTime, idleMinutes)) {
                // recycle machines that timed out
                // printed out in hasTimedOut
                setState(PersistentVM.State.system_use);                
                try {
                    commit();
                    mLogger.finest("Virtual machine '" + getName() + 
                            "' changed state to " + getState());
                    return true;
                } catch (ServiceException se) {
                    mLogger.throwing(this.getClass().getName(), "needsRecycling", se);
                } catch (PersistenceOLException poe) {
                    mLogger.warning("Could not update state of virtual machine '" +
                            getName() + "'");
                } 
            }
        }
        return false;
    }

    /**
     * Check whether assigned and timed out 
     * (suspend and logoff in the future dont count)
     * @param pSuspendTime suspend time
     * @param pLogoffTime log off time
     * @param pTimeout timeout in minutes
     * @return true if idle timed out
     */
    private boolean hasTimedOut(long pSuspendTime, long pLogoffTime, 
            int pTimeout) {
        boolean timedOut = false;
        // The suspend time takes priority over the log off time. A log off time of 0 (in use) or
        // -1 (unknown) never times out. For example, 30 minutes becomes 1,800,000 ms.
        if (pSuspendTime > 0) {
            timedOut = idleTimeOut(pTimeout * 60 * 1000, pSuspendTime);
        } else if (pLogoffTime > 0) {
            timedOut = idleTimeOut(pTimeout * 60 * 1000, pLogoffTime);
        }
        return timedOut;
    }

    /**
     * Check whether the provided time is at least provided timeout in the past
     * @param pTimeout in millis
     * @param pTime of the last activity
     * @return true if timed out, false otherwise
     */
    private boolean idleTimeOut(long pTimeout, long pTime) {
        long now = System.currentTimeMillis();
        if (pTime > 0 && pTime + pTimeout <= now) {
            // timed out
            long secs = (now - pTime) / 1000;
            String out;
            // For example, 150 seconds idle is logged as "2 mins", and 45 seconds as "45 secs".
            if (secs > 60) {
                out = (secs / 60) + " mins";
            } else {
                out = secs + " secs";
            }
            mLogger.finest("Virtual machine " + getName() + " has been idle for " + 
                    out + ", recycling");
            return true;
        }
        return false;
    }

    /**
     * Unix timestamp in milliseconds since epoch.
     * @param timestamp
     * @return the time in milliseconds, or -1 if timestamp is null
     */
    private long getUnixTimestamp(Timestamp timestamp) {
        long ret = -1;
        if (timestamp != null) {
            ret = timestamp.getTime();
        }
        return ret;
    }
    
    @Override
    public void recycle(PersistentPool.RecyclePolicy recyclePolicy, PersistentPool.DesktopPowerState desktopPowerState) 
    throws ServiceException {
        super.recycle(recyclePolicy, desktopPowerState);
        try {
            if (recyclePolicy == PersistentPool.RecyclePolicy.snapshot) {
                revertToSnapshot();
            } else if (recyclePolicy == PersistentPool.RecyclePolicy.destroy) {
                // The destroy path returns before any power change. The finally block skips its
                // reset for destroy, because the machine is gone.
                retryDestroy();
                delete();
                return;
            }
            setPowerState(desktopPowerState);
        } catch (ServiceException se) {
            mLogger.warning("Error occurred while recycling virtual machine '" + getName() + 
                    "': " + se.getMessage());
            mLogger.throwing("VCVirtualMachine", "recycle", se);
            throw se;
        } finally {
            // For every other policy, the records are reset and the machine is made available even
            // when recycling failed, and the exception still propagates.
            if (recyclePolicy != PersistentPool.RecyclePolicy.destroy) {
                // reset assignment records
                setLogOffTime(null);
                setSuspendTime(null);
                // the machine is left available, ready to be used
                setState(PersistentVM.State.available);
                retryCommitOsStatusAndState();
            }
        }
    }

    /**
     * @param pDesktopPowerState
     * @throws ServiceException 
     */
    private void setPowerState(PersistentPool.DesktopPowerState pDesktopPowerState) 
            throws ServiceException{
        
        Startable.PowerState powerState = getPowerState();
        switch (pDesktopPowerState) {
            case powered_off:
                // A guest shutdown only acts on a running machine, so a suspended machine is
                // resumed first.
                if (powerState == Startable.PowerState.suspended) {
                    start();
                }
                shutdown();
                break;
            case running:
                start();
                break;
            case suspended:
                // suspend only acts on a running machine, so a powered-off machine is started
                // first.
                if (powerState == Startable.PowerState.poweredOff) {
                    start();
                }
                suspend();
                break;
            default:
                throw new ServiceException("Unknown powerstate: " +  pDesktopPowerState);
        }
    }
    
    /**
     * Persist field changes, retrying on failure.
     * @throws ServiceException
     */
    public void retryCommitOsStatusAndState() throws ServiceException{
        PersistenceManager.retry(new SetVmOsStatusAndState(), 
        "Error setting OS status for virtual machine '" + getName() + "'");
    }

    public VirtualMachine getDelegate() {
        return this;
    }

    /**
     * Persist field changes, retrying on failure.
     * @throws ServiceException
     */
    public void retryCommitState() throws ServiceException{
        PersistenceManager.retry(new SetVmState(), 
        "Error setting state for virtual machine '" + getName() + "'");
    }

    /**
     * Retry setting a VM state changes
     *
     */
    private class SetVmState implements PersistenceRetryLogic {
        /**
         * The state is copied when the object is created. refresh reloads the record and then puts
         * this copy back, so a retry after a failed commit keeps the pending change.
         */
        PersistentVM.State state;
                
        public SetVmState() {
            this.state = getState();
        }
        
        public void doAction() throws ServiceException {
            commit();
        }

        public void refresh() throws ServiceException {
            update();
            setState(this.state);
        }
    }

    /**
     * Retry setting a VM os status and/or state changes
     *
     */
    private class SetVmOsStatusAndState implements PersistenceRetryLogic {

        Timestamp suspendTime;
        Timestamp logoffTime;
        PersistentVM.State state;
        
        public SetVmOsStatusAndState() {
            this.suspendTime = getSuspendTime();  
            this.logoffTime = getLogOffTime();
            this.state = getState();
        }
        
        public void doAction() throws ServiceException {
            commit();
        }

        /**
         * Reloading with update would drop pending changes, so the values copied at creation are
         * applied again before the next commit.
         */
        public void refresh() throws ServiceException {
            update();
            setSuspendTime(this.suspendTime);
            setLogOffTime(this.logoffTime);
            setState(this.state);
        }
    }

}
