/*
 * Supplies the shared machinery of desktop providers that run on many hosts and storages.
 * Identity, name and membership are read and written through one persistent provider record, which
 * commit and update replace with the returned copy. Hosts and storages are handed out as fresh
 * wrapper lists built from that record on each call, and these drive the network listing, the
 * cluster lookup and the maintenance checks. Static helpers validate file-server paths and the
 * uniqueness of host and storage addresses before registration. The protected helpers and
 * CommitClone support subclasses that clone desktops, recording and cleaning up the results and
 * committing them under persistence retries.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SysprepFactory;
import com.sun.vda.service.core.jobs.CreateDesktopJobBaseImpl;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentHost;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.persistence.PersistentVLanProperty;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.storage.Volume;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Base class of the desktop providers that spread their desktops over several hosts and keep
 * their disks on several storages (VirtualBox, Hyper-V and terminal servers). It holds the
 * provider's persistent record and manages its hosts and storages; the subclasses add the
 * hypervisor specific work.
 */
public abstract class MultiHostDesktopProviderBaseImpl extends DesktopProvider {

    // Optional of a storage that is set while an import copies a disk image onto it
    private static final String STORAGE_IN_USE = "StorageInUse";

    // Persistent object
    private PersistentDesktopProvider mPersistentProvider;

    /**
     * Constructor helper method.
     */
    protected MultiHostDesktopProviderBaseImpl(PersistentDesktopProvider persistentProvider) {
        mPersistentProvider = persistentProvider;
    }

    /**
     * Selects the storage for a new volume of the given size.
     *
     * @param desktopSize size of the volume in bytes
     * @param storages the storages to choose from, null for all storages of the provider
     */
    public abstract Storage selectStorage(long desktopSize, Iterator<Storage> storages)
            throws ServiceException;

    /**
     * Lists the ISO images in a folder of a file server.
     */
    public abstract LinkedList<String> getISOImages(String nfsServer, String path)
            throws ServiceException;

    // Persistable ======================================================================

    public String getId() {
        return mPersistentProvider.getId();
    }

    /**
     * The persistent layer returns the committed record, which replaces the held one so that later
     * reads see it. The unchecked cast hands this provider back as whatever type the caller
     * assigns it to.
     */
    public <T> T commit() throws ServiceException {
        mPersistentProvider = mPersistentProvider.commit();
        return (T) this;
    }

    public <T> T update() {
        // Reloads the record the same way, discarding the held copy.
        mPersistentProvider = mPersistentProvider.update();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mPersistentProvider.destroy();
    }

    public void retryDestroy(String cause) throws ServiceException {
        mPersistentProvider.retryDestroy(cause);
    }

    // DesktopProvider ==================================================================

    @Override
    public PersistentDesktopProvider getPersistentDesktopProvider() {
        return mPersistentProvider;
    }

    @Override
    public String getName() {
        return mPersistentProvider.getName();
    }

    @Override
    public void setName(String name) {
        mPersistentProvider.setName(name);
    }

    public String getDescription() {
        return mPersistentProvider.getDescription();
    }

    public void setDescription(String description) {
        mPersistentProvider.setDescription(description);
    }

    @Override
    protected Collection<PersistentDesktop> getPersistentDesktops() {
        return mPersistentProvider.getDesktops();
    }

    @Override
    protected Collection<PersistentPool> getPersistentPools() {
        return mPersistentProvider.getPools();
    }

    /**
     * The desktops of these providers are named by the pool, so the names in use are the names
     * of the pool's desktops.
     */
    @Override
    public Collection<String> getUsedDesktopNames(Pool pool) throws ServiceException {
        // The names come from the pool, not from the provider's hosts or desktops.
        return pool.getAllDesktopNames();
    }

    /**
     * Only providers that list the machines of their hosts as desktops override this; by default
     * there are none.
     */
    @Override
    public Collection<Desktop> getUnmanagedDesktops(Collection<Object> desktopInfoDepths)
            throws ServiceException {
        return new LinkedList<Desktop>();
    }

    /**
     * Nothing to do here: the desktops of these providers read their state from their host
     * themselves when they are asked whether they need recycling.
     */
    @Override
    public void updateDesktopsOsStatus(Collection<Desktop> desktops) throws ServiceException {
    }

    /**
     * The cluster is the one the hosts were added for, taken from the first host that names one;
     * null when no host does.
     */
    @Override
    public String getClusterIpOrDns() throws ServiceException {
        // Hosts are checked in the order the record lists them.
        Iterator<Host> hosts = getHosts();
        while (hosts.hasNext()) {
            String cluster = hosts.next().getClusterIpOrDns();
            if (cluster != null) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Runs the named template query of the provider type, which takes the provider id as its only
     * parameter.
     */
    public Collection<Template> getTemplates(String namedQuery) throws ServiceException {
        // Parameter 1 is bound to this provider's id.
        Hashtable<Integer, Object> parameters = new Hashtable<Integer, Object>();
        parameters.put(1, getId());

        Collection<Template> templates = new LinkedList<Template>();
        Collection<PersistentTemplate> persistentTemplates =
                PersistenceManager.executeNamedQuery(namedQuery, parameters);
        for (PersistentTemplate persistentTemplate : persistentTemplates) {
            // Each persistent template gets a new wrapper, kept in query order.
            templates.add(CoreFactory.newTemplate(persistentTemplate));
        }
        return templates;
    }

    // Hosts ============================================================================

    public Iterator<Host> getHosts() {
        // A new list of new Host wrappers is built on every call, so the returned iterator is a
        // snapshot of the record at the time of the call.
        Collection<PersistentHost> persistentHosts = mPersistentProvider.getHosts();
        LinkedList<Host> hosts = new LinkedList<Host>();
        for (PersistentHost persistentHost : persistentHosts) {
            hosts.add(CoreFactory.newHost(persistentHost));
        }
        return hosts.iterator();
    }

    public void addHost(Host host) {
        mPersistentProvider.addHost(host.getPersistentHost());
    }

    public void removeHost(Host host) {
        mPersistentProvider.removeHost(host.getPersistentHost());
    }

    /**
     * Lists the networks (subnets) of the hosts. Each entry holds "subnet", "name" (the name given
     * to the subnet, else the subnet itself) and "unavailable", the hosts that are not attached to
     * it.
     *
     * @param hostSpecific true to list only the networks that some hosts lack
     */
    public LinkedList<Hashtable<String, Object>> getNetworks(boolean hostSpecific)
            throws ServiceException {
        LinkedList<Host> hosts = new LinkedList<Host>();
        // A TreeMap keeps the subnets sorted, so the networks come out in subnet order.
        TreeMap<String, LinkedList<String>> subnets = new TreeMap<String, LinkedList<String>>();

        // First pass: collect the union of all hosts' subnets, each with an empty list of hosts
        // lacking it. The hosts are kept so that the second pass uses the same wrappers.
        Iterator<Host> it = getHosts();
        while (it.hasNext()) {
            Host host = it.next();
            hosts.add(host);
            for (String subnet : host.getSubnets()) {
                subnets.put(subnet, new LinkedList<String>());
            }
        }

        // Second pass: each host is added to every subnet it is not attached to. For example, host
        // A on s1 and s2 plus host B on s1 give s1 -> [] and s2 -> [B].
        for (Host host : hosts) {
            Collection<String> hostSubnets = host.getSubnets();
            for (String subnet : subnets.keySet()) {
                if (!hostSubnets.contains(subnet)) {
                    subnets.get(subnet).add(host.getIpOrDnsName());
                }
            }
        }

        LinkedList<Hashtable<String, Object>> networks = new LinkedList<Hashtable<String, Object>>();
        for (String subnet : subnets.keySet()) {
            LinkedList<String> unavailable = subnets.get(subnet);
            // With hostSpecific set, only subnets that some host lacks are kept; in the example
            // above, only s2.
            if (hostSpecific && unavailable.isEmpty()) {
                continue;
            }
            PersistentVLanProperty property = PersistentVLanProperty.getBySubnet(subnet);
            Hashtable<String, Object> network = new Hashtable<String, Object>();
            network.put("subnet", subnet);
            // The VLAN property's name wins, and a subnet without a property or a name is shown as
            // itself.
            network.put("name", (property != null && property.getName() != null) ? property.getName() : subnet);
            network.put("unavailable", unavailable);
            networks.add(network);
        }
        return networks;
    }

    /**
     * True while a host or a storage of the provider is being prepared for maintenance.
     */
    public boolean isPreparingMaintenenceMode() throws ServiceException {
        // Hosts are checked before storages, and the first preparing one ends the search.
        Iterator<Host> hosts = getHosts();
        while (hosts.hasNext()) {
            if (MaintenanceState.preparing.equals(hosts.next().getMaintenanceState())) {
                return true;
            }
        }
        Iterator<Storage> storages = getAllStorages();
        while (storages.hasNext()) {
            if (MaintenanceState.preparing.equals(storages.next().getMaintenanceState())) {
                return true;
            }
        }
        return false;
    }

    // Storages =========================================================================

    public Iterator<Storage> getAllStorages() throws ServiceException {
        LinkedList<Storage> storages = new LinkedList<Storage>();
        // Each storage wrapper is obtained through StorageFactory on every call.
        for (PersistentStorage persistentStorage : mPersistentProvider.getStorages()) {
            storages.add(StorageFactory.getStorage(persistentStorage));
        }
        return storages.iterator();
    }

    public void addStorage(Storage storage) {
        // The record links to the storage's vault, not to the Storage object itself.
        mPersistentProvider.addStorage(storage.getVault());
    }

    public void removeStorage(Storage storage) {
        mPersistentProvider.removeStorage(storage.getVault());
    }

    /**
     * Checks that the storage pool is not registered yet and that volumes can be made in it.
     */
    public void checkStorage(Storage storage) throws ServiceException {
        // The spec has the form "address,zfs pool", the same form validateUniqueness builds for
        // registered storages, here with no other specs. check runs only after uniqueness passed.
        validateUniqueness(storage.getIpOrDnsName() + "," + storage.getZfsPoolname(),
                new LinkedList<String>());
        storage.check();
    }

    /**
     * Marks the storage as in use while a disk image is copied onto it, and clears the mark
     * afterwards.
     */
    protected void commitStorageUsage(final Storage storage, final boolean inUse)
            throws ServiceException {
        // refresh reloads the storage so that doAction, when repeated, edits the storage's current
        // optionals.
        PersistenceManager.retry(new PersistenceRetryLogic() {
            public void doAction() throws ServiceException {
                // The optionals are read inside doAction, so each attempt starts from the
                // storage's current values.
                Hashtable<String, Object> optionals = storage.getOptionals();
                if (inUse) {
                    // Only the presence of the key marks use; clearing removes it rather than
                    // storing false.
                    optionals.put(STORAGE_IN_USE, Boolean.TRUE);
                } else {
                    optionals.remove(STORAGE_IN_USE);
                }
                storage.setOptionals(optionals);
                storage.commit();
            }

            public void refresh() throws ServiceException {
                storage.update();
            }
        }, "Could not commit usage of storage " + storage.getIpOrDnsName());
    }

    /**
     * Records the new volume and desktop in the job running on this thread, so that the job can
     * remove them when it is cancelled or fails. Either may be null.
     */
    protected void setDesktopInfoForCurrentJob(Volume volume, Desktop desktop)
            throws ServiceException {
        // The job is looked up by the current thread's id, so only a job running on this thread is
        // found. Jobs other than create-desktop jobs are left alone.
        Job job = JobMgr.getInstance().getCurrentJob(Thread.currentThread().getId());
        if (job instanceof CreateDesktopJobBaseImpl) {
            CreateDesktopJobBaseImpl createJob = (CreateDesktopJobBaseImpl) job;
            // The volume is recorded even when null, while a null desktop leaves any previously
            // recorded desktop id unchanged.
            createJob.setNewVolume(volume);
            if (desktop != null) {
                createJob.setNewDesktopId(desktop.getId());
            }
        }
    }

    /**
     * Destroys a clone that failed: the desktop with its storage if it was committed, else only
     * its volume.
     */
    protected void cleanupFailedClone(Desktop cloneDesktop, Volume cloneVolume) throws ServiceException {
        // A non-null id means the desktop was committed; then retryDestroy removes it together
        // with its storage, and the volume is not deleted separately.
        if ((cloneDesktop != null) && (cloneDesktop.getId() != null)) {
            // destroy desktop and storage
            cloneDesktop.retryDestroy();
        } else if (cloneVolume != null) {
            // Without a committed desktop only the volume is deleted, and with neither nothing
            // happens.
            cloneVolume.delete(true);
        }
    }

    /**
     * The domain that a sysprep package joins, or null.
     */
    protected String getDomainName(String sysprepPackage) {
        String domainName = null;
        // A null or empty package means no domain. A package that fails to load is logged through
        // Logger.throwing at FINER level and also yields null.
        if (sysprepPackage != null && sysprepPackage.length() > 0) {
            try {
                domainName = SysprepFactory.loadSysprep(sysprepPackage, true, null).getDomainName();
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).throwing(this.getClass().getName(), "getDomainName", e);
            }
        }
        return domainName;
    }

    // Validation =======================================================================

    /**
     * Builds the local path under which a folder of a file server is mounted. Without a server
     * the path is local already: server "nas" and path "exports" give "/net/nas/exports".
     */
    public static String constructFullPath(String nfsServer, String path) {
        // A null or empty server returns the path unchanged.
        if (nfsServer == null || nfsServer.length() == 0) {
            return path;
        }
        StringBuilder fullPath = new StringBuilder("/net/");
        fullPath.append(nfsServer);
        // A slash is inserted only when missing, so "/exports" and "exports" both give
        // "/net/nas/exports" for server nas.
        if (!path.startsWith("/")) {
            fullPath.append("/");
        }
        fullPath.append(path);
        return fullPath.toString();
    }

    /**
     * Checks that the folder of the file server can be read.
     */
    public static void validateNFSPath(String nfsServer, String path) throws ServiceException {
        File folder = new File(constructFullPath(nfsServer, path));
        // The folder must exist, be a directory and be readable.
        if (!folder.isDirectory() || !folder.canRead()) {
            throw new ServiceException("error_invalid_path",
                    new Object[]{constructFullPath(nfsServer, path)});
        }
    }

    /**
     * Checks that the settings file (.xml) and disk image (.vdi) of a desktop named filePattern
     * can be written to the folder, and that they do not exist there yet.
     */
    public static void validateNewDesktopFiles(String nfsServer, String path, String filePattern)
            throws ServiceException {
        // Readability is checked first, so an unreadable folder reports error_invalid_path before
        // writability is tested.
        validateNFSPath(nfsServer, path);
        File folder = new File(constructFullPath(nfsServer, path));
        if (!folder.canWrite()) {
            throw new ServiceException("error_path_not_writable", new Object[]{folder.getPath()});
        }
        // The .xml file is tested before the .vdi file, and the first existing one is reported;
        // pattern d1 checks d1.xml, then d1.vdi.
        for (String extension : new String[]{".xml", ".vdi"}) {
            File file = new File(folder, filePattern + extension);
            if (file.exists()) {
                throw new ServiceException("error_desktop_files_exist", new Object[]{file.getPath()});
            }
        }
    }

    /**
     * Checks that the address of a host, or "address,pool" of a storage, resolves and names
     * neither a registered host or storage nor one of the given others. Addresses are compared
     * by what they resolve to, so a name and its IP address are the same.
     */
    public static void validateUniqueness(String resourceSpec, List<String> otherSpecs)
            throws ServiceException {
        // A spec whose address does not resolve fails at once, reporting only the address part:
        // "nas,pool1" reports nas.
        String resource = resolveSpec(resourceSpec);
        if (resource == null) {
            throw new ServiceException("error_host_unknown",
                    new Object[]{resourceSpec.split(",", 2)[0]});
        }

        // The others are copied so the caller's list is not changed. Registered hosts and storages
        // are then added in the same spec forms the callers use.
        List<String> specs = new LinkedList<String>(otherSpecs);
        for (PersistentHost host : PersistentHost.getAllHosts()) {
            specs.add(host.getIpOrDnsName());
        }
        for (PersistentStorage storage : PersistentStorage.getAllStorages()) {
            specs.add(storage.getIpOrDnsName() + "," + storage.getZfsPoolName());
        }

        for (String spec : specs) {
            String other = resolveSpec(spec);
            // A registered spec that does not resolve is compared as lower-cased text instead. For
            // example, "nas,Pool1" and a registered "NAS,pool1" resolve to the same address with
            // rest "pool1", so they clash.
            if (resource.equals(other != null ? other : spec.toLowerCase())) {
                throw new ServiceException("error_resource_not_unique", new Object[]{resourceSpec});
            }
        }
    }

    /**
     * Replaces the address part of "address[,rest]" by the IP address it resolves to; null when
     * it does not resolve.
     */
    private static String resolveSpec(String spec) {
        // Only the first comma splits, so the rest may itself contain commas. The address part is
        // trimmed before resolving, and the rest is lower-cased so that pool names compare without
        // case.
        String[] parts = spec.split(",", 2);
        try {
            String address = InetAddress.getByName(parts[0].trim()).getHostAddress();
            // A host spec without a comma yields the bare resolved IP address.
            return (parts.length > 1) ? address + "," + parts[1].toLowerCase() : address;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Commits a freshly cloned desktop with its pool, state and volume (a retried persistence
     * operation of the subclasses' cloneDesktop).
     */
    protected static class CommitClone implements PersistenceRetryLogic {

        private LocallyManagedDesktop mDesktop;
        private Pool mPool;
        private PersistentVM.State mState;
        private String mGuestName;
        private Volume mVolume;

        /**
         * The volume is taken from the desktop at construction, so every attempt of doAction sets
         * that same volume back.
         */
        public CommitClone(LocallyManagedDesktop desktop, Pool pool, PersistentVM.State state, String guestName) throws ServiceException {
            mDesktop = desktop;
            mPool = pool;
            mState = state;
            mGuestName = guestName;
            mVolume = desktop.getVolume();
        }

        @Override
        public void doAction() throws ServiceException {
            // The provider is taken from the pool, so the desktop is committed under the pool's
            // provider.
            mDesktop.setDesktopProvider(mPool.getDesktopProvider());
            mDesktop.setState(mState);
            mDesktop.setGuestName(mGuestName);
            mDesktop.setVolume(mVolume);
            mDesktop.setPool(mPool);
            mDesktop.commit();

            mVolume.update();
        }

        @Override
        public void refresh() throws ServiceException {
            // Before another attempt the pool and volume are reloaded, but the desktop is not, so
            // doAction reapplies all of its fields.
            mPool.update();
            mVolume.update();
        }
    }
}
