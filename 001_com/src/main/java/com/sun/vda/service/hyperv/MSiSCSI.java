/*
 * Attaches iSCSI volumes to a Windows Hyper-V host and finds the local disk and drive that each
 * volume becomes, driving the host remotely through a WS-Management connection. The constructor
 * first makes sure the iSCSI service is running and that four small diskpart scripts exist in c:\.
 * loadTarget then sets the host initiator name, shares the volume, and uses iscsicli to add and
 * log in to the target. It parses iscsicli's mapping report into a Target and fills in the disk
 * number and drive path with WMI queries. Later calls online, offline or make that disk writeable
 * through the scripts, and unloadTarget unshares the volume and removes the target when no other
 * volume for the initiator remains.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.hyperv.wsman.EnumerateQuery;
import com.sun.vda.service.hyperv.wsman.Invoke;
import com.sun.vda.service.hyperv.wsman.Query;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WindowsCommand;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.storage.Volume;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * MSiSCSI - use the Microsoft iSCSI utility to get target and LUN details, and attach the disk
 *
 */
public class MSiSCSI {
    /**
     * Paths of the diskpart scripts that ensureToolsAvailable writes on the host and that the
     * online, offline, writeable and rescan steps run later.
     */
    private static final String VDI_ONLINE_DISK       = "c:\\vdi-online-disk";
    private static final String VDI_OFFLINE_DISK      = "c:\\vdi-offline-disk";
    private static final String VDI_RW_DISK           = "c:\\vdi-rw-disk";
    private static final String VDI_RESCAN_DISK       = "c:\\vdi-rescan-disk";
    /**
     * Registry key and value that getNodeName reads through WMI StdRegProv to learn the host's
     * current iSCSI initiator name.
     */
    private static final String INITIATOR_KEY_NAME    = "Software\\Microsoft\\Windows NT\\CurrentVersion\\iSCSI\\Discovery";
    private static final String INITIATOR_VALUE_NAME  = "DefaultInitiatorName";
    /**
     * Both XPaths pull the DeviceID selector from one Win32_LogicalDiskToPartition instance: the
     * antecedent holds the partition and the dependent holds the logical disk. The prefixes are
     * resolved by DiskNamespaceContext.
     */
    private static final String ANTECEDENT_XPATH      = "//p:Antecedent/a:ReferenceParameters/w:SelectorSet/w:Selector[@Name=\"DeviceID\"]";
    private static final String DEPENDENT_XPATH       = "//p:Dependent/a:ReferenceParameters/w:SelectorSet/w:Selector[@Name=\"DeviceID\"]";
    private static final int    LOGIN_PAUSE           = 3000;  // Time to wait after MSiSCSI login
    /**
     * Diskpart and WMI query timeouts are fixed and do not follow the msiscsi.timeout property,
     * which governs the iscsicli and script-setup commands.
     */
    private static final int    DISKPART_TIMEOUT      = 900;   // Timeout for diskpart commands
    private static final int    DISKQUERY_TIMEOUT     = 300;   // Timeout for disk queries

    /**
     * Static, so tool setup in ensureToolsAvailable is serialised across every MSiSCSI instance in
     * the JVM, not just within one.
     */
    private static final Object LOCK = new Object();

    private WSManConnection mConnection;
    private XPathExpression mAntecedentExpression;
    private XPathExpression mDependentExpression;
    private Pattern         mScsiDevicePattern; 
    /**
     * Set true before each disk-number query and cleared by the result processor when any result
     * node arrives, so a query that returns nothing leaves it true and triggers a rescan.
     */
    private boolean         mNeedRescan = false;
    /**
     * The node name is checked at most once per instance. Later loadTarget calls skip the registry
     * read and the iscsicli NodeName call.
     */
    private boolean         mNodeNameChecked = false;
    /**
     * Cached by getInitiator on first use. The host of the first desktop seen decides it for the
     * life of this instance.
     */
    private Initiator       mInitiator = null;

    private Logger mLogger = Logger.getLogger(MSiSCSI.class.getName());

    /**
     * The constructor does remote work. It compiles the XPaths once for reuse by every DriveFinder
     * and runs the tool setup commands, so constructing can take as long as several command
     * timeouts.
     */
    public MSiSCSI(WSManConnection connection) {
        // Initialise class
        mConnection = connection;
        XPath xpath = XPathFactory.newInstance().newXPath();

        xpath.setNamespaceContext(new DiskNamespaceContext());
        try {
            mAntecedentExpression = xpath.compile(ANTECEDENT_XPATH);
            mDependentExpression = xpath.compile(DEPENDENT_XPATH);
        } catch (XPathExpressionException e) {
            throw new IllegalStateException("Unable to initialise drive letter search");
        }
        // Matches the first run of digits, used to pull the port number out of the "Initiator Scsi
        // Device" value in findTarget.
        mScsiDevicePattern = Pattern.compile("\\d+");

        // Need utilities to load iSCSI targets
        if (! ensureToolsAvailable()) {
            // A failed setup makes the object unusable, so construction fails outright rather than
            // leaving later calls to fail.
            throw new IllegalStateException("Disk mounting tools unavailable for Hyper-V desktops");
        }
    }

    // See if the Microsoft iSCSI tool set is available. If not, try to set up the tools
    private boolean ensureToolsAvailable() {
        // Marker text echoed only when the rescan script exists. This method writes that script
        // last, after the other three succeed, so its presence is taken to mean setup already
        // finished.
        final String VDI_FOUND_TOOLS = "VDI_FOUND_TOOLS";

        boolean available = false;

        try {
            // Look for existence of tool marker files
            WindowsCommand command = new WindowsCommand(mConnection, "if", "exist", VDI_RESCAN_DISK, "echo", VDI_FOUND_TOOLS);

            // A non-zero exit or a ServiceException both leave available false, and setup is then
            // attempted.
            if (command.execute() == 0) {
                Iterator<String> lines = command.getStdout().iterator();

                while (lines.hasNext() && ! available) {
                    String line = lines.next();

                    if (line.contains(VDI_FOUND_TOOLS)) {
                        available = true;
                    }
                }
            }
        } catch (ServiceException e) {
            // Platform tools not available
        }
        if (available) {
            // We have already set the platform up
            return true;
        }
        // Try to make iSCSI services available
        synchronized (LOCK) {
            // Each step returns false on a non-zero exit, so a partial setup never reaches the
            // rescan script and the marker check fails next time, causing setup to be retried.
            try {
                // Make sure that the iSCSI service is started
                WindowsCommand command = new WindowsCommand(mConnection, "sc", "config", "MSiSCSI", "start= auto");

                // Sets the MSiSCSI service to start automatically, so it is also running after a
                // host reboot.
                command.setTimeout(getTimeout());
                if (command.execute() != 0) return false;;
                command = new WindowsCommand(mConnection, "net", "start", "MSiSCSI");
                command.setTimeout(getTimeout());
                int returnCode = command.execute();
                // Exit code 2 from net start is accepted as well as 0, so this step does not fail
                // merely because of that result.
                if (returnCode != 0 && returnCode != 2) return false;

                // Put together the disk control scripts
                command = new WindowsCommand(mConnection, "if", "not", "exist", VDI_ONLINE_DISK, "echo", 
                                "select", "disk", "%DISK_TO_ONLINE%", ">>", VDI_ONLINE_DISK,  "&&", 
                                "echo", "online", "disk", ">>", VDI_ONLINE_DISK,  "&&", 
                                "echo", "exit", ">>", VDI_ONLINE_DISK);
                // The "if not exist" guard leaves an existing script untouched, so rerunning setup
                // does not append a second copy of the lines. The %DISK_TO_ONLINE% placeholder is
                // filled per call through setEnv in onlineTarget.
                command.setTimeout(getTimeout());
                if (command.execute() != 0) return false;;

                command = new WindowsCommand(mConnection, "if", "not", "exist", VDI_OFFLINE_DISK, "echo",
                                "select", "disk", "%DISK_TO_OFFLINE%", ">>", VDI_OFFLINE_DISK,  "&&",
                                "echo", "offline", "disk", ">>", VDI_OFFLINE_DISK,  "&&", 
                                "echo", "exit", ">>", VDI_OFFLINE_DISK);
                command.setTimeout(getTimeout());
                if (command.execute() != 0) return false;;

                command = new WindowsCommand(mConnection, "if", "not", "exist", VDI_RW_DISK, "echo",
                                "select", "disk", "%DISK_TO_RW%", ">>", VDI_RW_DISK,  "&&",
                                "echo", "attributes", "disk", "clear", "readonly", ">>", VDI_RW_DISK,  "&&",
                                "echo", "exit", ">>", VDI_RW_DISK);
                command.setTimeout(getTimeout());
                if (command.execute() != 0) return false;;

                command = new WindowsCommand(mConnection, "if", "not", "exist", VDI_RESCAN_DISK, "echo",
                                "rescan", ">>", VDI_RESCAN_DISK,  "&&",
                                "echo", "exit", ">>", VDI_RESCAN_DISK);
                command.setTimeout(getTimeout());
                // Written last on purpose: its existence is the marker that the first check in
                // this method looks for.
                if (command.execute() != 0) return false;;

                available = true;
            } catch (ServiceException e) {
                // Leave available flag unset
            }
        }
        return available;
    }

    /**
     * Returns a Target with IQN, session, SCSI address, disk number and drive state filled in,
     * attaching the volume to the host first if iscsicli does not already report it. Throws if the
     * target or its LUN cannot be found after login and rescan.
     */
    public Target loadTarget(HVDesktop desktop) throws ServiceException {
        // Change the Initiator if host requires it
        checkInitiator(desktop);

        // Get the iSCSI target name and LUN from the storage server
        Volume volume = desktop.getVolume();

        // Refreshes the volume so the IQN, storage address and LUN read next come from the storage
        // server's current state.
        volume.update();
        String iqn   = volume.getIqn();
        String ip    = volume.getStorage().getIpOrDnsName();
        long   lun   = volume.getLun();
        Target target = findTarget(iqn, lun);

        // Null means no Target Name line in ReportTargetMappings matched this IQN, so the host has
        // no session to it yet.
        if (target == null) {
            // We have to attach the disk target to this host
            String ipAddr;

            try {
                // The storage may be given as a DNS name. It is resolved here because the address
                // is passed to both AddTarget and LoginTarget.
                ipAddr = InetAddress.getByName(ip).getHostAddress();
            } catch (UnknownHostException e) {
                throw new ServiceException("Error getting storage IP");
            }
            addTarget(iqn, ipAddr);
            // loginTarget only logs a failed exit code, so a failed login shows up as the second
            // findTarget below returning null.
            loginTarget(iqn, ipAddr);
            // Give the login time to complete
            try {
                // Fixed 3000 ms pause so the new session's mappings can appear in the next
                // ReportTargetMappings.
                Thread.sleep(LOGIN_PAUSE);
            } catch (InterruptedException ex) {
                // Carry on anyway
            }
            // If the target still cannot be found then there's a problem
            target = findTarget(iqn, lun);
            if (target == null) {
                throw new ServiceException("Error loading MSiSCSI target for desktop: " + desktop);
            }
        }
        // An OS LUN of -1 means the target was found but no line for this LUN followed it,
        // typically before Windows has picked up the new disk, so one diskpart rescan and one more
        // lookup are tried.
        if (target.getOSLun() == -1) {
            // Rescan for Windows disks
            int returnCode = rescanDisks();

            // A failed rescan is only logged. The following lookup decides whether loading fails.
            if (returnCode != 0) {
                mLogger.finest("Error rescanning disks: " + returnCode);
            }
            target = findTarget(iqn, lun);
            if (target == null || target.getOSLun() == -1) {
                throw new ServiceException("Error loading MSiSCSI target for desktop: " + desktop);
            }
        }
        // Resolves the disk number and drive letter, throwing if either cannot be found within the
        // retry count.
        loadDetails(target);

        // All done
        return target;
    }

    /**
     * Unshares the desktop's volume and removes the iSCSI target from the host when this was the
     * only volume the initiator sees through it. Does nothing if the desktop has no volume.
     */
    public void unloadTarget(HVDesktop desktop) throws ServiceException {
        Volume volume = desktop.getVolume();

        if (volume != null) {
            // Remove the target from this host unless there is another desktop accessing it
            String iqn = null;

            // The count is read before unshare, so a count of 1 means this desktop's volume is the
            // last one for this initiator on that target. The IQN is kept only in that case.
            if (volume.getTarget().getVolumeCount(getInitiator(desktop)) == 1) {
                iqn = volume.getIqn();
            }
            volume.unshare();
            if (iqn != null) {
                // removeTarget only logs a non-zero exit, so unloading does not fail if the host
                // refuses the removal.
                removeTarget(iqn);
            }
        }
    }

    /**
     * The first registered storage initiator of the host is preferred. With none, an Initiator is
     * built from the host's own IQN with the PERIPHERAL_DEVICE LUN type and bound to that host.
     */
    private Initiator getInitiator(HVDesktop desktop) throws ServiceException {
        if (mInitiator == null) {
            // We need an initiator
            Collection<PersistentStorageInitiator> initiators = desktop.getHost().getPersistentHost().getRegisteredStorageInitiators();

            if (initiators == null || initiators.isEmpty()) {
                // No registered initiator - use the host's initiator name
                mInitiator = new Initiator(PersistentStorageInitiator.LunType.PERIPHERAL_DEVICE, desktop.getHost().getInitiatorIqn());
                mInitiator.setHost(desktop.getHost());
            } else {
                // Use the first initiator name
                mInitiator = new Initiator(initiators.iterator().next());
            }
        }
        return mInitiator;
    }

    // Check whether the host MSiSCSI initiator name matches the required name
    private void checkInitiator(HVDesktop desktop) throws ServiceException {
        // A null desktop or host skips the whole check, including sharing the volume.
        if (desktop != null && desktop.getHost() != null) {
            Initiator initiator = getInitiator(desktop);

            if (! mNodeNameChecked) {
                String name = getNodeName();

                // The node name is rewritten when it is missing, not a valid IQN, or differs from
                // the chosen initiator's IQN, so storage sharing and the host's login identity
                // agree.
                if (name == null || ! Initiator.isValidIqn(name) || ! name.equals(initiator.getIqn())) {
                    // Reset the node name to the required value
                    setNodeName(initiator.getIqn());
                }
                // Marked checked even when no change was needed, and only after setNodeName
                // succeeded, since a failure throws before reaching here.
                mNodeNameChecked = true;
            }
            // Share the desktop volume if necessary
            desktop.getVolume().share(initiator);
        }
    }

    /**
     * Reads the initiator name from the registry through a WMI StdRegProv GetStringValue call. A
     * non-zero method result returns the initial string unchanged, and any exception becomes a
     * ServiceException.
     */
    private String getNodeName() throws ServiceException {
        String nodeName = "DEFAULT";

        try {
            Query query = new Query(mConnection, "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/", "StdRegProv");
            Invoke invoke = new Invoke(mConnection, query.getResource(), "GetStringValue");

            invoke.addMethodParam("sSubKeyName", INITIATOR_KEY_NAME);
            invoke.addMethodParam("sValueName", INITIATOR_VALUE_NAME);
            invoke.invoke();
            if (invoke.getResult() == 0) {
                nodeName = invoke.getOutput("sValue");
            }
        } catch (Exception ex) {
            mLogger.finest("Error reading DefaultInitiatorName registry key: " + ex.getMessage());
            throw new ServiceException("Error getting MSiSCSI initiator name");
        }
        return nodeName;
    }

    private void setNodeName(String nodeName) throws ServiceException {
        try{
            // iscsicli NodeName sets the host's initiator name to the given IQN.
            WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "NodeName", nodeName);

            command.setTimeout(getTimeout());
            int result = command.execute();

            if (result != 0) {
                mLogger.finest("Error running iscsicli NodeName: " + result);
                throw new ServiceException("Error setting MSiSCSI initiator name");
            }
        }
        catch (Throwable t){
                // Catching Throwable also catches the ServiceException thrown just above, so every
                // failure surfaces as the same message.
                mLogger.finest("Error running iscsicli NodeName: " + t.getMessage());
                throw new ServiceException("Error setting MSiSCSI initiator name");
        }
    }

    private void addTarget(String iqn, String ip) throws ServiceException {
        // Registers the target portal with iscsicli. The positional "*" arguments keep iscsicli's
        // defaults, and any non-zero exit aborts loadTarget.
        WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "AddTarget", iqn, "*", ip, "*" , "*", "T", "*", "*", "*", "*"
                                                                  ,"*", "*", "*", "*", "*", "0");

        command.setTimeout(getTimeout());
        int result = command.execute();

        if (result != 0) {
            throw new ServiceException("Error adding MSiSCSI target");
        }
    }

    private void loginTarget(String iqn, String ip) throws ServiceException {
        // Logs in to the target on the standard iSCSI port 3260, leaving the other positional
        // arguments at iscsicli defaults.
        WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "LoginTarget", iqn, "T", ip, "3260", "*", "*", "*", "*", "*",
                                                                                                                "*", "*", "*", "*", "*", "*", "*", "*", "0");
        command.setTimeout(getTimeout());
        int result = command.execute();

        if (result != 0) {
            mLogger.finest("Error logging into MSiSCSI target: " + result);
        }
    }

    /**
     * Reads msiscsi.timeout and clamps it to 10..3600, for example 5 becomes 10 and 7200 becomes
     * 3600. A missing or non-numeric property falls back to 30 because every Throwable is caught.
     */
    private int getTimeout() {
        int timeout;

        try {
            timeout = Integer.valueOf(new GlobalProperty("msiscsi.timeout").getValue());
            if (timeout < 10) {
                timeout = 10;
            } else if (timeout > 3600) {
                timeout = 3600;
            }
        } catch(Throwable t) {
            timeout = 30;
        }
        return timeout;
    }

    /**
     * Reads msiscsi.retries and clamps it to 1..10, defaulting to 5 on any error. This bounds the
     * online, offline and disk-detail loops.
     */
    private int getRetries() {
        int retries;

        try {
            retries = Integer.valueOf(new GlobalProperty("msiscsi.retries").getValue());
            if (retries < 1) {
                retries = 1;
            } else if (retries > 10) {
                retries = 10;
            }
        } catch(Throwable t) {
            retries = 5;
        }
        return retries;
    }

    /**
     * Reads msiscsi.retry.interval, clamped to 1..60 with 15 as the fallback on any error.
     */
    private int getRetryInterval() {
        int interval;

        try {
            interval = Integer.valueOf(new GlobalProperty("msiscsi.retry.interval").getValue());
            if (interval < 1) {
                interval = 1;
            } else if (interval > 60) {
                interval = 60;
            }
        } catch(Throwable t) {
            interval = 15;
        }
        return interval;
    }

    /**
     * Runs the read-write script against the target's disk number. Returns false on a non-zero
     * exit instead of throwing, so the caller decides how to react.
     */
    public boolean setWriteable(Target target) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "diskpart", "/s", VDI_RW_DISK);
        // The disk number must already be set by loadTarget. A value of -1 would be passed to
        // diskpart as is.
        command.setEnv("DISK_TO_RW", String.valueOf(target.getDiskNumber()));
        command.setTimeout(getTimeout());
        int result = command.execute();

        if (result != 0) {
            mLogger.finest("Error making disk[" + target.getDiskNumber() + "] writeable: " + String.valueOf(result));
            return false;
        }
        return true;
    }

    /**
     * Brings the disk online with diskpart, then checks that a drive was found for it. It throws
     * if either step still fails after getRetries attempts.
     */
    public Target onlineTarget(Target target) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "diskpart", "/s", VDI_ONLINE_DISK);
        command.setEnv("DISK_TO_ONLINE", String.valueOf(target.getDiskNumber()));
        command.setTimeout(DISKPART_TIMEOUT);

        // The same command object is run again on each attempt, with no pause between attempts.
        int attempts      = getRetries();
        boolean executed  = false;
        int count         = 0;
        
        while (!executed && count++ < attempts) {
            int result = command.execute();

            if (result == 0) {
                executed = true;
            } else {
                mLogger.finest("Error onlining disk[" + target.getDiskNumber() + "]: " + String.valueOf(result));
            }
        }
        if (! executed) {
            throw new ServiceException("Failed to online MSiSCSI target: " + target);            
        }
        // Now see if the online disk now has a drive path
        boolean diskDrive = false;
        count             = 0;
        
        // loadDriveDetails returns true even when no drive is found (it just marks the target
        // offline), so the loop also checks isOffline. For example, with 5 retries it queries at
        // most five times.
        while (    (! diskDrive || target.isOffline()) 
                &&   count++ < attempts) 
        {
            diskDrive = loadDriveDetails(target);
        }
        if ((! diskDrive || target.isOffline())) {
            throw new ServiceException("Failed to online MSiSCSI target: " + target);            
        }
        return target;
    }

    /**
     * Takes the disk offline through the offline script, retrying up to getRetries times. A
     * successful run marks the Target offline, which also clears its drive path.
     */
    public Target offlineTarget(Target target) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "diskpart", "/s", VDI_OFFLINE_DISK);
        command.setEnv("DISK_TO_OFFLINE", String.valueOf(target.getDiskNumber()));
        command.setTimeout(DISKPART_TIMEOUT);

        int attempts      = getRetries();
        boolean executed  = false;
        int count         = 0;

        while (! executed && count++ < attempts) {
            int result = command.execute();

            if (result == 0) {
                // Only a zero exit marks the target offline, so after a successful run the
                // isOffline check below passes.
                target.setIsOffline(true);
                executed = true;
            } else {
                mLogger.finest("Error offlining disk[" + target.getDiskNumber() + "]: " + String.valueOf(result));
            }
        }
        if (! executed || ! target.isOffline()) {
            throw new ServiceException("Failed to offline MSiSCSI target: " + target);            
        }
        return target;
    }

    /**
     * iscsicli RemoveTarget drops the target from the host. A non-zero exit is only logged.
     */
    private void removeTarget(String iqn) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "RemoveTarget", iqn);

        command.setTimeout(getTimeout());
        int result = command.execute();

        if (result != 0) {
            mLogger.finest("Error executing RemoveTarget for: " + iqn);
        }
    }

    /**
     * Logs out the session whose id findTarget captured from the "Session Id" line. A non-zero
     * exit is raised as a ServiceException.
     */
    private void logoutTarget(Target target) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "LogoutTarget", target.getSessionID());
        command.setTimeout(getTimeout());

        int result = command.execute();

        if (result != 0) {
            mLogger.finest("Error executing LogoutTarget for: " + target);
            throw new ServiceException("Error unloading iSCSI Disk");
        }
    }
    
    /**
     * Parses iscsicli ReportTargetMappings output line by line into a Target for the given IQN and
     * LUN, or returns null when no Target Name line matches the IQN.
     */
    private Target findTarget(String iqn, long lun) throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "iscsicli", "ReportTargetMappings");

        command.setTimeout(getTimeout());
        int result = command.execute();

        // A failed command is only logged. Whatever stdout it produced is still parsed, and an
        // empty output yields null.
        if (result != 0) {
            mLogger.finest("Error from iscsicli ReportTargetMappings: " + result);
        }
        Target target = new Target();
        boolean found = false;
        boolean foundTargetID = false;
        boolean foundScsiPort = false;
        // Storage LUN as printed in the report, for example lun 0 gives "0x0" and lun 2 gives
        // "0x200".
        String target_lun = "Target Lun: " + (lun == 0 ? "0x0" : String.format("0x%x00", lun)); // Target LUN line as reported by iscsicli
        // The negative lookahead stops a prefix match, so for lun 2 "Target Lun: 0x200" matches
        // but "Target Lun: 0x2000" does not.
        Pattern targetLunPattern = Pattern.compile(Pattern.quote(target_lun) + "(?![0-9a-fA-F])");

        // The order of the branches matters. Lines before the matching Target Name only update the
        // session id, so the last Session Id seen before the match is kept. After the match, the
        // SCSI port and target id are each taken once, a later Target Name ends the search, and
        // the matching LUN line ends it with the OS LUN set.
        for (String line : command.getStdout()) {
            // We are only interested in lines we understand and can parse
            if (! found && line.indexOf("Session Id") != -1) {
                target.setSessionID(getValue(line));
            } else if (! foundScsiPort && found && line.indexOf("Initiator Scsi Device") != -1) {
                // Taken only from the first such line after the match. Later ones belong to other
                // LUNs of the same target.
                foundScsiPort = true;
                try {
                    String scsiPort = getValue(line);
                    Matcher match   = mScsiDevicePattern.matcher(scsiPort);

                    // The first run of digits in the value becomes the SCSI port. A value with no
                    // digits leaves the port at -1.
                    if (match.find()) {
                        target.setScsiPort(Integer.valueOf(match.group()));                       
                    } else {
                        mLogger.finest("Invalid Scsi Device for MSiSCSI target: " + scsiPort);                       
                    }
                } catch (NumberFormatException ex) {
                    mLogger.finest("Invalid Scsi Device for MSiSCSI target: " + line);                    
                }
            } else if (! foundTargetID && found && line.indexOf("Initiator Target Id") != -1) {
                foundTargetID = true;
                try {
                    target.setTargetID(Integer.valueOf(getValue(line)));
                } catch (NumberFormatException ex) {
                    mLogger.finest("Invalid OS Target ID for MSiSCSI target: " + line);                    
                }
            } else if (! found && line.indexOf("Target Name") != -1) {
                // Exact string comparison, so the reported IQN must equal the volume's IQN
                // character for character, case included.
                if (iqn.equals(getValue(line))) {
                    target.setIQN(getValue(line));
                    found = true;
                }
            } else if (found && line.indexOf("Target Name") != -1) {
                // The next target's mappings begin here, so the matched target has no such LUN
                break;
            } else if (found && targetLunPattern.matcher(line).find()) {
                // The OS LUN is read from the text two characters past the last colon and decoded
                // with Integer.decode, so hex such as "0x1" gives 1 and plain decimal works too. A
                // parse failure is logged and the search continues.
                try {
                    target.setOSLun(Integer.decode(line.substring(line.lastIndexOf(":") + 2)));
                    break;
                } catch (NumberFormatException ex) {
                    mLogger.finest("Invalid OS Lun for MSiSCSI target: " + line);                    
                }
            }
        }
        if (found) {
            mLogger.finest(String.format("Found target [%s][%s][%s]",  target.getIQN(), target.getTargetID(), target.getOSLun()));
        }
        // A found target whose LUN line never appeared keeps OS LUN -1, which loadTarget treats as
        // a reason to rescan.
        return found ? target : null;
    }

    /**
     * Returns the text after the first colon, skipping the colon and the one character after it,
     * which is assumed to be a space.
     */
    private String getValue(String s) {
        return s.substring(s.indexOf(":") + 2);
    }

    /**
     * Fills in the disk number and then the drive state, each phase retried up to getRetries
     * times. It throws if the Target is not valid afterwards.
     */
    private void loadDetails(Target target) throws ServiceException {
        // Get disk drive details
        boolean sessionFound = false;
        int count            = 0;
        int attempts         = getRetries();

        // loadDiskNumber returns false when no disk matched, so only that case is retried. A query
        // error also counts as not found.
        while (! sessionFound &&  count++ < attempts) {
            sessionFound = loadDiskNumber(target);
        }
        if (! sessionFound || ! target.isValid()) {
            throw new ServiceException("Error getting disk information");            
        }
        // Get drive letter details
        boolean diskDrive = false;
        count             = 0;
        // This loop stops at the first query that runs without error, whether or not a drive was
        // found. isValid then accepts an offline disk with no drive path.
        while (! diskDrive && count++ < attempts) {
            diskDrive = loadDriveDetails(target);
        }
        if (! diskDrive || ! target.isValid()) {
            throw new ServiceException("Error getting disk information");            
        }
    }

    /**
     * Finds the Windows disk index for the target's SCSI address with a WQL query on
     * Win32_DiskDrive. If nothing comes back it rescans once and queries again. Returns true only
     * when an index was read.
     */
    private boolean loadDiskNumber(final Target target) throws ServiceException {
        // Reset first so a stale number from an earlier call cannot be mistaken for a match.
        target.setDiskNumber(-1);
        mLogger.finest("Getting disk number for: " + target);

        // Matches on SCSI target id, OS LUN and port, all parsed by findTarget. Any of them still
        // at -1 will match no disk.
        String queryString =                                                       // Query to search for disk
        String.format("Select Index From Win32_DiskDrive "             +           // Disk number
                      "Where ScsiTargetId='%d' And "                   +           // SCSI Target ID
                      "  ScsiLogicalUnit='%d' And "                    +           // SCSI LUN
                      "  ScsiPort='%d'",
                      target.getTargetID(), target.getOSLun(), target.getScsiPort());
        EnumerateQuery query       = new EnumerateQuery(mConnection,                  // Create query
                                         "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/",
                                         "*", "http://schemas.microsoft.com/wbem/wsman/1/WQL", queryString);
        query.setTimeout(DISKQUERY_TIMEOUT);
        query.setOptimized(true);

        // Result processor
        query.setResultProcessor( new Query.ResultProcessor() {
            // Any result node clears mNeedRescan, even one that is not Index, because receiving
            // any result means the disk exists.
            public void process(Node node) throws ServiceException {
                mNeedRescan = false;
                if ("Index".equals(node.getLocalName())) {
                    try {
                        int index = Integer.valueOf(node.getTextContent());
                        target.setDiskNumber(index);
                    } catch (NumberFormatException ex) {
                        // Leave disk number reset
                    }
                }
            }
        });
        // Search for disk drive
        try {
            // mNeedRescan is an instance field shared with the processor above, so this sequence
            // assumes one disk-number lookup at a time per instance.
            mNeedRescan = true;
            query.execute();
            if (mNeedRescan) {
                int returnCode = rescanDisks();

                if (returnCode == 0) {
                    query.execute();
                } else {
                    mLogger.finest("Error rescanning disks: " + returnCode);
                }
            }
        } catch (Exception e) {
            mLogger.finest("Error getting disk number for " + target + ": " + e.getMessage());
        }
        finally {
            // Cleared whether or not the query or rescan threw, so the next lookup starts from a
            // known state.
            mNeedRescan = false;
        }
        mLogger.finest("Got disk number for: " + target);
        // Valid if we got the disk number    
        return target.getDiskNumber() != -1;
    }

    /**
     * Returns diskpart's exit code instead of throwing, and callers only log a non-zero code.
     */
    private int rescanDisks() throws ServiceException {
        WindowsCommand command = new WindowsCommand(mConnection, "diskpart", "/s", "vdi-rescan-disk");

        // The script is named without a path, so the working directory of c:\ is what makes it
        // resolve to the file written during setup.
        command.setWorkingDirectory("c:\\");
        command.setTimeout(DISKPART_TIMEOUT);
        int returnCode = command.execute();

        return returnCode;
    }

    // Find the drive for the target's disk from Win32_LogicalDiskToPartition
    private boolean loadDriveDetails(Target target) throws ServiceException {
        mLogger.finest("Getting drive details for: " + target);
        // Enumerates every partition-to-logical-disk association on the host. DriveFinder filters
        // them down to this target's disk.
        EnumerateQuery query =
            new EnumerateQuery(mConnection, 
                               "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/", 
                               "*", 
                               "http://schemas.microsoft.com/wbem/wsman/1/WQL", 
                               "Select * from Win32_LogicalDiskToPartition");
        // The disk number must already be set. With -1 the finder looks for "Disk #-1," and will
        // find nothing.
        DriveFinder finder = new DriveFinder(target.getDiskNumber());

        query.setResultProcessor(finder);
        query.setTimeout(DISKQUERY_TIMEOUT);
        try {
            query.execute();
        } catch (Exception e) {
            mLogger.finest("Error getting drive details for " + target + ": " + e.getMessage());
            return false;
        }

        // Finding no drive marks the target offline, which clears any earlier drive path. Only a
        // query exception makes this method return false.
        if (finder.foundDrive()) {
            target.setDrivePath(finder.getDrive());
            target.setIsOffline(false);
        } else {
            target.setIsOffline(true);
        }
        mLogger.finest("Got drive details for: " + target);
        return true;
    }

    /**
     * Holds one iSCSI target's identity and local disk state. Fields start at -1 or null to mean
     * unknown, and only MSiSCSI can set them through its private setters.
     */
    static public class Target {
        private String mIQN;
        private String mSessionID;
        private int mTargetID = -1;
        private int mScsiPort = -1;
        private int mOSLun = -1;
        private int mDiskNumber = -1;
        private String mInitiatorName = "ROOT\\ISCSIPRT\\0000_0";
        private String mInitiatorAddress;
        private String mInitiatorPort = "3260";
        private String mDrivePath;
        /**
         * Starts offline, so a target with no drive lookup yet is treated as having no drive path.
         */
        private boolean mOffline = true;

        private Target() {
        }

        /**
         * Valid needs a disk number, plus either an offline state or a drive path. An online
         * target with no drive path is not valid.
         */
        public boolean isValid() {
            return (getDiskNumber() != -1 && (isOffline() || getDrivePath() != null));
        }

        private void setIQN(final String IQN) {
            mIQN = IQN;
        }

        public String getIQN() {
            return mIQN;
        }

        private void setSessionID(final String id) {
            mSessionID = id;
        }

        private String getSessionID() {
            return mSessionID;
        }

        private void setTargetID(final int targetID) {
            mTargetID = targetID;
        }

        public int getTargetID() {
            return mTargetID;
        }

        private void setScsiPort(final int scsiPort) {
            mScsiPort = scsiPort;
        }

        public int getScsiPort() {
            return mScsiPort;
        }

        private void setOSLun(final int OSLun) {
            mOSLun = OSLun;
        }

        public int getOSLun() {
            return mOSLun;
        }

        private void setDiskNumber(final int number) {
            mDiskNumber = number;
        }

        public int getDiskNumber() {
            return mDiskNumber;
        }

        private void setInitiatorName(final String name) {
            mInitiatorName = name;
        }

        private String getInitiatorName() {
            return mInitiatorName;
        }

        private void setInitiatorAddress(final String address) {
            mInitiatorAddress = address;
        }

        private String getInitiatorAddress() {
            return mInitiatorAddress;
        }

        private void setInitiatorPort(final String port) {
            mInitiatorPort = port;
        }

        private String getInitiatorPort() {
            return mInitiatorPort;
        }

        private void setDrivePath(final String path) {
            mDrivePath = path;
            // Normalises to a trailing backslash, for example "E:" becomes "E:\", so callers can
            // append file names directly.
            if (mDrivePath != null && ! mDrivePath.endsWith("\\")) {
                mDrivePath += "\\";
            }
        }

        public String getDrivePath() {
            return mDrivePath;
        }

        private void setIsOffline(final boolean tf) {
            mOffline = tf;
            // Going offline always drops the drive path. Going online keeps whatever path was
            // already set.
            if (mOffline) {
                mDrivePath = null;
            }
        }

        public boolean isOffline() {
            return mOffline;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();

            buf.append("[").append(getIQN()).append("]");
            buf.append("[").append(getDiskNumber()).append("]");
            // The drive path is shown only when online, since it is null when offline.
            if (! isOffline()) {
                buf.append("[").append(getDrivePath()).append("]");
            }
            buf.append("[").append(getSessionID()).append("]");
            return buf.toString();
        }
    }

    
    /**
     * Resolves the three prefixes used in the XPath constants to their WMI, WS-Addressing and
     * WS-Management namespaces. Any other prefix resolves to null, and the reverse lookups are not
     * supported.
     */
    private class DiskNamespaceContext implements NamespaceContext{
        public String getNamespaceURI(String prefix) {
            if (prefix.equals("p")) {
                return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/Win32_LogicalDiskToPartition";
            }
            if (prefix.equals("a")) {
                return "http://schemas.xmlsoap.org/ws/2004/08/addressing";
            }
            if (prefix.equals("w")) {
                return "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
            }
            return null;
        }

        public String getPrefix(String namespaceURI) {
            return null;
        }

        public Iterator getPrefixes(String namespaceURI) {
            return null;
        }      
    }

    // Processor to find disk and partition for a drive
    private class DriveFinder implements Query.ResultProcessor {
        /**
         * Collects the drive for one disk as WMI results arrive. mExpected is the prefix a
         * partition's DeviceID must start with.
         */
        private String mDrive   = null;
        private String mExpected = null;

        // Find partitions for this disk
        public DriveFinder(int disk) {
            // The trailing comma keeps disk 3 ("Disk #3,") from also matching disk 30's partitions
            // ("Disk #30,").
            mExpected = String.format("Disk #%s,", disk);
        }

        public boolean foundDrive() {
            return mDrive != null;
        }

        public String getDrive() {
            return mDrive;
        }

        /**
         * Called once per Win32_LogicalDiskToPartition result, which must arrive as a Document.
         * The drive it reports is the logical disk that holds a Windows folder.
         */
        public void process(Node node) throws ServiceException {
            Document document = (Document)node;

            try {
                // Partitions of other disks, and results without an antecedent DeviceID, are
                // skipped.
                String antecedent = mAntecedentExpression.evaluate(document);

                // Only interested in our partition
                if (antecedent == null || antecedent.equals("") || ! antecedent.startsWith(mExpected)) {
                    return;
                }
                String dependent = mDependentExpression.evaluate(document);

                if (dependent == null || dependent.equals("")) {
                    return;
                }
                // This might point to the drive we are after 
                String winDrive = dependent + "\\Windows";

                try {
                    // Probes the host for a Windows folder on that drive. A failed probe only
                    // rules out this drive.
                    WindowsCommand command = new WindowsCommand(mConnection, "if", "exist", winDrive, "echo", winDrive);

                    if (command.execute() == 0) {
                        Iterator<String> lines = command.getStdout().iterator();

                        while(lines.hasNext()) {
                            String line = lines.next();

                            if (line.contains(winDrive)) {
                                // Each later match overwrites the earlier one, so if several
                                // partitions of the disk have a Windows folder, the last one
                                // processed wins.
                                mDrive = dependent;
                            }
                        }
                    }
                } catch (ServiceException e) {
                    // Disk is not the drive we're looking for
                }
            } catch (Exception e) {
                // XPath or other errors are rethrown as a ServiceException carrying only the
                // message, which makes loadDriveDetails return false.
                throw new ServiceException(e.getMessage());
            }
        }
    }
}
