/*
 * Drives Hyper-V storage for desktops over a WS-Management connection in three ways: it moves a
 * desktop's iSCSI disk onto the VM, writes a sysprep answer file onto that disk, and attaches or
 * detaches an ISO image in a virtual DVD drive. The iSCSI work is wrapped in handler objects.
 * runMSiSCSIJob submits each one as an MSiSCSIJob and blocks until it ends, first waiting out any
 * unfinished job whose lock equals this connection's URI. WMI changes go through
 * AddVirtualSystemResources or RemoveVirtualSystemResources on a cached management service, with
 * the settings built as Msvm_ResourceAllocationSettingData. Current state is read back with WQL
 * enumerations that match a desktop by finding its external id inside each InstanceID.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.Sysprep;
import com.sun.vda.service.api.SysprepFactory;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.jobs.DestroyPoolJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.MSiSCSIJob;
import com.sun.vda.service.hyperv.wsman.EnumerateQuery;
import com.sun.vda.service.hyperv.wsman.Invoke;
import com.sun.vda.service.hyperv.wsman.Query;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WindowsCommand;
import com.sun.vda.service.hyperv.wsman.WmiReference;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.ws.management.client.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class manages Hyper-V-specific disk operations.
 */
public class HVDiskManager
{
    /**
     * Shared by the outer methods and the inner handler classes for finest-level tracing of WMI
     * calls and failures.
     */
    private Logger mLogger;
    
    /**
     * Carries every WMI query, method invocation and remote shell command. Its system name is also
     * embedded in the WMI object paths built below, and its URI is the lock value compared against
     * running iSCSI jobs.
     */
    private WSManConnection mConnection;
    
    /**
     * Created lazily by getISCSI and handed to every handler, so all mount, unmount and sysprep
     * jobs from this manager share one instance.
     */
    private MSiSCSI mISCSI;
    
    /**
     * Filled by getVMService on the first WMI method call and reused afterwards; stays null until
     * then.
     */
    private Resource mVMService;
    
    // Note: DeviceID is this prefix followed by "\\" and the disk number
    private static final String DISK_DEVICE_ID = "Microsoft:353B3BE8-310C-4cf4-839E-4E1B14616136";
    
    /**
     * Constructs a disk manager.
     * 
     * @param connection WSManConnection
     */
    public HVDiskManager (WSManConnection connection)
    {
        mLogger = Logger.getLogger(HVDiskManager.class.getName());
        
        mConnection = connection;
    }
    
    /**
     * Gets the iSCSI interface object, creating it on first use.
     */
    private synchronized MSiSCSI getISCSI ()
    {
        // Synchronized so that concurrent first callers cannot each create their own instance;
        // later calls return the same object.
        if (mISCSI == null)
        {
            mISCSI = new MSiSCSI(mConnection);
        }
        
        return mISCSI;
    }
    
    /**
     * Installs a sysprep file to a desktop's disk using iSCSI.
     * 
     * @param desktop the desktop
     * @param sysprepFile sysprep file contents
     * @throws ServiceException on error
     */
    public void installSysprepFile (HVDesktop desktop,
                                    String sysprepFile) throws ServiceException
    {
        // Blocks until the job ends. A job that finishes with FAILED status surfaces here as a
        // ServiceException carrying the job's reason.
        runMSiSCSIJob(new SysprepFileInstaller(getISCSI(), desktop, sysprepFile), desktop);
    }

    /**
     * Mounts a desktop's disk using iSCSI.
     * 
     * @param desktop the desktop
     * @throws <code>ServiceException</code> on error
     */
    public void mountDisk (HVDesktop desktop) throws ServiceException
    {
        // When getVolume is null, the method returns without submitting a job or reporting an
        // error.
        if (desktop.getVolume() == null)
        {
            return;
        }
        
        runMSiSCSIJob(new DiskMounter(getISCSI(), desktop), desktop);
    }
    
    /**
     * Unmounts a desktop's disk using iSCSI.
     * 
     * @param desktop the desktop
     * @throws <code>ServiceException</code> on error
     */
    public void unmountDisk (HVDesktop desktop) throws ServiceException
    {
        // Same early return as in mountDisk: no job is submitted for a desktop whose getVolume is
        // null.
        if (desktop.getVolume() == null)
        {
            return;
        }

        runMSiSCSIJob(new DiskUnmounter(getISCSI(), desktop), desktop);
    }
    
    /**
     * Gets the Msvm_VirtualSystemManagementService Resource object.
     */
    private Resource getVMService() throws ServiceException
    {
        if (mVMService == null)
        {
            // The four selectors name the single vmms service instance on the connected host, so
            // the lookup needs only the connection's system name.
            Query query = new Query(mConnection,
                                    "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                                    "Msvm_VirtualSystemManagementService");
            query.addSelector("SystemCreationClassName", "Msvm_ComputerSystem");
            query.addSelector("CreationClassName", "Msvm_VirtualSystemManagementService");
            query.addSelector("Name", "vmms");
            query.addSelector("SystemName", mConnection.getSystemName());
            mVMService = query.getResource();
        }
        
        return mVMService;
    }
    
    /**
     * Assigns an iSCSI disk to a desktop.
     * 
     * @param desktop Hyper-V desktop
     * @param target Hyper-V iSCSI disk target
     */
    private void assignDisk (HVDesktop desktop,
                             MSiSCSI.Target target)
        throws ServiceException
    {
        mLogger.finest("Assigning disk " + target + " to " + desktop);
        // Attaches a host disk to the VM by adding one resource allocation setting; the desktop
        // itself is passed as the TargetSystem reference.
        Invoke invoke = new Invoke(mConnection, getVMService(), "AddVirtualSystemResources");
        try
        {
            invoke.addMethodParam("TargetSystem", desktop);
            
            SettingData settingData = new SettingData("Msvm_ResourceAllocationSettingData");
            
            SettingData.Property prop = new SettingData.Property("Address", "CIM_ResourceAllocationSettingData", "string");
            prop.addValue("0");
            settingData.addProperty(prop);

            prop = new SettingData.Property("HostResource", "CIM_ResourceAllocationSettingData", "string");
            prop.setIsArray(true);
            // HostResource is a one-element array holding the WMI path of the host's
            // Msvm_DiskDrive. Its DeviceID is the prefix, two backslashes and the disk number, so
            // disk 3 gives DeviceID="<prefix>\\3".
            prop.addValue("\\\\" + mConnection.getSystemName() + "\\root\\virtualization:" +
                          "Msvm_DiskDrive.CreationClassName=\"Msvm_DiskDrive\"," +
                          "DeviceID=\"" + DISK_DEVICE_ID + "\\\\" + target.getDiskNumber() + "\"," +
                          "SystemCreationClassName=\"Msvm_ComputerSystem\"," +
                          "SystemName=\"" + mConnection.getSystemName() + "\""
                         );
            settingData.addProperty(prop);
            
            prop = new SettingData.Property("Parent", "CIM_ResourceAllocationSettingData", "string");
            // Parent ties the new disk to an existing allocation setting of this VM, found by an
            // InstanceID built from the desktop's external id and a fixed suffix.
            prop.addValue("\\\\" + mConnection.getSystemName() + "\\root\\virtualization:" +
                          "Msvm_ResourceAllocationSettingData.InstanceID=\"Microsoft:" +
                          desktop.getExternalId() + "\\\\" + 
                          "83F8638B-8DCA-4152-9EDA-2CA8B33039B4\\\\0\""
                         );
            settingData.addProperty(prop);
            
            prop = new SettingData.Property("ResourceType",
                                            "CIM_ResourceAllocationSettingData",
                                            "uint16");
            // label() gives the numeric code as a decimal string, matching the uint16 type
            // declared for the property.
            prop.addValue(HVEnum.ResourceType.Disk.label());
            settingData.addProperty(prop);
            
            prop = new SettingData.Property("ResourceSubType",
                                            "CIM_ResourceAllocationSettingData",
                                            "string");
            prop.addValue(HVEnum.ResourceSubType.DiskPhysical.label());
            settingData.addProperty(prop);
            
            invoke.addMethodParam("ResourceSettingData", settingData);

            // Waits for the WMI method to finish. Any exception from this block, including one
            // from building parameters, is logged with the invocation's error description and
            // rethrown as a ServiceException with the cause message.
            invoke.invokeAndWait();
        }
        catch (Exception e)
        {
            mLogger.finest("Error assigning disk " + target + " to " + desktop + ": " +
                           invoke.getErrorDescription());
            throw new ServiceException("Error assigning disk: " + e.getMessage());
        }
    }
    
    /**
     * Unassigns a disk drive from a desktop.
     * 
     * @param desktop Hyper-V desktop
     * @param diskDrive Hyper-V disk drive
     */
    private void unassignDisk (HVDesktop desktop,
                               DiskDrive diskDrive) throws ServiceException
    {
        Invoke invoke = new Invoke(mConnection, getVMService(), "RemoveVirtualSystemResources");

        try
        {
            invoke.addMethodParam("TargetSystem", desktop);
            // diskDrive is passed as a WmiReference, so the removal addresses the exact allocation
            // setting that getDiskDrive found, via its InstanceID.
            invoke.addMethodParam("ResourceSettingData", diskDrive);        
            invoke.invokeAndWait();
        }
        catch (ServiceException e1)
        {
            // If the desktop is suspended or paused then stop it
            // and retry once more.
            Startable.PowerState state = desktop.getPowerState();
            if (state == Startable.PowerState.suspended ||
                state == Startable.PowerState.paused)
            {
                try
                {
                    desktop.stop(false);
                    // The retry reuses the already-built invocation. A failure from stop or from
                    // this second attempt is logged and rethrown unwrapped.
                    invoke.invokeAndWait();
                }
                catch (ServiceException e2)
                {
                    mLogger.finest("Error unassigning disk from " + desktop + ": " + e2.getMessage());
                    throw e2;
                }
            }
            else
            {
                // Any other power state fails at once: the invocation's error text is logged and
                // the first exception's message is wrapped.
                mLogger.finest("Error unassigning disk from " + desktop + ": " +
                                invoke.getErrorDescription());
                throw new ServiceException("Error unassigning disk: " + e1.getMessage());
            }
        }
    }
    
    /**
     * Gets the Msvm_ResourceAllocationSettingData Disk object for a desktop.
     * 
     * @param desktop
     * @return DiskDrive object instance
     */
    private DiskDrive getDiskDrive (HVDesktop desktop) throws ServiceException
    {
        DiskDrive diskDrive = null;

        final String externalId = desktop.getExternalId();
        final String selectTag = "InstanceID";
        final String hostResource = "HostResource";
        // Enumerates the disk allocation settings of every VM on the host; narrowing them down to
        // this desktop happens on the client side below.
        final String query = "Select * From Msvm_ResourceAllocationSettingData" +
                             " Where ResourceType=" + HVEnum.ResourceType.Disk.label();
        
        EnumerateQuery enumQuery = new EnumerateQuery(mConnection,
                                                      "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                                                      "*",
                                                      "http://schemas.microsoft.com/wbem/wsman/1/WQL",
                                                      query);

        // execute must run before getResult; each result row is a Map from property name to value.
        enumQuery.execute();
        Iterator it = enumQuery.getResult();
        while (it.hasNext())
        {
            Map map = (Map) it.next();

            String instanceId = (String) map.get(selectTag);
            
            // Matching is by substring, so any InstanceID that contains the external id counts as
            // belonging to this desktop.
            if (instanceId.contains(externalId))
            {
                String value = (String) map.get(hostResource);
                
                // HostResource is read as one string and split on commas to isolate the
                // DeviceID="..." key. If several settings or tokens match, the last one parsed
                // wins; null is returned when none match.
                String[] tokens = value.split(",");
                for (String token : tokens)
                {
                    if (token.contains("DeviceID"))
                    {
                        // The number is -1 when the DeviceID holds the NODRIVE placeholder or
                        // cannot be parsed. DiskMounter then treats it as different from any real
                        // target.
                        int diskNumber = extractDriveNumber(token);
                        diskDrive = new DiskDrive(instanceId, diskNumber);
                    }
                }
            }
        }
        
        return diskDrive;
    }
    
    /**
     * Extracts the drive number from this format:
     * 
     *     DeviceID="Microsoft:353B3BE8-310C-4cf4-839E-4E1B14616136\\0"
     * 
     * @param diskDrive the DeviceID that contains the number
     * @return int drive number; -1 if not found
     */
    private int extractDriveNumber (String diskDrive)
    {
        int diskNumber = -1;

        // Takes the text after the last backslash and drops the final character, the closing
        // quote. For DeviceID="<prefix>\\7" this yields "7" and returns 7; a token with no
        // backslash returns -1, and the token must end in a quote or its last digit is lost.
        int pos = diskDrive.lastIndexOf("\\");
        if (pos != -1)
        {
            String num = diskDrive.substring(pos + 1, diskDrive.length() - 1);
            
            // If this is the "NODRIVE" pseudo drive then just return -1
            if (!num.equals("NODRIVE"))
            {
                try
                {
                    // A non-numeric tail is logged and -1 is kept, instead of failing the caller.
                    diskNumber = Integer.valueOf(num);
                }
                catch (NumberFormatException e)
                {
                    mLogger.finest("Drive number not found in DeviceID: " + diskDrive);
                }
            }
        }
        
        return diskNumber;
    }
    
    /**
     * Gets the name of the currently mounted ISO image.
     * 
     * @param desktop the desktop
     */
    public String getMountedISO (HVDesktop desktop) throws ServiceException
    {
        String retVal = null;
        
        final String externalId = desktop.getExternalId();
        final String connectionTag = "Connection";
        final String selectTag = "InstanceID";
        // Only StorageExtent settings are queried, the type mountISO uses for images. The first
        // one whose InstanceID contains the external id supplies the result, and null means none
        // was found.
        final String query = "Select * From Msvm_ResourceAllocationSettingData" +
                             " Where ResourceType=" + HVEnum.ResourceType.StorageExtent.label();
        
        EnumerateQuery enumQuery = new EnumerateQuery(mConnection,
                                                      "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                                                      "*",
                                                      "http://schemas.microsoft.com/wbem/wsman/1/WQL",
                                                      query);

        enumQuery.execute();
        Iterator it = enumQuery.getResult();
        while (it.hasNext())
        {
            Map map = (Map) it.next();

            String instanceId = (String) map.get(selectTag);
            if (instanceId.contains(externalId))
            {
                // Returns whatever the enumeration map holds for Connection, cast to String;
                // mountISO writes the ISO path into this property.
                retVal = (String) map.get(connectionTag);
                break;
            }
        }
            
        return retVal;
    }

    /**
     * Mounts an ISO image on a desktop's CD/DVD drive.
     * Note: a DVD controller will be added if one does not already exist.
     * 
     * @param desktop the desktop
     * @param isoPath full path to the ISO image
     */
    public void mountISO (HVDesktop desktop, String isoPath) throws ServiceException
    {
        // If the ISO image was not found then throw a ServiceException
        String message = "VDI_FOUND_ISO";
        boolean foundIso = false;
        try
        {
            // The existence check runs on the host through the remote shell. The marker text is
            // echoed only if the path exists, so a zero exit code alone is not enough and stdout
            // is scanned for the marker.
            WindowsCommand wc = new WindowsCommand(mConnection, "if", "exist", isoPath, "echo", message);
            if (wc.execute() == 0)
            {
                for (Object str : wc.getStdout())
                {
                    if (((String) str).contains(message))
                    {
                        foundIso = true;
                        break;
                    }
                }
            }
        }
        catch (ServiceException e)
        {
            // A failure of the remote command itself is also reported as file not found, with the
            // command's error message appended.
            throw new ServiceException("ISO file not found: " + isoPath + ": " + e.getMessage());
        }
        if (!foundIso)
        {
            throw new ServiceException("ISO file not found: " + isoPath);
        }
        
        // An image is attached only once the desktop has a DVD drive and no current image. Without
        // a DVDDrive setting a controller is created first; otherwise any currently attached image
        // is detached.
        if (getDevice(desktop, HVEnum.ResourceType.DVDDrive) == null)
        {
            addDVDController(desktop);
        }
        else
        {
            unmountISO(desktop);
        }

        try
        {
            Invoke invoke = new Invoke(mConnection, getVMService(), "AddVirtualSystemResources");
            invoke.addMethodParam("TargetSystem", desktop);
            
            SettingData settingData = new SettingData("Msvm_ResourceAllocationSettingData");
            
            SettingData.Property prop = new SettingData.Property("Connection",
                                                                 "CIM_ResourceAllocationSettingData",
                                                                 "string");
            prop.setIsArray(true);
            // Connection is an array property holding the single ISO path.
            prop.addValue(isoPath);
            settingData.addProperty(prop);
    
            prop = new SettingData.Property("Parent", "CIM_ResourceAllocationSettingData", "string");
            // Parent names a DVD drive allocation setting of this VM, using an InstanceID built
            // from the external id and a fixed suffix that extends the Parent path used by
            // addDVDController.
            prop.addValue("\\\\" + mConnection.getSystemName() + "\\root\\virtualization:" +
                          "Msvm_ResourceAllocationSettingData.InstanceID=\"Microsoft:" +
                          desktop.getExternalId() + "\\\\" + 
                          "83F8638B-8DCA-4152-9EDA-2CA8B33039B4\\\\1\\\\0\\\\D\""
                         );
            settingData.addProperty(prop);
    
            prop = new SettingData.Property("ResourceType",
                                            "CIM_ResourceAllocationSettingData",
                                            "uint16");
            prop.addValue(HVEnum.ResourceType.StorageExtent.label());
            settingData.addProperty(prop);
    
            prop = new SettingData.Property("ResourceSubType",
                                            "CIM_ResourceAllocationSettingData",
                                            "string");
            prop.addValue(HVEnum.ResourceSubType.DVDLogical.label());
            settingData.addProperty(prop);
            
            invoke.addMethodParam("ResourceSettingData", settingData);
            
            invoke.invokeAndWait();
        }
        catch (Exception e)
        {
            // Every error in building or invoking the request is wrapped into a ServiceException
            // with the cause message.
            throw new ServiceException("Error mounting ISO: " + e.getMessage());
        }
    }
    
    /**
     * Adds a virtual CD/DVD controller to a desktop.
     * 
     * @param desktop the desktop
     * @throws <code>ServiceException</code> on error
     */
    public void addDVDController (HVDesktop desktop) throws ServiceException
    {
        try
        {
            Invoke invoke = new Invoke(mConnection, getVMService(), "AddVirtualSystemResources");
            invoke.addMethodParam("TargetSystem", desktop);
            
            SettingData settingData = new SettingData("Msvm_ResourceAllocationSettingData");
            
            // Adds a synthetic DVD drive at address 0 under the desktop setting named by the
            // Parent path below. mountISO calls this when getDevice finds no DVDDrive setting for
            // the desktop.
            SettingData.Property prop = new SettingData.Property("Address",
                                                                 "CIM_ResourceAllocationSettingData",
                                                                 "string");
            prop.addValue("0");
            settingData.addProperty(prop);
    
            prop = new SettingData.Property("Parent", "CIM_ResourceAllocationSettingData", "string");
            prop.addValue("\\\\" + mConnection.getSystemName() + "\\root\\virtualization:" +
                          "Msvm_ResourceAllocationSettingData.InstanceID=\"Microsoft:" +
                          desktop.getExternalId() + "\\\\" + 
                          "83F8638B-8DCA-4152-9EDA-2CA8B33039B4\\\\1\""
                         );
            settingData.addProperty(prop);
    
            prop = new SettingData.Property("ResourceType",
                                            "CIM_ResourceAllocationSettingData",
                                            "uint16");
            prop.addValue(HVEnum.ResourceType.DVDDrive.label());
            settingData.addProperty(prop);
            
            prop = new SettingData.Property("ResourceSubType",
                                            "CIM_ResourceAllocationSettingData",
                                            "string");
            prop.addValue(HVEnum.ResourceSubType.DVDSynthetic.label());
            settingData.addProperty(prop);
            
            invoke.addMethodParam("ResourceSettingData", settingData);
            
            invoke.invokeAndWait();
        }
        catch (Exception e)
        {
            throw new ServiceException("Error adding DVD Controller: " + e.getMessage());
        }
    }
    
    /**
     * Unmounts an ISO image on a desktop.
     * 
     * @param desktop the desktop
     */
    public void unmountISO (HVDesktop desktop) throws ServiceException
    {
        // Only the first StorageExtent setting found for the desktop is removed. When there is
        // none, the method returns without any WMI call.
        Device diskImage = getDevice(desktop, HVEnum.ResourceType.StorageExtent);
        if (diskImage == null)
        {
            return;
        }
        
        try
        {
            Invoke invoke = new Invoke(mConnection, getVMService(), "RemoveVirtualSystemResources");

            invoke.addMethodParam("TargetSystem", desktop);
            // The Device reference supplies the InstanceID selector that identifies which setting
            // to remove.
            invoke.addMethodParam("ResourceSettingData", diskImage);        
            invoke.invokeAndWait();
        }
        catch (Exception e)
        {
            throw new ServiceException("Error unmounting ISO: " + e.getMessage());
        }
    }
    
    /**
     * Gets a desktop device, either an emulated drive or a disk image.
     * 
     * @param desktop the desktop
     * @param deviceType the device type
     */
    private Device getDevice (HVDesktop desktop,
                              HVEnum.ResourceType deviceType) throws ServiceException
    {
        Device retVal = null;
        
        final String externalId = desktop.getExternalId();
        final String selectTag = "InstanceID";
        // Queries all settings of the given type on the host and returns the first whose
        // InstanceID contains the desktop's external id, or null; only the InstanceID is kept.
        final String query = "Select * From Msvm_ResourceAllocationSettingData" +
                             " Where ResourceType=" + deviceType.label();
        
        EnumerateQuery enumQuery = new EnumerateQuery(mConnection,
                                                      "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                                                      "*",
                                                      "http://schemas.microsoft.com/wbem/wsman/1/WQL",
                                                      query);

        enumQuery.execute();
        Iterator it = enumQuery.getResult();
        while (it.hasNext())
        {
            Map map = (Map) it.next();

            String instanceId = (String) map.get(selectTag);
            if (instanceId.contains(externalId))
            {
                retVal = new Device(instanceId);
                break;
            }
        }
            
        return retVal;
    }
    
    /**
     * Runs an iSCSI job. If a lock is indicated then wait for the job
     * with the lock to finish, then submit the new one.
     * 
     * If no lock is found for a disk unmount and a pool destruction job
     * for the desktop's pool is running, the handler is executed directly.
     * 
     * @param handler the iSCSI handler to execute
     * @param desktop the desktop
     */
    private void runMSiSCSIJob (MSiSCSIJob.Handler handler,
                                HVDesktop desktop) throws ServiceException
    {
        JobMgr jobMgr = JobMgr.getInstance();
        Job.Status status = null;
        // The job wraps the handler and the desktop. status is captured only after a submission
        // goes through, and it stays null otherwise.
        MSiSCSIJob job = new MSiSCSIJob(mConnection, handler, desktop);
        boolean success = false;
        while (!success)
        {
            try
            {
                // Throws ServiceException when another job holds the same lock. The catch block
                // then waits out the holder, and the loop resubmits the same job object.
                jobMgr.submitJobAndIndicateLockViolation(job);
                status = JobMgr.getInstance().waitForCompletion(job);
                success = true;
            }
            catch (ServiceException e)
            {
                // See if there's another MSiSCSIJob with the same lock; this
                // will make this job wait until that one finishes
                boolean lockFound = false;
                Collection<Job> jobs = jobMgr.getJobs(PersistentJob.JobType.MSISCSI);
                for (Job j : jobs)
                {
                    if (!j.isFinished())
                    {
                        MSiSCSIJob msJob = (MSiSCSIJob) j;
                        // A job counts as the lock holder when its lock equals this connection's
                        // URI. Every such unfinished job is waited for in turn before the next
                        // submission attempt.
                        if (mConnection.getURI().equals(msJob.getLock()))
                        {
                            lockFound = true;
                            JobMgr.getInstance().waitForCompletion(j);
                        }
                    }
                }

                // If no lock was found for an unmount, check for a running
                // pool destruction job for this desktop's pool and, if there
                // is one, unmount directly.
                if (!lockFound && handler instanceof DiskUnmounter)
                {
                    jobs = jobMgr.getJobs(PersistentJob.JobType.DESTROY_POOL);
                    for (Job j : jobs)
                    {
                        if (!j.isFinished())
                        {
                            DestroyPoolJob destroyJob = (DestroyPoolJob) j;
                            if (destroyJob.getPool().equals(desktop.getPool()))
                            {
                                // Running the handler in this thread leaves status null, so the
                                // FAILED check below is skipped and only an exception thrown by
                                // execute reaches the caller. Setting success also ends the loop.
                                handler.execute();
                                success = true;
                            }
                        }
                    }
                }
            }
        }
        
        // A FAILED status turns the job's reason into the thrown exception; any other status
        // returns normally.
        if (status != null && status == Job.Status.FAILED)
        {
            throw new ServiceException(job.getReason());
        }
    }
    
    /**
     * DiskUnmounter.
     */
    private class DiskUnmounter implements MSiSCSIJob.Handler
    {
        /**
         * Unmount handler. runMSiSCSIJob checks for this class when deciding whether a running
         * pool destruction lets it execute directly.
         */
        private MSiSCSI mISCSI;
        private HVDesktop mDesktop;
        
        /**
         * Constructor.
         * 
         * @param iSCSI iSCSI interface reference
         * @param desktop the desktop
         */
        public DiskUnmounter (MSiSCSI iSCSI, HVDesktop desktop)
        {
            mISCSI = iSCSI;
            mDesktop = desktop;
        }
        
        /**
         * Unmounts the desktop's disk using the iSCSI interface.
         */
        @Override
        public void execute () throws ServiceException
        {
            // Delegates entirely to the shared MSiSCSI instance, unloading the iSCSI target for
            // this desktop.
            mISCSI.unloadTarget(mDesktop);
        }
    }

    /**
     * DiskMounter.
     */
    private class DiskMounter implements MSiSCSIJob.Handler
    {
        /**
         * Mount handler. It makes the desktop's iSCSI disk the one assigned to the VM, removing an
         * older assignment first.
         */
        private MSiSCSI mISCSI;
        private HVDesktop mDesktop;
        
        /**
         * Constructor.
         * 
         * @param iSCSI iSCSI interface reference
         * @param desktop the desktop
         */
        public DiskMounter (MSiSCSI iSCSI, HVDesktop desktop)
        {
            mISCSI = iSCSI;
            mDesktop = desktop;
        }
        
        /**
         * Mounts the desktop's disk using the iSCSI interface.
         */
        @Override
        public void execute () throws ServiceException
        {
            // Load the target
            MSiSCSI.Target target = mISCSI.loadTarget(mDesktop);

            // -1 means the loaded target has no host disk number, so there is nothing to assign.
            int diskNum = target.getDiskNumber();
            if (diskNum == -1)
            {
                throw new ServiceException("iSCSI target not found for assignment");
            }

            // See if there's an existing disk currently assigned
            DiskDrive existingDiskDrive = getDiskDrive(mDesktop);
            if (existingDiskDrive != null)
            {
                // An existing assignment with the same disk number ends the job without changes. A
                // different number, including -1 from a NODRIVE placeholder, is removed before the
                // new disk is added.
                if (existingDiskDrive.getDiskNumber() != diskNum)
                {
                    // Unassign the disk from the desktop
                    mLogger.finest("Reassigning Hyper-V disk for " + mDesktop + " from " +
                                   existingDiskDrive.getDiskNumber() + " to " + target);
                    unassignDisk(mDesktop, existingDiskDrive);
                } else
                {
                    // It's already assigned so nothing to do
                    return;
                }
            }

            // The disk is taken offline on the host before being handed to the VM. offlineTarget
            // returns the target object used from then on.
            if (!target.isOffline())
            {
                // Take it offline
                mLogger.finest("Offlining disk: " + target);
                target = mISCSI.offlineTarget(target);
            }
            
            // Assign the disk to the desktop
            assignDisk(mDesktop, target);
        }
    }
    
    /**
     * SysprepFileInstaller.
     */
    private class SysprepFileInstaller implements MSiSCSIJob.Handler
    {
        /**
         * Sysprep handler. It writes the file onto the desktop's iSCSI disk through host shell
         * commands while that disk is online on the host.
         */
        private MSiSCSI mISCSI;
        private HVDesktop mDesktop;
        private String mContents;
        
        /**
         * Constructor.
         * 
         * @param iSCSI iSCSI interface reference
         * @param desktop the desktop
         * @param contents sysprep file contents
         */
        public SysprepFileInstaller (MSiSCSI iSCSI, HVDesktop desktop, String contents)
        {
            mISCSI = iSCSI;
            mDesktop = desktop;
            mContents = contents;
        }
        
        /**
         * Installs sysprep file using the iSCSI interface.
         */
        @Override
        public void execute () throws ServiceException
        {
            try 
            {
                // Load the target
                MSiSCSI.Target target = mISCSI.loadTarget(mDesktop);
                if (target == null)
                {
                    throw new ServiceException("No iSCSI target available for sysprep: " + target);
                }

                // Put it online
                if (target.isOffline())
                {
                    // The disk is brought online on the host so it has a drive path for the shell
                    // commands; the returned target replaces the old one.
                    target = mISCSI.onlineTarget(target);
                }

                // drivePath is used as a directory prefix, with the file name and the XP sysprep\
                // folder appended directly. A drive path of E:\ becomes E:\sysprep\ for XP.
                String drivePath = target.getDrivePath();
                
                // This is the normal destination for a sysprep file (except for XP)
                String dirName = drivePath;
                
                if (drivePath == null)
                {
                    throw new ServiceException("No drive path available for sysprep: " + target);
                }

                // Extract the file name from the sysprep file
                Sysprep sysprep = SysprepFactory.loadSysprep(mContents.trim(),
                                                             false,
                                                             Sysprep.SysprepPlatform.HyperV);
                // The computer name is set from the desktop's name before the file name and
                // content are read from the sysprep object.
                sysprep.setComputerName(mDesktop.getName());
                String fileName = sysprep.getSysprepFileName();
            
                // Controls whether writeSysprepFile escapes < and >; it is cleared only for XP.
                boolean encode = true;
                
                // XP needs the sysprep file in a sysprep directory on the drive
                if (sysprep.isWindowsXP())
                {
                    dirName += "sysprep\\";
                    
                    // Don't escape redirect characters in the XP sysprep file
                    encode = false;
                }
                
                // Write it to the disk
                String data = sysprep.getDecryptedContentWithExtras();
                try
                {
                    // On the first write failure, the target's disks are made writable and the
                    // write is tried once more. If setWriteable reports false, the original error
                    // is rethrown.
                    writeSysprepFile(dirName, fileName, data, encode);
                }
                catch (ServiceException e)
                {
                    // Set the disks in the target to read/write and try again
                    if (mISCSI.setWriteable(target))
                    {
                        writeSysprepFile(dirName, fileName, data, encode);
                    }
                    else
                    {
                        throw e;
                    }
                }
                
                // Take it offline again
                mISCSI.offlineTarget(target);
            }
            catch (ServiceException e)
            {
                mLogger.finest("Failed to install sysprep file: " + e.getMessage());
                // Every failure in this method, including offlining, becomes this fixed message;
                // the detail appears only in the finest log.
                throw new ServiceException("Failed to install sysprep file");
            }
        }
        
        /**
         * Writes a sysprep file to an iSCSI disk.
         * 
         * @param path path file is written to
         * @param fileName sysprep file name
         * @param contents sysprep file contents
         * @param encode true to escape redirect characters
         */
        private void writeSysprepFile (String path,
                                       String fileName,
                                       String contents,
                                       boolean encode) throws ServiceException
        {
            // Plain concatenation, so path must end in a separator.
            String fullPath = path + fileName;
            int exit;
            
            // Creates the directory only when it is missing; any nonzero exit code aborts with
            // that code.
            WindowsCommand wc = new WindowsCommand(mConnection, "if", "not", "exist", path, "mkdir", path);
            exit = wc.execute();
            if (exit != 0)
            {
                throw new ServiceException("Error creating new directory for sysprep file: " +
                                         String.valueOf(exit));
            }
            
            // Any old file is deleted first because the lines below are appended with >>, which
            // would otherwise add to the previous content.
            wc = new WindowsCommand(mConnection, "if", "exist", fullPath, "del", fullPath);
            exit = wc.execute();
            if (exit != 0)
            {
                throw new ServiceException("Error deleting old sysprep file: " +
                                         String.valueOf(exit));
            }
            
            // Write the contents
            List<String> argList = new ArrayList<String>();
            // CRLF becomes the split separator if the content contains it anywhere, otherwise LF;
            // when splitting on CRLF, any lone LF stays inside its line.
            String lineSep = contents.contains("\r\n") ? "\r\n" : "\n";
            
            // Escape the escape character and command separators for the Windows shell
            contents = contents.replace("^", "^^");
            // This must run after carets are doubled. In the reverse order the carets inserted
            // here would be doubled too, so a&b would become a^^&b instead of a^&b.
            contents = contents.replace("&", "^&");
            contents = contents.replace("|", "^|");
            
            // XP content skips this step, so its < and > reach the shell unescaped.
            if (encode)
            {
                // Escape redirect characters for the Windows shell
                contents = contents.replace("<",  "^<");
                contents = contents.replace(">",  "^>");
            }
            
            // Each line becomes one echo ... >> fullPath step chained with &&, so a failing step
            // stops the rest. Empty lines use echo. because a bare echo prints the shell's echo
            // state instead of a blank line.
            for (String line : contents.split(lineSep))
            {
                if (line.equals(""))
                {
                    argList.add("&& echo. >> " + fullPath);
                }
                else
                {
                    argList.add("&& echo " + line + " >> " + fullPath);
                }
            }
            
            // The leading echo. gives the && chain a first command. The whole file is written by
            // this one remote command, and a nonzero exit aborts the install.
            wc = new WindowsCommand(mConnection, "echo.", (String[]) argList.toArray(new String[0]));
            exit = wc.execute();
            if (exit != 0)
            {
                throw new ServiceException("Error writing to sysprep file: " +
                                           String.valueOf(exit));
            }
        }
    }
    
    /**
     * WMI device (either disk image or drive).
     */
    private class Device implements WmiReference
    {
        /**
         * Identifies one Msvm_ResourceAllocationSettingData instance by InstanceID, which is all
         * the WMI removal calls need to reference it.
         */
        private String mInstanceID;
        
        /**
         * Gets the InstanceID.
         * 
         * @return the InstanceID
         */
        public String getInstanceID ()
        {
            return mInstanceID;
        }

        /**
         * Gets the WSMan Resource URI target class.
         * 
         * @return WSMan Resource URI
         */
        @Override
        public String getResourceURI ()
        {
            return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/" +
                   "Msvm_ResourceAllocationSettingData";
        }

        /**
         * Gets the WSMan selectors (the InstanceID).
         * 
         * @return the selectors
         */
        @Override
        public Map<String,String> getSelectors ()
        {
            // A new map is built on each call, keyed InstanceID, the only selector used to address
            // the setting.
            Map<String, String> map = new HashMap<String, String>();
            map.put("InstanceID", getInstanceID());
            
            return map;
        }

        /**
         * Constructor.
         * 
         * @param instanceID the instance ID
         */
        public Device (String instanceID)
        {
            mInstanceID = instanceID;
        }
    }
    
    /**
     * WMI disk drive.
     */
    private class DiskDrive extends Device
    {
        /**
         * Disk number parsed from the setting's HostResource DeviceID; -1 when it could not be
         * read.
         */
        private int mDiskNumber;
        
        /**
         * Gets the disk number.
         * 
         * @return the disk number
         */
        public int getDiskNumber ()
        {
            return mDiskNumber;
        }
        
        /**
         * Constructor.
         * 
         * @param instanceID the instance ID
         * @param diskNumber the disk number
         */
        public DiskDrive (String instanceID, int diskNumber)
        {
            super(instanceID);
            
            mDiskNumber = diskNumber;
           }
    }
}
