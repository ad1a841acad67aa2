/*
 * Models one hypervisor-hosted desktop VM managed by this service. It keeps the VM's hardware,
 * network, shared-folder, ISO and suspend settings as named optional values on its persistent
 * record. It drives the VM's lifecycle (start, stop, ACPI shutdown, suspend, restore, recycle,
 * sysprep, export) through the VBConnection of its assigned VBHost. Persistent changes mostly go
 * through small PersistenceRetryLogic inner classes handed to PersistenceManager.retry; each sets
 * values and calls commit(), and its refresh() calls update(). A normal start is submitted as a
 * StartVBDesktopJob that calls back into startDesktop(), and power-state checks query the host
 * live. Nearly every host operation needs getHost() to be non-null, because getConnection() throws
 * a ConnectionException otherwise.
 */
package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ConnectionException;
import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.VirtualMachine;
import com.sun.vda.service.core.jobs.CreateSuspendMountPointJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.StartVBDesktopJob;
import com.sun.vda.service.core.jobs.SysprepJob;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentHost;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentTemplateBaseImpl;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.Volume;
import com.sun.vda.service.vbox.ws.VBConnection;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Builds on LocallyManagedDesktop, which supplies the optional-value store, state, volume, pool,
 * logger and the commit()/update() calls used throughout; this class adds the host-specific
 * behaviour on top.
 */
public class VBDesktop extends LocallyManagedDesktop {

    /**
     * Seconds allowed for an ACPI shutdown in shutdown(). waitForShutdownToComplete polls every 3
     * seconds, so this gives roughly 100 power-off checks before the method falls back to a hard
     * stop.
     */
    private static final int SHUTDOWN_TIMEOUT = 300;

    /**
     * Addresses under this prefix are link-local, which a guest assigns itself when DHCP gives it
     * no lease, so waitForGuestIpAndInterrupt keeps waiting while the guest reports one.
     */
    private static final String PRIVATE_IP_PREFIX = "169.254.";
    /**
     * Both timeouts are in seconds, as hasTimeoutExpired expects: 60 * 30 = 1800 seconds (30
     * minutes) to get a usable guest IP, and 60 * 10 = 600 seconds for the RDP port to accept a
     * connection.
     */
    private static final long GUEST_IP_TIMEOUT = (60 * 30);
    private static final long RDP_TIMEOUT = (60 * 10);

    private static final long SYSPREP_STARTUP_TIMEOUT = (1000 * 60);
    private static final int SYSPREP_SHUTDOWN_TIMEOUT = 600;
    /**
     * Seconds shared by both phases of waitForSysprepToExecute: 15 * 60 = 900 seconds in total,
     * measured from the start of the first phase rather than reset between the phases.
     */
    private static final int SYSPREP_EXECUTE_TIMEOUT = 15 * 60;

    /**
     * Passed unchanged to the guest by executeSysprep through getSysprepArgs. The XP string uses
     * dash options; the Vista and Windows 7 strings are identical and use slash options.
     */
    private static final String SYSPREP_ARGS_XP
	= "-quiet -reseal -activated -mini";

    private static final String SYSPREP_ARGS_VISTA
	= "/generalize /quiet /oobe /shutdown";

    private static final String SYSPREP_ARGS_WIN7
	= "/generalize /quiet /oobe /shutdown";

    /**
     * Divisor that turns the millisecond differences in getIdleTime into whole minutes, for
     * comparison with the recycle timeout.
     */
    private static final int MILLIS_IN_MINUTE = 60 * 1000;

    public static final Object LOCK = new Object();
    /**
     * Static, so the check for a missing suspend mount point and the creation of that mount point
     * in suspend() run one at a time across every VBDesktop in this JVM, not just per instance.
     */
    private static final Object SUSPEND_PATH_LOCK = new Object();

    /**
     * Desktop OS type.
     */
    public enum OSType {
        winnt4("winnt4"),
        win2k("win2k"),
        winxp("winxp"),
        win2k3("win2k3"),
        winvista("winvista"),
        win7("win7"),
        win2k8("win2k8"),
        ubuntu("ubuntu"),
        solaris("solaris"),
        opensolaris("opensolaris"),
        unknown("Unknown");

        String mHumanReadableOs;
        OSType(String humanReadableOs) {
            mHumanReadableOs = humanReadableOs;
        }

        /**
         * Get a human readable version of the Desktop OS.
         *
         * @return - Human readable string.
         */
        public String getHumanReadableState() {
            return mHumanReadableOs;
        }
    }

    /**
     * Lazily filled cache of the assigned host. setHost keeps it in step with the persistent
     * registration, and getHost rebuilds it from the registration when it is null.
     */
    private VBHost mHost;

    public VBDesktop(PersistentLocallyManagedVM desktop) {
        super(desktop);
    }

    /**
     * Get a previous VBDesktop from the persistent DB.
     * @param id - the id of the Desktop in the DB.
     */
    public VBDesktop(String id) {
        // Reloads an existing desktop by its database id. The host is not resolved here; getHost()
        // builds it on first use.
        super(PersistentVBDesktop.getFromDB(id));
    }


    public VBDesktop(
        UUID uuid, 
        String name,
        Volume volume,
        VBHost host,
        long memorySize) {
        // Starts from a fresh PersistentVBDesktop. The UUID string becomes the external id, which
        // getSavedStatePath later puts inside braces in the saved-state file name.
        super(new PersistentVBDesktop());

        setExternalId(uuid.toString());
        setName(name);
        setVolume(volume);
        setHost(host);
        setMemorySize(memorySize);
    }

    /**
     * Refuses to destroy anything while the backing storage is disabled, so nothing is stopped or
     * deleted in that case. Otherwise failures of stop, suspend-data removal or volume deletion
     * are only logged, and removeFromDirectory() still runs afterwards.
     */
    protected void cleanupBeforeDestroy() throws ServiceException {
	if (
            getVolume() != null
            && getVolume().getStorage() != null
            && (getVolume().getStorage().isEnabled() == false)) {
	    String msgArgs[] = {
                getVolume().getStorage().getIpOrDnsName(),
                getName()
            };
	    throw new ServiceException("error_desktop_storage_disabled",
                                       msgArgs);
	}

	mLogger.fine("Destroying desktop " + getLoggingString() + ".");

	try {
	    // The VM is stopped first, which also unregisters it and unshares the volume, before its
	    // saved-state file and its volume are removed.
	    stop();
            removeSuspendData();
	    if ((getVolume().getStorage() != null)
                && (getVolume() != null)
		&& (getVolume().exists(false) == true)) {
		mLogger.fine("Destroying storage '" + getExternalId()
                             + "' for desktop " 
                             + getLoggingString() + ".");
		getVolume().delete(true);
	    }
	} catch (ServiceException se) {
	    mLogger.log(Level.WARNING,
                        "An exception occurred trying to destroy desktop "
                        + getLoggingString() + ".",
                        se);
	}

	removeFromDirectory();
    }

    /**
     * Deletes this desktop's .sav file from the storage's suspend folder if one exists. Any
     * exception, including one from building the path, is logged at info level and not rethrown,
     * so a destroy is never blocked by leftover suspend data.
     */
    private void removeSuspendData() {
        String file = null;
        try {
            file = getSavedStatePath();
            File savedState = new File(file);
            if (savedState.exists()) {
                savedState.delete();
            }
        } catch (Exception e) {
            mLogger.info("Failed to delete suspend data for desktop "
                         + getName() + "@" + file);
        }
    }

    public void setVideoMemorySize(long videoMemorySize) {
	setOptionalValue("VideoMemory", videoMemorySize);
    }

    public long getVideoMemorySize() {
	return (Long) getOptionalValue("VideoMemory");
    }

    public void setVboxRdpPort(int vboxRdpPort) {
	setOptionalValue("VRDPPort", vboxRdpPort);
    }

    /**
     * Uses the VRDP port stored under "VRDPPort" when there is one, and otherwise falls back to
     * the generic port from the base class. For example, with no stored value and getPort()
     * returning 5000, the result is 5000.
     */
    public int getVboxRdpPort() {
	Integer vboxRdpPort
	    = (Integer) getOptionalValue("VRDPPort");

	if (vboxRdpPort == null) {
	    return getPort();
	}

	return vboxRdpPort;
    }

    public void setProcessorCount(long processors) {
	setOptionalValue("processorCount", processors);
    }

    /**
     * Desktops created without a "processorCount" value report one CPU.
     */
    public long getProcessorCount() {
	Long ret = (Long) getOptionalValue("processorCount");
	if (ret == null) {
	    ret = 1l;
	}
	return ret;
    }

    /**
     * A null bus is stored as "IDE" instead of null, so getHardDiskBus returns "IDE" both for a
     * value never set and for a value explicitly cleared.
     */
    public void setHardDiskBus(String hardDiskBus) {
        if (hardDiskBus == null) {
            hardDiskBus = "IDE";
        }
	setOptionalValue("HardDiskBus", hardDiskBus);
    }

    public String getHardDiskBus() {
	String ret = (String) getOptionalValue("HardDiskBus");
        if (ret == null) {
            ret = "IDE";
        }
        return ret;
    }

    public void setDiskId(String diskId) {
	setOptionalValue("diskId", diskId);
    }

    public String getDiskId() {
	return (String) getOptionalValue("diskId");
    }

    public void setIdeController(String ideController) {
	setOptionalValue("IDEController", ideController);
    }

    /**
     * Defaults to "PIIX4" when no IDE controller value has been stored.
     */
    public String getIdeController() {
	String ret = (String) getOptionalValue("IDEController");
        if (ret == null) {
            ret = "PIIX4";
        }
        return ret;
    }

    public void setHwVirtEnabled(boolean hwVirtEnabled) {
	setOptionalValue("HardwareVirtEnabled",
                         hwVirtEnabled);
    }

    /**
     * Each of these flag getters unboxes the stored Boolean under its own key. The setters store
     * primitives, which are auto-boxed, so a flag written through a setter reads back the same.
     */
    public boolean getHwVirtEnabled() {
        return new Boolean((Boolean)
                           getOptionalValue(
                                        "HardwareVirtEnabled"
                                            )
                           ).booleanValue();
    }

    public void setHwVirtNestedPagingEnabled(boolean enabled) {
	setOptionalValue("HwVirtNestedPaging", enabled);
    }

    public boolean getHwVirtNestedPagingEnabled() {
        return new Boolean((Boolean)
                           getOptionalValue(
                                        "HwVirtNestedPaging"
                                            )
                           ).booleanValue();
    }

    public void setPaeEnabled(boolean paeEnabled) {
	setOptionalValue("PAEEnabled", paeEnabled);
    }

    public boolean getPaeEnabled() {
        return new Boolean((Boolean)
                           getOptionalValue(
                                        "PAEEnabled")
                           ).booleanValue();
    }

    public void setAcpiEnabled(boolean acpiEnabled) {
	setOptionalValue("ACPIEnabled", acpiEnabled);
    }

    public boolean getAcpiEnabled() {
        return new Boolean((Boolean)
                           getOptionalValue(
                                        "ACPIEnabled")
                           ).booleanValue();
    }

    public void setIoApicEnabled(boolean ioApicEnabled) {
	setOptionalValue("IOApicEnabled", ioApicEnabled);
    }

    public boolean getIoApicEnabled() {
        return new Boolean((Boolean)
                           getOptionalValue(
                                        "IOApicEnabled")
                           ).booleanValue();
    }

    /**
     * Per-slot settings use the base key with the slot number appended; for example, slot 2 stores
     * its shared folder name under "SharedFolderName2". setExtraConfig and getExtraConfig pass the
     * same keys through.
     */
    public void setSharedFolderName(int slot, String name) {
	setOptionalValue("SharedFolderName" + slot,
                         name);
    }

    public String getSharedFolderName(int slot) {
	return (String) getOptionalValue(
                                         "SharedFolderName"
                                         + slot);
    }

    public void setSharedFolderPath(int slot, String path) {
	setOptionalValue("SharedFolderPath" + slot, path);
    }

    public String getSharedFolderPath(int slot) {
	return (String) getOptionalValue(
                                         "SharedFolderPath"
                                         + slot);
    }

    public void setSharedFolderWritable(int slot, boolean writable) {
	setOptionalValue(
                         "SharedFolderWritable" + slot,
                         writable);
    }

    public boolean getSharedFolderWritable(int slot) {
	return (Boolean)
            getOptionalValue(
                             "SharedFolderWritable" + slot
                             );
    }

    public void setBootDevice(int slot, String type) {
        setOptionalValue("BootDevice" + slot, type);
    }

    public String getBootDevice(int slot) {
        return (String) getOptionalValue("BootDevice"
					 + slot);
    }

    public void setAudioAdapterType(String type) {
        setOptionalValue("AudioController", type);
    }

    public String getAudioAdapterType() {
        return (String) getOptionalValue("AudioController");
    }

    public void setAudioAdapterEnabled(boolean enabled) {
        setOptionalValue("AudioEnabled", enabled);
    }

    public boolean getAudioAdapterEnabled() {
        return (Boolean) getOptionalValue("AudioEnabled");
    }

    public void setNetworkAdapterType(int slot, String type) {
        setOptionalValue("NetworkAdapterType" + slot, 
		     type);
    }

    public String getNetworkAdapterType(int slot) {
        return (String) getOptionalValue(
					 "NetworkAdapterType"
					 + slot);
    }

    public void setNetworkAdapterEnabled(int slot, boolean enabled) {
        setOptionalValue("NetworkAdapterEnabled"
                         + slot,
			 enabled);
    }

    public boolean getNetworkAdapterEnabled(int slot) {
        return (Boolean) getOptionalValue(
		      "NetworkAdapterEnabled"
		      + slot);
    }

    public void setNetworkAdapterAttachment(int slot, String bridgedAdapter) {
	setOptionalValue("NetworkAdapterAttachment"
                         + slot,
                         bridgedAdapter);
    }

    public String getNetworkAdapterAttachment(int slot) {
	return (String) getOptionalValue(
                                "NetworkAdapterAttachment"
						+ slot);
    }

    /**
     * Wraps the setter and commit() in a PersistenceRetryLogic, so PersistenceManager.retry, not
     * this method, decides how a failed commit is repeated. refresh() only calls update() on this
     * desktop.
     */
    public void commitNetworkAdapterMacAddress(final int slot,
                                               final String macAddress)
	throws ServiceException {
	PersistenceManager.retry(
	    new PersistenceRetryLogic() {
		public void doAction() throws ServiceException {
		    VBDesktop.this.setNetworkAdapterMacAddress(slot,
                                                               macAddress);
		    VBDesktop.this.commit();
		}

		public void refresh() throws ServiceException {
		    VBDesktop.this.update();
		}
	    },
	    "Error setting desktops MAC address.");
    }

    /**
     * Sets this desktop to bridge to a specific network adapter
     *
     * @param slot - the network adapter slot.
     * @param macAddress - the mac address of the network adapter.
     */
    public void setNetworkAdapterMacAddress(int slot,
                                            String macAddress) {
	setOptionalValue("NetworkAdapterAttachmentMacAddress" + slot,
			 macAddress);
    }

    public String getNetworkAdapterMacAddress(int slot) {
	return (String) 
	    getOptionalValue("NetworkAdapterAttachmentMacAddress" + slot);
    }

    public void setOsType(OSType osType) {
        setOptionalValue("desktopOs", osType.toString());
    }

    /**
     * A missing value reads as winxp, and a stored string that matches no constant name reads as
     * unknown instead of throwing. For example, "win7" maps to win7, while "Win7" maps to unknown
     * because valueOf is case-sensitive.
     */
    public OSType getOsType() {
        OSType ret = null;

        String val = (String)getOptionalValue("desktopOs");

        if (val == null) {
            return OSType.winxp; //default os type
        }
        
        try {
            ret = OSType.valueOf(val);
        } catch (IllegalArgumentException iae) {
            ret = OSType.unknown;
        }

        return ret;
    }

    public void setMountedISO(String isoPath) {
	setOptionalValue("mountedISO", isoPath);
    }

    public String getMountedISO() {
	return (String) getOptionalValue("mountedISO");
    }

    /**
     * The ISO path is only recorded here; mounting is done by mountISO, and startDesktop mounts
     * the recorded path again after each start.
     */
    private void commitMountedISO(final String isoPath)
	throws ServiceException {
	PersistenceManager.retry(new CommitMountedISO(isoPath),
				 "Failed to set mounted ISO path");
    }

    /**
     * Updates both the cached host and the persistent registration. Null unregisters the host,
     * after which isRegistered(), isRunning() and isPaused() all report false.
     */
    public void setHost(VBHost host) {
        mHost = host;
	if (host == null) {
	    getPersistentDesktop().unregisterHost();
	} else {
	    getPersistentDesktop().registerHost(host.getPersistentVBHost());
	}
    }

    /**
     * Get the host that this desktop is currently assigned to or null if
     * none.
     *
     * @return - the host this desktop is using.
     */
    @Override
    public VBHost getHost() {
	// Rebuilds the VBHost from the persisted registration on first use after construction or
	// reload. If no host is registered, this returns null each time.
	if (mHost == null) {
	    PersistentHost ph = getPersistentDesktop().getRegisteredHost();
            if (ph != null) {
                mHost = new VBHost((PersistentVBHost)ph);
            }
        }

	return mHost;
    }

    /**
     * Sets the desktop specific VM config settings.
     */
    @Override
    public void setExtraConfig(Hashtable configHash) {
	// Copies only the keys present in configHash into the optional values, so absent keys leave
	// the current settings untouched. Each value is cast to the type its setter expects, so a
	// value of the wrong type fails with a ClassCastException.
	Object tmp = configHash.get("ACPIEnabled");
	if (tmp != null) {
	    setAcpiEnabled((Boolean) tmp);
	}

	tmp = configHash.get("processorCount");
	if (tmp != null) {
	    setProcessorCount((Long) tmp);
	}

	tmp = configHash.get("HardwareVirtEnabled");
	if (tmp != null) {
	    setHwVirtEnabled((Boolean) tmp);
	}

	tmp = configHash.get("diskId");
	if (tmp != null) {
	    setDiskId((String) tmp);
	}

	tmp = configHash.get("HwVirtNestedPaging");
	if (tmp != null) {
	    setHwVirtNestedPagingEnabled((Boolean) tmp);
	}

	tmp = configHash.get("IOApicEnabled");
	if (tmp != null) {
	    setIoApicEnabled((Boolean) tmp);
	}

	tmp = configHash.get("PAEEnabled");
	if (tmp != null) {
	    setPaeEnabled((Boolean) tmp);
	}

	// The audio enabled flag is only copied when an audio controller type is present, so a hash
	// carrying only "AudioEnabled" leaves the audio settings as they were.
	tmp = configHash.get("AudioController");
	if (tmp != null) {
	    setAudioAdapterType((String) tmp);
	    setAudioAdapterEnabled(
		   (Boolean) configHash.get("AudioEnabled")
				   );
	}

	tmp = configHash.get("HardDiskBus");
	if (tmp != null) {
	    setHardDiskBus((String) tmp);
	}

	tmp = configHash.get("IDEController");
	if (tmp != null) {
	    setIdeController((String) tmp);
	}

	tmp = configHash.get("VideoMemory");
	if (tmp != null) {
	    setVideoMemorySize((Long) tmp);
	}

        // Stored unchanged, without going through setOsType, so whatever string arrives is read
        // back through getOsType's valueOf and falls back to unknown if it is not a constant name.
        tmp = configHash.get("desktopOs");
        if (tmp != null) {
            setOptionalValue("desktopOs", tmp);
        }

	// Network adapters and boot devices are read for slots 0 to 3 only. A slot's enabled flag and
	// attachment are copied only when that slot has an adapter type.
	for (int slot = 0; slot < 4;
	     slot++) {
	    tmp = configHash.get("NetworkAdapterType"
				 + slot);
	    if (tmp != null) {
		boolean enabled = 
		    (Boolean) 
		    configHash.get("NetworkAdapterEnabled"
				   + slot);

		setNetworkAdapterType(slot, (String) tmp);
		setNetworkAdapterEnabled(slot, enabled);
		
		// tmp is reused here for the attachment name, and it is overwritten again by the
		// "BootDevice" lookup below, so the order of these steps within the loop matters.
		tmp
		    = (String) configHash.get(
					      "NetworkAdapterAttachment"
					      + slot);
		if (tmp != null) {
		    setNetworkAdapterAttachment(slot, (String) tmp);
		}
	    }
	    tmp = configHash.get("BootDevice" + slot);
	    if (tmp != null) {
		setBootDevice(slot, (String) tmp);
	    }
	}

        // Shared folders are read from slot 0 upward until the first slot with no name. For
        // example, with names in slots 0 and 1 and none in slot 2, exactly two folders are copied,
        // and any folder in slot 3 is ignored.
        int count = 0;
        while(true) {
            String name
                = (String) configHash.get("SharedFolderName"
                                          + count);
            String path 
                = (String) configHash.get("SharedFolderPath"
                                          + count);
            Boolean writable
                = (Boolean) configHash.get("SharedFolderWritable"
                                          + count);
            if (name == null) {
                break;
            }

            setSharedFolderName(count, name);
            setSharedFolderPath(count, path);
            setSharedFolderWritable(count, writable);

            ++count;
        }
    }

    @Override
    public Hashtable<String, Object> getExtraConfig() {
        // Returns a copy of every optional value, so callers cannot change the stored map, minus
        // the four sizing and storage keys. This includes runtime entries such as start,
        // assignment and suspend data, not only the keys setExtraConfig reads.
        Hashtable h = (Hashtable) getPersistenceObject().getOptionals().clone();

        h.remove("memorySize");
        h.remove("diskSize");
        h.remove("zfsVolumeName");
        h.remove("iscsiTarget");

        return h;
    }

    /**
     * A desktop with no id yet has no database row to commit to, so the start time is only set in
     * memory and success is reported. Otherwise SetStartTime also clears the suspend time, and it
     * reports false if the row was deleted concurrently.
     */
    private boolean commitStartTime(long startTime) throws ServiceException {
	if (getId() == null) {
	    setOptionalValue("desktopStartTime", startTime);
            return true;
	}

        SetStartTime ssTime = new SetStartTime(startTime);

	PersistenceManager.retry(ssTime,
				 "Could not set start time for desktop ["
				 + getId() + "].");

        return ssTime.wasSuccessful();
    }

    /**
     * Zero means no start time has been recorded. updateAssignmentState uses that to record one,
     * and waitForGuestIpAndInterrupt then treats every IP timestamp as fresh.
     */
    private long getStartTime() {
	Long t = (Long) getOptionalValue("desktopStartTime");
	
	return (t == null ? 0 : t);
    }

    /**
     * Set the shutdown time of the Desktop.
     *
     * CAUTION: this is a special wrapper that checks to see if the underlying object exists.
     * DO NOT USE unless you've looked at the code below!!!!
     *
     * @param time - the time.
     * @return - true if the time was set successfully, otherwise, false.
     * @throws ServiceException - if there is a problem committing to the database.
     */
    public boolean commitShutdownTime(long time) throws ServiceException {
        // Returns false, without throwing, when the persistent desktop has vanished between the
        // retry's refresh and its action; callers must check the result instead of assuming the
        // time was written.
        SetShutdownTime setShutdownTime = new SetShutdownTime(time);
    	
	PersistenceManager.retry(setShutdownTime,
				 "Could not set shutdown time for desktop ["
				 + getId() + "].");

        return setShutdownTime.wasSuccessful();
    }

    private void commitStateAndAssignmentTime(
                                final PersistentVM.State state, long t) 
	throws ServiceException {
	// State and assignment time are written in one commit, so no reader sees the new state with
	// the old assignment time.
	PersistenceManager.retry(new SetStateAndAssignmentTime(state, t),
			"Could not write " + state + " state and assignment time "
			+ t + " for desktop [" + getId() + "].");
    }

    private void commitAssignmentTime(final long t) 
	throws ServiceException {
	// Writes only the assignment time. It uses the same retry pattern as
	// commitNetworkAdapterMacAddress.
	PersistenceManager.retry(
	    new PersistenceRetryLogic() {
		public void doAction() throws ServiceException {
		    VBDesktop.this.setOptionalValue("desktopAssignmentTime", t);
		    VBDesktop.this.commit();
		}

		public void refresh() throws ServiceException {
		    VBDesktop.this.update();
		}
	    }, "Could not write assignment time " + t
		+ " for desktop [" + getId() + "].");
    }    

    /**
     * Zero when unset. prepareForUse records the host time from getHostTime, which can be -1 after
     * a connection error; updateAssignmentState and getIdleTime treat -1 as invalid.
     */
    public long getAssignmentTime() {
	Long t = (Long) getOptionalValue("desktopAssignmentTime");
	
	return (t == null ? 0 : t);
    }

    /**
     * Sets the IP and RDP port on the desktop.
     * @param ipAddress - the IP address of the desktop.
     * @param rdpPort - the port that the desktop is using.
     */
    public void commitIpAndPort(String ipAddress, int rdpPort)
	throws ServiceException {
	PersistenceManager.retry(new SetIpAndPort(ipAddress, rdpPort),
			"Could not set ip or port for desktop [" + getId() + "].");
    }

    /**
     * Returns true only when this call itself moves the desktop from assigned_idle to system_use.
     * Two pollers racing on the same desktop cannot both claim it, because the commit is expected
     * to fail with a PersistenceOLException for the one that loses.
     */
    public boolean needsRecycling(int recycleTimeout) {
	if (super.needsRecycling(recycleTimeout) == true) {
	    //our super class thinks we need to be recycled so don't
	    //bother checking anything else.
	    return true;
	}

	boolean ret = false;

        //only these states mean a desktop needs recycling.
	if (!getState().equals(PersistentVM.State.assigned_idle)
	    && !getState().equals(PersistentVM.State.assigned_used)) {
	    return ret;
	}

	try {
	    // update() reloads the record before updateAssignmentState reclassifies it from live host
	    // data, so the permanent check and the state checks below see current values.
	    update();

	    updateAssignmentState();

	    //permanent doesn't need recycling ever.
	    if ("permanent".equals(getAssignmentType()) == true) {
		return ret;
	    }

	    //can't recycle a desktop that is in use
	    if (getState() == PersistentVM.State.assigned_used) {
		mLogger.fine("Desktop " + getName()
			     + " is currently in use.");
	    } else {
		// getIdleTime returns whole minutes, or -1 when no valid time exists, so the comparison is
		// in minutes. For example, an idle time of 45 with a recycleTimeout of 30 qualifies.
		long durationInt = getIdleTime();

                if ((durationInt != -1) && (durationInt >= recycleTimeout)) {
		    try {
			// Reloaded again right before the claim, so a desktop that a user picked up since the
			// first check (no longer assigned_idle) is left alone. A null persistent desktop means
			// the row was deleted in the meantime.
			update();

			if (getPersistentDesktop() == null) {
			    return false;
			}

			if (getState() == PersistentVM.State.assigned_idle) {
			    // claim the desktop for recycling
			    setState(PersistentVM.State.system_use);
			    commit();
			    ret = true;
			}
		    } catch (PersistenceOLException oe) {
			mLogger.fine("Could not update state,"
				     + " skipping recycle for desktop: "
				     + getLoggingString());
			return false;
		    }
		}
	    }
	} catch (PersistenceOLException pe) {
	    // Each failure path here leaves the desktop's state unchanged and reports false. A generic
	    // ServiceException is logged as a warning and also yields false.
	    mLogger.info("Failed to update state for desktop,"
                         + " skipping recycle: "
			 + getLoggingString() + ":" 
                         + pe.getMessage());
	    ret = false;
	} catch (ConnectionException ce) {
            /*
             * If the connection to the host has been lost, we should not set
             * the state of the desktop.
             */
	    mLogger.info("Host unavailable, skipping recycle for desktop "
			 + getLoggingString());
	    ret = false;
	} catch (ServiceException se) {
	    mLogger.log(Level.WARNING,
			"An error occured during needsRecycling for desktop "
                             + getName(),
                        se);
	}

	mLogger.fine("Desktop " + getLoggingString() + " needs recycling: "
		     + ret);

	return ret;
    }

    private void updateAssignmentState() throws ServiceException {
        // Reconciles the stored assigned_idle/assigned_used state with what the host reports about
        // the guest. It also fills in missing start, assignment and shutdown times so that
        // getIdleTime can later measure idleness.
        PersistentVM.State state = getState();

    	if (isRunning() == true) {
    	    long startTime = getStartTime();
    	    if (startTime == 0) {
    		mLogger.fine("No start time set for desktop "
    			     + getLoggingString() + ", setting to current time.");

    		// The first observation of a running desktop without a start time only records the
    		// host time and returns; the next poll performs the classification.
    		commitStartTime(getConnection().getHostTime());
    		return;
    	    }

    	    // Logged-in-user data older than the recorded start comes from an earlier boot. For
    	    // example, a user-count timestamp of 900 with a start time of 1000 means the guest has
    	    // not reported since it started, so the state is left unchanged.
    	    if (getNumberOfUsersLoggedInTimestamp() <= startTime) {
    		mLogger.fine("Desktop " + getName() + " hasn't booted yet.");
    		return;
    	    }

    	    boolean idle = (getNumberOfUsersLoggedIn() == 0);
            
    	    if (idle == true) {
        		if (state == PersistentVM.State.assigned_used) {
        		    mLogger.fine("Attempting to change state"
        				 + " to assigned_idle for desktop "
        				 + getName());
        		    
                    setState(PersistentVM.State.assigned_idle);
                    commit();
        		}
    	    } else {
        		if (state == PersistentVM.State.assigned_idle) {
        		    mLogger.fine("Attempting to change state"
        				 + " to assigned_used for desktop "
        				 + getName());
        		    setState(PersistentVM.State.assigned_used);
        		    commit();
        		} else if (state == PersistentVM.State.assigned_used) {
        		    // A -1 assignment time, the value getHostTime returns on a connection error,
        		    // is repaired with the current host time. The commit is skipped if the host
        		    // time is -1 again.
        		    if (getAssignmentTime() == -1) {
                          mLogger.fine("Invalid assignment time for desktop "
                    				 + getName() + ", setting current time.");
                    
        						long t = getHostTime();

        						//don't waste updates here...
						        if (t != getAssignmentTime()) {
						            commitAssignmentTime(t);
						        }
					        }
					    }
					}
    	} else {
    	    // A desktop that is not running cannot be in use, so assigned_used drops to
    	    // assigned_idle. A missing suspend time is filled with the local clock so that
    	    // getIdleTime's suspended branch has a starting point.
    	    if (state == PersistentVM.State.assigned_used) {
    		mLogger.fine("Changing state to assigned_idle for desktop "
    			     + getName());
    		setState(PersistentVM.State.assigned_idle);
    		commit();
    	    }

    	    if (getSuspendTime() == null) {
    		mLogger.fine("Desktop " + "'"+getName()+"'"
    			     + " has no shutdown time, setting current time...");

    		commitShutdownTime(System.currentTimeMillis());
    	    }
    	}
    }

    private long getIdleTime() throws ServiceException {
	// A running desktop measures from the later of the no-users timestamp and the assignment time.
	// For example, host time 10,000,000, no-users at 9,700,000 and assignment at 9,000,000 gives
	// (10,000,000 - 9,700,000) / 60,000 = 5 minutes. A stopped desktop measures from its suspend
	// time instead.
	long durationInt = -1;

	if (isRunning() == true) {
	    long idleTime = getNoUsersLoggedInTimestamp();
	    long assignmentTime = getAssignmentTime();

	    if (assignmentTime != -1) {
		if (idleTime > assignmentTime) {
		    durationInt
			= (getConnection().getHostTime() - idleTime);
		} else {
		    durationInt
			= (getConnection().getHostTime() - assignmentTime);
		}

		durationInt /= MILLIS_IN_MINUTE;
	    } else {
		mLogger.fine("Desktop " + getName()
			     + " has invalid assignment time.");
	    }
	} else {
	    if (getSuspendTime() != null) {
		// Both times are truncated to whole minutes before subtracting, so 125,000 ms now against
		// a 59,000 ms suspend time gives 2 - 0 = 2 minutes, although only 66 seconds passed.
		durationInt
		    = ((System.currentTimeMillis() / MILLIS_IN_MINUTE)
		       - (getSuspendTime().getTime() / MILLIS_IN_MINUTE));
	    } else {
		mLogger.fine("Desktop " + getName()
			     + " has invalid shutdown time.");
	    }
	}

	mLogger.fine("Desktop " + getLoggingString() + " has been idle for "
	 	     + durationInt + " minutes.");

	return durationInt;
    }

    /**
     * Disconnects the RDP session from this desktop.
     */
    public void disconnectRdp() throws ServiceException {
	mLogger.fine("Disconnecting RDP session from desktop "
		     + getLoggingString());
	// Only ends the current remote display session on the host; the VM keeps running, which lets a
	// reused desktop be handed to the next user.
	getConnection().disconnectDesktopRdpServer(this);
    }


  /**
   * Performs the given recycle policy action on the desktop.
   *
   * @param recyclePolicy - the recycle policy action to perform on the desktop.
   * @param initialState - the initial state the desktop was in before the recycle.
   *
   * @throws ServiceException
   */
    public void recycle(PersistentPool.RecyclePolicy recyclePolicy,
                        PersistentPool.DesktopPowerState initialState)
        throws ServiceException {
    // The base class's recycle runs first. Storage must be enabled for any policy. A
    // ConnectionException is rethrown and leaves the state as it was, while any other failure
    // marks the desktop defective before propagating.
    String msgArgs[] = null;

    super.recycle(recyclePolicy, initialState);

    if (getVolume().getStorage().isEnabled() == false) {
        msgArgs = new String[2];
        msgArgs[0] = getVolume().getStorage().getIpOrDnsName();
        msgArgs[1] = getName();
        throw new ServiceException("error_desktop_storage_disabled",
                                   msgArgs);
    }

    try {
        switch (recyclePolicy) {
        case destroy:
            recycleDestroyPolicy();
            break;
        case reuse:
            recycleReusePolicy(initialState);
            break;
        case snapshot:
            recycleSnapshotPolicy(initialState);
            break;
        }
    } catch (ConnectionException ce) {
        //leave the state as is...
        mLogger.warning("Recycle failed: " + ce.getLocalizedMessage());
        throw ce;
    } catch (ServiceException se) {
        mLogger.log(Level.WARNING, "Recycle failed,"
                    + " setting desktop to defective state!",
                    se);
        commitState(PersistentVM.State.defective);
        throw se;
    } catch (Exception ex) {
        mLogger.log(Level.WARNING, "Recycle failed,"
                    + " setting desktop to defective state!",
                    ex);
        commitState(PersistentVM.State.defective);
        throw new ServiceException("error_internal", ex);
    }

    // Destroy removes the desktop, so only reuse and snapshot put the desktop back to available.
    if (recyclePolicy.equals(PersistentPool.RecyclePolicy.destroy) == false) {
        commitState(PersistentVM.State.available);
    }
    }

    private void recycleSnapshotPolicy(
            PersistentPool.DesktopPowerState initialState)
            throws ServiceException {
        // Rolls the volume back to its snapshot number 1 while the VM is stopped, then brings it
        // back to the power state it had before the recycle. A suspended desktop is first booted
        // and given time to get an IP before it is suspended again.
        stop();
        getVolume().getSnapshot(1).rollback();

        if (initialState.equals(PersistentPool.DesktopPowerState.running)
                || initialState.equals(PersistentPool.DesktopPowerState.suspended)) {
            start();
        }

        if (initialState.equals(PersistentPool.DesktopPowerState.suspended)) {
            waitForGuestIp();
            suspend();
        }
    }

    private void recycleReusePolicy(PersistentPool.DesktopPowerState initialState)
            throws ServiceException {
        // Brings the desktop to the requested power state without touching its disk. A suspended
        // desktop asked to be powered off is started first, so that shutdown() can send its ACPI
        // request to a running guest.
        switch (initialState) {
            case powered_off:
                if (isSuspended()) {
                    start();
                }
                shutdown();
                break;
            case running:
                if (isRunning()) {
                    disconnectRdp();
                } else {
                    start();
                }
                break;
            case suspended:
                if (isRunning()) {
                    suspend();
                } else if (isSuspended() == false) {
                    start();
                    waitForGuestIp();
                    suspend();
                }
                break;
        }
    }

    private void recycleDestroyPolicy() throws ServiceException {
        // The destroy policy goes through the base class's retryDestroy.
        retryDestroy();
    }

    /**
     * Prepares the desktop for user assignment by either disconnecting the RDP
     * session if the desktop is already running, or starting the desktop if it
     * is not.
     */
    public void prepareForUse() throws ServiceException {
	mLogger.fine("Preparing desktop " + getLoggingString() + " for use");

	// Precondition: the caller must already have put the desktop in assigned_preparation. Any
	// other state is rejected with error_internal, and the current state is passed as the message
	// argument.
	if (getState().equals(PersistentVM.State.assigned_preparation) 
	    == false) {
	    Object msgArgs[] = {getState()};
	    throw new ServiceException("error_internal",
                                       msgArgs);
	}

	if (isRunning() == true) {
	    disconnectRdp();
	} else if (isPaused() == true) {
	    disconnectRdp();
	    resumeDesktop();
	} else {
	    start();
	}

	// The IP and port are committed before the state moves to assigned_idle, so a desktop that
	// reaches that state already has its connection address stored.
	updateDesktopIp();

	commitStateAndAssignmentTime(PersistentVM.State.assigned_idle,
                                     getHostTime());
    }

    /**
     * Get the host time, if there is a connection issue, -1 is returned.
     *
     * @return the time on the host or -1 if a problem occurs.
     */
    private long getHostTime() {
        // Connection errors are swallowed here and -1 is returned, which updateAssignmentState and
        // getIdleTime treat as an invalid assignment time.
        long t = -1;

	try {
	    t = getConnection().getHostTime();
	} catch (ServiceException se) {}

	return t;
    }

    private void updateDesktopIp() throws ServiceException {
	// Only pools with both host networking and Windows RDP enabled get the guest's own address.
	// Otherwise the stored IP and port are left as they are.
	Pool pool = getPool();
	boolean hostNetworkingEnabled = pool.isHostNetworkingEnabled();
	boolean windowsRdpEnabled = pool.getWindowsRdpEnabled();

	if (!hostNetworkingEnabled || !windowsRdpEnabled) {
	    return;
	}

	// A NAT-attached VM cannot be reached on its guest address, so the host's address and the VRDP
	// port are stored instead.
	if (getConnection().isDesktopUsingNAT(this) == true) {
	    mLogger.info("Desktop " + getName() +  " is registered"
			 + " with NAT but Pool specifies Host Networking,"
			 + " falling back to VRDP");

	    commitIpAndPort(getHost().getIpOrDnsName(),
			    getVboxRdpPort());
	} else {
	    try {
		// Port 3389 is the standard RDP port. The guest address is stored only after waitForRDP
		// sees that port accept a connection, and a timeout propagates as a ServiceException.
		String ip = waitForGuestIp();
		waitForRDP(ip, 3389);

		commitIpAndPort(ip, 3389);
	    } catch (InterruptedException ex) {
		throw new ServiceException("waitForRDP interrupted.", ex);
	    } catch (ServiceException se) {
		mLogger.warning("Failed to get Windows RDP,"
				+ " dropping back to VirtualBox RDP.");
		throw se;
	    }
	}
    }

    /**
     * Resets the desktop by powering off and powering on.
     */
    public void reset() throws ServiceException {
	// Does nothing for a desktop that is not running, rather than powering it on.
	if (isRunning() == false) {
	    return;
	}
	getConnection().resetDesktop(this);
    }

    /**
     * This starts the desktop on either the assigned host or a host with
     * enough available resources.
     *
     * @throws ServiceException - if resources couldn't be acquired for the desktop.
     */
    public void start() throws ServiceException {
        // Uses the currently assigned host, which may be null; choosing a host then depends on
        // StartVBDesktopJob.
        start(getHost(), null);
    }
    

    public void start(VBHost host, String startArgs) throws ServiceException {
    	// Blocks until the job finishes. On success the desktop is reloaded because the job may
    	// have changed its record; on any other status the job is reloaded and its progress detail
    	// becomes the exception message.
    	StartVBDesktopJob startVBDesktopJob = new StartVBDesktopJob(this, host, getPool(), startArgs);
    	JobMgr jobMgr = JobMgr.getInstance();
    	jobMgr.submitJob(startVBDesktopJob);
    	Job.Status startJobStatus = jobMgr.waitForCompletion(startVBDesktopJob);
    	if (startJobStatus == Job.Status.COMPLETED) {
    		// refresh the persistence object in case the job changed it
    		update();
    	} else {
    		// refresh the job to get its progress detail
    		startVBDesktopJob.update();
    		throw new ServiceException(startVBDesktopJob.getProgressDetail());
    	}
    }

    /**
     * Starts the desktop.
     *
     * NOTE: This is normally invoked through the StartVBDesktopJob, which
     * manages the lifecycle of a desktop.
     * 
     * @throws ServiceException
     * 			When there is an error starting the desktop.
     */
    public void startDesktop() throws ServiceException {
	// Asks the host to start the VM, then polls its power state every 500 ms until it reports
	// running. A VM found powered off is started again up to 3 times, any state other than
	// starting fails immediately, and about 120 polls (roughly a minute) in starting time out.
	VBConnection con = null;
	Startable.PowerState powerState;
	int tries = 0;
	int retry = 3;

	// The desktop is already running so don't try starting again.
	if (isRunning() == true) {
	    mLogger.fine("Attempted to start desktop " + getLoggingString()
			 + " that is already running, ignoring.");
	    return;
	}

	mLogger.fine("Starting desktop " + getLoggingString() + " on host '"
                     + getHost().getIpOrDnsName() + "'.");

	try {
	    con = getConnection();

	    con.startDesktop(this);

	    sleep(500);

	    tries = 0;
	    powerState = con.getDesktopPowerState(this);
	    while (powerState != Startable.PowerState.running) {

		// retry-- is only evaluated when the VM is powered off, so the three restart attempts are
		// spent only on that case. A fourth power-off falls through to the state check below and
		// fails there.
		if ((con.isDesktopPoweredOff(this) == true)
		    && (retry-- > 0)) {
		    mLogger.warning("Desktop " + getName()
				    + " failed to start, probably due to failed"
				    + " iSCSI login, retrying...");

		    con.startDesktop(this);

		    sleep(500);

		    powerState = con.getDesktopPowerState(this);
		    ++tries;
		    continue;
		} else if (powerState != Startable.PowerState.starting) {
 		    String[] args = {
			getName(),
			getHost().getIpOrDnsName(),
			powerState.toString()
		    };
		    throw new ServiceException("error_desktop_start_state",
 					       args);
		}

		// tries also counts the restart polls. Because of the post-increment, the 122nd check in
		// this loop throws.
		if (tries++ > 120) {
		    mLogger.fine("Final power state for desktop " + getName()
				 + ": " + powerState);
		    throw new ServiceException("error_desktop_start_timeout");
		}

		sleep(500);
		powerState = con.getDesktopPowerState(this);
	    }

	    // The start time is recorded only once the VM reports running. waitForGuestIpAndInterrupt
	    // then ignores IP reports timestamped before this moment.
	    commitStartTime(getConnection().getHostTime());
	    if (getMountedISO() != null) {
		con.mountDesktopISO(this, getMountedISO());
	    }
	} catch (ServiceException se) {
	    // Any failure dumps the VM's log and tries a stop before rethrowing, so a half-started VM
	    // does not stay registered or keep the volume shared.
	    String[] msgArgs
		= {getName(), getHost().getIpOrDnsName()};
            
	    dumpVBoxLogFile();
	    cleanupDesktop();

	    throw new ServiceException("error_desktop_start",
				       msgArgs,
				       se);
	}

	mLogger.fine("Desktop " + getLoggingString() + " successfully started"
		     + " on host '" + getHost().getIpOrDnsName() + "'.");
    }

    /**
     * Resumes desktop from paused state.
     */
    public void resumeDesktop() throws ServiceException {
	// Does nothing unless the VM is paused. A ConnectionException during resume is wrapped as
	// error_desktop_resume after the VM log is dumped.
	if (isPaused() == false) {
	    return;
	}

	try {
	    mLogger.fine("Resuming desktop " + getLoggingString());
	    getConnection().resumeDesktop(this);
	} catch (ConnectionException ce) {
	    dumpVBoxLogFile();

	    String msgArgs[] = {getName(), getHost().getIpOrDnsName()};
	    throw new ServiceException("error_desktop_resume", msgArgs, ce);
	} 
    }

    /**
     * Suspends the desktop.
     */
    public void suspend() throws ServiceException {        
        // Only a running or paused VM can be suspended. After the host saves the state, the VM is
        // unregistered and the volume unshared, and then the suspend time, CPU manufacturer,
        // hypervisor version and host id are committed together.
        long suspendTime = -1;
        VBHost.CpuManufacturer cpu = null;
        String version = null;
        String hostId = null;

        try {
            if ((isRunning() || isPaused()) == false) {
	        String args[] = { getName() };
    	        throw new ServiceException(
    	            "error_desktop_suspend_not_running", args);
            }

            synchronized (SUSPEND_PATH_LOCK) {
                // The saved-state file is written under the storage's suspend folder, so that
                // folder is checked and created first.
                if (suspendPathMissing()) {
                    mLogger.warning("Storage suspend mount point is missing!");

                    createMissingMountPoint();
                }
            }

            VBConnection conn = getConnection();
        	conn.suspendDesktop(this);
        	// Captured right after the suspend. If anything before this line fails, suspendTime
        	// stays -1, which is why the commit at the end checks for it.
        	suspendTime = conn.getHostTime();
        	cpu = getHost().getCpuManufacturer();
        	version = getHost().getVBoxVersion();
        	hostId = getHost().getId();
        } catch (ServiceException se) {
            dumpVBoxLogFile();

            throw se;
        }
        
        if (isRegistered()) {
            getConnection().unregisterDesktop(this);
        }

        getVolume().unshare();
        
        if (suspendTime != -1) {
            commitSuspendInfo(suspendTime, cpu, version, hostId);
        }
    }

    private boolean suspendPathMissing() throws ServiceException {
        return !new File(getSnapshotFolder()).exists();
    }

    private void createMissingMountPoint() throws ServiceException {
        // submitJob returning false means another job is already creating the mount point, so this
        // waits for the running jobs on the same storage instead. The folder is checked once more
        // afterwards, and this throws if it is still missing.
        JobMgr jobMgr = JobMgr.getInstance();
        CreateSuspendMountPointJob job
            = new CreateSuspendMountPointJob(
                getPool(),
                getVolume().getStorage());

        /*
         * submitJob may return false if there is already a job running that is
         * creating the directory.
         */
        if (jobMgr.submitJob(job)) {
            jobMgr.waitForCompletion(job);
        } else {
            waitForCreateMountPointJobs();
        }

        update();

        //if we're still missing it, something is wrong.
        if (suspendPathMissing()) {
            throw new ServiceException(
                    "Failed to create suspend mount point,"
                    + " try creating manually: "
                    + getVolume().getStorage().getSuspendMountPoint());
        }
    }

    private void waitForCreateMountPointJobs() throws ServiceException {
        // check for running jobs
        JobMgr jobMgr = JobMgr.getInstance();

        // Waits on each running CREATE_MOUNT_POINT job whose storage matches this desktop's volume
        // storage. Jobs for other storages are skipped.
        for (Job runningJob : jobMgr.getJobs(
                PersistentJob.JobType.CREATE_MOUNT_POINT,
                null,
                PersistentJob.JobStatus.RUNNING)) {
            CreateSuspendMountPointJob suspendJob
                = (CreateSuspendMountPointJob)runningJob;

            if (suspendJob.isSameStorage(getVolume().getStorage())) {
                mLogger.fine("Desktop " + getName() 
                             + " is waiting for existing Job to create mount "
                             + "point...");
                jobMgr.waitForCompletion(suspendJob);
            }
	}
    }

    /**
     * Starts the desktop from a suspended state, or if no suspend data found
     * then just a normal startup.
     */
    public void restore() throws ServiceException {
	try {
	    // Restores from the saved-state file when one exists, and otherwise falls back to a cold
	    // start. Either way the restore time becomes the new start time and the suspend fields are
	    // cleared by SetRestoreFlag.
	    if (hasValidStateFile() == true) {
                getConnection().restoreDesktop(this);
	    } else {
		startDesktop();
	    }

	    commitRestoreTime(getConnection().getHostTime());
	} catch (ServiceException se) {
	    dumpVBoxLogFile();
	    cleanupDesktop();
	    throw se;
	}
    }

    /**
     * Checks the desktops state file in shared storage.
     * If it is missing, the desktop has a bad state file.
     */
    private boolean hasValidStateFile() throws ServiceException {
	// Checks only that the .sav file exists at getSavedStatePath on this host's filesystem view;
	// its contents are not inspected.
	File savedState = new File(getSavedStatePath());
	if (!savedState.exists()) {
	    mLogger.warning("Desktop " + getName()
			    + " has invalid state file, starting instead.");
	    return false;
	}

	return true;
    }

    public boolean isSuspended() {
    	// The live saved-state check on the host comes first, and the stored "VBIsSuspended" flag
    	// is only used when that reports false or the host cannot be asked.
    	if (isSavedState() == true) {
    	    return true;
    	}

	Boolean ret = (Boolean) getOptionalValue("VBIsSuspended");

	return (ret == null ? false : ret);
    }

    public boolean isSavedState() {
	try {
	    // With no host, or on any exception from the connection, this reports false.
	    return getHost() == null ? false
		: getConnection().isDesktopSavedState(this);
	} catch (Exception e) {
	    return false;
	}
    }

    public String getSavedStatePath(Storage storage) throws ServiceException {
	// For example, storage "st1" with suspend mount point "/vda/suspend" and external id "abc"
	// gives "/net/st1/vda/suspend/{abc}.sav".
	StringBuilder savedStatePath = new StringBuilder();

	savedStatePath.append(getSnapshotFolder(storage));
	savedStatePath.append("{");
	savedStatePath.append(getExternalId());
	savedStatePath.append("}.sav");

	return savedStatePath.toString();
    }

    public String getSavedStatePath() throws ServiceException {
        return getSavedStatePath(getVolume().getStorage());
    }

    // support multiple storages
    public String getSnapshotFolder(Storage storage) throws ServiceException {
	// Builds the storage's suspend folder under the /net automount tree and always ends it with a
	// slash, so getSavedStatePath can append the file name directly.
	StringBuilder snapshotFolder = new StringBuilder();

	snapshotFolder.append("/net/");
	snapshotFolder.append(storage.getIpOrDnsName());
	snapshotFolder.append(storage.getSuspendMountPoint());
	snapshotFolder.append("/");

	return snapshotFolder.toString();
    }

    public String getSnapshotFolder() throws ServiceException {
        return getSnapshotFolder(getVolume().getStorage());
    }
    
    private void setSuspended(Boolean suspended) {
	setOptionalValue("VBIsSuspended", suspended);
    }

    private void commitRestoreTime(long restoreTime) throws ServiceException {
	// SetRestoreFlag records the restore time as the start time and clears the suspended flag,
	// suspend CPU, hypervisor version and suspend time in one commit. The suspend host id is left
	// in place.
	PersistenceManager.retry(new SetRestoreFlag(restoreTime),
			"Could not set restore flag for desktop ["
			+ getId() + "].");
    }

    private void commitSuspendInfo(long suspendTime, VBHost.CpuManufacturer cpu,
            String version, String hostId) throws ServiceException {
	PersistenceManager.retry(new SetSuspendInfo(suspendTime, cpu,
                version, hostId), "Could not set suspend time for desktop ["
						       + getId() + "].");
    }

    /**
     * The desktop is its own VirtualMachine.
     */
    public VirtualMachine getDelegate() {
	return this;
    }

    private void setSuspendCpu(VBHost.CpuManufacturer cpu) {
	// The manufacturer is stored by its enum name, which getSuspendCpu turns back with valueOf.
	setOptionalValue("SuspendCpu",
                         cpu == null ? null : cpu.toString());
    }

    public VBHost.CpuManufacturer getSuspendCpu() {
	String ret = (String) 
	    getOptionalValue("SuspendCpu");

	return ret == null ? null : VBHost.CpuManufacturer.valueOf(ret);
    }

    private void setSuspendVBVersion(String version) {
	setOptionalValue("SuspendVBVersion", version);
    }

    public String getSuspendVBVersion() {
	return (String) getOptionalValue("SuspendVBVersion");
    }

    public void setSuspendHostId(String hostId) {
        setOptionalValue("SuspendHostId", hostId);
    }

    public String getSuspendHostId() {
        return (String) getOptionalValue("SuspendHostId");
    }

    /**
     * Used after failed starts and restores. It swallows every exception so that the original
     * failure is the one the caller sees.
     */
    private void cleanupDesktop() {
	try {
	    stop();
	} catch (Exception e) {
	    mLogger.log(Level.WARNING, "Error cleaning up desktop " + getName(),
                        e);
	}
    }

    public String waitForGuestIp() throws ServiceException {
	// The interrupt flag is false here, so InterruptedException is not expected from the loop. If
	// one arrives anyway, this returns null instead of an address.
	try {
	    return waitForGuestIpAndInterrupt(false);
	} catch (InterruptedException ie) {
	    //shouldn't get this but if we do, we'll return null
	}

	return null;
    }

    public String waitForGuestIpAndInterrupt(boolean interrupt)
	throws ServiceException, InterruptedException {

	mLogger.fine("Waiting on IP address for desktop "
		     + getLoggingString() + ".");

	long timeBegin = System.currentTimeMillis();
	long startTime = getStartTime();
	long timestamp = getGuestIpAddressTimestamp();
	String ip = getGuestIpAddress();

	while ((timestamp < startTime)
	       || ((ip == null) || ip.equals("0.0.0.0")
		   || ip.startsWith(PRIVATE_IP_PREFIX))) {
	    // When running inside a job, a cancelled job interrupts the wait here instead of letting
	    // it run to the timeout.
	    if (interrupt) {
		    JobMgr.getInstance().interruptIfJobCancelled();
	    }

	    if (hasTimeoutExpired(timeBegin, GUEST_IP_TIMEOUT)) {
		if ((ip != null) && (ip.startsWith(PRIVATE_IP_PREFIX))) {
		    mLogger.warning("Desktop " + getName()
				    + " returned private IP '"
				    + ip + "', check your desktop networking"
				    + " and DHCP.");
		}

		throw new ServiceException("error_desktop_ip");
	    }

	    sleep(1000);
	    timestamp = getGuestIpAddressTimestamp();
	    ip = getGuestIpAddress();
	}

	mLogger.fine("Got IP address '" + ip + "' for desktop "
		     + getLoggingString());

	return ip;
    }

    private boolean hasTimeoutExpired(long timeBegin, long timeoutInSeconds) {
	long now = System.currentTimeMillis();
	// Uses whole-second integer division, so 1,799,999 ms elapsed counts as 1799 seconds and does
	// not yet reach an 1800-second timeout.
	if (((now - timeBegin) / 1000) >= timeoutInSeconds) {
	    return true;
	}
	return false;
    }

    public void waitForRDP(String ip, int port) throws ServiceException,
                                                       InterruptedException {
	// Returns at once when the pool does not use Windows RDP over host networking, matching the
	// check in updateDesktopIp. Otherwise it tries a TCP connect about once a second for up to 10
	// minutes.
	Pool pool = getPool();
	boolean hostNetworkingEnabled = pool.isHostNetworkingEnabled();
	boolean windowsRdpEnabled = pool.getWindowsRdpEnabled();

	if (!hostNetworkingEnabled || !windowsRdpEnabled) {
	    return;
	}

	boolean socketOpen;
	String loggingMsg;
	long timeBegin;

	loggingMsg = String.format(
		 "Waiting for RDP connection on desktop %s at %s:%d.",
		 getLoggingString(), ip, port);

	mLogger.fine(loggingMsg);
	timeBegin = System.currentTimeMillis();
	socketOpen = false;

	while (socketOpen == false) {
            JobMgr.getInstance().interruptIfJobCancelled();

	    if (hasTimeoutExpired(timeBegin, RDP_TIMEOUT)) {
		throw new ServiceException("error_desktop_rdp");
	    }

	    try {
		if (isSocketOpen(ip, port) == true) {
		    long timeSpent
			= (System.currentTimeMillis() - timeBegin) / 1000;
		    loggingMsg
			= String.format(
                                "Got RDP connection for desktop %s at %s:%d in %d seconds.",
                                getLoggingString(), ip, port, timeSpent);
		    mLogger.fine(loggingMsg);
		    socketOpen = true;
		}
	    } catch (ConnectException e) {
		    // A refused connection means the guest is up but RDP is not listening yet, so the loop
		    // waits a second. A connect timeout already used up a second and retries at once,
		    // while any other I/O error aborts with error_desktop_rdp.
		    sleep(1000);
	    } catch (SocketTimeoutException e) {
		//swallow timeout ...try again
	    } catch (IOException ioe) {
		String[] msgArgs = {getName(), String.valueOf(port)};
		throw new ServiceException("error_desktop_rdp",
					   msgArgs,
					   ioe);
	    }
	}
    }

    private boolean isSocketOpen(String ip, int port)
	throws IOException {
	boolean isOpen;

	try {
	    // Only checks that a TCP connection can be opened within 1000 ms; nothing is sent. A
	    // refusal reports false, and timeouts and other I/O errors propagate to waitForRDP.
	    InetSocketAddress sockAddr = new InetSocketAddress(ip, port);
	    Socket socket = new Socket();

	    //connect with 1 second timeout
	    socket.connect(sockAddr, 1000);
	    socket.close();
	    isOpen = true;
	} catch (ConnectException ce) {
	    isOpen = false;
	}

	return isOpen;
    }

    @Override
    public void shutdown() throws ServiceException  {
	// A ConnectionException during the graceful shutdown fails the call. Any other
	// ServiceException, including the timeout from waitForShutdownToComplete, falls back to a hard
	// stop(), which also unregisters and unshares.
	if (isRunning() == true) {
	    try {
		mLogger.fine("Initiating shutdown of desktop "
			     + getLoggingString());

		getConnection().acpiShutdownDesktop(this);

		waitForShutdownToComplete(SHUTDOWN_TIMEOUT);
	    } catch (ConnectionException ce) {
		String msgArgs[] = {getName(), getHost().getIpOrDnsName()};
		throw new ServiceException("error_desktop_shutdown",
					   msgArgs,
					   ce);
	    } catch (ServiceException se) {
		stop();
	    }
	}

	// Also reached for a desktop that was already off: an in-use state is cleared, and the VM is
	// unregistered and its volume unshared so that no host keeps it.
	if (getState() == PersistentVM.State.assigned_used) {
	    commitState(PersistentVM.State.assigned_idle);
	}

	if (isRegistered() == true) {
	    getConnection().unregisterDesktop(this);
	}

	getVolume().unshare();
    }

    private void waitForShutdownToComplete(int timeoutInSeconds)
	throws ServiceException {
	long timeBegin;
	boolean shutdown = false;
	boolean terminate;

	timeBegin = System.currentTimeMillis();
	// The timeout is checked before each 3-second sleep, so the last poll may end up to 3 seconds
	// past the limit. Throwing on timeout is what lets shutdown() switch to a forced stop.
	while (true) {
	    terminate = hasShutdownTimeoutExpired(timeBegin, timeoutInSeconds);
	    if (terminate == true) {
		break;
	    }

	    sleep(3000);
	    shutdown = getConnection().isDesktopPoweredOff(this);
	    if (shutdown == true) {
		break;
	    }
	}

	if (shutdown == true) {
	    mLogger.fine("Desktop " + getLoggingString()
		         + " has shutdown successfully");
	} else {
	    mLogger.warning("Timeout waiting for desktop " + getLoggingString()
			    + " to shutdown, forcing off!");
	    throw new ServiceException("Timeout expired waiting for Desktop "
				       + getName() + " to shutdown.");
	}
    }

    private boolean hasShutdownTimeoutExpired(long timeBegin, 
                                              int timeoutInSeconds) {
	return (((System.currentTimeMillis() - timeBegin) / 1000)
		>= timeoutInSeconds);
    }

    @Override
    public void stop() throws ServiceException {
	mLogger.fine("Stopping desktop " + getLoggingString() + ".");
	try {
	    // Each step is conditional, so stop() can be called on a desktop that is already off.
	    // cleanupBeforeDestroy, cleanupDesktop and recycling depend on that.
	    if ((isRunning() == true) || (isPaused() == true)) {
		getConnection().stopDesktop(this);
	    }

	    if (getState() == PersistentVM.State.assigned_used) {
		commitState(PersistentVM.State.assigned_idle);
	    }

	    if (isRegistered() == true) {
		getConnection().unregisterDesktop(this);
	    }

	    getVolume().unshare();
	} catch (ConnectionException ce) {
	    //connection errors are passed on unchanged
	    throw ce;
	} catch (ServiceException se) {
	    String msgArgs[]
		= {getName(),
		   getHost() != null ? getHost().getIpOrDnsName() : null};
	    throw new ServiceException("error_desktop_stop",
				       msgArgs,
				       se);
	} 
    }

    public boolean isRunning() {
	// A desktop with no host, or whose host cannot be reached, reports false instead of throwing;
	// isPaused and isRegistered follow the same rule.
	if (isRegistered() == false) {
	    return false;
	}

	try {
	    return getConnection().isDesktopRunning(this);
	} catch (ServiceException se) {
	    return false;
	} 
    }

    public boolean isPaused() {
	if (isRegistered() == false) {
	    return false;
	}

	try {
	    return getConnection().isDesktopPaused(this);
	} catch (ServiceException se) {
	    return false;
	} 
    }

    public boolean isRegistered() {
	if (getHost() == null) {
	    return false;
	}

	try {
	    return getConnection().isDesktopRegistered(this);
	} catch (ServiceException se) {
	    return false;
	} 
    }

    public void mountFloppy(String floppyPath) throws ServiceException {
	try {
	    getConnection().mountDesktopFloppy(this, floppyPath);
	} catch (ConnectionException ce) {
	    String args[]
		= {getName(),
		   getHost() != null ? getHost().getIpOrDnsName() : null,
		   floppyPath};
	    throw new ServiceException("error_desktop_mountFloppy",
				       args,
				       ce);
	} 
    }

    public void unmountFloppy() throws ServiceException {
	try {
	    getConnection().unmountDesktopFloppy(this);
	} catch (ConnectionException ce) {
	    String args[]
		= {getName(),
		   getHost() != null ? getHost().getIpOrDnsName() : null};
	    throw new ServiceException("error_desktop_unmountFloppy",
				       args,
				       ce);
	} 
    }

    public void mountISO(String host, String isoPath) throws ServiceException {
	// The ISO is mounted straight away only on a running VM, but the path is recorded in either
	// case, and startDesktop mounts it at the next start.
	String actualISOPath = getAbsoluteIsoPath(host, isoPath);

	try {
	    if (isRunning() == true) {
		getConnection().mountDesktopISO(this, actualISOPath);
	    }

	    commitMountedISO(actualISOPath);
	} catch (ConnectionException ce) {
	    String args[]
		= {getName(),
		   getHost() != null ? getHost().getIpOrDnsName() : null,
		   actualISOPath};
	    throw new ServiceException("error_desktop_mountIso",
				       args,
				       ce);
	}
    }


    /**
     * @todo This should move to the LocalyManagedDesktop
     */
    private String getAbsoluteIsoPath(String host, String isoPath) {
	// For example, host "nfs1" with "iso/a.iso" or with "/iso/a.iso" both give
	// "/net/nfs1/iso/a.iso".
	StringBuilder sb = new StringBuilder();
	sb.append("/net/");
	sb.append(host);
	if (isoPath.startsWith("/") == false) {
	    sb.append("/");
	}
	sb.append(isoPath);

	return sb.toString();
    }

    public void unmountISO() throws ServiceException {
	try {
	    // The recorded ISO is cleared only after the host unmount succeeds, so a failed unmount
	    // leaves the path to be mounted again at the next start.
	    getConnection().unmountDesktopISO(this);
	    commitMountedISO(null);
	} catch (ConnectionException ce) {
	    String args[]
		= {getName(),
		   getHost() != null ? getHost().getIpOrDnsName() : null};
	    throw new ServiceException("error_desktop_unmountIso",
				       args,
				       ce);
	} 
    }

    private long getNoUsersLoggedInTimestamp() throws ServiceException {
	return getConnection().getDesktopGuestPropertyTimestamp(this,
                                "/VirtualBox/GuestInfo/OS/NoLoggedInUsers");
    }

    private long getNumberOfUsersLoggedIn() throws ServiceException {
	String propertyValue = getConnection().getDesktopGuestProperty(this,
                        "/VirtualBox/GuestInfo/OS/LoggedInUsers");
	long value;

	try {
	    // A missing or non-numeric guest property counts as zero users, so updateAssignmentState
	    // treats the desktop as idle.
	    value = Long.valueOf(propertyValue);
	} catch (NumberFormatException nfe) {
	    value = 0;
	}

	return value;
    }

    private long getNumberOfUsersLoggedInTimestamp() throws ServiceException {
	return getConnection().getDesktopGuestPropertyTimestamp(this,
                        "/VirtualBox/GuestInfo/OS/LoggedInUsers");
    }

    public boolean isSysprepFinished() {
	boolean isSysprepFinished = false;

	try {
	    String sysprepFinishedString
		= getConnection().getDesktopGuestProperty(this,
                                         "/VDA/sysprepFinished");
	    // Boolean.valueOf is case-insensitive, so "TRUE" and "true" both count as finished; any
	    // other value, a missing property or a connection error gives false.
	    isSysprepFinished = sysprepFinishedString == null ? false
		: Boolean.valueOf(sysprepFinishedString);
	} catch (ServiceException se) {
	}

	return isSysprepFinished;
    }


    private VBConnection getConnection() throws ConnectionException {
        // The single point where a missing host becomes a ConnectionException
        // (error_desktop_no_host). Callers such as recycle and stop rethrow ConnectionException
        // unchanged.
        if (getHost() == null) {
            String[] msgArgs = {getName()};
            throw new ConnectionException("error_desktop_no_host",
                                          msgArgs);
        }
        
	return getHost().getConnection();
    }

    @Override
    public Startable.PowerState getPowerState() {
	// Order matters: a suspended VM is unregistered, so the suspended check must come before the
	// registration check, or it would be reported as poweredOff.
	if (isSuspended() == true) {
	    return Startable.PowerState.suspended;
	}

	if (isRegistered() == false) {
	    return Startable.PowerState.poweredOff;
	}

	try {
	    return getConnection().getDesktopPowerState(this);
	} catch (ServiceException se) {
	    return Startable.PowerState.unknown;
	} 
    }

    private String getLoggingString() {
	return "[" + getId() + "]" + getName() + " (" + getExternalId() + ")";
    }

    private void sleep(long sleepTime) {
	// Interrupts are swallowed, so the polling loops here are stopped through
	// JobMgr.interruptIfJobCancelled instead of Thread.interrupt.
	try {Thread.sleep(sleepTime);} catch (InterruptedException ie) {}
    }

    /**
     * Sets the template that this desktop was cloned from.
     * This should only be used when cloning desktops.
     *
     * @param template - the desktop's template.
     * @throws ServiceException
     */
    public void setVBTemplate(com.sun.vda.service.core.Cloneable template) throws ServiceException
    {
        ((PersistentVBDesktop)getPersistentDesktop()).setTemplate(
                                (PersistentTemplateBaseImpl)template.getPersistenceObject());
    }

    /**
     * Sets the desktop host to null and returns the Desktop
     * to a base shutdown state.
     *
     * @throws ServiceException - on error committing to the DB.
     */
    public void removeHostAndCleanup() throws ServiceException
    {
        // Detaches the host, stamps the suspend time with the local clock as a shutdown time, and
        // clears the recorded ISO, all in one commit.
        long time = System.currentTimeMillis();

		PersistenceManager.retry(
                                new RemoveDesktopHostAndCleanup(time),
				"Could not remove host from desktop");
    }

    public Hashtable<String, Object> getRemoteDisplayProperties()
        throws ServiceException {
        Hashtable<String, Object> props = new Hashtable<String, Object>();

        // Defaults returned when the VM is not registered or the host query fails: inactive,
        // client version 0, empty hostname and IP.
        props.put("remoteDisplayIsActive", Boolean.FALSE);
        props.put("remoteDisplayClientVersion", (long)0);
        props.put("remoteDisplayClientHostname", "");
        props.put("remoteDisplayClientIp", "");

        if (isRegistered()) {
            try {
                props = getConnection().getRemoteDisplayProperties(this);
            } catch (ServiceException se) {
                /*
                 * Not being able to get the RDP session information is not
                 * fatal, so the defaults are returned.
                 */
                mLogger.warning("Error getting remote display properties for "
                                + getLoggingString());
                mLogger.throwing(this.getClass().getName(),
                                 "getRemoteDisplayProperties", se);
            }
        }

        return props;
    }

    /**
     * Perform the Sysprep on the Desktop.
     *
     * @throws ServiceException
     * @throws InterruptedException
     */
    public void executeSysprep()
            throws ServiceException, InterruptedException {
        // Boots the clone and waits for network, then gives the guest 12 × 5 s = 60 seconds while
        // checking for cancellation every 5 s. It passes the sysprep arguments, waits for sysprep
        // to run, and then waits for the guest to power itself off. The finally block stops the VM
        // on every path.
        start();

        try {
            // Validation
            validateSysprepCriteria();

            //Wait for desktop to get an IP
            waitForGuestIpAndInterrupt(true);

            for (int i = 0; i < 12; i++) {
                JobMgr.getInstance().interruptIfJobCancelled();
                sleep(5000);
            }

            mLogger.fine("Setting Sysprep arguments for Desktop " + getName()
                + " '" + getSysprepArgs() + "'");
            getConnection().setDesktopSysprepArgs(this, getSysprepArgs());

            try {
                waitForSysprepToExecute();
            } catch (ServiceException se) {
                //Attempt to cleanup
                try {
                    stop();
                } catch (ServiceException p_se) {
                    mLogger.warning("Could not stop desktop [id="+getId()+"] for "
                            + "system preparation.");
                }
                //Throw appropriate error message
                throw se;
            }

            // A successful sysprep with these arguments ends by shutting the guest down, so the
            // loop polls until the VM is no longer running. A cancelled job ends the wait through
            // interruptIfJobCancelled.
            do {
                JobMgr.getInstance().interruptIfJobCancelled();
                try {
                    Thread.sleep(SysprepJob.WAITING_PERIOD);
                } catch (InterruptedException ie) {
                    //Handled by interruptIfJobCancelled()
                }
            } while (isRunning());
        } finally {
            try {
                stop();
            } catch (ServiceException se) {
                mLogger.warning("Could not stop/unregister sysprep clone.");
                mLogger.warning(se.getStackTrace().toString());
            }
        }
    }

    private void validateSysprepCriteria() throws ServiceException {

        // Checks in order: hypervisor versions starting with "2." are rejected, then OS types
        // outside isSysprepable, then a VM that is not running.
        String mDesktopVersion = getConnection().getVersion();
        /*
         * VirtualBox 2.X does not support sysprep
         */
        if (mDesktopVersion.startsWith("2.")) {
            throw new ServiceException("The Desktop " + getName()
                                + " cannot be Syspreped. "
                                + "Sysprep is not supported on VirtuaBox version "
                                + mDesktopVersion);
        }

        if (isSysprepable() == false) {
            throw new ServiceException("The Desktop " + getName()
                    + " cannot be Syspreped. "
                    + getOsType()
                    + " is not a valid OS type.");
        }

        // The desktop must be running.
        if (isRunning() == false) {
            throw new ServiceException("Desktop " + getName()
                                        + " is not running, cannot execute sysprep.");
        }
    }

    /**
     * Returns the sysprep arguments to use based on
     * the specified OS type.
     *
     * @return the sysprep arguments.
     */
    private String getSysprepArgs() {
        // Chooses the argument string by OS type. Any other OS type gives an empty string.
        String ret = "";

        if (getOsType().equals(OSType.winxp)) {
            ret = SYSPREP_ARGS_XP;
        } else if (getOsType().equals(OSType.winvista)) {
            ret = SYSPREP_ARGS_VISTA;
        } else if (getOsType().equals(OSType.win7)) {
            ret = SYSPREP_ARGS_WIN7;
        }

        return ret;
    }

    /**
     * Waits for sysprep.exe to be found on the desktop and then for
     * the return code of its execution.
     *
     * @throws ServiceException
     *      When sysprep fails or doesn't execute in the alloted timeframe.
     * @throws InterruptedException
     */
    private void waitForSysprepToExecute()
            throws ServiceException, InterruptedException {
        // Phase one polls every 5 s until the host reports that the sysprep executable was found
        // (code 0). -102 is reported as error_desktop_sysprep_not_found, and any other code fails
        // with that code. Phase two waits for the execution's return code, where 0 means success.
        long timeBegin = System.currentTimeMillis();

        //The sysprep.exe must be found in order to execute
        while (true) {
            JobMgr.getInstance().interruptIfJobCancelled();

            if (hasSysprepTimeoutExpired(timeBegin)) {
                throw new ServiceException("Timeout expired waiting for sysprep to execute.");
            }

            Integer VBVal
                    = getConnection().getDesktopSysprepVBRetCode(this);

            if (VBVal == null) {
                sleep(5000);
                continue;
            }

            if (VBVal.intValue() == 0) {
                mLogger.fine("Sysprep executable found on Desktop "
                        + getName());
                break;
            } else if (VBVal.intValue() == -102) {
                throw new ServiceException("error_desktop_sysprep_not_found",
                        new String[]{getName()});
            } else {
                throw new ServiceException("error_desktop_sysprep_generic",
                        new String[]{getName(), String.valueOf(VBVal)});
            }
        }

        //Now sysprep should execute, so we need to get the return value
        //from the execution.
        while (true) {
	    JobMgr.getInstance().interruptIfJobCancelled();

            if (hasSysprepTimeoutExpired(timeBegin)) {
                throw new ServiceException("Timeout expired waiting for sysprep to execute.");
            }

            // A null code means the guest has not reported yet. Both phases share the same start
            // time, so a slow first phase leaves less of the 900 seconds for the second.
            Integer ret = getConnection().getDesktopSysprepRetCode(this);

            if (ret == null) {
                sleep(5000);
                continue;
            }
            if (ret.intValue() == 0) {
                mLogger.fine("Sysprep executed successfully on Desktop "
                        + getName());
                return;
            }
            throw new ServiceException("error_desktop_sysprep_generic",
                    new String[]{getName(), String.valueOf(ret)});
        }
    }

     private boolean hasSysprepTimeoutExpired(long timeBegin) {
        return (((System.currentTimeMillis() - timeBegin) / 1000)
                >= SYSPREP_EXECUTE_TIMEOUT);
    }

    /**
     * Dumps the contents of the VirtualBox log file of this desktop
     * to the regular log.
     */
    public void dumpVBoxLogFile() {
        SshCommandResult res;

        try {
            // Without a host there is nowhere to read the log from, so nothing is logged.
            VBHost host = getHost();

            if (host != null) {
                String logPath = getLogFilePath();

                // quote the path for the remote shell
                StringBuilder cmd = new StringBuilder();
                // The path is wrapped in single quotes, and each embedded quote becomes '\'' so
                // the remote shell sees one argument. For example, the path a'b becomes 'a'\''b'.
                cmd.append("cat '");
                cmd.append(logPath.replace("'", "'\\''"));
                cmd.append("'");

                res = SshServer.executeCommand(cmd.toString(),
                    host.getIpOrDnsName(),
                    host.getSshPort(),
                    host.getUserName(),
                    host.getPassword(),
                    host.getSshCertificate());

                // Only a zero exit code gets its output written to the log, one output line per
                // log line and all as a single warning. Failures to connect are logged as a short
                // warning without the exception.
                if (res.getExitCode() == 0) {
                    StringBuilder dmp = new StringBuilder();
                    for(String outLine : res.getOutput()) {
                        dmp.append(outLine);
                        dmp.append("\n");
                    }

                    mLogger.warning(dmp.toString());
                }
            }
        } catch (ServiceException se) {
            mLogger.warning("An error occured trying to retrieve the "
                + "VirtualBox log for desktop " + getName());
        }
    }

    private String getLogFilePath() throws ServiceException {
        StringBuilder ret = new StringBuilder();

        // The host reports the VM's log directory, and the log file name is appended to it.
        ret.append(getConnection().getDesktopLogFilePath(this));
        ret.append("/VBox.log");

        return ret.toString();
    }

    @Override
    public Hashtable<String, Object> getInfo(LinkedList<String> keys)
        throws ServiceException {
        Hashtable<String, Object> ret = super.getInfo(keys);

        // Lets the base class fill the common keys, then answers the four desktop-specific keys
        // from live data. The RDP address is the host's address with the VRDP port, or an empty
        // string when there is no host.
        for (String key : keys) {
            if (key.equals("desktopIp")) {
                ret.put(key, getGuestIpAddress());
            } else if (key.equals("desktopRemoteDisplayProperties")) {
                ret.put(key, getRemoteDisplayProperties());
            } else if(key.equals("desktopRdpAddress")) {
                ret.put(key, (getHost() == null
                        ? new String()
                        : getHost().getIpOrDnsName()));
            } else if(key.equals("desktopRdpPort")) {
                ret.put(key, getVboxRdpPort());
            }
        }

        return ret;
    }

    @Override
    public void setInfo(Hashtable<String, Object> info)
        throws ServiceException {
        super.setInfo(info);

        // Applies each recognised key after the base class has handled its own.
        // "NetworkAdapterType" here always sets slot 0, unlike setExtraConfig, which reads
        // numbered keys.
        for (String key : info.keySet()) {
            if (key.equals("memorySize")) {
                setMemorySize((Long)info.get(key));
            } else if (key.equals("VideoMemory")) {
                setVideoMemorySize((Long)info.get(key));
            } else if (key.equals("PAEEnabled")) {
                setPaeEnabled((Boolean)info.get(key));
            } else if (key.equals("ACPIEnabled")) {
                setAcpiEnabled((Boolean)info.get(key));
            } else if (key.equals("IOApicEnabled")) {
                setIoApicEnabled((Boolean)info.get(key));
            } else if (key.equals("HardDiskBus")) {
                setHardDiskBus((String)info.get(key));
            } else if (key.equals("IDEController")) {
                setIdeController((String)info.get(key));
            } else if (key.equals("AudioEnabled")) {
                setAudioAdapterEnabled((Boolean)info.get(key));
            } else if (key.equals("AudioController")) {
                setAudioAdapterType((String)info.get(key));
            } else if (key.equals("NetworkAdapterType")) {
                setNetworkAdapterType(0, (String)info.get(key));
            } else if (key.equals("HardwareVirtEnabled")) {
                setHwVirtEnabled((Boolean)info.get(key));
            } else if (key.equals("HwVirtNestedPaging")) {
                setHwVirtNestedPagingEnabled((Boolean)info.get(key));
            } else if (key.equals("processorCount")) {
                setProcessorCount((Long)info.get(key));
            }
        }
    }

    private String getIpAddress(int slot) throws ServiceException {
	// The guest reports each adapter's IPv4 address under a per-slot property path; for example,
	// slot 1 reads "/VirtualBox/GuestInfo/Net/1/V4/IP".
	String key =
	    "/VirtualBox/GuestInfo/Net/"
	    + slot
	    + "/V4/IP";

	return getHost() == null
	    ? null
	    : getConnection().getDesktopGuestProperty(this, key);
    }

    private LinkedList<String> getGuestIpAddresses() throws ServiceException {
        LinkedList<String> ipList = new LinkedList<String>();
	String ip;
	int i = 0;

	// Slots are read from 0 upward until the first slot without an address. An address that
	// NetworkAdapter.containsIp places in the pool's primary network goes to the front, so a later
	// matching address ends up ahead of an earlier one.
	String primaryNetwork = getPool().getPrimaryNetwork();

	ip = getIpAddress(i);
	while(ip != null) {
	    if (primaryNetwork != null && NetworkAdapter.containsIp(primaryNetwork, ip)) {
		ipList.add(0, ip);
	    } else {
		ipList.add(ip);
	    }

	    i++;
	    ip = getIpAddress(i);
	}

	return ipList;
    }

    public String getGuestIpAddress() throws ServiceException {
	LinkedList<String> ipList = getGuestIpAddresses();
	String ip = (ipList.size() == 0 ? null : ipList.get(0));

    	return (ip == null ? "0.0.0.0" : ip);
    }

    private LinkedList<Long> getGuestIpAddressTimestamps()
	throws ServiceException {
        LinkedList<Long> ipList = new LinkedList<Long>();
	String ip;
	long ts;
	int i = 0;

	// Uses the same slot walk and the same front-or-back rule as getGuestIpAddresses, so index 0
	// here is the timestamp of the address that getGuestIpAddress returns, as long as the guest
	// properties do not change between the two calls.
	String primaryNetwork = getPool().getPrimaryNetwork();

	ip = getIpAddress(i);
	while(ip != null) {
	    ts = getConnection().getDesktopGuestPropertyTimestamp(this,
                        "/VirtualBox/GuestInfo/Net/" + i + "/V4/IP");

	    if (primaryNetwork != null && NetworkAdapter.containsIp(primaryNetwork, ip)) {
		ipList.add(0, ts);
	    } else {
		ipList.add(ts);
	    }

	    i++;
	    ip = getIpAddress(i);
	}

	return ipList;
    }

    public long getGuestIpAddressTimestamp() throws ServiceException {
	LinkedList<Long> ipList = getGuestIpAddressTimestamps();

    	// Zero when the guest reports no address, which counts as older than any recorded start
    	// time in waitForGuestIpAndInterrupt.
    	return (ipList.size() == 0 ? 0 : ipList.get(0));
    }

    public void export(String path, String name, boolean overwrite)
	throws ServiceException {
	mLogger.fine("Exporting desktop " + getName() + " to " + path);
	// Export is refused on hypervisor versions starting with "2.". Existing export files cause a
	// failure unless overwrite is set, in which case they are deleted first.
	String vBoxVersion = getConnection().getVersion();
	if (vBoxVersion.startsWith("2.")) {
	    String[] ssArray = { vBoxVersion,
				 getHost().getIpOrDnsName() };

	    throw new ServiceException("error_vbhost_ws_unsupported_sdk",
				       ssArray);
	}

	if (filesExist(path, name) == true) {
	    if (overwrite == false) {
		throw new ServiceException("Export files already exist."
					   + " Please remove them first or"
					   + " specify that they should be"
					   + " overwritten.");
	    } else {
		removeFiles(path, name);
	    }
	}

	// The host reads the disk through the volume's iSCSI target: the volume is shared with the
	// host's initiator for the export, as for a start, and unshared again after it (reloaded, as
	// sharing leaves the target it set stale).
	Initiator initiator = new Initiator(PersistentStorageInitiator.LunType.FLAT_SPACE,
					    getHost().getInitiatorIqn());
	initiator.setHost(getHost());
	getVolume().share(initiator);

	getConnection().exportDesktop(this, path, name);

	update();
	getVolume().unshare();
    }

    /**
     * An export counts as present if either its .xml or its .vdi file exists.
     */
    private boolean filesExist(String path, String name) {
	File xml = getFileName(path, name, ".xml");
	File vdi = getFileName(path, name, ".vdi");

	return (xml.exists() || vdi.exists());
    }

    private File getFileName(String path, String name, String ext) {
	StringBuilder sb = new StringBuilder();
	sb.append(path);
	// For example, path "/tmp" or "/tmp/" with name "d" and ".xml" both give "/tmp/d.xml".
	if (!path.endsWith("/")) {
	    sb.append("/");
	}
	sb.append(name);
	sb.append(ext);

	return new File(sb.toString());
    }

    private void removeFiles(String path, String name) throws ServiceException {
	// Deletes each of the two export files that exists. The first failed delete throws, so the
	// .vdi is left in place if deleting the .xml fails.
	File[] files = new File[2];

	files[0] = getFileName(path, name, ".xml");
	files[1] = getFileName(path, name, ".vdi");

	for (File file : files) {
	    if (file.exists()) {
		mLogger.fine("Removing existing file "
			     + file.getAbsolutePath());
		if (file.delete() == false) {
		    throw new ServiceException("Failed to delete "
					       + file.getAbsolutePath());
		}
	    }
	}
    }

    /**
     * Determines if the operating system of this desktop is considered
     * fit for Sysprep operation.
     * @return true if the OS type supports Sysprep.
     */
    public boolean isSysprepable() {
	OSType osType = getOsType();

	// Accepts the XP, Vista, Windows 7, Server 2003 and Server 2008 types; every other type,
	// including unknown and the default winxp for unset values, is judged by this list.
	return (osType.equals(OSType.winxp)
		|| osType.equals(OSType.winvista)
		|| osType.equals(OSType.win7)
		|| osType.equals(OSType.win2k3)
		|| osType.equals(OSType.win2k8));
    }

    /**
     * Retry logic for the start time. The id is captured at construction so that the log message
     * can still name the desktop after its record has disappeared; a null persistent desktop marks
     * the attempt unsuccessful instead of throwing.
     */
    class SetStartTime implements PersistenceRetryLogic {

	long mTime = -1;
	String mType = null;
        private String mDesktopId;
        private boolean mWasSuccessful = true;

	public SetStartTime(long time) {
	    mTime = time;
            mDesktopId = getId();
	}

	public void doAction() throws ServiceException {
            if (getPersistentDesktop() == null) {
                mWasSuccessful = false;

                mLogger.finest("Could not set time for desktop [id="
                    +mDesktopId+"]. This desktop doesn't exist in the database"
                    + " anymore. It was probably deleted by another thread.");
            } else {
                setOptionalValue("desktopStartTime", mTime);
                // A new start means the desktop is no longer suspended or shut down, so the
                // suspend time is cleared in the same commit.
                setSuspendTime(null);
                commit();
            }
	}

	public void refresh() throws ServiceException {
	    update();
	}

        public boolean wasSuccessful() {
            return mWasSuccessful;
        }
    }

    /**
     * Stores the connection address and port in one commit, so readers never see an address paired
     * with another path's port.
     */
    class SetIpAndPort implements PersistenceRetryLogic {
        int mPort = -1;
        String mIpAddress = null;

        public SetIpAndPort(String ipAddress, int port) {
            mPort = port;
            mIpAddress = ipAddress;
        }

        public void doAction() throws ServiceException {
            setIpOrDns(mIpAddress);
            setPort(mPort);
            commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }


    /**
     * Retry logic behind commitShutdownTime. It records the time in the suspend-time field, which
     * getIdleTime and updateAssignmentState use for stopped desktops.
     */
    class SetShutdownTime implements PersistenceRetryLogic {
        private long mShutdownTime;
        private boolean mWasSuccessful = true;
        private String mDesktopId;

        public SetShutdownTime(long time) {
            mShutdownTime = time;
            mDesktopId = getId();
        }

        public void doAction() throws ServiceException {
            if (getPersistentDesktop() == null) {
                mWasSuccessful = false;

                mLogger.finest("Could not set shutdown time for desktop [id="
                        + mDesktopId  + "]. " 
                        + "This desktop doesn't exist in the database anymore. " 
                        + "It was probably deleted by another thread.");
            }
            else {
                setSuspendTime(new Timestamp(mShutdownTime));
                commit();
            }
        }

        public void refresh() throws ServiceException {
            update();
        }

        public boolean wasSuccessful() {
            return mWasSuccessful;
        }
    }

    class SetStateAndAssignmentTime implements PersistenceRetryLogic {

	long mTime = -1;
	PersistentVM.State mState = null;
        private String mDesktopId;

	SetStateAndAssignmentTime(PersistentVM.State state, long time) {
	    mState = state;
	    mTime = time;
            mDesktopId = getId();
	}

	public void doAction() throws ServiceException {
            // A vanished desktop is logged as severe and nothing is written; the caller is not
            // told, unlike with SetStartTime and SetShutdownTime.
            if (getPersistentDesktop() != null) {
	        setState(mState);
                setOptionalValue("desktopAssignmentTime", mTime);
                commit();
            }
            else {
                mLogger.severe("Could not set state and assignment time for desktop" 
                        + " [id=" + mDesktopId  + "]. " 
                        + "This desktop doesn't exist in the database anymore. " 
                        + "It was probably deleted by another thread.");
            }
	}

	public void refresh() throws ServiceException {
	    update();
	}
    }

    class RemoveDesktopHostAndCleanup implements PersistenceRetryLogic {

        private long mShutdownTime;

        public RemoveDesktopHostAndCleanup(long time) {
            mShutdownTime = time;
        }

        /**
         * setHost(null) also unregisters the host from the persistent record, so after this commit
         * getHost() returns null until a host is assigned again.
         */
        public void doAction() throws ServiceException {
            setHost(null);
            setSuspendTime(new Timestamp(mShutdownTime));
            setMountedISO(null);

            commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }


    /**
     * Clears the suspended flag, suspend CPU, hypervisor version and suspend time in one commit,
     * without setting a start time.
     */
    class ClearSuspendFlag implements PersistenceRetryLogic {
	public void doAction() throws ServiceException {
	    setSuspended(false);
            setSuspendCpu(null);
            setSuspendVBVersion(null);
            setSuspendTime(null);
	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}
    }

    class SetSuspendInfo implements PersistenceRetryLogic {
	private long mSuspendTime;
	private VBHost.CpuManufacturer mCpu;
	private String mVbVersion;
        private String mHostId;

	public SetSuspendInfo(long time, VBHost.CpuManufacturer cpu,
            String vbVersion, String hostId) {
	    mSuspendTime = time;
	    mCpu = cpu;
	    mVbVersion = vbVersion;
            mHostId = hostId;
	}

	/**
	 * All suspend details are written in one commit, so a reader that sees the suspended flag also
	 * sees the CPU, version and host recorded with it.
	 */
	public void doAction() throws ServiceException {
            setSuspendTime(new Timestamp(mSuspendTime));
	    setSuspended(true);
	    setSuspendCpu(mCpu);
	    setSuspendVBVersion(mVbVersion);
            setSuspendHostId(mHostId);

	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}
    }

    /**
     * Used by restore(): the restore time becomes the start time, so getStartTime and IP freshness
     * checks measure from the restore.
     */
    class SetRestoreFlag implements PersistenceRetryLogic {
	long restoreTime;

	public SetRestoreFlag(long time) {
	    restoreTime = time;
	}

	public void doAction() throws ServiceException {
	    setOptionalValue("desktopStartTime", restoreTime);
	    setSuspended(false);
            setSuspendCpu(null);
            setSuspendVBVersion(null);
            setSuspendTime(null);

	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}
    }

    /**
     * Records an ISO path, or clears it with null, with the same set-then-commit pattern as the
     * other retry classes.
     */
    class CommitMountedISO implements PersistenceRetryLogic {
	private String mMountedIso;

	public CommitMountedISO(String mountedIso) {
	    mMountedIso = mountedIso;
	}

	public void doAction() throws ServiceException {
	    setMountedISO(mMountedIso);
	    commit();
	}

	public void refresh() throws ServiceException {
	    update();
	}
    }
}
