/*
 * Exposes management operations for a desktop provider that spans several hosts and storages,
 * mostly by loading core objects by id through CoreFactory or StorageFactory, changing or reading
 * them, and turning the results into Hashtables keyed by property name. The methods keep no shared
 * state between calls; each one loads fresh objects from the ids it is given. Writes follow a
 * fixed sequence: change the object, commit it, then link it to or unlink it from the provider and
 * commit the provider. Long-running storage replacement, upgrade and maintenance work is handed to
 * JobMgr as a job bound to the provider's first pool, and the job id is returned. Most persistence
 * failures are rethrown as ServiceException with the key "error_ole" for PersistenceOLException
 * and "error_internal" for other PersistenceException.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.MultiHostDesktopProviderBaseMBean;
import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopStatisticsProvider;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.LocallyManagedTemplate;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.jobs.HostMaintenanceJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.ReplaceStorageJob;
import com.sun.vda.service.core.jobs.StorageMaintenanceJob;
import com.sun.vda.service.core.jobs.UpgradeStorageJob;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentVLanProperty;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.vbox.HostMetrics;
import com.sun.vda.service.vbox.SshServer;
import com.sun.vda.service.vbox.VBDesktopProvider;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract MBean base with no instance fields; every public method receives the provider, host or
 * storage id it works on, so an instance can serve any provider.
 */
public abstract class MultiHostDesktopProviderBaseAdapter 
    implements MultiHostDesktopProviderBaseMBean {

    /**
     * Default keys for getHostProperties when the caller asks for none. Only some have a dedicated
     * branch there; "HostInterface", "ipOrDnsName" and "desktopProviderId" are looked up in
     * host.getOptionals(), and the last two are then written unconditionally by getHostProperties
     * and by getHost/getHosts anyway.
     */
    protected final static String[] HOST_PARAMS = {"ipOrDnsName", 
                                                   "description", 
                                                   "sslPort", 
                                                   "sslCertificate", 
                                                   "userName", 
                                                   "password", 
                                                   "HostCpuTotal",
                                                   "HostCpuUsage",
                                                   "HostMemoryTotal",
                                                   "HostMemoryUsed",
                                                   "HostMemoryFree",
                                                   "HostInterface",
                                                   "desktopProviderId"};

    /**
     * Default keys for getStorageProperties when the caller asks for none. "volumeCount" and
     * "StorageChanged" are handled there but are not in this list, so they are returned only when
     * requested by name.
     */
    protected final static String[] STORAGE_PARAMS = {"ipOrDnsName", 
                                                      "description", 
                                                      "sshPort", 
                                                      "userName", 
                                                      "password", 
                                                      "sshCertificate",
                                                      "zfsPoolName",
                                                      "storageAvailable",
                                                      "storageSize",
                                                      "storageType"};
    
    protected final static String[] TEMPLATE_PARAMS = {"poolId",
                                                       "poolName"};
    
    public MultiHostDesktopProviderBaseAdapter() {
    }

    /**
     * Reads the certificate the host presents on its SSL port, so a caller can show it before the
     * host is registered; the cast throws ClassCastException if Host returns a certificate that is
     * not X.509.
     */
    public X509Certificate getSslCertificate(String ipOrDnsName, int sslPort) throws ServiceException {
        return (X509Certificate) Host.getSslCertificate(ipOrDnsName, sslPort);
    }

    /**
     * Reads the SSH host certificate from the given port, for the same confirm-before-register
     * purpose as the SSL variant.
     */
    public SshCertificate getSshCertificate(String ipOrDnsName, int sshPort) throws ServiceException {
        return SshServer.getCertificate(ipOrDnsName, sshPort);
    }

    /**
     * Base property set shared by subclasses: only "id", "name" and "description". Hashtable
     * rejects null values, so a provider with a null name or description makes this throw
     * NullPointerException.
     */
    protected Hashtable<String,Object> getInfo(MultiHostDesktopProviderBaseImpl impl) 
            throws ServiceException {
        Hashtable<String,Object> ret = new Hashtable<String,Object>();

        ret.put("id", impl.getId());
        ret.put("name", impl.getName());
        ret.put("description", impl.getDescription());

        return ret;

    }

    /**
     * Only keys present in params are applied, so a missing key leaves that value as it is. The
     * commit runs even when neither key is present.
     */
    protected void setInfo(MultiHostDesktopProviderBaseImpl impl, Hashtable<String,Object> params) 
        throws ServiceException {
       
        if (params.containsKey("name")) {
            impl.setName((String) params.get("name"));
        }

        if (params.containsKey("description")) {
            impl.setDescription((String) params.get("description"));
        }

        impl.commit();
    }


    /**
     * The host is committed before it is linked to the provider, and the provider is committed
     * after. Networks are refreshed only when the host has no known subnets yet; this happens
     * after both commits, so if the refresh throws, the host is already stored and linked.
     */
    protected String addHost(MultiHostDesktopProviderBaseImpl impl, Host host) 
            throws ServiceException {

        host.commit();

        impl.addHost(host);

        impl.commit();
        if(host.getSubnets().isEmpty()) {
                host.refreshNetworks();
        }
        return host.getId();
    }

    /**
     * The host is unlinked and the provider committed before the host record is destroyed, so a
     * failure in destroy leaves the provider no longer referencing the host. The cast throws
     * ClassCastException if the id names a provider of another kind.
     */
    public void removeHost(String providerId, String hostId) throws ServiceException {
        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(providerId);
            Host host = CoreFactory.newHost(hostId);

            impl.removeHost(host);
            impl.commit();
            host.destroy();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }

    }

    /**
     * The host is loaded by hostId alone; providerId is only copied into the result under
     * "desktopProviderId".
     */
    public Hashtable<String, Object> getHost(String providerId, String hostId, LinkedList<String> optionals) throws ServiceException {
        try {
            Host host = CoreFactory.newHost(hostId);
            Hashtable<String, Object> hostInfo = getHostProperties(host, optionals);
            hostInfo.put("desktopProviderId", providerId);
            return hostInfo;
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Returns an empty list when the provider has no hosts. Each entry is a getHostProperties
     * table with the provider's own id added.
     */
    public LinkedList<Hashtable<String,Object>> getHosts(String providerId, LinkedList<String> optionals) throws ServiceException {
        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();

        try {
            MultiHostDesktopProviderBaseImpl impl = 
                    (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(providerId);
        
            Iterator<Host> hI = impl.getHosts();
            while (hI.hasNext()) {
                Hashtable<String,Object> hosts = getHostProperties(hI.next(), optionals);
                hosts.put("desktopProviderId", impl.getId());
                result.add(hosts);
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
       
        return result;
    }

    /**
     * Builds one host's property table from the requested keys (all of HOST_PARAMS when none are
     * given). Metrics and the CPU capacity are fetched lazily, at most once per call, and shared
     * by every key that needs them. Any ServiceException stops the loop: keys already gathered
     * stay, later ones are skipped, and "HostUnresponsive" becomes true. The identity keys after
     * the try are added in every case, so even an unreachable host reports its id, address and
     * enabled flag.
     */
    protected Hashtable<String,Object> getHostProperties(Host host, LinkedList<String> optionals) throws ServiceException {
        Hashtable<String, Object> hostInfo = new Hashtable<String, Object>();

        // The caller's list is used directly when non-empty; a null or empty list becomes all
        // HOST_PARAMS.
        optionals = getRequestedKeys(optionals, HOST_PARAMS);

        try {
            // Fetched inside the try, so a failure here also marks the host unresponsive.
            Hashtable<String, Object> hostOptionals = host.getOptionals();
            HostMetrics metrics = null;
            long cpuTotal = -1;
            
            for (String param : optionals) {
                if (param.equals("sslPort")) {
                    // Nullable values go through addPropertyIfNotNull because Hashtable.put throws
                    // NullPointerException on a null value.
                    addPropertyIfNotNull(hostInfo, param, host.getSslPort());
                } else if (param.equals("userName")) {
                    addPropertyIfNotNull(hostInfo, param, host.getUserName());
                } else if (param.equals("password")) {
                    addPropertyIfNotNull(hostInfo, param, host.getPassword());
                } else if (param.equals("description")) {
                    addPropertyIfNotNull(hostInfo, param, host.getDescription());
                } else if (param.equals("sslCertificate")) {
                    addPropertyIfNotNull(hostInfo, param, host.getSslCertificate());
                } else if (param.equals("HostCpuTotal")) {
                    if (cpuTotal < 0) {
                        // Capacity is core count times core speed, e.g. 4 cores at 2000 gives
                        // 8000.
                        cpuTotal = host.getCoreCount() * host.getCoreSpeed(); 
                    }
                    hostInfo.put(param, cpuTotal);
                } else if (param.equals("HostCpuUsage")) {
                    if (metrics == null) {
                        metrics = host.getMetrics();
                    }
                    
                    if (cpuTotal < 0) {
                        cpuTotal = host.getCoreCount() * host.getCoreSpeed(); 
                    }
                    // Scales the metrics' used/total ratio onto the host's capacity: with cpuUsed
                    // 25, cpuTotal 100 and a capacity of 8000, the value is 0.25 * 8000 = 2000.
                    // The float division keeps the fraction that integer division would drop; a
                    // metrics total of 0 yields a NaN or infinite float, which the cast to long
                    // turns into 0 or Long.MAX_VALUE.
                    hostInfo.put(param, (long)((float)metrics.getCpuUsed() / metrics.getCpuTotal() * cpuTotal));

                } else if (param.equals("HostMemoryTotal")) {
                    // Reuses metrics already fetched for another key, so the three memory keys
                    // cost one metrics call between them.
                    metrics = getMetrics(metrics, host);
                    hostInfo.put(param, metrics.getMemoryTotal());
                } else if (param.equals("HostMemoryUsed")) {
                    metrics = getMetrics(metrics, host);
                    hostInfo.put(param, metrics.getMemoryUsed());
                } else if (param.equals("HostMemoryFree")) {
                    metrics = getMetrics(metrics, host);
                    hostInfo.put(param, metrics.getMemoryFree());
                } else if (hostOptionals.containsKey(param)) {
                    hostInfo.put(param, hostOptionals.get(param));
                }
            }

            // Reached only when every requested key was processed without a ServiceException.
            hostInfo.put("HostUnresponsive", new Boolean(false));

        } catch (ServiceException se) {
            // if we cannot get host info, mark it as unresponsive
            hostInfo.put("HostUnresponsive", new Boolean(true));
        }

        hostInfo.put("id", host.getId());
        hostInfo.put("ipOrDnsName", host.getIpOrDnsName());
        hostInfo.put("enabled", host.getEnabled());
        // The maintenance state is read twice; the key is added only when a state is set.
        if (host.getMaintenanceState() != null) {
            hostInfo.put("MaintenanceStatus", host.getMaintenanceState().getHumanReadableState());
        }

        return hostInfo;
    }

    /**
     * Returns the caller's own list, not a copy, when it has entries, so later changes by a method
     * that receives it affect the caller's list. Example: null with STORAGE_PARAMS yields a new
     * list of those 10 keys.
     */
    protected LinkedList<String> getRequestedKeys(LinkedList<String> requested, String[] available) {
        if (requested == null || requested.size() == 0) {
            requested = new LinkedList<String>();
            // if no optionals requested, return them all
            requested.addAll(Arrays.asList(available));            
        } 
        return requested;

    }

    /**
     * Guards the put because Hashtable refuses null keys and values; a null value simply leaves
     * the key out of the result.
     */
    protected void addPropertyIfNotNull(Hashtable<String, Object> hostInfo, 
                                      String param, 
                                      Object value) {

        if (value != null) {
            hostInfo.put(param, value);
        }
    }

    /**
     * Returns the given metrics unchanged if already fetched, otherwise fetches them once from the
     * host.
     */
    private HostMetrics getMetrics(HostMetrics metrics, Host host) throws ServiceException {
        if (metrics == null) metrics = host.getMetrics();
        return metrics;
    }

    /**
     * setHostProperties may reconnect before the commit; if that reconnect throws
     * ServiceException, the commit is not reached.
     */
    public void setHostInfo(String hostId, Hashtable<String,Object> params) throws ServiceException {
        try {
            Host host = CoreFactory.newHost(hostId);
            setHostProperties(host, params);
            host.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Applies the recognised keys and ignores all others. The casts require sslPort to be an
     * Integer, enabled a Boolean and sslCertificate a Certificate; a value of another type throws
     * ClassCastException. Any change to address, port, credentials or certificate sets reconnect,
     * and a single reconnect is done after all keys are applied: {description, enabled} causes
     * none, {userName, password} causes one.
     */
    protected void setHostProperties(Host host, Hashtable<String,Object> params) throws ServiceException {
        if (params == null) {
            return;
        }

        boolean reconnect = false;

        for (String param : params.keySet()) {
            if (param.equals("ipOrDnsName")) {
                host.setIpOrDnsName((String)params.get(param));
                reconnect = true;
            } else if (param.equals("sslPort")) {
                host.setSslPort((Integer)params.get(param));
                reconnect = true;
            } else if (param.equals("userName")) {
                host.setUserName((String)params.get(param));
                reconnect = true;
            } else if (param.equals("password")) {
                host.setPassword((String)params.get(param));
                reconnect = true;
            } else if (param.equals("description")) {
                host.setDescription((String)params.get(param));
            } else if (param.equals("sslCertificate")) {
                host.setSslCertificate((Certificate)params.get(param));
                reconnect = true;
            } else if (param.equals("enabled")) {
                host.setEnabled((Boolean)params.get(param));
            }
        }

        if (reconnect) {
            host.reconnect();
        }

    }

    /**
     * Lists desktops and then templates found on one storage or one host, filtered by keyValue.
     * Any resourceType other than "resourceTypeStorage" or "resourceTypeHost" is rejected with
     * "error_internal", and a null one throws NullPointerException. optionals is passed on as
     * given, without the default key list: an empty list yields one empty table per item, and a
     * null list throws once there is an item to describe.
     */
    public LinkedList<Hashtable<String,Object>> getDesktops(
            String providerId, 
            String resourceId, 
            String resourceType, 
            String keyValue, 
            boolean runningOnly, 
            LinkedList<String> optionals) 
            throws ServiceException {
        
        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();

        try {
            Storage storage = null;
            Host host = null;
            LinkedList<Desktop> lDesktop = new LinkedList<Desktop>();
            LinkedList<Template> lTemplate = new LinkedList<Template>();
            
            if (resourceType.equals("resourceTypeStorage")) {
                storage = StorageFactory.getStorage(resourceId);
                lDesktop.addAll(storage.getDesktopsByFilterString(keyValue));
                lTemplate.addAll(storage.getTemplatesByFilterString(keyValue));
            } else if (resourceType.equals("resourceTypeHost")) {
                host = CoreFactory.newHost(resourceId);
                lDesktop.addAll(host.getDesktopsByFilterString(keyValue));
                lTemplate.addAll(host.getTemplatesByFilterString(keyValue));
            } else {
                throw new ServiceException("error_internal");            
            }

            // Desktops are appended before templates, so callers see that order; each helper asks
            // the provider for power states on its own.
            LinkedList<Hashtable<String,Object>> desktops = getDesktopsProperties(providerId, optionals, runningOnly, lDesktop);
            result.addAll(desktops);
            desktops = getTemplatesProperties(providerId, optionals, runningOnly, lTemplate );
            result.addAll(desktops);
        
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
       
        return result;
    }

    /**
     * Of the params, only "StorageEnabled" has any effect; the storage is committed even when
     * nothing was applied.
     */
    public void setStorageInfo(String storageId, Hashtable<String,Object> params) throws ServiceException {
        try {
            Storage storage = CoreFactory.newStorage(storageId);
            setStorageProperties(storage, params);
            storage.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Unknown keys are ignored; the "StorageEnabled" value must be a Boolean or the cast throws
     * ClassCastException.
     */
    protected void setStorageProperties(Storage storage, Hashtable<String,Object> params) throws ServiceException {
        if (params == null) {
            return;
        }

        for (String param : params.keySet()) {
            if(param.equals("StorageEnabled")) {
                storage.setEnabled((Boolean)params.get(param));
            }
        }
    }


    /**
     * Checks connection details for a storage without registering it. With a provider id, the
     * provider runs its own check. Without one, the storage must not already be registered under
     * its "address,pool" spec (a storage at nas1 with pool tank gives "nas1,tank") before its own
     * check runs. A null credentials argument throws NullPointerException before any check.
     */
    public void checkStorage(
            String desktopProviderId, 
            String ipOrDnsName, 
            Credentials credentials, 
            String zfsPoolName)
            throws ServiceException {
        try {
            Storage storage = StorageFactory.getStorage(ipOrDnsName, 
                                                        credentials.getSSHPort(), 
                                                        credentials.getUsername(),
                                                        credentials.getPassword(),
                                                        credentials.getSSHCertificate(),
                                                        zfsPoolName);

            if (desktopProviderId != null) {
                MultiHostDesktopProviderBaseImpl provider = 
                        (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
                provider.checkStorage(storage);
            } else {
                // check that the storage is not already registered
                MultiHostDesktopProviderBaseImpl.validateUniqueness(
                        storage.getIpOrDnsName() + "," + storage.getZfsPoolname(), 
                        new LinkedList<String>());
                storage.check();
            }

        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Lists the ZFS pools reachable with these SSH credentials, from which a zfsPoolName for
     * addStorage or checkStorage can be chosen.
     */
    public LinkedList<String> getZfsPools(String ipOrDnsName, Credentials credentials) throws ServiceException {
        try {
            return StorageFactory.getPools(ipOrDnsName, 
                                           credentials.getSSHPort(), 
                                           credentials.getUsername(),
                                           credentials.getPassword(), 
                                           credentials.getSSHCertificate());
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }
    
    /**
     * Registers a storage. Its certificate is updated and it is initialised and committed before
     * it is linked to the provider, then the provider is committed. A failure before
     * storage.commit stores nothing, while a failure in impl.commit leaves the storage stored but
     * unlinked.
     */
    public String addStorage(
            String desktopProviderId, 
            String ipOrDnsName, 
            Credentials credentials, 
            String zfsPoolName)
            throws ServiceException {
        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Storage storage = StorageFactory.getStorage(ipOrDnsName, 
                                                        credentials.getSSHPort(), 
                                                        credentials.getUsername(),
                                                        credentials.getPassword(),
                                                        credentials.getSSHCertificate(),
                                                        zfsPoolName);

            storage.updateCertificate();

            // The suspend file system is created only for VBDesktopProvider instances; other
            // providers skip this step.
            if (impl instanceof VBDesktopProvider) {
                storage.createSuspendFileSystem();
            }
                
            storage.initialize();
            storage.commit();

            impl.addStorage(storage);
            impl.commit();

            return storage.getId();
            
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Schedules a replacement of one storage by a new one as a ReplaceStorageJob and returns its
     * id. The job is bound to the first pool the provider's collection yields; when the provider
     * has no pools, nothing is submitted and "0" is returned.
     */
    public String replaceStorage(
            String desktopProviderId, 
            String oldStorageId, 
            String newIpOrDnsName, 
            Credentials credentials, 
            String newZfsPoolName)
            throws ServiceException {
        String jobId = "0";

        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Storage oldStorage = CoreFactory.newStorage(oldStorageId);

            // getPools is called twice, once for the emptiness test and once for the iterator;
            // next() is safe because the collection was just found non-empty.
            if(!impl.getPools().isEmpty()) {
                Iterator piter = impl.getPools().iterator();
                Pool pool = (Pool)piter.next(); 

                Job job = new ReplaceStorageJob(pool, oldStorage, newIpOrDnsName, credentials, newZfsPoolName);
                JobMgr.getInstance().submitJob(job);
                jobId = job.getId();
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }

        return jobId;        
    }
    
    
    /**
     * Same flow as replaceStorage but submits an UpgradeStorageJob; with no pools, no job is
     * submitted and "0" is returned.
     */
    public String upgradeStorage(
            String desktopProviderId, 
            String oldStorageId, 
            String newIpOrDnsName, 
            Credentials credentials, 
            String newZfsPoolName)
            throws ServiceException {
        String jobId = "0";

        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Storage oldStorage = CoreFactory.newStorage(oldStorageId);

            if(!impl.getPools().isEmpty()) {
                Iterator piter = impl.getPools().iterator();
                Pool pool = (Pool)piter.next();
                Job job = new UpgradeStorageJob(pool, oldStorage, newIpOrDnsName, credentials, newZfsPoolName);
                JobMgr.getInstance().submitJob(job);
                jobId = job.getId();
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }

        return jobId;        
    }

    /**
     * Refuses storage that is in use with "error_storage_in_use", passing its address as the
     * message argument. That ServiceException is not matched by the persistence catches, so it
     * reaches the caller unchanged. Otherwise the storage is unlinked and the provider committed
     * before the storage is destroyed.
     */
    public void removeStorage(String desktopProviderId, String storageId) throws ServiceException {
        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Storage storage = StorageFactory.getStorage(storageId);
            
            if (storage.getInUse()) {
                throw new ServiceException("error_storage_in_use", new String[] {storage.getIpOrDnsName()});
            } else {
                impl.removeStorage(storage);
                impl.commit();
                storage.destroy();
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Replaces every connection field of an existing storage at once and refreshes its certificate
     * for the new endpoint before committing. Only the commit's persistence failures are
     * translated here; a null credentials argument throws NullPointerException before any change
     * is stored.
     */
    public void setStorageInfo(
            String storageId, 
            String newIpOrDnsName, 
            Credentials credentials, 
            String newZfsPoolName)
            throws ServiceException {
        Storage storage = StorageFactory.getStorage(storageId);
        storage.setIpOrDnsName(newIpOrDnsName);
        storage.setPort(credentials.getSSHPort());
        storage.setUserName(credentials.getUsername());
        storage.setPassword(credentials.getPassword());
        storage.setCertificate(credentials.getSSHCertificate());
        storage.setZfsPoolName(newZfsPoolName);
        storage.updateCertificate();
        
        try {
            storage.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * When StorageFactory returns null, the result is an empty table, because getStorageProperties
     * returns early for null.
     */
    public Hashtable<String, Object> getStorage(String storageId, LinkedList<String> optionals) throws ServiceException {

        Storage storage = StorageFactory.getStorage(storageId);
        return getStorageProperties(storage, optionals);
    }

    /**
     * Uses getAllStorages, so every storage the provider returns from that call is listed; an
     * empty list means none.
     */
    public LinkedList<Hashtable<String,Object>> getStorages(String desktopProviderId, LinkedList<String> optionals) throws ServiceException {

        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();

        try {
            MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Iterator<Storage> sI = impl.getAllStorages();
        
            while (sI.hasNext()) {
                Hashtable<String, Object> storage = getStorageProperties(sI.next(), optionals);
                result.add(storage);
            }

        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
       
        return result;
    }

    /**
     * Builds one storage's property table from the requested keys (all of STORAGE_PARAMS when none
     * are given). Values for sshPort, sizes, volumeCount, storageType and StorageChanged are put
     * without a null check, so a null there throws NullPointerException from Hashtable rather than
     * a ServiceException. A ServiceException stops the loop and sets "StorageUnresponsive" to
     * true; identity keys are added after the try in every case.
     */
    protected Hashtable<String, Object> getStorageProperties(Storage storage, LinkedList<String> optionals) throws ServiceException {
        Hashtable<String, Object> storageInfo = new Hashtable<String, Object>();

        // A null storage yields an empty table without id, address or flags.
        if (storage == null) {
            return storageInfo;
        }

        optionals = getRequestedKeys(optionals, STORAGE_PARAMS);

        try {
            Hashtable<String, Object> storageOptionals = storage.getOptionals();
            
            for (String param : optionals) {
                if (param.equals("sshPort")) {
                    storageInfo.put(param, storage.getPort());
                } else if (param.equals("userName") && storage.getUserName() != null) {
                    storageInfo.put(param, storage.getUserName());
                } else if (param.equals("password") && storage.getPassword() != null) {
                    storageInfo.put(param, storage.getPassword());
                } else if (param.equals("description") && storage.getDescription() != null) {
                    storageInfo.put(param, storage.getDescription());
                } else if (param.equals("sshCertificate") && storage.getCertificate() != null) {
                    storageInfo.put(param, storage.getCertificate());
                } else if (param.equals("zfsPoolName") && storage.getZfsPoolname() != null) {
                    storageInfo.put(param, storage.getZfsPoolname());
                } else if (param.equals("storageSize")) {
                    storageInfo.put(param, storage.getStorageSize());
                } else if (param.equals("storageAvailable")) {
                    storageInfo.put(param, storage.getStorageAvailable());
                } else if (param.equals("volumeCount")) {
                    storageInfo.put(param, storage.getVolumeCount());
                } else if (param.equals("storageType")) {
                    storageInfo.put(param, storage.getType());
                } else if (param.equals("StorageChanged")) {
                    storageInfo.put(param, storage.getHasVersionChanged());
                } else if (storageOptionals.containsKey(param)) {
                    storageInfo.put(param, storageOptionals.get(param));
                }
            }

            storageInfo.put("StorageUnresponsive", new Boolean(false));

        } catch (ServiceException se) {
            // if we cannot get storage info, mark it as unresponsive
            storageInfo.put("StorageUnresponsive", new Boolean(true));
        }

        // Added after the try, so an unresponsive storage still reports its id, address and
        // enabled flag.
        storageInfo.put("id", storage.getId());
        storageInfo.put("ipOrDnsName", storage.getIpOrDnsName());
        storageInfo.put("StorageEnabled", storage.isEnabled());
        if (storage.getMaintenanceState() != null) {
            storageInfo.put("MaintenanceStatus", storage.getMaintenanceState().getHumanReadableState());
        }

        return storageInfo;
    }

    
    /**
     * Only "id" and "name" are reported per pool; a provider without pools yields an empty list.
     */
    public LinkedList<Hashtable<String,Object>> getPools(String desktopProviderId) throws ServiceException {
        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();

        try {
          MultiHostDesktopProviderBaseImpl impl = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
          Iterator<Pool> pI = impl.getPools().iterator();
            while (pI.hasNext()) {
                Pool pool = pI.next();
                Hashtable<String, Object> hash = new Hashtable<String, Object>();
                hash.put("id", pool.getId());
                hash.put("name", pool.getName());
                result.add(hash);
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }

        return result;
    }

    /**
     * Lists the provider's templates through TemplateAdapter, adding power states only when
     * "desktopPowerState" is requested. Every Template is cast to LocallyManagedTemplate. A null
     * optionals list, a failed cast or any other exception is reported as
     * "error_provider_get_templates", apart from PersistenceOLException, which is reported as
     * "error_ole".
     */
    public LinkedList<Hashtable<String,Object>> getTemplates(String desktopProviderId, LinkedList<String> optionals) throws ServiceException {

        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();
        Map<String, Startable.PowerState> powerStateMap = null;

        try {
          MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
          Collection<Template> lTemplate = provider.getTemplates();

          // Power states come from one batch call for all templates, keyed by external id, rather
          // than one call per template.
          if (optionals.contains("desktopPowerState")) {
              Collection<Template> lDesktop = new LinkedList<Template>();
              lDesktop.addAll(lTemplate);
              powerStateMap = provider.getPowerStates(lDesktop);
              // The key is removed from the caller's own list so TemplateAdapter does not see it;
              // the caller's list is changed by this call.
              optionals.remove("desktopPowerState");
          } 
                
          
          for (Template template : lTemplate) {
              Hashtable<String, Object> hash = TemplateAdapter.getTemplateProperties((LocallyManagedTemplate)template, optionals);

              if (powerStateMap != null) {
                   Startable.PowerState pState = powerStateMap.get(template.getExternalId());
                   // Templates missing from the power-state map simply get no "desktopPowerState"
                   // entry.
                   if (pState != null) {
                       hash.put("desktopPowerState", pState.getHumanReadableState());
                   }
              }
              result.add(hash);
          }

        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_provider_get_templates", pe);
        } catch (Exception e) {
            throw new ServiceException("error_provider_get_templates", e);
        }

        return result;
    }

    /**
     * Returns a one-element list holding an empty table; the provider id is not consulted.
     */
    public LinkedList<Hashtable<String,Object>> getUnmanagedDesktops(String desktopProviderId) throws ServiceException  {
        Hashtable<String,Object> desktopProp = new Hashtable<String,Object>(); 
        LinkedList<Hashtable<String,Object>> result = new LinkedList<Hashtable<String,Object>>();
        
        result.add(desktopProp);

        return result;
    }

    /**
     * Asks for statistics scoped to the whole provider by using the resource type
     * "resourceTypeDesktopProvider".
     */
    public Hashtable<String,Object> getDesktopsInfo(String desktopProviderId) throws ServiceException {
        return getDesktopsInfo("resourceTypeDesktopProvider", desktopProviderId);
    }

    public Hashtable<String,Object> getDesktopsInfo(String resourceType, String resourceId) throws ServiceException {
        return DesktopStatisticsProvider.getDesktopStatistics(resourceType, resourceId);
    }

    /**
     * Delegates to the static check that also guards checkStorage, so both enforce the same
     * uniqueness rule.
     */
    public void validateUniqueness(String resourceSpec, LinkedList<String> additionalSpecs) throws ServiceException {
        MultiHostDesktopProviderBaseImpl.validateUniqueness(resourceSpec, additionalSpecs);
    }

    /**
     * Schedules a host maintenance job for the given action at the given time in epoch
     * milliseconds, bound to the provider's first pool. An action name not in
     * HostMaintenanceJob.Action throws IllegalArgumentException from valueOf, which is not
     * translated. With no pools, nothing is submitted and an empty string is returned, unlike the
     * "0" of replaceStorage.
     */
    public String migrateHost(String desktopProviderId, String hostId, String migrationAction, long migrationDate) throws ServiceException {
        String jobId = "";

        try {
            MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Host host = CoreFactory.newHost(hostId);
            if(!provider.getPools().isEmpty()) {
                Iterator piter = provider.getPools().iterator();
                Pool pool = (Pool)piter.next(); 
                Job job = new HostMaintenanceJob(provider, host, pool, HostMaintenanceJob.Action.valueOf(migrationAction), new Date(migrationDate));
                JobMgr.getInstance().submitJob(job);
                jobId = job.getId();
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
       
        return jobId;
    }

    /**
     * Storage counterpart of migrateHost: it uses the same HostMaintenanceJob.Action names, binds
     * the job to the first pool and returns an empty string when the provider has no pools. The
     * log line reads the provider name and storage address only at FINE level, but it builds the
     * message string on every call.
     */
    public String migrateStorage(String desktopProviderId, String storageId, String migrationAction, long migrationDate) throws ServiceException {
        String jobId = "";
        try {
            MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            Storage storage = CoreFactory.newStorage(storageId);
            Logger.getLogger(getClass().getName()).fine("migrateStorage provider: "+provider.getName()+" storage "+storage.getIpOrDnsName());
            if(!provider.getPools().isEmpty()) {
                Iterator piter = provider.getPools().iterator();
                Pool pool = (Pool)piter.next(); 
                Job job = new StorageMaintenanceJob(provider, storage,pool, HostMaintenanceJob.Action.valueOf(migrationAction), new Date(migrationDate));
                JobMgr.getInstance().submitJob(job);
                jobId = job.getId();
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
       
        return jobId;
    }

    /**
     * Pure delegation; no persistence exceptions are caught here, unlike most other methods.
     */
    public LinkedList<Hashtable<String,Object>> getNetworks(String providerId, 
            boolean hostSpecific) 
            throws ServiceException {
        MultiHostDesktopProviderBaseImpl impl = 
            (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(providerId);
        
        return impl.getNetworks(hostSpecific);
    }

    /**
     * Overlays stored network names onto the host's adapters by matching subnet; adapters whose
     * subnet has no stored PersistentVLanProperty keep whatever network value the host reported.
     */
    public LinkedList<NetworkAdapter> getNetworkAdapters(String hostId) throws ServiceException {
        Host host = CoreFactory.newHost(hostId);
        LinkedList<NetworkAdapter> interfaces = host.getNetworkAdapters();

        for(NetworkAdapter adapter : interfaces) {
            PersistentVLanProperty properties = 
                PersistentVLanProperty.getBySubnet(adapter.getSubnet());
            if(properties != null) {
                adapter.setNetwork(properties.getName());
            }
        }
        
        return interfaces;
    }

    /**
     * Stores a display name for a subnet, creating the record on the first rename of that subnet
     * and updating it afterwards; getNetworkAdapters reads the same records.
     */
    public void renameNetwork(String subnet, 
            String newName)
            throws ServiceException {
        try {
            PersistentVLanProperty properties = 
                PersistentVLanProperty.getBySubnet(subnet);
            if(properties == null) {
                properties = new PersistentVLanProperty();
                properties.setSubnet(subnet);
            }
            properties.setName(newName);
            properties.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Builds one table per desktop from the requested keys, optionally keeping only running
     * desktops. Power states are fetched once for the whole collection. A non-persistence failure
     * there is logged, and the map is left null: the running filter is then skipped, so every
     * desktop is returned, and no "desktopPowerState" keys are produced.
     */
    private LinkedList<Hashtable<String,Object>> getDesktopsProperties(String desktopProviderId,
                                                                        LinkedList<String> optionals, 
                                                                        boolean runningOnly, 
                                                                        Collection<Desktop> lDesktop) throws ServiceException {
        LinkedList<Hashtable<String,Object>> result = new  LinkedList<Hashtable<String,Object>>();
        Map<String, Startable.PowerState> powerStateMap = null;

        try {
            MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            powerStateMap = provider.getPowerStates(lDesktop);
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).severe("Could not retrieve power state for desktops.");
            Logger.getLogger(getClass().getName()).throwing(getClass().getName(), "getDesktopsProperties", ex);
            powerStateMap = null;
        }

        int max = 0;
       
        // A desktop is skipped only when its power state is known and is not running; a desktop
        // missing from the map is kept. With states {a: running, b: any other state} and c absent,
        // a and c are returned.
        for (Desktop desktop : lDesktop) {    
            if (runningOnly && powerStateMap != null) {
                Startable.PowerState pState = powerStateMap.get(desktop.getExternalId());

                if (pState != null && !pState.equals(Startable.PowerState.running)) {
                    continue;
                }
            }

            Hashtable<String,Object> desktopProp = new Hashtable<String,Object>();
            for (String optional : optionals) {
                if (optional.equals("id")) {
                    desktopProp.put("id", desktop.getId());
                } else if (optional.equals("name")) {
                    desktopProp.put("name", desktop.getName());
                } else if(optional.equals("assignmentStatus")) {
                    // Stored as the string "true" or "false", not as a Boolean.
                    desktopProp.put("assignmentStatus", Boolean.toString(desktop.getAssignedDesktopClient() != null));
                } else if(optional.equals("assignedUser")) {
                    if(desktop.getAssignedDesktopClient() != null) {
                        desktopProp.put(optional, desktop.getAssignedDesktopClient().getId());
                    }
                } else if(optional.equals("assignedUserName")) {
                    if(desktop.getAssignedDesktopClient() != null) {
                        desktopProp.put(optional, desktop.getAssignedDesktopClient().getName());
                    }
                } else if(optional.equals("assignedUserDn")) {
                    // The distinguished name is added only for a User; other kinds of assigned
                    // client get no "assignedUserDn".
                    if(desktop.getAssignedDesktopClient() != null &&
                            desktop.getAssignedDesktopClient() instanceof User) {
                        desktopProp.put(optional, desktop.getAssignedDesktopClient().getDistinguishedName());
                    }
                } else if (optional.equals("desktopType")) {
                    desktopProp.put("desktopType","desktop");
                } else if (optional.equals("poolName")) {
                    desktopProp.put("poolName", desktop.getPool().getName());
                } else if (optional.equals("desktopState")) {
                    desktopProp.put("desktopState", desktop.getState().getHumanReadableState());
                } else if (optional.equals("desktopPowerState") && powerStateMap != null) {                 
                   Startable.PowerState pState = powerStateMap.get(desktop.getExternalId());
                   if (pState != null) {
                        desktopProp.put("desktopPowerState", pState.getHumanReadableState());
                   }
                }
            }
            result.add(desktopProp);
            max++;
        }
        return result;
    }

    /**
     * Template counterpart of getDesktopsProperties, with the same single power-state lookup, the
     * same logging fallback and the same running filter. "desktopType" is always "template", and
     * no assignment keys are produced.
     */
    private LinkedList<Hashtable<String,Object>> getTemplatesProperties(String desktopProviderId,
                                                                        LinkedList<String> optionals, 
                                                                        boolean runningOnly, 
                                                                        Collection<Template> lTemplate) throws ServiceException {
        LinkedList<Hashtable<String,Object>> result = new  LinkedList<Hashtable<String,Object>>();
        Map<String, Startable.PowerState> powerStateMap = null;

        try {
            MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(desktopProviderId);
            powerStateMap = provider.getPowerStates(lTemplate);
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).severe("Could not retrieve power state for templates.");
            Logger.getLogger(getClass().getName()).throwing(getClass().getName(), "getTemplatesProperties", ex);
            powerStateMap = null;
        }

        int max = 0;
       
        for (Template desktop : lTemplate) {    
            if (runningOnly && powerStateMap != null) {
                Startable.PowerState pState = powerStateMap.get(desktop.getExternalId());

                if (pState != null && !pState.equals(Startable.PowerState.running)) {
                    continue;
                }
            }

            Hashtable<String,Object> desktopProp = new Hashtable<String,Object>();

            for (String optional : optionals) {
                if (optional.equals("id")) {
                    desktopProp.put("id", desktop.getId());
                } else if (optional.equals("name")) {
                    desktopProp.put("name", desktop.getName());
                } else if (optional.equals("desktopType")) {
                    desktopProp.put("desktopType","template");
                } else if (optional.equals("poolName")) {
                    desktopProp.put("poolName", desktop.getPool().getName());
                } else if (optional.equals("desktopState")) {
                    desktopProp.put("desktopState", desktop.getState().getHumanReadableState());
                } else if (optional.equals("desktopPowerState") && powerStateMap != null) {                 
                   Startable.PowerState pState = powerStateMap.get(desktop.getExternalId());
                   if (pState != null) {
                        desktopProp.put("desktopPowerState", pState.getHumanReadableState());
                   }
                }
            }
            result.add(desktopProp);
            max++;
        }
        return result;
    }
    
    /**
     * Lists the ISO images the provider finds on the given NFS share; only persistence failures
     * are translated here.
     */
    public LinkedList<String> getISOImages(String providerId, String nfsServer, String sharePath) throws ServiceException  {
        try {
            MultiHostDesktopProviderBaseImpl provider = (MultiHostDesktopProviderBaseImpl)CoreFactory.newDesktopProvider(providerId);
            return provider.getISOImages(nfsServer, sharePath);
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }
    
    /**
     * Static check on an NFS server and share path, delegated unchanged so callers can validate
     * input before using it.
     */
    public void validatePath(String nfsServer, String sharePath) throws ServiceException {
        MultiHostDesktopProviderBaseImpl.validateNFSPath(nfsServer, sharePath);
    }

    /**
     * Delegates the check of new desktop files matching filePattern on an NFS share to the
     * provider base.
     */
    public void validateNewDesktopFiles(String nfsServer, String sharePath, String filePattern) throws ServiceException {
        MultiHostDesktopProviderBaseImpl.validateNewDesktopFiles(nfsServer, sharePath, filePattern);
    }    
}
