/*
 * Provisions desktops on storage volumes and picks the hosts that run them. New desktops get a
 * volume from the storage balancer, named by a random UUID, and start with no host. Imports either
 * let a host copy an existing VM or parse an XML config and copy only the allocated blocks of a
 * VDI image into the volume. Clones copy snapshot 1 of the source volume, may be sysprepped, and
 * get the pool's power state. Host selection ranks enabled hosts by memory usage and reserves
 * memory by committing a select timestamp and shadow memory figures in the host's optionals, so
 * concurrent selections see each other.
 */
package com.sun.vda.service.vbox;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Startable.PowerState;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageBalancer;
import com.sun.vda.service.storage.Volume;
import com.sun.vda.service.vbox.VBHost.CpuManufacturer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a set of Virtual Box hosts.
 */
public class VBDesktopProvider extends MultiHostDesktopProviderBaseImpl {
    private Logger mLogger = Logger.getLogger(VBDesktopProvider.class.getName());
    private static final int ONE_MB = 1048576; // 2^(4*5)
    /**
     * Memory headroom a host must keep beyond the desktop's needs. The fast and slow schemes both
     * require free memory greater than desktopSize * VM_OVERHEAD + HOST_OVERHEAD. For a 2048 MB
     * desktop that is 2457.6 + 512 = 2969.6 MB, with both sides measured in bytes.
     */
    public static final long HOST_OVERHEAD = 512 * ONE_MB;
    /**
     * Factor applied to the desktop size both when testing a host's free memory and when lowering
     * the host's shadow free memory after selection.
     */
    public static final double VM_OVERHEAD = 1.2;

    // VDI image format specific constants.
    private static final int DISK_SIZE_POS = 368;
    /**
     * Offset of the 4-byte block size read by getInt. It lies 8 bytes past DISK_SIZE_POS, which
     * fits the 8-byte disk size that getLong reads there.
     */
    private static final int BLOCK_SIZE_POS = 376;
    private static final int BLOCK_ALLOCATED_COUNT_POS = 388;
    private static final int UUID_POS = 392;
    /**
     * Each index map entry is a 4-byte little-endian int. It gives the block's position in the
     * image's data area, or INDEX_MAP_BLOCK_UNUSED.
     */
    private static final int INDEX_MAP_ENTRY_LEN = 4;
    private static final int HEADER_SIZE = 512;
    /**
     * The index map is padded to whole 512-byte blocks, so the data area starts at HEADER_SIZE +
     * ceil(entries * 4 / 512) * 512.
     */
    private static final int INDEX_MAP_BLOCK_SIZE = 512;
    /**
     * Marks a disk block that has no data in the image. importImage copies nothing for it, so that
     * range of the volume is left as created.
     */
    private static final int INDEX_MAP_BLOCK_UNUSED = -1;

    // If the host is unchanged for this amount of time, consider it not busy any more
    private static final int HOST_CONSIDERED_IDLE_PERIOD = 10000; // milliseconds

    // Optionals in host
    private static final String SELECT_TIMESTAMP = "selectTimestamp";
    /**
     * Written to the host's optionals when the host is selected. selectHost uses these values
     * instead of live metrics until the select timestamp is HOST_CONSIDERED_IDLE_PERIOD old.
     */
    private static final String SHADOW_MB_TOTAL = "shadowMemTotal";
    private static final String SHADOW_MB_FREE = "shadowMemFree";

    /**
     * Shared by all instances; it adds up to 1999 ms of random jitter to the slow scheme's waits.
     */
    private static final Random RANDOM = new Random();

    /**
     * Chooses the storage for new volumes and finds the storage that holds a clone source's
     * volume.
     */
    private StorageBalancer mStorageBalancer = new StorageBalancer(this);

    /**
     * Constructor.
     */
    public VBDesktopProvider() {
        // Wraps a fresh, not yet persisted record.
        this(new PersistentVBDesktopProvider());
    }

    public VBDesktopProvider(String id) throws ServiceException {
        // Loads the persisted provider record by id; lookup failures surface as the
        // ServiceException from getFromDB.
        this(PersistentVBDesktopProvider.getFromDB(id));
    }

    /**
     * Constructor.
     * @param dp an <code>PersistentVBDesktopProvider</code>.
     */
    public VBDesktopProvider(PersistentVBDesktopProvider dp) {
        super(dp);
    }

    /**
     * Creates one volume and one host-less, available desktop for each parameter table. A null
     * list returns null and an empty list returns an empty list. Each table must hold diskSize,
     * name and memorySize. The two sizes are parsed from toString(), so either a String or a
     * Number works.
     */
    @Override
    public LinkedList<Desktop> createDesktops(LinkedList<Hashtable<String, Object>> params, Collection<Object> storages) throws ServiceException {
        if (params == null) {
            return null;
        }

        Iterator it;

        // An empty storage collection counts the same as null, so all storages are candidates. The
        // same iterator is handed to the balancer for every entry of the batch.
        if ((storages != null) && (storages.size() != 0)) {
            it = storages.iterator();
        } else {
            it = getAllStorages();
        }

        LinkedList<Desktop> desktopList = new LinkedList<Desktop>();

        for (Hashtable<String, Object> param : params) {
            VBDesktop desktop = null;
            Volume volume = null;
            long diskSize = Long.parseLong(param.get("diskSize").toString());
            Storage storage = mStorageBalancer.selectStorage(diskSize, it);

            // The UUID serves as both the volume name and the desktop id, which ties the two
            // together.
            UUID uuid = UUID.randomUUID();

            try {
                volume = storage.createVolume(uuid.toString(), diskSize);
                // desktop is still null here, so only the new volume is recorded for the current
                // job.
                setDesktopInfoForCurrentJob(volume, desktop);

                desktop = new VBDesktop(uuid,
                        (String) param.get("name"),
                        volume,
                        (VBHost) null,
                        Long.parseLong(param.get("memorySize").toString()));

                desktop.setDesktopProvider(this);
                desktop.setExtraConfig(param);
                // No host is assigned yet. A host is chosen only when the desktop is started or
                // sysprepped.
                desktop.setState(PersistentVM.State.available);

                desktopList.add(desktop);

                mLogger.fine("Created desktop on " + storage.getIpOrDnsName() +
                        " with volume " + volume.getName() + " at IQN " +
                        volume.getIqn() + " of size " + diskSize);
            } catch (ServiceException sex) {
                // volume stays null if createVolume itself threw, and then there is nothing to
                // delete. The exception ends the whole batch, so the caller gets no list back.
                mLogger.finest("Exception creating desktop: " + sex.getMessage());
                if (volume != null) {
                    volume.delete(true);
                }
                throw sex;
            }
        }

        return desktopList;
    }

    @Override
    public Desktop importDesktop(Pool pool, Hashtable<String, Object> params) throws ServiceException {
        // The name from the config or host is made unique within the pool before the pool is set.
        Desktop desktop = newDesktopInstance(params);
        desktop.setName(pool.getUniqueDesktopName(desktop.getName()));
        desktop.setPool(pool);
        return desktop;
    }

    @Override
    public Desktop newDesktopInstance(Hashtable<String, Object> params) throws ServiceException {
        if (isUnmanagedImport(params)) {
            return newDesktopFromUnmanaged(params);
        } else {
            return newDesktopFromImage(params);
        }
    }

    /**
     * Any table lacking either xmlConfigurationPath or vdiImagePath takes the unmanaged path. For
     * example, a table that has only xmlConfigurationPath is treated as an unmanaged import.
     */
    private boolean isUnmanagedImport(Hashtable<String, Object> params) {
        return !params.containsKey("xmlConfigurationPath") ||
                !params.containsKey("vdiImagePath");
    }

    /**
     * Imports a VM that already exists on a host. A volume is created from the properties the host
     * reports, the host copies the VM into it, and snapshot 1 is taken, which is the snapshot
     * clones are later made from.
     */
    private Desktop newDesktopFromUnmanaged(Hashtable<String, Object> params) throws ServiceException {
        String hostID = (String) params.get("desktopHostId");
        if (hostID == null) {
            throw new ServiceException("Host ID must be specified to import unmanaged desktop.");
        }

        VBHost host = (VBHost) CoreFactory.newHost(hostID);
        String vmToImport = (String) params.get("externalId");

        if (host == null) {
            throw new ServiceException("The host specified no longer exists: " + hostID);
        }

        // Only Boolean.TRUE counts; an absent or null value means the source is kept.
        boolean tempImage = Boolean.TRUE.equals(params.get("temporaryImage"));

        VBDesktop desktop = (VBDesktop) createDesktop(host.getUnmanagedDesktopProperties(params), null);

        try {
            // Storage usage is flagged around the copy, and the finally block clears it whether
            // the copy succeeds, fails or is interrupted.
            commitStorageUsage(desktop.getVolume().getStorage(), true);
            host.importUnmanagedDesktop(vmToImport, desktop, tempImage);
            desktop.getVolume().createSnapshot(1);
        } catch (InterruptedException e) {
            // An interrupted job deletes the half-filled volume and is reported as a
            // ServiceException with the "_interrupt_" key, not as InterruptedException.
            desktop.getVolume().delete(true);
            throw new ServiceException("_interrupt_");
        } catch (ServiceException e) {
            desktop.getVolume().delete(true);
            throw e;
        } finally {
            commitStorageUsage(desktop.getVolume().getStorage(), false);
        }

        return desktop;
    }

    private Desktop newDesktopFromImage(Hashtable<String, Object> params) throws ServiceException {
        // The NFS server and path are joined into a local path, and a trailing slash is forced
        // because importFilePath builds file paths by plain concatenation.
        String database = constructFullPath((String) params.get("importDesktopHost"), (String) params.get("importDesktopPath"));
        database = database.endsWith("/") ? database : database + "/";

        // Both file names are checked so that they resolve inside the import folder before
        // anything is opened.
        String xmlParamFile = importFilePath(database, (String) params.get("xmlConfigurationPath"));
        String vdiParamFile = importFilePath(database, (String) params.get("vdiImagePath"));
        Boolean tempImage = (Boolean) params.get("temporaryImage");

        Hashtable<String, Object> property = parseConfig(xmlParamFile);


        if (!checkVdiFile(vdiParamFile)) {
            throw new ServiceException("error_vbprovider_parse_vdi", new Object[]{vdiParamFile});
        }

        // The disk size always comes from the VDI header, replacing anything the XML config might
        // say, so the volume matches the image.
        property.put("diskSize", getDiskSize(vdiParamFile));

        // A null storage collection lets the balancer choose among all storages.
        Desktop desktop = createDesktop(property, null);
        Volume volume = ((VBDesktop) desktop).getVolume();

        try {
            // Storage usage is flagged around the copy; the finally block clears it on every
            // outcome.
            commitStorageUsage(volume.getStorage(), true);
            // import the vdi image
            importImage(vdiParamFile, volume);

            ((VBDesktop) desktop).setDiskId(getDiskId(vdiParamFile));
        } catch (InterruptedException e) {
            // clean up the volume if the job is killed
            volume.delete(true);
            throw new ServiceException("_interrupt_");
        } catch (ServiceException e) {
            // clean up the volume if something goes wrong
            volume.delete(true);
            throw e;
        } finally {
            commitStorageUsage(volume.getStorage(), false);
        }

        // if the original vdi and xml files are not needed,
        // they need to be removed
        if (Boolean.TRUE.equals(tempImage)) {
            // Deletion happens only after a successful import, and the boolean results of delete
            // are ignored.
            File xmlFile = new File(xmlParamFile);
            File vdiFile = new File(vdiParamFile);
            xmlFile.delete();
            vdiFile.delete();
        }

        return desktop;
    }

    /**
     * Both the folder and the combined path are canonicalized, and the target must start with the
     * folder plus a separator. So "../x.vdi" or a link pointing out of the folder is rejected, and
     * so is an empty name that resolves to the folder itself. The returned path is the plain
     * concatenation, not the canonical form.
     */
    private String importFilePath(String folder, String name) throws ServiceException {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.startsWith(prefix)) {
                throw new ServiceException("error_desktop_importGeneral", new Object[]{}, null);
            }
        } catch (IOException e) {
            throw new ServiceException("error_desktop_importGeneral", new Object[]{}, e);
        }
        return folder + name;
    }

    @Override
    public Desktop cloneDesktop(Pool pool, String desktopName) throws ServiceException, InterruptedException {
        // Clones from the pool's configured clone template.
        return cloneDesktop(pool, desktopName, pool.getCloneTemplate());
    }

    /**
     * Creates a clone by cloning snapshot 1 of the source volume. It commits the desktop in
     * system_use, optionally syspreps it on a selected host, takes a fresh snapshot 1, applies the
     * pool's power state, and finally marks the desktop available. A failure at any step after the
     * volume exists triggers cleanup and rethrows.
     */
    @Override
    public Desktop cloneDesktop(Pool pool, String desktopName, com.sun.vda.service.core.Cloneable cloneable) throws ServiceException, InterruptedException {
        Storage storage = cloneable.getVolume().getStorage();

        // A disabled storage is rejected before any volume or record is created, so nothing needs
        // cleanup.
        if (!storage.isEnabled()) {
            throw new ServiceException("error_storage_disabled", new Object[]{storage.getIpOrDnsName()});
        }

        VBHost host = null;
        String sysprepPackage = pool.getCustomSpec();
        update();

        Volume cloneVolume = null;
        VBDesktop cloneDesktop = null;

        UUID uuid = UUID.randomUUID();
        String cloneVolumeName = uuid.toString();

        // The source volume is fetched again by name from the storage the balancer reports, and
        // its snapshot 1 is the clone source.
        Storage sourceStorage = mStorageBalancer.findStorage(cloneable);

        try {
            cloneVolume = sourceStorage.getVolume(cloneable.getVolume().getName()).
                    getSnapshot(1).createClone(cloneVolumeName);

            // cloneDesktop is still null here, so only the volume is recorded for the job.
            setDesktopInfoForCurrentJob(cloneVolume, cloneDesktop);
            // Cancellation checks sit between the expensive steps. A cancelled job throws
            // InterruptedException into the handler below, which removes what was created so far.
            JobMgr.getInstance().interruptIfJobCancelled();

            // Video memory is added only for host selection; the desktop itself is built with the
            // plain memory size.
            long additionalMemorySize = cloneable.getMemorySize() + cloneable.getVideoMemorySize();

            cloneDesktop = new VBDesktop(uuid, desktopName, cloneVolume, host, cloneable.getMemorySize());
            cloneDesktop.setExtraConfig(cloneable.getExtraConfig());
            cloneDesktop.setDesktopProvider(this);
            cloneDesktop.setVBTemplate(cloneable);
            cloneDesktop.setVolume(cloneVolume);

            String domainName = getDomainName(sysprepPackage);
            String calculatedGuestName = desktopName;

            // the guest name is fully qualified when the sysprep package names a domain
            if (domainName != null) {
                calculatedGuestName += "." + domainName;
            }

            // The clone is persisted in system_use so it is not handed out before sysprep and
            // power setup finish. The persist is retried through PersistenceManager.retry.
            PersistenceManager.retry(new CommitClone(cloneDesktop, pool, PersistentVM.State.system_use,
                    calculatedGuestName), "Failed to commit new clone!");

            cloneDesktop.update();

            setDesktopInfoForCurrentJob(null, cloneDesktop);
            JobMgr.getInstance().interruptIfJobCancelled();

            // sysprep the VM
            if (pool.getApplySysprepState() && sysprepPackage != null && sysprepPackage.length() > 0) {
                host = selectHost(additionalMemorySize, null);
                host.sysprep(cloneDesktop, pool, sysprepPackage);
            }

            // The snapshot is taken after sysprep, so snapshot 1 of a clone holds the prepared
            // disk.
            cloneVolume.createSnapshot(1);

            setClonePowerState(cloneDesktop, pool, additionalMemorySize);
            cloneDesktop.commitState(PersistentVM.State.available);

            mLogger.log(Level.FINE, "Cloned desktop " + pool.getName() + ":" + cloneDesktop.getName() + " (" + cloneDesktop.getExternalId() + ").");
        } catch (InterruptedException e) {
            mLogger.finest("Clone job interrupted for desktop " + desktopName);
            // cloneDesktop or cloneVolume may still be null, depending on which step failed; both
            // are passed as they stand.
            cleanupFailedClone(cloneDesktop, cloneVolume);
            throw e;
        } catch (ServiceException e) {
            mLogger.finest("Exception creating clone: " + e.getMessage());
            cleanupFailedClone(cloneDesktop, cloneVolume);
            throw e;
        }

        return cloneDesktop;
    }

    // set the power state of the clone desktop to the desktop power state of this pool
    private void setClonePowerState(VBDesktop desktop, Pool pool, long mem) throws ServiceException {
        PersistentPool.DesktopPowerState powerState = pool.getDesktopPowerState();

        // the powerState is not set, means nothing to do
        if (powerState == null) {
            return;
        }

        // start the desktop if either running or suspended is chosen
        if (powerState.equals(PersistentPool.DesktopPowerState.running) ||
                powerState.equals(PersistentPool.DesktopPowerState.suspended)) {
            desktop.start();
        }

        // suspend the desktop if suspended is chosen
        if (powerState.equals(PersistentPool.DesktopPowerState.suspended)) {
            // refresh the desktop for the latest host info
            desktop = (VBDesktop) desktop.update();
            desktop.waitForGuestIp();
            desktop.suspend();
        }
    }


    /**
     * get the xml files from the import directory.
     * @return Collection of import files. The collection can be empty.
     */
    public Collection<File> getXmlFiles(String nfsServer, String path) throws ServiceException {
        return getImportFiles(nfsServer, path, new XmlFilter());
    }

    public Collection<File> getVdiFiles(String nfsServer, String path) throws ServiceException {
        return getImportFiles(nfsServer, path, new VdiFilter());
    }

    /**
     * Validates the NFS path, lists the files that match the filter and returns them in a TreeSet,
     * ordered by File's natural path order.
     */
    private Collection<File> getImportFiles(String nfsServer, String path, FileFilter filter) throws ServiceException {
        validateNFSPath(nfsServer, path);

        File theFile = new File(constructFullPath(nfsServer, path));

        File[] imagelist = theFile.listFiles(filter);
        Collection<File> filtered = new TreeSet<File>();

        for (int i = 0; i < imagelist.length; i++) {
            filtered.add(imagelist[i]);
        }
        return filtered;
    }

    @Override
    public Collection<Template> getTemplates() throws ServiceException {
        // Passes the query name as it stands to the base class's template lookup.
        return getTemplates("getAllVBoxTemplates");
    }

    /**
     * Maps each desktop's external id to a power state. A desktop without a host gets suspended or
     * poweredOff, based on its persisted suspended flag. Otherwise each host is asked once and the
     * answer is cached by host id. A host that throws is remembered in hostsToSkip, so its
     * remaining desktops get unknown without another call. With three desktops on a failing host,
     * the host is contacted once and all three map to unknown.
     */
    @Override
    public Map<String, PowerState> getPowerStates(Collection<? extends Startable> desktops) throws ServiceException {

        Map<String, PowerState> powerStateMap = new HashMap<String, PowerState>();

        // Cache the desktop states by host, so that each host is asked only once
        // and a host that failed once is skipped for the remaining desktops.
        Hashtable<String, Hashtable<String, PowerState>> hostToStatusListTable =
                new Hashtable<String, Hashtable<String, PowerState>>();

        Hashtable<String, Boolean> hostsToSkip = new Hashtable<String, Boolean>();

        for (Startable startable : desktops) {
            VBDesktop desktop = (VBDesktop) startable.getDelegate();
            VBHost host = desktop.getHost();
            String id = startable.getExternalId();

            if (host == null) {
                if (startable.isSuspended()) {
                    powerStateMap.put(id, PowerState.suspended);
                } else {
                    powerStateMap.put(id, PowerState.poweredOff);
                }
                continue;
            }

            Hashtable<String, PowerState> statusListTable = hostToStatusListTable.get(host.getId());

            if (statusListTable == null) {
                try {
                    if (hostsToSkip.get(host.getId()) == null) {
                        statusListTable = host.getDesktopStates();
                        hostToStatusListTable.put(host.getId(), statusListTable);
                    } else {
                        powerStateMap.put(id, PowerState.unknown);
                    }
                } catch (ServiceException sex) {
                    // Only the presence of the key is checked; the value is irrelevant.
                    hostsToSkip.put(host.getId(), new Boolean(true));
                    powerStateMap.put(id, PowerState.unknown);
                    mLogger.warning(sex.getLocalizedMessage());
                }
            }

            if (statusListTable != null) {
                // Desktops the host does not report are suspended or powered off.
                PowerState state = statusListTable.get(id);
                if (state != null) {
                    powerStateMap.put(id, state);
                } else if (startable.isSuspended()) {
                    powerStateMap.put(id, PowerState.suspended);
                } else {
                    powerStateMap.put(id, PowerState.poweredOff);
                }
            }
        }

        return powerStateMap;
    }

    /**
     * Wraps a single parameter table in a one-element batch and returns the only desktop, or null
     * when createDesktops returns none.
     */
    public Desktop createDesktop(Hashtable<String, Object> param, Collection<Object> storages) throws ServiceException {
        LinkedList<Hashtable<String, Object>> params = new LinkedList<Hashtable<String, Object>>();
        params.add(param);

        LinkedList<Desktop> desktops = createDesktops(params, storages);
        if (desktops != null && desktops.size() > 0) {
            return desktops.getFirst();
        }
        return null;
    }

    public Collection<VBHost> getCompatibleHosts(VBHost host) throws ServiceException {
        Collection<VBHost> compatibleHosts = new LinkedList<VBHost>();
        // An empty subnet list is passed, so subnets do not narrow the result here. The given host
        // is then removed by comparing ids.
        Collection<VBHost> Hosts = getCompatibleHosts(host.getCpuManufacturer(), host.getVBoxVersion(), new LinkedList<String>());
        for (VBHost tmp : Hosts) {
            if (host.getId().equals(tmp.getId())) {
                continue;
            }
            compatibleHosts.add(tmp);
        }
        return compatibleHosts;

    }

    public Collection<VBHost> getCompatibleHosts(CpuManufacturer cpuType,
            String vboxVersion, Collection<String> ips) throws ServiceException {
        mLogger.fine("Finding compatible hosts for " + cpuType + " CPUs and " +
                "VirtualBox version " + vboxVersion + " and subnets " +
                ips.toString());

        LinkedList<VBHost> compatibleHosts = new LinkedList<VBHost>();

        Iterator it = getHosts();
        while (it.hasNext()) {
            VBHost host = (VBHost) it.next();

            // With both cpuType and vboxVersion null, every host passes the compatibility test.
            // The subnet filter from hasSubnets still applies in every case.
            if ((cpuType == null && vboxVersion == null) ||
                    host.isCompatibleHost(cpuType, vboxVersion)) {
                if (host.hasSubnets(ips)) {
                    compatibleHosts.add(host);
                }
            } else {
                mLogger.warning("Dropping incompatible host '" + host.getIpOrDnsName() + "'");
            }
        }
        return compatibleHosts;
    }

    /**
     * Collects unmanaged VMs from every host. A host that fails is logged and skipped, so the
     * result can be partial but the call still succeeds.
     */
    public LinkedList<Hashtable<String, Object>> getUnmanagedDesktops() throws ServiceException {
        LinkedList<Hashtable<String, Object>> unmanagedDesktops = new LinkedList<Hashtable<String, Object>>();

        Iterator<Host> it = getHosts();
        while (it.hasNext()) {
            VBHost host = (VBHost) it.next();
            try {
                unmanagedDesktops.addAll(host.getUnmanagedDesktops());
            } catch (ServiceException e) {
                mLogger.warning("Failed to get unmanaged desktops from host " + host.getIpOrDnsName());
            }
        }

        return unmanagedDesktops;
    }

    public void checkHostIsUniqueAndAccessible(VBHost host) throws ServiceException {
        LinkedList<String> hostIPs = new LinkedList<String>();

        Iterator<Host> it = getHosts();
        while (it.hasNext()) {
            hostIPs.add(it.next().getIpOrDnsName());
        }

        // Uniqueness is checked before the host is contacted, so a duplicate address fails without
        // any connection attempt.
        validateUniqueness(host.getIpOrDnsName(), hostIPs);

        host.checkIsHostAccessible();
    }

    /**
     * Returns an enabled host with enough free memory for desktopSize, or throws. Hosts that fail
     * to connect are kept as bad hosts. The rest are ranked by memory usage for the fast scheme.
     * If that finds nothing, the slow scheme retries host by host for up to about a minute.
     */
    public VBHost selectHost(long desktopSize, Iterator hosts) throws ServiceException {
        // collect the enabled hosts; hosts that turn out to be down are kept as 'bad' hosts
        LinkedList<VBHost> enabledHosts = new LinkedList<VBHost>();
        Set<VBHost> badHosts = new HashSet<VBHost>();

        // A null or already exhausted iterator falls back to all hosts of this provider.
        if (hosts == null || !hosts.hasNext()) {
            hosts = getHosts();
        }

        while (hosts.hasNext()) {
            Object tmp = hosts.next();
            // Entries that are not VBHost instances and disabled hosts are left out.
            if ((tmp instanceof VBHost) && ((VBHost) tmp).getEnabled()) {
                enabledHosts.add((VBHost) tmp);
            }
        }

        VBHost result = null;
        long now = System.currentTimeMillis();

        // choose available hosts and sort them by memory usage
        // if host is down, add to 'bad' hosts and don't use it for the load balance
        TreeMap<Stats, VBHost> sortedHosts = new TreeMap<Stats, VBHost>(new LoadBalanceComparator());

        // only enabled hosts are considered for a desktop
        for (VBHost host : enabledHosts) {
            try {
                // A failed connection or refresh puts the host in badHosts; the slow scheme also
                // skips hosts in that set.
                host.getConnection();
                host.update();

                // A host never selected has timestamp 0, so it always counts as idle and its live
                // metrics are used.
                Long ts = new Long(0);
                if (host.getOptionals().containsKey(SELECT_TIMESTAMP)) {
                    ts = (Long) host.getOptionals().get(SELECT_TIMESTAMP);
                }

                // If the host is unchanged for this amount of time, consider it not busy any more
                // Otherwise the shadow memory values stored in the host optionals are used instead of its metrics
                if (ts + HOST_CONSIDERED_IDLE_PERIOD < now) {
                    Stats s = getHostStats(host);
                    sortedHosts.put(s, host);
                } else {
                    Stats s = new Stats();
                    s.nMBTotal = (Double) host.getOptionals().get(SHADOW_MB_TOTAL);
                    s.nMBFree = (Double) host.getOptionals().get(SHADOW_MB_FREE);
                    // Usage is a percentage; for example, a total of 8192 and free of 2048 give
                    // 100 * 6144 / 8192 = 75.
                    s.nMBUsage = 100 * (s.nMBTotal - s.nMBFree) / s.nMBTotal;
                    mLogger.finest("Host: " + host.getIpOrDnsName() + " MB total:" + s.nMBTotal + " free:" + s.nMBFree + " use%:" + s.nMBUsage);
                    sortedHosts.put(s, host);

                }


            } catch (ServiceException se) {
                mLogger.warning("The host " + host.getIpOrDnsName() + " is down, skipping. " + se.getMessage());
                badHosts.add(host);
            }
        }

        result = findHostFastScheme(sortedHosts, desktopSize);
        // Fall back to checking the hosts one by one, waiting while all of them are busy.
        if (result == null) {
            result = findHostSlowScheme(enabledHosts, badHosts, desktopSize);
        }

        if (result == null) {
            throw new ServiceException("error_vbprovider_no_suitable_hosts", new Object[]{getName()}, null);
        }

        mLogger.finest(result.getIpOrDnsName() + " selected");
        return result;
    }

    /**
     * Walks hosts in ascending usage order and takes the first with enough free memory. It
     * reserves the memory by committing a new timestamp and shadow figures to the host. If the
     * commit fails, the host is reloaded and re-ranked by its stored shadow figures, and the walk
     * starts over. It returns null once a full walk finds no host with enough memory.
     */
    private VBHost findHostFastScheme(TreeMap<Stats, VBHost> sortedHosts, long desktopSize) {
        VBHost result = null;

        boolean atLeastOneSelected = false;
        do {
            // Select host. (doesn't matter who wins.)
            atLeastOneSelected = false;

            for (Iterator iter = sortedHosts.keySet().iterator(); iter.hasNext();) {
                Stats stats = (Stats) iter.next();

                VBHost host = sortedHosts.get(stats);

                // For example, with desktopSize 2048 MB, a host with 4096 MB free qualifies
                // because 4096 > 2969.6. The host's shadow free memory becomes 4096 - 2457.6 =
                // 1638.4 MB; the host overhead is not subtracted from it.
                if (stats.nMBFree > (desktopSize * VM_OVERHEAD + HOST_OVERHEAD)) {
                    // Update Memory Usage and Select Timestamp
                    atLeastOneSelected = true;
                    Hashtable ht = host.getOptionals();
                    ht.put(SELECT_TIMESTAMP, new Long(System.currentTimeMillis()));
                    ht.put(SHADOW_MB_FREE, stats.nMBFree - desktopSize * VM_OVERHEAD);
                    ht.put(SHADOW_MB_TOTAL, stats.nMBTotal);
                    host.setOptionals(ht);

                    try {
                        mLogger.finest("fast scheme: selected " +
                                host.getIpOrDnsName() + ". MB free now: " +
                                (stats.nMBFree - desktopSize * VM_OVERHEAD) / ONE_MB);
                        // The commit is the point of contention between concurrent selections; any
                        // exception from it is treated as a collision.
                        host.commit();
                        host.update();
                        result = host;
                    } catch (Exception e) {
                        mLogger.finest("fast scheme: collision");
                        host.update();
                        // Add/refresh the host in sorted collection
                        Stats s2 = new Stats();
                        s2.nMBTotal = (Double) host.getOptionals().get(SHADOW_MB_TOTAL);
                        s2.nMBFree = (Double) host.getOptionals().get(SHADOW_MB_FREE);
                        s2.nMBUsage = 100 * (s2.nMBTotal - s2.nMBFree) / s2.nMBTotal;
                        // The old key is removed through the iterator before the refreshed stats
                        // are put back.
                        iter.remove();
                        sortedHosts.put(s2, host);
                    }
                    // The walk always stops after one attempt, because a put during a collision
                    // changes the map under the iterator. The do-while loop then starts a fresh
                    // walk.
                    break;
                } else {
                    mLogger.finest("fast scheme: dropped " + host.getIpOrDnsName() + ". MB free: " + (stats.nMBFree - (desktopSize * VM_OVERHEAD)) / ONE_MB);
                }
            }
        } while (result == null && atLeastOneSelected == true);
        return result;
    }

    /**
     * Visits enabled hosts in list order. It skips bad hosts and hosts selected within
     * HOST_CONSIDERED_IDLE_PERIOD, and reserves the first remaining host with enough live free
     * memory. When a cycle finds nothing, it sleeps for the shortest remaining busy time, capped
     * at 10 s, plus up to 1999 ms of jitter. It gives up once the 60 s budget is spent.
     */
    private VBHost findHostSlowScheme(LinkedList<VBHost> enabledHosts, Set<VBHost> badHosts, long desktopSize) throws ServiceException {
        long waitMSec = 60 * 1000;
        VBHost result = null;
        // If a host cannot be taken, skip it and try the next one.
        // If all hosts are busy, take random wait, then go through all hosts again.
        do {
            // One Cycle through hosts
            long minWaitSkipMSec = 10000;
            long now = System.currentTimeMillis();

            for (VBHost host : enabledHosts) {

                // throw if all hosts are bad
                if (badHosts.size() == enabledHosts.size()) {
                    // Checked before every host, so it throws as soon as every enabled host has
                    // failed. With no enabled hosts at all, the loop body never runs: the method
                    // waits out its budget and returns null.
                    throw new ServiceException("error_vbprovider_no_suitable_hosts", new Object[]{getName()}, null);
                }

                // skip inaccessible hosts
                if (badHosts.contains(host)) {
                    continue;
                }

                host.update();
                Long ts = new Long(0);
                if (host.getOptionals().containsKey(SELECT_TIMESTAMP)) {
                    ts = (Long) host.getOptionals().get(SELECT_TIMESTAMP);
                }

                // if host was updated w/i last 10 secs, skip it (could've been in some other thread)
                if (ts + HOST_CONSIDERED_IDLE_PERIOD > now) {
                    // How much longer until it is considered idle too?
                    long waitSkipMSec = ts + HOST_CONSIDERED_IDLE_PERIOD - now;
                    if (minWaitSkipMSec > waitSkipMSec) {
                        minWaitSkipMSec = waitSkipMSec;
                    }
                    mLogger.finest("slow scheme: " + host.getIpOrDnsName() + " is busy and will be considered idle again in " + waitSkipMSec);

                } else {
                    try {
                        // select host which is not overloaded
                        Stats s = getHostStats(host);
                        if (s.nMBFree > (desktopSize * VM_OVERHEAD + HOST_OVERHEAD)) {
                            // Update Memory Usage AND Select TimeStamp
                            Hashtable ht = host.getOptionals();
                            ht.put(SELECT_TIMESTAMP, new Long(System.currentTimeMillis()));
                            ht.put(SHADOW_MB_FREE, s.nMBFree - desktopSize * VM_OVERHEAD);
                            ht.put(SHADOW_MB_TOTAL, s.nMBTotal);
                            host.setOptionals(ht);

                            try {
                                mLogger.finest("slow scheme: selected " +
                                        host.getIpOrDnsName() + ". MB free now: " +
                                        (s.nMBFree - desktopSize * VM_OVERHEAD) / ONE_MB);
                                host.commit();
                                host.update();
                                result = host;
                            } catch (Exception e) {
                                // The host has been modified by someone else. Try again.
                                mLogger.finest("slow scheme: collision");
                                host.update();
                                // After a collision, the next host in the list is tried in this
                                // same cycle.
                                continue;
                            }
                            break;
                        } else {
                            mLogger.finest("slow scheme: dropped " + host.getIpOrDnsName() + ". MB free: " + (s.nMBFree - (desktopSize * VM_OVERHEAD)) / ONE_MB);
                        }
                    } catch (ServiceException se) {
                        mLogger.warning("The host " + host.getIpOrDnsName() + " is down, skipping. " + se.getMessage());
                        badHosts.add(host);
                    }
                }
            }
            if (result == null) {
                // wait until next host qualifies to be checked again
                // or just pick a random time if there are no good hosts
                // Random backoff (0-2.0) secs
                long kWait = minWaitSkipMSec + ((long) RANDOM.nextInt(2000));
                waitMSec -= kWait;
                mLogger.finest("slow scheme: wait " + kWait);
                sleep(kWait);
            }
        } while (result == null && waitMSec > 0);
        return result;
    }

    /**
     * Always returns true. An interrupt only ends the wait early and does not propagate, so the
     * slow scheme keeps cycling.
     */
    private boolean sleep(long l) {
        try {
            Thread.sleep(l);
        } catch (InterruptedException e) {
        }
        return true;

    }

    /**
     * Builds Stats from the host's live memory metrics, with usage as a percentage of the total.
     * The CPU figures are computed only when FINEST logging is on and affect nothing else.
     */
    private Stats getHostStats(VBHost host) throws ServiceException {
        HostMetrics metrics = host.getMetrics();
        Stats s = new Stats();

        s.nMBTotal = metrics.getMemoryTotal();
        s.nMBFree = metrics.getMemoryFree();
        s.nMBUsage = 100 * (s.nMBTotal - s.nMBFree) / metrics.getMemoryTotal();

        if (mLogger.isLoggable(Level.FINEST)) {
            double cpuMHzTotal = host.getCoreCount() * host.getCoreSpeed();
            double cpuMHzFree = cpuMHzTotal * ((100.0 - (100L * metrics.getCpuUsed() / metrics.getCpuTotal())) / 100.0);
            double usage = 100L * metrics.getCpuUsed() / metrics.getCpuTotal();
            mLogger.finest("Host: " + host.getIpOrDnsName() + " MHz total:" + cpuMHzTotal + " free:" + cpuMHzFree + " use%:" + usage + " MB total:" + s.nMBTotal / ONE_MB + " free:" + s.nMBFree / ONE_MB + " use%:" + s.nMBUsage);
        }
        return s;
    }

    @Override
    public Storage selectStorage(long desktopSize, Iterator<Storage> storages) throws ServiceException {
        return mStorageBalancer.selectStorage(desktopSize, storages);
    }

    /**
     * Copies a VDI image into the volume. It reads the header, derives the layout, checks that the
     * file size matches it and reads the index map. Runs of blocks that are consecutive both in
     * the image and on the disk are merged into one copy particle each, and unused blocks are left
     * out. The volume then imports those ranges and takes snapshot 1.
     */
    private void importImage(String vdiFile, Volume targetVolume) throws ServiceException, InterruptedException {
        FileInputStream vdiStream;

        try {
            vdiStream = new FileInputStream(vdiFile);

            // Read VDI header.
            byte[] header = new byte[HEADER_SIZE];
            vdiStream.read(header, 0, header.length);

            long vdiFileSize = new File(vdiFile).length();
            long diskSize = getLong(header, DISK_SIZE_POS);
            long blockSize = getInt(header, BLOCK_SIZE_POS);
            long blockAllocatedCount = getInt(header, BLOCK_ALLOCATED_COUNT_POS);
            // For example, a 1 GiB disk with 1 MiB blocks gives 1024 entries, or 4096 bytes of
            // index map. That is 8 map blocks, so the data area starts at 512 + 4096 = 4608.
            long indexMapBlockCount = diskSize / blockSize;
            long indexMapBlockNeeded = (long) Math.ceil((double) indexMapBlockCount * (double) INDEX_MAP_ENTRY_LEN / (double) INDEX_MAP_BLOCK_SIZE);

            byte[] indexMap = new byte[(int) indexMapBlockCount * INDEX_MAP_ENTRY_LEN];
            long dataOffset = HEADER_SIZE + indexMapBlockNeeded * INDEX_MAP_BLOCK_SIZE;

            // The file must be exactly the header plus the padded map plus the allocated blocks;
            // in the example above, 4608 + allocated * 1 MiB bytes.
            if (vdiFileSize != dataOffset + blockAllocatedCount * blockSize) {
                throw new ServiceException("error_desktop_importCorruptImage", new Object[]{vdiFile}, null);
            }

            // Read index map
            vdiStream.read(indexMap, 0, indexMap.length);
            vdiStream.close();

            int blockIndexInVolume = 0;
            long flattenedVDISourceOffset = 0;
            long flattenedVDIDestinationOffset = 0;
            long flattenedVDILength = 0;
            int flattenedVDILenInBlock = 0;
            // blockIndexInVDI holds the current entry. Despite its name, blockIndexInVolume holds
            // the next entry on each pass.
            int blockIndexInVDI = getInt(indexMap, 0);

            LinkedList<Storage.CopyParticle> chunkList = new LinkedList<Storage.CopyParticle>();

            // Merge consecutive allocated blocks into single copy chunks
            for (int i = 0; i < indexMap.length / INDEX_MAP_ENTRY_LEN; i++) {
                // On the last pass the next entry is not read, so blockIndexInVolume keeps the
                // last entry's own value. The test below then always differs, and the final run is
                // flushed.
                if (i < (indexMap.length / INDEX_MAP_ENTRY_LEN) - 1) {
                    blockIndexInVolume = getInt(indexMap, (i + 1) * INDEX_MAP_ENTRY_LEN);
                }

                if (blockIndexInVDI > INDEX_MAP_BLOCK_UNUSED) {
                    if (flattenedVDILength == 0) {
                        flattenedVDISourceOffset = dataOffset + (blockIndexInVDI * blockSize);
                        flattenedVDIDestinationOffset = i * blockSize;
                    }

                    flattenedVDILength += blockSize;
                }

                // A run continues only while the next entry is exactly one more than the current
                // one. For example, the entries 0, 1, -1, 2 produce one particle of two blocks at
                // source dataOffset and destination 0, and one particle of one block at source
                // dataOffset + 2 * blockSize and destination 3 * blockSize.
                if (blockIndexInVDI != blockIndexInVolume - 1) {
                    if (flattenedVDILength > 0) {
                        chunkList.add(new Storage.CopyParticle(
                                flattenedVDISourceOffset,
                                flattenedVDIDestinationOffset,
                                flattenedVDILength));
                        flattenedVDILength = 0;
                        flattenedVDILenInBlock = 0;
                    }
                }

                blockIndexInVDI = blockIndexInVolume;
            }

            targetVolume.importFromFile(vdiFile, chunkList);
            targetVolume.createSnapshot(1);
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw new ServiceException("error_desktop_importGeneral", new Object[]{}, e);
        }
    }

    /**
     * Builds the disk id from the ints at UUID_POS and UUID_POS + 12, each printed as eight hex
     * digits. For example, 0x1a2b3c4d and 0x10 give "VB1a2b3c4d-00000010". Any failure throws a
     * ServiceException that has no message key.
     */
    private String getDiskId(String filename) throws ServiceException {
        String diskId = "VB00010203-05060708";
        try {
            FileInputStream vdiStream = new FileInputStream(filename);
            // Read VDI header.
            byte[] header = new byte[512];
            vdiStream.read(header, 0, header.length);
            int uuidHigh = getInt(header, UUID_POS);
            int uuidLow = getInt(header, UUID_POS + 12);
            diskId = String.format("VB%08x-%08x", uuidHigh, uuidLow);
            vdiStream.close();
            return diskId;
        } catch (Exception e) {
            // if failed to parse the VDI file, an exception should be thrown and the
            // flow should stop.
            throw new ServiceException(null, null, null);
        }
    }

    /**
     * Returns the 8-byte little-endian disk size stored at DISK_SIZE_POS; any read or open failure
     * becomes a ServiceException with no message key.
     */
    private long getDiskSize(String filename) throws ServiceException {
        long diskSize = 0;
        try {
            FileInputStream vdiStream = new FileInputStream(filename);
            // Read VDI header.
            byte[] header = new byte[512];
            vdiStream.read(header, 0, header.length);
            diskSize = getLong(header, DISK_SIZE_POS);
            vdiStream.close();
            return diskSize;
        } catch (Exception e) {
            throw new ServiceException(null, null, null);
        }
    }

    // if failed to parse the VDI file, an exception should be thrown
    // and the flow should stop.
    private boolean checkVdiFile(String filename) throws ServiceException {
        // A name ending in ".vdi" after trimming is accepted without opening the file, and the
        // test is case-sensitive. Any other file must carry the expected signature in its first
        // four bytes, read as a little-endian int.
        if (filename.trim().endsWith(".vdi")) {
            return true;
        } else {
            try {
                FileInputStream vdiStream = new FileInputStream(filename);
                // Read VDI header.
                byte[] header = new byte[512];
                vdiStream.read(header, 0, header.length);
                // check the signature at the start of the vdi file
                long expectedSignature = 540818492L;
                long vdiSignature = getInt(header, 0);
                vdiStream.close();
                return expectedSignature == vdiSignature;
            } catch (Exception e) {
                throw new ServiceException(null, null, null);
            }
        }
    }

    @Override
    public LinkedList<String> getISOImages(String nfsServer, String path) throws ServiceException {
        // The NFS path is validated before the joined local path is listed.
        validateNFSPath(nfsServer, path);
        String mountpoint = constructFullPath(nfsServer, path);

        return getISOImagesFromPath(mountpoint);
    }

    /**
     * Returns bare file names, not full paths, for entries ending in ".iso" in any letter case, in
     * the order File.list gives them.
     */
    private LinkedList<String> getISOImagesFromPath(String mountpoint) {
        LinkedList<String> list = new LinkedList<String>();
        // get the list of ISO image under mnt
        String[] imageFiles = new File(mountpoint).list(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".iso");
            }
        });

        for (String fileName : imageFiles) {
            list.add(fileName);
        }
        return list;
    }

    /**
     * Parse parameter file.
     */
    private Hashtable<String, Object> parseConfig(String filename) throws ServiceException {
        VBConfigFile config = VBConfigFileFactory.openConfigFile(new File(filename));
        Hashtable params = new Hashtable();

        // Basic settings
        addConfigParameter(params, "name", config.getName());
        addConfigParameter(params, "desktopOs", config.getOsType().toString());
        addConfigParameter(params, "memorySize", config.getMemory());
        addConfigParameter(params, "processorCount", config.getProcessorCount());
        // Wrapped in a Boolean, so this key is always present.
        addConfigParameter(params, "HardwareVirtEnabled", new Boolean(config.getHwVirtEnabled()));

        // Advanced settings
        addConfigParameter(params, "VideoMemory", config.getVideoMemory());
        addConfigParameter(params, "HardDiskBus", config.getHardDiskBus());
        addConfigParameter(params, "IDEController", config.getIdeController());
        addConfigParameter(params, "AudioController", config.getAudioAdapterType());
        addConfigParameter(params, "AudioEnabled", config.getAudioAdapterEnabled());
        addConfigParameter(params, "SATAEnabled", config.getSATAEnabled());
        addConfigParameter(params, "HwVirtNestedPaging", config.getHwVirtNestedPagingEnabled());
        addConfigParameter(params, "PAEEnabled", config.getPaeEnabled());
        addConfigParameter(params, "ACPIEnabled", config.getAcpiEnabled());
        addConfigParameter(params, "IOApicEnabled", config.getIoApicEnabled());

        // Network Adapters.
        for (int i = 0; i < 4; i++) {
            addConfigParameter(params, "NetworkAdapterType" + i, config.getNetworkAdapterType(i));
            addConfigParameter(params, "NetworkAdapterEnabled" + i, config.getNetworkAdapterEnabled(i));
            addConfigParameter(params, "NetworkAdapterAttachment" + i, config.getNetworkAdapterAttachment(i));
        }
        // Boot devices.
        for (int i = 0; i < 4; i++) {
            String device = config.getBootDevice(i);
            if (device != null) {
                addConfigParameter(params, "BootDevice" + i, device);
            }
        }

        // Shared folders
        int idx = 0;
        // Shared folders are read from index 0 until the first missing name or path, so the keys
        // are numbered without gaps. For example, two folders give SharedFolderName0 and
        // SharedFolderName1, and the loop stops at index 2.
        while (true) {
            String sharedFolderName = config.getSharedFolderName(idx);
            String sharedFolderPath = config.getSharedFolderPath(idx);
            boolean sharedFolderWritable = config.getSharedFolderWritable(idx);
            if (sharedFolderName == null || sharedFolderPath == null) {
                break;
            }
            addConfigParameter(params, "SharedFolderName" + idx, sharedFolderName);
            addConfigParameter(params, "SharedFolderPath" + idx, sharedFolderPath);
            addConfigParameter(params, "SharedFolderWritable" + idx, sharedFolderWritable);
            ++idx;
        }

        return params;
    }

    /**
     * A null value is only logged, so that key is absent from the result rather than mapped to
     * null.
     */
    private void addConfigParameter(Hashtable params, String key, Object value) {
        if (value == null) {
            mLogger.fine("Missing value in imported config for: " + key);
        } else {
            params.put(key, value);
        }
    }

    // reads a little-endian long
    private long getLong(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 8; i != 0; --i) {
            value = value << 8 | ((long) buffer[offset + i - 1] & 0xff);
        }
        return value;
    }

    // reads a little-endian int
    private int getInt(byte[] buffer, int offset) {
        int value = 0;
        for (int i = 4; i != 0; --i) {
            value = value << 8 | ((int) buffer[offset + i - 1] & 0xff);
        }
        return value;
    }

    /**
     * Memory figures for one host, used as TreeMap keys in host selection; only nMBUsage, a
     * percentage, affects the ordering.
     */
    static class Stats {

        public double nMBTotal;
        public double nMBFree;
        public double nMBUsage;
    }

    /**
     * Ranks the least used host first; equal usage compares as 0, which makes the TreeMap treat
     * the two keys as the same.
     */
    class LoadBalanceComparator implements Comparator<Stats> {

        public int compare(Stats stats1, Stats stats2) {
            return Double.compare(stats1.nMBUsage, stats2.nMBUsage);
        }
    }

    class XmlFilter implements FileFilter {

        public boolean accept(File pathname) {
            // Case-sensitive, so a file ending in ".XML" is not listed.
            return pathname.getName().endsWith(".xml");
        }
    }

    class VdiFilter implements FileFilter {

        public boolean accept(File pathname) {
            // Case-sensitive, unlike the ".iso" filter used for ISO images.
            return pathname.getName().endsWith(".vdi");
        }
    }
}
