/*
 * Exposes a virtual-center desktop provider's settings, inventory, templates and pools as
 * string-keyed Hashtables for a management interface. Every public method builds a new
 * VCDesktopProvider from the id it is given and asks it for objects. Each object is then turned
 * into a map by one of the private get*Properties converters; getProperties chooses the converter
 * from the object's type string. A PersistenceOLException becomes a ServiceException with
 * "error_ole", and any other PersistenceException becomes one with "error_internal". The adapter
 * keeps no state between calls.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.VCDesktopProviderMBean;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopStatisticsProvider;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.X509CertificateFetcher;
import com.sun.vda.service.vmware.VCComputeResource;
import com.sun.vda.service.vmware.VCDatacenter;
import com.sun.vda.service.vmware.VCDatastore;
import com.sun.vda.service.vmware.VCDesktopProvider;
import com.sun.vda.service.vmware.VCFolder;
import com.sun.vda.service.vmware.VCManagedObject;
import com.sun.vda.service.vmware.VCResourcePool;
import com.sun.vda.service.vmware.VCVirtualMachine;
import com.vmware.vim.CustomizationSpecInfo;
import com.vmware.vim.ManagedObjectReference;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

/**
 * Has no fields, so each call works only from its arguments and the provider objects it creates;
 * concurrent calls share nothing here.
 */
public class VCDesktopProviderAdapter implements VCDesktopProviderMBean {

    /** Constructs a new <code>VCDesktopProviderAdapter</code> instance. */
    public VCDesktopProviderAdapter() {}

    /**
     * Opens a new X509CertificateFetcher on every call and returns whatever certificate the host
     * presents at ipOrDns and port; nothing is stored.
     */
    public X509Certificate getSslCertificate(String ipOrDns, int port)
    throws ServiceException {
        return (new X509CertificateFetcher())
            .getHostCertificate(ipOrDns, port);
    }

    /**
     * Checks the connection with the SSL port, user name, password and certificate carried by
     * credentials, through the static VCDesktopProvider.check; no provider record is read or
     * written. A null credentials argument throws NullPointerException at the first getter.
     */
    public void check(String ipOrDns, Credentials credentials)
    throws ServiceException {
        VCDesktopProvider.check(ipOrDns, credentials.getSSLPort(),
            credentials.getUsername(), credentials.getPassword(),
            credentials.getSSLCertificate());
    }

    /**
     * Builds the map from getDesktopProviderProperties, which never puts the password in it, and
     * checks liveness on every call.
     */
    public Hashtable<String,Object> getInfo(String id)
    throws ServiceException {
        return getDesktopProviderProperties(new VCDesktopProvider(id));
    }

    /**
     * Applies a partial update: each key whose value is null or missing leaves that setting
     * unchanged. All casts run before any setter, so a value of the wrong type throws
     * ClassCastException before anything changes. For example, {"port": 443} changes only the
     * port. The single commit at the end stores all changes together.
     */
    public void setInfo(String id, Hashtable<String,Object> info)
    throws ServiceException {
        try {
            VCDesktopProvider provider = new VCDesktopProvider(id);
            String name = (String) info.get("name");
            String description = (String) info.get("description");
            String ipOrDns = (String) info.get("ipOrDns");
            Integer port = (Integer) info.get("port");
            String userName = (String) info.get("userName");
            String password = (String) info.get("password");
            X509Certificate certificate =
                (X509Certificate) info.get("certificate");
            if (name != null) {
                provider.setName(name);
            }
            if (description != null) {
                provider.setDescription(description);
            }
            if (ipOrDns != null) {
                provider.setIpOrDnsName(ipOrDns);
            }
            if (port != null) {
                provider.setPort(port.intValue());
            }
            if (userName != null) {
                provider.setUserName(userName);
            }
            if (password != null) {
                provider.setPassword(password);
            }
            if (certificate != null) {
                provider.setCertificate(certificate);
            }
            // Persists the setter changes; without this call the new values are not committed.
            provider.commit();
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Maps each datacenter to a Hashtable; if the provider reports none, the result is an empty
     * list and no exception is thrown.
     */
    public LinkedList<Hashtable<String,Object>> getDatacenters(String id)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(id);
            Collection<VCDatacenter> datacenters = provider.getDatacenters();
            for (VCDatacenter datacenter : datacenters) {
                results.add(getDatacenterProperties(datacenter));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    public LinkedList<Hashtable<String,Object>> getStoragesInfo(String id)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(id);
            // Copying into a HashSet drops duplicate datastores, as judged by VCDatastore
            // equality. The result then follows hash order, not the order the provider returned.
            Set<VCDatastore> datastores = new HashSet<VCDatastore>(provider.getDatastores());
            // filter read-only datastores
            for (VCDatastore datastore : datastores) {
                // Only writable datastores are returned, so every map in the result has
                // datastoreReadOnly set to false.
                if (!datastore.isReadOnly()) {
                    results.add(getDatastoreProperties(datastore));
                }
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    /**
     * Same as the id-only overload, but limited to the datastores reachable from the given
     * references. Each map key is a reference value and its value is the reference type, for
     * example "ds-7" mapped to "Datastore". Read-only datastores are still left out.
     */
    public LinkedList<Hashtable<String,Object>> getStoragesInfo(HashMap
    <String,String> moRefs, String id) throws ServiceException {
        Set<ManagedObjectReference> references =
            new HashSet<ManagedObjectReference>();
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            for (String key : moRefs.keySet()) {
                ManagedObjectReference mor =
                    new ManagedObjectReference(key);
                mor.setType(moRefs.get(key));
                // References are collected in a set, so two entries that build equal references
                // become one query item.
                references.add(mor);
            }
            VCDesktopProvider provider = new VCDesktopProvider(id);
            Set<VCDatastore> datastores =
                new HashSet<VCDatastore>(provider.getDatastores(references));
            // filter read-only datastores
            for (VCDatastore datastore : datastores) {
                if (!datastore.isReadOnly()) {
                    results.add(getDatastoreProperties(datastore));
                }
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    /**
     * Clusters and plain compute resources both come back with type "ComputeResource", because
     * getComputeResourceProperties always writes that type.
     */
    public LinkedList<Hashtable<String,Object>> getComputeResources(String id)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(id);
            Collection<VCComputeResource> computeResources =
                provider.getComputeResources();
            for (VCComputeResource cr : computeResources) {
                results.add(getComputeResourceProperties(cr));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    public LinkedList<Hashtable<String,Object>>
    getUnmanagedDesktops(String providerId)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            // Passes null to getUnmanagedDesktops and casts every result to VCVirtualMachine; a
            // Desktop of any other class makes the cast throw ClassCastException.
            for (Desktop unmanagedVM : provider.getUnmanagedDesktops(null)) {
                results.add(getVirtualMachineProperties(provider,
                    (VCVirtualMachine) unmanagedVM));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    public LinkedList<Hashtable<String,Object>>
    getDesktops(String providerId, String folderId, String type)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            // A null folderId gives a null reference, which is passed to getDesktops as is. The
            // type is applied only when a folder is named.
            ManagedObjectReference mor = folderId == null ? null : new
                ManagedObjectReference(folderId);
            if (mor != null) {
                mor.setType(type);
            }
            Collection<VCVirtualMachine> vms = provider.getDesktops(mor);
            for (VCVirtualMachine vm : vms) {
                results.add(getVirtualMachineProperties(provider, vm));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    /**
     * Unlike the other lookups, returns the provider's own HashMap for the desktop directly, with
     * no conversion through the converters below. The virtual machine is identified only by
     * desktopId.
     */
    public HashMap<String,Object> getDesktopInfo(String providerId,
    String desktopId) throws ServiceException {
        VCVirtualMachine vm = null;
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            vm = new VCVirtualMachine(desktopId);
            return provider.getDesktopProperties(vm);
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
    }

    public LinkedList<Hashtable<String,Object>> getContents(String providerId,
    String folderId, String type, String[] propNames) throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            // As in getDesktops, a null folderId passes a null reference, and type is ignored in
            // that case.
            ManagedObjectReference mor = folderId == null ? null : new
                ManagedObjectReference(folderId);
            if (mor != null) {
                mor.setType(type);
            }
            // propNames becomes a set, so repeated names are requested once; a null array throws
            // NullPointerException from Arrays.asList.
            Collection<VCManagedObject> contents = provider.getContents(mor, new
                HashSet<String>(Arrays.asList(propNames)));
            for (VCManagedObject vco : contents) {
                // getProperties throws IllegalArgumentException for an unsupported inventory type.
                // That exception is not caught here, so it reaches the caller instead of a
                // ServiceException.
                results.add(getProperties(provider, vco));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    public LinkedList<String> getCustomizationSpecs(String providerId)
    throws ServiceException {
        LinkedList<String> results = new LinkedList<String>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            Collection<CustomizationSpecInfo> specs =
                provider.getCustomizationSpecs();
            for (CustomizationSpecInfo spec : specs) {
                // Only each specification's name is returned; the rest of CustomizationSpecInfo is
                // dropped.
                results.add(spec.getName());
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    /**
     * Gets the properties for the specified inventory item.
     *
     * @param  provider             the provider.
     * @param  vco                  the object.
     * @return the properties.
     */
    private Hashtable<String,Object> getProperties(VCDesktopProvider provider,
    VCManagedObject vco) {
        // The cast in each branch assumes the type string matches the object's class; a mismatch
        // throws ClassCastException.
        String type = vco.getType();
        Hashtable<String,Object> results = null;
        // ComputeResource and ClusterComputeResource share one converter, so both produce type
        // "ComputeResource".
        if ("ComputeResource".equals(type)) {
            results = getComputeResourceProperties((VCComputeResource) vco);
        } else if ("ClusterComputeResource".equals(type)) {
            results = getComputeResourceProperties((VCComputeResource) vco);
        } else if ("Datacenter".equals(type)) {
            results = getDatacenterProperties((VCDatacenter) vco);
        } else if ("Datastore".equals(type)) {
            results = getDatastoreProperties((VCDatastore) vco);
        } else if ("VirtualMachine".equals(type)) {
            results = getVirtualMachineProperties(provider,
                (VCVirtualMachine) vco);
        } else if ("Folder".equals(type)) {
            results = getFolderProperties((VCFolder) vco);
        } else if ("ResourcePool".equals(type)) {
            results = getResourcePoolProperties((VCResourcePool) vco);
        } else {
            // Any type not in this chain, such as a host or network object, is rejected rather
            // than returned as an empty map.
            throw new IllegalArgumentException("Unsupported Virtual Center " +
                "type: " + type);
        }
        return results;
    }

    /**
     * Gets the properties for the specified compute resource.
     *
     * @param  computeResource   the compute resource.
     * @return the properties.
     */
    private Hashtable<String,Object> getComputeResourceProperties(
    VCComputeResource computeResource) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "ComputeResource");
        // Compute resources and datastores report their external id under "id". Datacenters report
        // it under both "id" and "externalId", while folders, virtual machines and resource pools
        // use only "externalId". Readers must pick the key by the object's type.
        properties.put("id", computeResource.getExternalId());
        properties.put("name", computeResource.getName());
        Integer totalCpu = computeResource.getTotalCpu();
        Long totalMemory = computeResource.getTotalMemory();
        // Effective CPU and memory are put only when known; Hashtable rejects null values, so
        // putting a null would throw.
        if (totalCpu != null) {
            properties.put("summary.effectiveCpu", totalCpu);
        }
        if (totalMemory != null) {
            properties.put("summary.effectiveMemory", totalMemory);
        }
        // Usage figures come from the resource pool attached to the compute resource; without one,
        // the two usage keys are simply absent.
        if (computeResource.getResourcePool() != null) {
            Long cpuUsage =
                computeResource.getResourcePool().getCpuUsage();
            Long memoryUsage =
                computeResource.getResourcePool().getMemoryUsage();
            if (cpuUsage != null) {
                properties.put("runtime.cpu.overallUsage", cpuUsage);
            }
            if (memoryUsage != null) {
                properties.put("runtime.memory.overallUsage", memoryUsage);
            }
        }
        return properties;
    }

    /**
     * Gets the properties for the specified datacenter.
     *
     * @param  dc                   the datacenter.
     * @return the properties.
     */
    private Hashtable<String,Object> getDatacenterProperties(VCDatacenter dc) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "Datacenter");
        properties.put("id", dc.getExternalId());
        // Both keys hold the same value, so callers reading either key find the datacenter.
        properties.put("externalId", dc.getExternalId());
        properties.put("name", dc.getName());
        return properties;
    }

    /**
     * Gets the properties for the specified datastore.
     *
     * @param  ds                   the datastore.
     * @return the properties.
     */
    private Hashtable<String,Object> getDatastoreProperties(VCDatastore ds) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "Datastore");
        properties.put("id", ds.getExternalId());
        properties.put("name", ds.getName());
        // The boolean is autoboxed to Boolean and the VM count is wrapped as Integer, so every
        // value in the map is an object.
        properties.put("datastoreReadOnly", ds.isReadOnly());
        properties.put("datastoreNumVms",
            new Integer(ds.getNumberOfVms()));
        Long capacity = ds.getCapacity();
        Long freeSpace = ds.getFreeSpace();
        // Size and free space are each put only when known, so a datastore that reports no
        // capacity has no "datastoreSize" key at all.
        if (capacity != null) {
            properties.put("datastoreSize", capacity);
        }
        if (freeSpace != null) {
            properties.put("datastoreFreeSpace", freeSpace);
        }
        return properties;
    }

    /**
     * Gets the properties for the specified desktop provider.
     *
     * @param  provider             the desktop provider.
     * @return the properties.
     */
    private Hashtable<String,Object> getDesktopProviderProperties(
    VCDesktopProvider provider) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("id", provider.getId());
        properties.put("name", provider.getName());
        properties.put("description", provider.getDescription());
        properties.put("userName", provider.getUserName());
        properties.put("ipOrDns", provider.getIpOrDnsName());
        // Unlike the id and name keys, port is always present because getPort yields a primitive
        // int.
        properties.put("port", new Integer(provider.getPort()));
        // Calls isAlive on each request and maps the result to one of two status keys: true gives
        // "vcProviderStatusOk", false gives "vcProviderStatusUnresponsive".
        properties.put("vcProviderStatus", provider.isAlive() ?
            "vcProviderStatusOk" : "vcProviderStatusUnresponsive");
        return properties;
    }

    /**
     * Gets the properties for the specified folder.
     *
     * @param  folder               the folder.
     * @return the properties.
     */
    private Hashtable<String,Object> getFolderProperties(VCFolder folder) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "Folder");
        properties.put("externalId", folder.getExternalId());
        properties.put("name", folder.getName());
        return properties;
    }

    /**
     * Gets the properties for the specified virtual machine.
     *
     * @param  provider             the desktop provider.
     * @param  vm                   the virtual machine.
     * @return the properties.
     */
    private Hashtable<String,Object> getVirtualMachineProperties(
    VCDesktopProvider provider, VCVirtualMachine vm) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "VirtualMachine");
        properties.put("externalId", vm.getExternalId());
        properties.put("name", vm.getName());
        // Asks the provider whether this virtual machine is managed, so the flag reflects the
        // provider's records at call time.
        properties.put("vmIsManaged", Boolean.valueOf(
            provider.isManagedDesktop(vm)));
        // "vmIsTemplate" is put only when the flag is true; a missing key means not a template,
        // and a false value never appears.
        if (vm.isTemplate()) {
            properties.put("vmIsTemplate", Boolean.valueOf(vm.isTemplate()));
        }
        // The "path" entry is an unchecked cast to LinkedList; a value of another class fails with
        // ClassCastException here. The entry is present when the caller has copied properties onto
        // the virtual machine, as getTemplates does.
        LinkedList<String> path =
            (LinkedList<String>) vm.getProperties().get("path");
        if (path != null) {
            properties.put("vmTemplatePath", path);
        }
        return properties;
    }

    /**
     * Gets the properties for the specified resource pool.
     *
     * @param  resourcePool               the resource pool.
     * @return the properties.
     */
    private Hashtable<String,Object> getResourcePoolProperties(
    VCResourcePool resourcePool) {
        Hashtable<String,Object> properties = new Hashtable<String,Object>();
        properties.put("type", "ResourcePool");
        properties.put("externalId", resourcePool.getExternalId());
        properties.put("name", resourcePool.getName());
        // Usage values are optional and are put only when non-null, for the same Hashtable null
        // restriction as above.
        Long cpuUsage = resourcePool.getCpuUsage();
        Long memoryUsage = resourcePool.getMemoryUsage();
        if (cpuUsage != null) {
            properties.put("runtime.cpu.overallUsage", cpuUsage);
        }
        if (memoryUsage != null) {
            properties.put("runtime.memory.overallUsage", memoryUsage);
        }
        return properties;
    }

    public LinkedList<Hashtable<String,Object>>
    getTemplates(String providerId, LinkedList<String> propertiesToFetch)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> templates =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(providerId);
            // Each template's persistence object is cast to PersistentVM and wrapped as a
            // VCVirtualMachine. The template's properties are copied onto it, so getProperties can
            // report the template path as "vmTemplatePath".
            Collection<Template> templateObjects = provider.getTemplates();
            for (Template template : templateObjects) {
                PersistentVM persistentVm =
                    (PersistentVM) template.getPersistenceObject();
                VCVirtualMachine vm = new VCVirtualMachine(persistentVm);
                vm.setProperties(template.getProperties());
                // Dispatch goes through getProperties, so each template yields the VirtualMachine
                // map. Its managed flag comes from the provider, and vmIsTemplate is present only
                // when the wrapped machine reports itself as a template.
                templates.add(getProperties(provider, vm));
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return templates;
    }

    public LinkedList<Hashtable<String,Object>> getPools(String id)
    throws ServiceException {
        LinkedList<Hashtable<String,Object>> results =
            new LinkedList<Hashtable<String,Object>>();
        try {
            VCDesktopProvider provider = new VCDesktopProvider(id);
            Collection<Pool> pools = provider.getPools();
            // Pools get only "id" and "name"; no converter is used because no inventory type
            // string is involved.
            for (Pool pool : pools) {
                Hashtable<String,Object> properties =
                    new Hashtable<String,Object>();
                properties.put("id", pool.getId());
                properties.put("name", pool.getName());
                results.add(properties);
            }
        }
        catch (PersistenceOLException e) {
            throw new ServiceException("error_ole");
        }
        catch (PersistenceException e) {
            throw new ServiceException("error_internal");
        }
        return results;
    }

    /**
     * Delegates straight to DesktopStatisticsProvider with the resource type
     * "resourceTypeDesktopProvider" and does not build a VCDesktopProvider, so none of the
     * persistence mapping above applies.
     */
    public Hashtable<String,Object> getDesktopsInfo(String providerId)
    throws ServiceException {
        return DesktopStatisticsProvider.getDesktopStatistics(
            "resourceTypeDesktopProvider", providerId);
    }
}
