/*
 * Manages a VirtualCenter server as a desktop provider. It wraps one persistent provider record
 * that must own exactly one host record, and every VirtualCenter call goes through
 * getConnection(), which is built from that host's address, port and credentials. Reads send
 * property requests (object specs plus property specs) to list datacenters, datastores, templates,
 * unmanaged VMs and desktop details. Cloning runs from cloneDesktop(Pool, ...) through
 * getPoolResourceManagedObjects and getCloneResources, which pick a datacenter, compute resource,
 * resource pool and datastore, and then into the lower-level cloneDesktop that runs the clone
 * task. The clone is then started, checked for RDP, set to the pool's power state and committed.
 * Status polling batches VMs into single requests and destroys the records of VMs that
 * VirtualCenter no longer reports.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopClient;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.ResourceFilter;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.VCResourceFilter;
import com.sun.vda.service.ldap.LdapTools;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCHost;
import com.sun.vda.service.persistence.PersistentVCResourceFilter;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.CustomTrustManager;
import com.vmware.vim.ArrayOfCustomizationSpecInfo;
import com.vmware.vim.ArrayOfVirtualDevice;
import com.vmware.vim.ArrayOfVirtualMachineConfigInfoDatastoreUrlPair;
import com.vmware.vim.CustomizationIdentitySettings;
import com.vmware.vim.CustomizationSpec;
import com.vmware.vim.CustomizationSpecInfo;
import com.vmware.vim.CustomizationSpecItem;
import com.vmware.vim.CustomizationSysprep;
import com.vmware.vim.DuplicateName;
import com.vmware.vim.ManagedObjectNotFound;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.OptionValue;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.RequestCanceled;
import com.vmware.vim.VirtualDevice;
import com.vmware.vim.VirtualDisk;
import com.vmware.vim.VirtualIDEController;
import com.vmware.vim.VirtualMachineCloneSpec;
import com.vmware.vim.VirtualMachineConfigInfoDatastoreUrlPair;
import com.vmware.vim.VirtualMachineConnectionState;
import com.vmware.vim.VirtualMachinePowerState;
import com.vmware.vim.VirtualMachineRelocateSpec;
import com.vmware.vim.VirtualMachineVideoCard;
import com.vmware.vim.VirtualPCNet32;
import com.vmware.vim.VirtualSCSIController;
import com.vmware.vim.VirtualSoundCard;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no VirtualCenter state of its own beyond the two persistent objects; each operation
 * fetches a connection and queries afresh.
 */
public class VCDesktopProvider extends DesktopProvider {

	private Logger mLogger = Logger.getLogger(this.getClass().getName());
	/**
	 * mPersistentHost is always the single host in mPersistentProvider's host collection; the
	 * constructors, commit() and update() keep the two in step.
	 */
	private PersistentVCDesktopProvider mPersistentProvider;
	private PersistentVCHost mPersistentHost;
	/**
	 * Property naming the containing entity; getVMsWithPath requests it for VMs, folders and
	 * datacenters to rebuild inventory paths, then strips it from the stored properties.
	 */
	private static final String PARENT = "parent";
	/**
	 * Name of the customization spec manager property that holds the list of spec infos;
	 * getCustomizationSpecs reads it.
	 */
	public static final String CUSTOMIZATION_SPECS = "info";
	/**
	 * Folder created under each datacenter's VM folder; pool folders live beneath it, so clones
	 * land in VM folder, then this folder, then the pool name.
	 */
	private static final String CLONED_MACHINES_FOLDER = "SUN VDI";
	/**
	 * Delay and retry count passed to both waitForIp and waitForRDP when a fresh clone is checked
	 * for remote desktop access.
	 */
	private static final int RDP_DELAY = 60000;
	private static final int RDP_RETRIES = 20;

	/**
	 * Retry logic passed to PersistenceManager.retry so the new clone's database commit can be
	 * attempted again; it links the desktop to the pool and that pool's provider before
	 * committing.
	 */
	class CommitClone implements PersistenceRetryLogic {
		private Desktop mDesktop;
		private Pool mPool;
		
		public CommitClone(Desktop d, Pool p) {
			mDesktop = d;
			mPool = p;
		}

		public void doAction() throws ServiceException {
			// The provider is taken from the pool rather than from this instance, so the desktop
			// is tied to whatever provider the pool record holds.
			mDesktop.setDesktopProvider(mPool.getDesktopProvider());
			mDesktop.setPool(mPool);
			mDesktop.commit();
		}

		/**
		 * Reloads the pool from persistence so the next doAction works on its current state.
		 */
		public void refresh() throws ServiceException {
			mPool.update();
		}
		
	}

	/**
	 * Constructs a VCDesktopProvider instance
	 */
	public VCDesktopProvider() {
        // A fresh provider is given one new host at once, so the one-host rule checked by the
        // other constructors holds from the start.
        mPersistentProvider = new PersistentVCDesktopProvider();
		mPersistentHost = new PersistentVCHost();
		mPersistentProvider.addHost(mPersistentHost);
	}

	/**
	 * Constructs a VCDesktopProvider instance that represents the persistent
	 * data with the specified id in the database
	 * @param id the id of the object to represent
	 * @throws ServiceException if an error occurred whilst retrieving the
	 * VirtualCenter provider
	 */
	public VCDesktopProvider(String id) throws ServiceException {
		if (id == null) {
			throw new IllegalArgumentException(
				"VCDesktopProvider id cannot be null");
		}
		// Loads the persisted record; a null result means no provider has this id.
		mPersistentProvider = PersistentVCDesktopProvider.getFromDB(id);
		if (mPersistentProvider == null) {
			/*
			 * Didn't find a persistent desktop provider.
			 */
			throw new ServiceException("error_virtualcenter_not_found",
				new Object[]{id});
		}
		/*
		 * Need to make sure that there is always one and only one host
		 * associated with this provider.
		 */
		Collection persistentHosts = 
		    (Collection)mPersistentProvider.getHosts();
	    // Exactly one host is required because every connection setting (address, port, user,
	    // password, certificate) is read from that single host; getName() works here because
	    // mPersistentProvider is already set.
	    if (persistentHosts.size() != 1) {
			throw new ServiceException("error_provider_must_have_one_host",
			    new Object[]{getName(), persistentHosts.size()});
	    }
		// The cast assumes the host collection holds PersistentVCHost objects.
		mPersistentHost =
			(PersistentVCHost)persistentHosts.iterator().next();
	}

    /**
     * Wraps an already loaded persistent provider and applies the same one-host check as the id
     * constructor.
     */
    public VCDesktopProvider(PersistentVCDesktopProvider p) throws ServiceException {
	    if (p == null) {
			throw new IllegalArgumentException(
				"VCDesktopProvider cannot be null");
	    }
        mPersistentProvider = p;
		/*
		 * Need to make sure that there is always one and only one host
		 * associated with this provider.
		 */
		Collection persistentHosts = 
		    (Collection)mPersistentProvider.getHosts();
	    if (persistentHosts.size() != 1) {
			throw new ServiceException("error_provider_must_have_one_host",
			    new Object[]{getName(), persistentHosts.size()});
	    }
		mPersistentHost =
			(PersistentVCHost)persistentHosts.iterator().next();
    }

	/**
	 * Connects to VirtualCenter and checks all the resources (VirtualCenter
	 * objects) in the specified resource filters collection, sorting out
	 * those which no longer exist in VirtualCenter
	 * @param candidates a collection of resource filters
	 * @param validResources upon return this will contain the filter objects
	 * whose VirtualCenter object exists in VirtualCenter
	 * @param discardedResources not used
	 * @param invalidResources upon return this will contain the filters which
	 * do not correspond to VirtualCenter objects
	 * @throws ServiceException if an error occurred reading from
	 * VirtualCenter
	 */
    public void checkResources(Collection<VCResourceFilter> candidates,
			Collection<VCResourceFilter> validResources,
			Collection<VCResourceFilter> discardedResources, 
			Collection<VCResourceFilter> invalidResources)
		throws ServiceException {
        // Each filter becomes a typed managed object reference mapped back to its filter, so the
        // missing references VirtualCenter reports can be traced to their filters.
        Map<ManagedObjectReference, VCResourceFilter> rmap =
            getResourceObjectRefs(candidates);
        Set<String> types = new HashSet<String>();
        // One object spec per reference and one property spec per distinct type: for two Datastore
        // filters and one ResourcePool filter, the request carries three object specs and two
        // property specs.
        ObjectSpec[] buf = new ObjectSpec[rmap.size()];
        int i = 0;
        for (ManagedObjectReference ref : rmap.keySet()) {
            ObjectSpec oSpec = VCManagedObjectHelper.createObjectSpec(ref);
            buf[i++] = oSpec;
            types.add(ref.getType());
        }          
        PropertySpec[] props = new PropertySpec[types.size()];
        i = 0;
        for (String t : types) {
            PropertySpec pSpec =
                VCManagedObjectHelper.createPropertySpec(t);
            props[i++] = pSpec;            
        }          
        Set<ManagedObjectReference> missingRefs = 
		    new HashSet<ManagedObjectReference>();
        // A single round trip; references VirtualCenter does not know are collected into
        // missingRefs instead of failing the call.
        getConnection().retrievePropertiesAndMissingObjects(buf,
                props, missingRefs);

		/*
		 * We don't discard anything for VirtualCenter customisations at present.
		 */
		validResources.addAll(candidates);
        for (ManagedObjectReference ref : missingRefs) {
            VCResourceFilter filter = rmap.get(ref);
			if (filter != null) {            
		        invalidResources.add(filter);
				validResources.remove(filter);
			}
        }
    }

	/**
	 * Resolves a connection from VCConnectionMgr using the current host fields, so a changed
	 * address or credential takes effect on the next call; every VirtualCenter operation in this
	 * class goes through here.
	 */
	VCConnection getConnection() throws ServiceException {
		return VCConnectionMgr.getConnection(mPersistentHost.getIpOrDnsName(),
			mPersistentHost.getPort(), mPersistentHost.getUserName(),
			mPersistentHost.getPassword());
	}

	/**
	 * Checks, with reference to the specified certificate, that the
	 * VirtualCenter server defined by the specified host name and port can be
	 * connected to
	 * @param ipOrDnsName the IP address or DNS name of the host of the
	 * VirtualCenter server
	 * @param port the port of the VirtualCenter server
	 * @param username the User name to log in
	 * @param password the password to authenticate the user with
	 * @param certificate the certificate reference for use when establishing
	 * a TLS connection
	 * @throws ServiceException if the check failed in an unrecoverable
	 * manner
	*/
	public static void check(String ipOrDnsName, int port, String username,
		String password, X509Certificate certificate) throws ServiceException {
		try {
			// The certificate is trusted only while this check runs; the finally block removes it
			// whether the connection succeeds, returns no root folder or throws.
			CustomTrustManager.addTemporaryCertificate(certificate);
			VCConnection  connection = VCConnectionMgr.getConnection(ipOrDnsName, port, username, password);
			// A connection without a root folder is treated as a failed connection.
			if (connection.getServiceContent().getRootFolder() == null) {
				throw new ServiceException("error_connecting_to_virtualcenter",
					new Object[]{ipOrDnsName});				
			}
		}
		finally {
			CustomTrustManager.removeTemporaryCertificate(certificate);
		}
	}

	/**
	 * Reports false instead of throwing when no connection can be obtained; only ServiceException
	 * is caught here.
	 */
	public boolean isAlive() {
		boolean aliveThen = false;
		try {
			aliveThen = getConnection().isAlive();
		} catch (ServiceException se) {
		}
		return aliveThen;
	}

	/**
	 * retrieveProperties may return null when nothing matches, which gives an empty list.
	 */
	public Collection<VCDatacenter> getDatacenters() throws ServiceException {
		Collection<VCDatacenter> datacenters = 
			new LinkedList<VCDatacenter>();
	    ObjectSpec oSpec = VCDatacenter.createObjectSpec();
		PropertySpec pSpec = VCDatacenter.createPropertySpec();

		ObjectContent[] ocs = getConnection().retrieveProperties(oSpec, pSpec);
		if (ocs != null) {
		    for (int ii = 0; ii < ocs.length; ii++) {
				VCDatacenter dc = new VCDatacenter(ocs[ii]);
			    datacenters.add(dc);
		    }
		}

		return datacenters;
	}

	public Collection<VCDatastore> getDatastores() throws ServiceException {
		// A null reference asks VCDatastore for datastores without restricting them to one object.
		return VCDatastore.getDatastores((ManagedObjectReference)null, getConnection());
	}

	/**
	 * Returns only datastores that are not read-only.
	 * @return list of writable datastores
	 */
	public Collection<VCDatastore> getUsableDatastores() throws ServiceException {
		Collection<VCDatastore> ds = new LinkedList<VCDatastore>();
		for (VCDatastore vcd : getDatastores()) {
			if (vcd.isReadOnly()) {
				continue;
			}
			ds.add(vcd);
		}
		
		return ds;
	}

	public Collection<VCDatastore> getDatastores(
			Collection<ManagedObjectReference> hosts)
	throws ServiceException {
		return VCDatastore.getDatastores(hosts, getConnection());
	}

	public Collection<VCComputeResource> getComputeResources() throws ServiceException {
		// A null reference lists compute resources across the inventory rather than beneath one
		// object.
		return VCComputeResource.getComputeResources((ManagedObjectReference)null, getConnection());
	}

	/**
	 * One entry per compute resource, taken from each resource's own resource pool in the order
	 * the compute resources were returned.
	 */
	public Collection<VCResourcePool> getResourcePools() throws ServiceException {
		Collection<VCResourcePool> rps = new LinkedList<VCResourcePool>();
		Collection<VCComputeResource> ces = getComputeResources();
		for (VCComputeResource ce : ces) {
			rps.add(ce.getResourcePool());			
		}

		return rps;
	}

	public Collection<Desktop> getUnmanagedDesktops(Collection<Object> hierarchies) 
		throws ServiceException {
	    Collection<Desktop> desktops = new LinkedList<Desktop>();
		// The result holds every non-template VM that is not recorded as managed by this provider,
		// each tagged with its inventory path.
		Collection<Startable> dcs = getVMsWithPath(VmType.UNMANAGED_DESKTOP);
		for (Iterator<Startable> iter = dcs.iterator(); iter.hasNext();) {
		    desktops.add((Desktop)iter.next());
		}
	    return desktops;
	}

	/**
	 * A desktop counts as managed when the persistence layer has a record with its external id
	 * under this provider's id.
	 */
	public boolean isManagedDesktop(Desktop desktop) {
	    return PersistentDesktopProvider.isManagedDesktop(
		    desktop.getExternalId(), getId());
	}

	/**
	 * Only name and config.template are fetched, the two properties the VCVirtualMachine objects
	 * are built from here; a non-null ref replaces the starting object of the default VM object
	 * spec.
	 */
	public Collection<VCVirtualMachine> getDesktops(ManagedObjectReference ref) throws ServiceException {
		Collection<VCVirtualMachine> vms = new LinkedList<VCVirtualMachine>();

        PropertySpec pSpec =
		    VCManagedObjectHelper.createPropertySpec(new String[]{
			"name", "config.template"}, "VirtualMachine");
	    ObjectSpec oSpec = VCVirtualMachine.createObjectSpec();
	    // We wish to retrieve VMs within the current folder only
		if (ref != null) {
		    oSpec.setObj(ref);
		}

		ObjectContent[] ocs = 
		    getConnection().retrieveProperties(oSpec, pSpec);
		if (ocs != null) {
		    for (int ii = 0; ii < ocs.length; ii++) {
			    vms.add(new VCVirtualMachine(ocs[ii]));
		    }
		}

	    return vms;
	}

	/**
	 * Connects to VirtualCenter and returns the contents of the specified
	 * reference
	 * @param ref the reference to the VirtualCenter object whose contents are to
	 * be returned. If null, the root folder is used
	 * @param typeSet the type names of the VirtualCenter objects whose
	 * properties are to be retrieved (eg Datacenter, Folder, etc)
	 * @return a collection of VirtualCenter objects within the specified
	 * reference
	 * @throws ServiceException if an error occurred reading from VirtualCenter
	*/
	public Collection<VCManagedObject> getContents(
			ManagedObjectReference ref, Set<String> typeSet)
			throws ServiceException {
		// One property spec per requested type; every type gets only name, except VirtualMachine,
		// which also needs config.template to tell templates from desktops.
		Collection<PropertySpec> pSpecs = new LinkedList<PropertySpec>();
		for (String type : typeSet) {
			String[] desiredProperties = new String[]{"name"};
			if ("VirtualMachine".equals(type)) {
				/*
				 * VCVirtualMachine objects retrieve more properties
				 * than the norm.
				 */
				desiredProperties = new String[]{"name", "config.template"};
			}
			PropertySpec pSpec = 
				VCManagedObjectHelper.createPropertySpec(desiredProperties, type);
			pSpecs.add(pSpec);
		}
		Collection<VCManagedObject> objs = getContents(ref, pSpecs);

		// The results are copied into a fresh list, which is what the caller receives.
		Collection<VCManagedObject> objsToReturn = 
			new LinkedList<VCManagedObject>();
		for (VCManagedObject obj : objs) {
			objsToReturn.add(obj);
		}

		return objsToReturn;
	}

	/**
	 * Worker behind the public getContents; a null ref means the inventory root folder, and all
	 * property specs go out with one object spec in a single request.
	 */
	Collection<VCManagedObject> getContents(ManagedObjectReference ref, Collection<PropertySpec> psc) throws ServiceException {
		if (ref == null) {
			ref = getConnection().getRootFolder();
		}
		// The reference itself is excluded from the results below.
		ObjectSpec objectSpec = VCManagedObjectHelper.createTraversalSpec(ref);
		
		PropertySpec[] ps = new PropertySpec[psc.size()];
		psc.toArray(ps);
		ObjectContent[] ocs = getConnection().retrieveProperties(new ObjectSpec[]{objectSpec}, ps);
					
		Collection<VCManagedObject> objs = new LinkedList<VCManagedObject>();
		if (ocs != null) {
		    for (int ii = 0; ii < ocs.length; ii++) {
				ObjectContent oc = ocs[ii];
				// Null entries are skipped, and comparing with ref drops the starting object, so
				// an empty folder yields an empty collection; deletePoolFolders relies on this.
				if (oc != null && !oc.getObj().equals(ref)) {
					objs.add(VCManagedObjectHelper.createVCManagedObject(oc));
				}
		    }
		}

	    return objs;
	}

	/**
	 * Templates are VMs whose config.template property is true, each tagged with its inventory
	 * path.
	 */
	public Collection<Template> getTemplates() {
	    Collection<Template> temps = new LinkedList<Template>();
		Collection<Startable> dcs = getVMsWithPath(VmType.TEMPLATE);
		for (Iterator<Startable> iter = dcs.iterator(); iter.hasNext();) {
		    temps.add((Template)iter.next());
		}
	    return temps;
	}

	/**
	 * Fetches every VM, folder and datacenter with name and parent in one request, builds name and
	 * parent maps, then keeps the VMs of the requested kind and attaches to each a path made of
	 * its ancestors' names. A ServiceException ends the scan and returns what has been collected
	 * so far, which is empty if the request itself failed.
	 */
	private Collection<Startable> getVMsWithPath(VmType vmType) {
	    Collection<Startable> startables = new LinkedList<Startable>();
		try {
			PropertySpec pSpec =
				VCVirtualMachine.createPropertySpec();
			// Appends parent and config.template to the VM spec's default paths, so the template
			// flag and the containment link arrive together.
			pSpec.setPathSet(append(pSpec.getPathSet(), new String[]{
					PARENT, "config.template"}));
			PropertySpec pSpec2 =
				VCFolder.createPropertySpec();
			pSpec2.setPathSet(append(pSpec2.getPathSet(), new String[]{
					PARENT}));
			PropertySpec pSpec3 =
				VCDatacenter.createPropertySpec();
			pSpec3.setPathSet(append(pSpec3.getPathSet(), new String[]{
					PARENT}));

			ObjectContent[] ocs = getConnection().retrieveProperties(
			    new ObjectSpec[]{VCVirtualMachine.createObjectSpec(),
			        VCFolder.createObjectSpec(), VCDatacenter.createObjectSpec()},
			    new PropertySpec[]{pSpec, pSpec2, pSpec3});
			if (ocs == null) {
				return startables;
			}
			Map<ManagedObjectReference, String> nodeToNameMap = 
				new HashMap<ManagedObjectReference, String>();
			Map<ManagedObjectReference, ManagedObjectReference> nodeToParentMap =
				new HashMap<ManagedObjectReference, ManagedObjectReference>();
			// The first pass indexes every object, folders and datacenters included, so a VM's
			// ancestors can be resolved whatever order the results come in.
			for (int ii = 0; ii < ocs.length; ii++) {
				ObjectContent oc = ocs[ii];
				if (oc != null) {
					ManagedObjectReference nodeRef = oc.getObj();
					Map<String, Object> propertiesMap = 
						VCManagedObjectHelper.getProperties(oc.getPropSet());
					nodeToNameMap.put(nodeRef, (String)propertiesMap.get("name"));
					Object parent = propertiesMap.get(PARENT);
					nodeToParentMap.put(nodeRef, (ManagedObjectReference)parent);
				}
			}

			// The second pass builds Startables from VMs only; folders and datacenters serve only
			// as path steps.
			for (int ii = 0; ii < ocs.length; ii++) {
				ObjectContent oc = ocs[ii];
				ManagedObjectReference nodeRef = oc.getObj();
				if (nodeRef.getType().equals("VirtualMachine")) {
					Startable startable = getStartableVM(oc, vmType);
					if (startable != null) {
						startable.setDesktopProvider(this);
						LinkedList<String> path = 
							getPath(nodeRef, nodeToParentMap, nodeToNameMap);
						Map<String, Object> propertiesMap = getVMProperties(
							startable, vmType);
						// path holds ancestor names from the top down; the raw parent reference is
						// removed so the properties keep only displayable values.
						propertiesMap.put("path", path);
						// Remove MOR entries from properties.
						propertiesMap.remove(PARENT);					
						setVMProperties(startable, propertiesMap, vmType);
						startables.add(startable);
					}
				}				
			}
		} catch (ServiceException se) {
			// Return the collection gathered so far
		}
		
	    return startables;
	}

	/**
	 * Returns null when the VM is not of the requested kind, which makes getVMsWithPath skip it.
	 */
	private Startable getStartableVM(ObjectContent oc, VmType vmType) {
		if (VmType.TEMPLATE.equals(vmType)) {
			Map<String, Object> propertiesMap = 
				VCManagedObjectHelper.getProperties(oc.getPropSet());
			Boolean isTemplate = (Boolean)propertiesMap.get("config.template");
			if (isTemplate != null && isTemplate.booleanValue()) {
				return new VCTemplate(oc);
			}
		} else if (VmType.UNMANAGED_DESKTOP.equals(vmType)) {
		    VCVirtualMachine vm = new VCVirtualMachine(oc);
			if (!vm.isTemplate() && !isManagedDesktop(vm)) {
				// config.template is dropped for unmanaged desktops, since every one returned here
				// is a non-template.
				vm.getProperties().remove("config.template");
				return vm;				
			}
		}
		
		return null;
	}

	/**
	 * Dispatches on vmType because templates and desktops keep their properties on different
	 * classes; the cast matches the object getStartableVM made for the same vmType.
	 */
	private Map<String, Object> getVMProperties(
			Startable startable, VmType vmType) {
		if (VmType.TEMPLATE.equals(vmType)) {
			VCTemplate t = (VCTemplate)startable;
			return t.getProperties();
		} else if (VmType.UNMANAGED_DESKTOP.equals(vmType)) {
			VCVirtualMachine vm = (VCVirtualMachine)startable;
			return vm.getProperties();
		}
		
		return null;
	}

	private void setVMProperties(Startable startable,
			Map<String, Object> properties, VmType vmType) {
		if (VmType.TEMPLATE.equals(vmType)) {
			VCTemplate t = (VCTemplate)startable;
			t.setProperties(properties);
		} else if (VmType.UNMANAGED_DESKTOP.equals(vmType)) {
			VCVirtualMachine vm = (VCVirtualMachine)startable;
			vm.setProperties(properties);
		}		
	}

	/**
	 * Returns the path of the specified node to the
	 * root node given a mapping of nodes to their parents.
	 */
	private LinkedList<String> getPath(ManagedObjectReference nodeRef, 
			Map<ManagedObjectReference, ManagedObjectReference> nodeToParentMap,
			Map<ManagedObjectReference, String> nodeToNameMap) {
		// Walks up from the node's parent until an ancestor has no known parent, adding names at
		// the front: for a VM in folder vm under datacenter DC1 under root folder Datacenters
		// (which has no parent), the result is [Datacenters, DC1, vm]. The node's own name is not
		// included, and ancestors without a name entry are skipped.
		LinkedList<String> path = new LinkedList<String>();
		ManagedObjectReference parent = nodeToParentMap.get(nodeRef);
		while (parent != null) {
			String parentName = nodeToNameMap.get(parent);
			if (parentName != null) {
				path.addFirst(parentName);
			}
			parent = nodeToParentMap.get(parent);
		}

		return path;
	}

	/**
	 * Concatenates two arrays in order: {a} and {b, c} give {a, b, c}; neither input array is
	 * changed.
	 */
	private String[] append(String[] s1, String[] s2) {
	    String[] abuf = new String[s1.length + s2.length];
	    System.arraycopy(s1, 0, abuf, 0, s1.length);
	    System.arraycopy(s2, 0, abuf, s1.length, s2.length);
	    return abuf;
	}

	public LinkedList<Desktop> createDesktops(
		LinkedList<Hashtable<String, Object>> desktopsAttributes, 
		Collection<Object> hierarchies) 
		throws ServiceException {
		// Always throws; in this class desktops are made through importDesktop, newDesktopInstance
		// or cloneDesktop.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public String getId() {
		return mPersistentProvider.getId();
	}

	/**
	 * Name and description live on the provider record, while the connection settings below live
	 * on its single host record.
	 */
	public void setName(java.lang.String name) {
		mPersistentProvider.setName(name);
	}

	public java.lang.String getName() {
		return mPersistentProvider.getName();
	}

	public void setDescription(String description) {
		mPersistentProvider.setDescription(description);
	}
	
	public String getDescription() {
		return mPersistentProvider.getDescription();
	}

	/**
	 * Connection settings are stored on the host record, and getConnection reads them on every
	 * call.
	 */
	public String getIpOrDnsName() {
		return mPersistentHost.getIpOrDnsName();
	}

	public void setIpOrDnsName(String ipOrDnsName) {
		mPersistentHost.setIpOrDnsName(ipOrDnsName);
	}

	public int getPort() {
		return mPersistentHost.getPort();
	}

	public void setPort(int port) {
		mPersistentHost.setPort(port);
	}

	public String getUserName() {
		return mPersistentHost.getUserName();
	}

	public void setUserName(String userName) {
		mPersistentHost.setUserName(userName);
	}

	public String getPassword() {
		return mPersistentHost.getPassword();
	}

	public void setPassword(String password) {
		mPersistentHost.setPassword(password);
	}

	public X509Certificate getCertificate() {
		return (X509Certificate)mPersistentHost.getCertificate();
	}

	public void setCertificate(X509Certificate certificate) {
		mPersistentHost.setCertificate(certificate);
	}

    /**
     * Always null for this provider.
     */
    public String getClusterIpOrDns() {
        return null;
    }

	/**
	 * Actions commit method
	 */
	public <T> T commit() throws ServiceException {
		// Both references are replaced with what commit returns, and the host is re-read from the
		// committed provider, so later getters and getConnection see the committed objects.
		mPersistentProvider = (PersistentVCDesktopProvider)mPersistentProvider.commit();
		mPersistentHost = (PersistentVCHost)((Collection)mPersistentProvider.getHosts()).iterator().next();
		return (T)this;
	}

	/**
	 * Actions destroy method
	 */
	public void destroy() throws ServiceException {
		mPersistentProvider.destroy();
	}
	
	/**
	 * Retries destroying the persistent provider.
	 */
	public void retryDestroy(String reason) throws ServiceException {
		mPersistentProvider.retryDestroy(reason);
	}

	/**
	 * Management object update method.
	 */
	public <T> T update() {
		// Provider and host are refreshed separately; unlike commit, the host is not re-read from
		// the provider's host collection.
		mPersistentProvider = (PersistentVCDesktopProvider)mPersistentProvider.update();
		mPersistentHost = (PersistentVCHost)mPersistentHost.update();
		return (T)this;
	}

	/**
	 * Returns the desktop with the specified managed object reference.
	 * @param mor the managed object reference of the desktop to return
	 * @return the desktop corresponding to the managed object reference
	 * @throws ServiceException if an error occurred reading from VirtualCenter
	 */
	VCVirtualMachine getDesktop(ManagedObjectReference mor) 
        throws ServiceException {
		// Requests the default property set for the reference's type; the resulting VM is bound to
		// this provider.
		ObjectSpec oSpec = VCManagedObjectHelper.createObjectSpec(mor);
		PropertySpec pSpec =
			VCManagedObjectHelper.createPropertySpec(mor.getType());

		ObjectContent oc = getConnection().retrieveObjectProperties(oSpec, pSpec);

		VCVirtualMachine vm = new VCVirtualMachine(oc);
		vm.setDesktopProvider(this);
		return vm;
	}

    /**
     * Retrieves the properties (eg power state, guest state etc) of the
     * specified VM.
     * @param vm the VCVirtualMachine whose properties are to be retrieved
     * @returns the properties of the specified VM
     * @throws ServiceException if an error occurred reading from VirtualCenter
     */
    public HashMap<String, Object> getDesktopProperties(VCVirtualMachine vm) throws ServiceException {
        if (vm == null) {
            throw new IllegalArgumentException();
        }

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Twelve properties are fetched in one request; the helpers below map them to display
		// keys.
		final String[] vmPropNames = {"name", "summary.runtime.powerState", 
            "summary.runtime.connectionState", "summary.config.guestFullName", 
            "guest.guestState", "guest.hostName", "summary.guest.ipAddress",
            "summary.config.memorySizeMB", "config.hardware.device",
            "config.datastoreUrl", "resourcePool", "runtime.host"};
	    ObjectSpec oSpec = VCManagedObjectHelper.createObjectSpec(vm.getManagedObjectReference());
		PropertySpec pSpec = VCVirtualMachine.createPropertySpec(
			vmPropNames);

		ObjectContent oc = getConnection().retrieveObjectProperties(oSpec, pSpec);
		if (oc != null) {
			Map<String, Object> values = VCManagedObjectHelper.getProperties(oc.getPropSet());

			// Order matters for the last step: getVdaProperties runs after these and writes name
			// from the persistent record, while the VirtualCenter name is kept separately as
			// vmName. If VirtualCenter returns nothing, only the persistent values are filled in.
			getVcProperties(values, hashMap);
			getHardwareProperties(values, hashMap);
			getDatastoreProperties(values, hashMap);
            getHostAndResourcePoolProperties(values, hashMap);
		}

		getVdaProperties(vm, hashMap);

        return hashMap;
    }

	private void getVdaProperties(VCVirtualMachine vm,
		HashMap<String, Object> hashMap) throws ServiceException {
		// These values come from the database record, not from VirtualCenter.
		PersistentVM pvm = vm.getPersistenceObject();
		hashMap.put("id", pvm.getId());
		hashMap.put("name", pvm.getName());
		hashMap.put("externalId", pvm.getExternalId());				
		hashMap.put("desktopState",
			pvm.getState().getHumanReadableState());
		hashMap.put("assignmentType",
			pvm.getAssignmentType());
		hashMap.put("description",
			pvm.getDescription());				
		hashMap.put("desktopProviderType", 
            "VCDesktopProvider");
		hashMap.put("templateName", vm.getTemplateName());
		hashMap.put("desktopType", "desktop");
		DesktopClient dc = vm.getAssignedDesktopClient();
		if (dc != null) {
			String dn = dc.getDistinguishedName();
			hashMap.put("assignedUserDn", dn);
			// A display name is derived only for user assignments that have a distinguished name;
			// other clients get only assignedUserDn.
			if (dc instanceof User && dn != null) {
				/*
				 * Get name to display on screen from Dn
				 */
				hashMap.put("assignedUserName",
					LdapTools.getNameFromDn(dn));					
			}
		}
	}

    /**
     * Converts VirtualCenter enums to strings, and the power state to the provider's
     * human-readable form.
     */
    private static void getVcProperties(Map<String, Object> values, HashMap<String, Object> hashMap) throws ServiceException {
		hashMap.put("vmName", (String)values.get("name"));
        hashMap.put("vmGuestState", values.get("guest.guestState"));
        hashMap.put("desktopOs",
			values.get("summary.config.guestFullName"));
        hashMap.put("desktopIp", values.get("summary.guest.ipAddress"));
        hashMap.put("guestDnsName", values.get("guest.hostName"));
        hashMap.put("vmConnectionState", ((VirtualMachineConnectionState)values.get("summary.runtime.connectionState")).toString());
        hashMap.put("desktopPowerState",
			VCVirtualMachine.vmPowerStateToPowerState(
				(VirtualMachinePowerState)values.get(
					"summary.runtime.powerState")).getHumanReadableState());
        Integer vmMemory = ((Integer)values.get("summary.config.memorySizeMB"));
        // Megabytes to bytes in long arithmetic, since the 1024L factors widen the product: 4096
        // MB gives 4294967296 bytes, which would not fit in an int.
        hashMap.put("vmMemorySizeBytes", new Long(vmMemory.intValue() * 1024L * 1024L));
    }

    /**
     * Collects device labels by kind; when the device list is absent, the method returns before
     * writing any keys, so vmNetworkAdapters, vmIdeControllers and vmDisks are then missing rather
     * than empty.
     */
    private static void getHardwareProperties(
		Map<String, Object> values, 
		HashMap<String, Object> hashMap) {
		ArrayOfVirtualDevice aovd = 
		(ArrayOfVirtualDevice)values.get("config.hardware.device");
		if (aovd == null) {
			return;
		}
		
	    VirtualDevice[] vds = 
            aovd.getVirtualDevice();
        if (vds == null) {
			return;
		}
        LinkedList<String> networkAdapters =
			new LinkedList<String>();
        LinkedList<String> ideControllers =
			new LinkedList<String>();
        HashMap<String, Long> disks =
			new HashMap<String, Long>();
		for (int ii = 0; ii < vds.length; ii++) {
			VirtualDevice vd = vds[ii];
			if (vd instanceof VirtualPCNet32) {
				networkAdapters.add(
					((VirtualPCNet32)vd).getDeviceInfo().getLabel());
			} else if (vd instanceof VirtualIDEController) {
				ideControllers.add(
					((VirtualIDEController)vd).getDeviceInfo().getLabel());
			} else if (vd instanceof VirtualSoundCard) {
				// Sound card and SCSI controller each use a single key, so when there are several
				// such devices the last one in device order wins.
				String soundCardName = ((VirtualSoundCard)vd).getDeviceInfo().getLabel();
				hashMap.put("vmSoundCard", soundCardName);
			} else if (vd instanceof VirtualSCSIController) {
			    String vmScsiControllerName = ((VirtualSCSIController)vd).getDeviceInfo().getLabel();
				hashMap.put("vmSCSIController", vmScsiControllerName);
			} else if (vd instanceof VirtualDisk) {
				VirtualDisk vDisk = (VirtualDisk)vd;
				String diskName = vDisk.getDeviceInfo().getLabel();
				// Capacity converted from kilobytes to bytes: 8388608 KB becomes 8589934592 bytes;
				// disks are keyed by label, so equal labels overwrite.
				Long diskCapacity = new Long(vDisk.getCapacityInKB() * 1024L);
				disks.put(diskName, diskCapacity);
			}
            else if (vd instanceof VirtualMachineVideoCard) {
                VirtualMachineVideoCard card = (VirtualMachineVideoCard)vd;
                // Despite its name, this first holds kilobytes; it is scaled to bytes before
                // storing, and no key is written when the card reports no size.
                Long vmVideoMemorySizeBytes = card.getVideoRamSizeInKB();
                if (vmVideoMemorySizeBytes != null) {
                    vmVideoMemorySizeBytes =
                        new Long(vmVideoMemorySizeBytes.longValue() * 1024L);
                    hashMap.put("vmVideoMemorySizeBytes", vmVideoMemorySizeBytes);
                }
            }
		}
        hashMap.put("vmNetworkAdapters", networkAdapters);
        hashMap.put("vmIdeControllers", ideControllers);
        hashMap.put("vmDisks", disks);
    }
    
    /**
     * Always writes vmDatastores, as an empty list when the VM reports no datastore URLs.
     */
    private static void getDatastoreProperties(Map<String, Object> values, HashMap<String, Object> hashMap) throws ServiceException {
        LinkedList<String> datastores = new LinkedList<String>();
        ArrayOfVirtualMachineConfigInfoDatastoreUrlPair aovmcidup = 
	        (ArrayOfVirtualMachineConfigInfoDatastoreUrlPair)
	        values.get("config.datastoreUrl");
	    if (aovmcidup != null) {
	        VirtualMachineConfigInfoDatastoreUrlPair[] vmcidp =  
			    aovmcidup.getVirtualMachineConfigInfoDatastoreUrlPair();
	        if (vmcidp != null) {
				for (VirtualMachineConfigInfoDatastoreUrlPair dsp : vmcidp) {
			        datastores.add(dsp.getName());
			    }
		    }
	    }
        hashMap.put("vmDatastores", datastores);
    }

    private void getHostAndResourcePoolProperties(Map<String, Object> values,
        HashMap<String, Object> hashMap) throws ServiceException {
        // Now get host and resource pool names from refs
        Set<ManagedObjectReference> refs = new HashSet<ManagedObjectReference>();
	    // Both names are resolved in one request through getNamesForManagedObjects; a reference
	    // with no name returned gives a null value under its key.
	    ManagedObjectReference resourcePoolRef =
	        (ManagedObjectReference)values.get("resourcePool");
	    ManagedObjectReference hostRef = 
	        (ManagedObjectReference)values.get("runtime.host");
	    refs.add(resourcePoolRef);
	    refs.add(hostRef);
	    Map<ManagedObjectReference, String> nameMap =
	        getNamesForManagedObjects(refs);
	    hashMap.put("vmResourcePool",
	        nameMap.get(resourcePoolRef));
	    hashMap.put("vmHost",
	        nameMap.get(hostRef));        
    }

    private HashMap<ManagedObjectReference, String>
        getNamesForManagedObjects(Set<ManagedObjectReference> refs)
        throws ServiceException {
        HashMap<ManagedObjectReference, String> nameMap = 
	        new HashMap<ManagedObjectReference, String>();
        // Empty input gives an empty map without contacting VirtualCenter.
        if (refs == null || refs.size() == 0) {
            return nameMap;
        }

        // Parallel arrays: entry i of each describes the same reference, and each property spec is
        // typed to its object's type and asks only for name.
        ObjectSpec[] oSpecs = new ObjectSpec[refs.size()];
        PropertySpec[] pSpecs = new PropertySpec[refs.size()];

        int ii = 0;
        final String[] desiredPropNames = {"name"};
        for (ManagedObjectReference ref : refs) {
            oSpecs[ii] = VCManagedObjectHelper.createObjectSpec(ref);
            pSpecs[ii] = VCManagedObjectHelper.createPropertySpec( 
                desiredPropNames, ref.getType());
            ii++;
        }
        /*
         * Retrieve properties
         */
        ObjectContent[] ocs = 
            getConnection().retrieveProperties(oSpecs, pSpecs);
        if (ocs != null) {
            for (int jj = 0; jj < ocs.length; jj++) {
                Map<String, Object> props = 
	                VCManagedObjectHelper.getProperties(ocs[jj].getPropSet());
		        String name = (String)props.get(desiredPropNames[0]);
                // Objects that come back without a name are left out, so lookups on them return
                // null.
                if (name != null) {
                    nameMap.put(ocs[jj].getObj(), name);
                }
            }
        }
        return nameMap;
    }

    public Collection<CustomizationSpecInfo> getCustomizationSpecs()
        throws ServiceException {
        // Reads the list of spec infos from the customization spec manager; an absent list or
        // array gives an empty collection.
        ManagedObjectReference customSpecManagerRef =
            getConnection().getServiceContent().getCustomizationSpecManager();

        ObjectSpec oSpec =
            VCManagedObjectHelper.createObjectSpec(customSpecManagerRef);
        PropertySpec pSpec =
            VCManagedObjectHelper.createPropertySpec(new String[]{CUSTOMIZATION_SPECS},
                customSpecManagerRef.getType());
        ObjectContent oc = getConnection().retrieveObjectProperties(oSpec, pSpec);
        Map<String, Object> propsMap =
            VCManagedObjectHelper.getProperties(oc.getPropSet());
        ArrayOfCustomizationSpecInfo specInfoArray =
            (ArrayOfCustomizationSpecInfo)propsMap.get(CUSTOMIZATION_SPECS);
        Collection<CustomizationSpecInfo> customSpecs = new LinkedList<CustomizationSpecInfo>();
        if (specInfoArray != null) {
            CustomizationSpecInfo[] customSpecInfoArray =
                specInfoArray.getCustomizationSpecInfo();
            if (customSpecInfoArray != null) {
                customSpecs.addAll(Arrays.asList(customSpecInfoArray));
            }
        }
        return customSpecs;
    }


    /**
     * Runs the clone task and returns the new VM, or null when waitForTask reports failure or the
     * task result holds no reference. The clone is always created as a VM, never a template, and
     * powerOn decides whether it starts at once.
     */
    VCVirtualMachine cloneDesktop(ManagedObjectReference templateRef,
		ManagedObjectReference folderRef,
	    String name, String customSpecName, boolean powerOn,
		VirtualMachineRelocateSpec relocSpec)
	    throws ServiceException, RequestCanceled {
        VirtualMachineCloneSpec vmCloneSpec = new VirtualMachineCloneSpec();
        vmCloneSpec.setPowerOn(powerOn);
        vmCloneSpec.setTemplate(false);
        // getCustomisationSpec returns null for a null or empty name, leaving the clone
        // uncustomized.
        CustomizationSpec custSpec = getCustomisationSpec(customSpecName);
        vmCloneSpec.setCustomization(custSpec);
        vmCloneSpec.setLocation(relocSpec);

	    mLogger.finest("Starting cloning desktop of '" + name + "'");
        ManagedObjectReference cloneRef = null;

        try {
			VCConnection  connection = getConnection();
			ManagedObjectReference taskRef =
			    connection.getService().cloneVM_Task(templateRef,
	        		folderRef, name, vmCloneSpec);
			// Once the task has finished successfully, info.result on the task object carries the
			// reference of the created VM.
			if (TaskMonitor.waitForTask(this, taskRef, true)) {
			    ObjectSpec oSpec = VCManagedObjectHelper.createObjectSpec(taskRef);
	            PropertySpec pSpec =
	        	    VCManagedObjectHelper.createPropertySpec(new String[]{
	        		"info.result"}, taskRef.getType());
			    ObjectContent[] ocs = 
			    connection.retrieveProperties(oSpec, pSpec);
			    if (ocs != null && ocs.length > 0 && ocs[0] != null) {
				    Map<String, Object> taskProps =
				        VCManagedObjectHelper.getProperties(ocs[0].getPropSet());
			        cloneRef =
			            (ManagedObjectReference)taskProps.get("info.result");
				} 
			}
		} catch (RequestCanceled rc) {
			// Cancellation passes through unchanged so the caller can turn it into an
			// InterruptedException.
			throw rc;
	    } catch (ManagedObjectNotFound monf) {
		    // Object-not-found is reported with the missing object's type and value; it is caught
		    // ahead of the general RemoteException handler so it gets its own error key.
		    mLogger.throwing(this.getClass().getName(), "cloneDesktop", monf);
			Object[] args = new Object[]{monf.getObj().getType(),
					monf.getObj().get_value()};
			throw new ServiceException("error_managed_object_not_found",
				args, monf);
		} catch (RemoteException re) {			
			mLogger.warning(re.getClass() + ": " + re.getMessage());
			mLogger.throwing(this.getClass().getName(),"cloneDesktop", re);
			Object[] args = new Object[]{name, re.getMessage()};
			throw new ServiceException("error_cloning_virtual_machine", args, re);			
		}
	    mLogger.finest("Cloning of '" + name + "' " +
		    ((cloneRef != null)?"completed successfully":"failed"));
		// A successful clone is read back with its full properties through getDesktop.
		VCVirtualMachine vm =
		cloneRef != null ? getDesktop(cloneRef) : null;
	    return vm;
	}

    /**
     * A null or empty name means no customization and returns null; a named spec that cannot be
     * fetched, or has no spec body, raises a ServiceException.
     */
    public CustomizationSpec getCustomisationSpec(String customSpecName) throws ServiceException {
        CustomizationSpec customSpec = null;
        if (customSpecName != null && customSpecName.length() != 0) {
            CustomizationSpecItem csi;
			try {		
	            csi = getConnection().getService().getCustomizationSpec(
	                getConnection().getServiceContent().getCustomizationSpecManager(),
	                customSpecName);
			} catch (RemoteException re) {
				throw new ServiceException("error_locating_customisation_spec",
					new Object[]{customSpecName}, re);
			}
            if (csi != null && csi.getSpec() != null) {
                customSpec = csi.getSpec();
            }
            else {
                throw new ServiceException("error_custom_spec_not_found",
                    new Object[]{customSpecName});
            }
        }
        return customSpec;
    }

    /**
     * Deletes all the VirtualCenter VMs in the pool folders for the named
     * pool which match the specified child name.
     * @param poolName the name of the pool whose pool folders are to be searched
     * @param vmName the name of the virtual machine to delete
     * @throws ServiceException if an error occurred accessing VirtualCenter
     */
    public void cleanupPoolVms(String poolName, String vmName)
        throws ServiceException {
        // Only existing pool folders are searched; nothing is created.
        Collection<VCFolder> vcFolders = getPoolFolders(poolName);
        for (VCFolder folder : vcFolders) {
            ManagedObjectReference childRef =
                getConnection().findChild(folder.getManagedObjectReference(), vmName);
            if (childRef != null) {
                // The database record is handled first, matched by the VM reference value as
                // external id; a failure there is ignored so the VirtualCenter delete still runs.
                PersistentDesktop pd =
                    PersistentDesktopProvider.getDesktopByExternalID(
                    childRef.get_value(), getId());
                if (pd != null) {
                    try {
                        pd.retryDestroy("Could not destroy desktop [id=" + pd.getId() + "].");
                    } catch (ServiceException se) {
                    }
                }
                // Try delete it anyway in case it's in VC after database record was deleted.
                VCVirtualMachine vm = getDesktop(childRef);
                // A failed delete is ignored so the remaining folders are still processed; an
                // error from getDesktop above is not caught and ends the cleanup.
                try {
                    vm.delete();
                } catch (ServiceException se) {
                }
            }
        }
    }

	protected Collection<PersistentPool> getPersistentPools() {
		return mPersistentProvider.getPools();
	}

	public Desktop importDesktop(Pool pool,
		Hashtable<String, Object> desktopAttributes) 
		throws ServiceException {
		// The desktop is only built and linked to the pool here; nothing is committed.
		Desktop desktop = newDesktopInstance(desktopAttributes);
		// Modify name to display if required.
	    String desktopName = 
		    pool.getUniqueDesktopName(desktop.getName());
		desktop.setName(desktopName);
	    desktop.setPool(pool);
	    return desktop;
	}

	public Desktop newDesktopInstance(Hashtable<String, Object> desktopAttributes)
		throws ServiceException {
		Desktop desktop = new VCVirtualMachine();
		// Only the externalId and name keys are read; the desktop is bound to this provider but
		// not committed.
		String externalId = (String)desktopAttributes.get("externalId");
		String name = (String)desktopAttributes.get("name");
		desktop.setExternalId(externalId);
		desktop.setName(name);
		desktop.setDesktopProvider(this);

		return desktop;
	}

	public Template newTemplateInstance(Hashtable<String, Object> desktopAttributes)
		throws ServiceException {
		// Same as newDesktopInstance but builds a VCTemplate from the externalId and name keys.
		Template template = new VCTemplate();
		String externalId = (String)desktopAttributes.get("externalId");
		String name = (String)desktopAttributes.get("name");
		template.setExternalId(externalId);
		template.setName(name);
		template.setDesktopProvider(this);
		return template;
	}

	public PersistentDesktopProvider getPersistentDesktopProvider() {
		return mPersistentProvider;
	}

	public VCFolder createFolder(VCFolder parentFolder, String name)
		throws ServiceException {
		if (parentFolder == null) {
			throw new IllegalArgumentException("Parent folder cannot be null");
		}
		// Names must have 1 to 79 characters: an 80-character name is rejected before any request
		// is sent.
		if (name == null || name.length() == 0 || name.length() >= 80) {
			throw new IllegalArgumentException(
				"Entity names must be non-empty and less than 80 characters long");
		}
		ManagedObjectReference createdFolderRef;
	    Object[] args = new Object[]{name, parentFolder.getName()};
		String errorKey = "error_creating_folder";
		try {
			createdFolderRef =
				getConnection().getService().createFolder(
					parentFolder.getManagedObjectReference(), name);
		} catch (DuplicateName dn) {
			/*
			 * If a folder with that name already exists, we are quite
			 * happy since we were only trying to create it anyway.
			 */
			VCFolder childFolder = 
				VCFolder.getFolder(getConnection(), parentFolder, name);
			// The existing folder is returned only when it can be found under the parent;
			// otherwise the duplicate error is rethrown inside a ServiceException.
			if (childFolder != null) {
				return childFolder;
			} else {
				throw new ServiceException(errorKey, args, dn);
			}			
		} catch (RemoteException re) {
			throw new ServiceException(errorKey, args, re);
		}
		if (createdFolderRef == null) {
			throw new ServiceException(errorKey, args);
		}
		// The created folder is read back so the returned VCFolder carries its properties.
		ObjectSpec oSpec =
			VCManagedObjectHelper.createObjectSpec(createdFolderRef);
		PropertySpec pSpec =
			VCFolder.createPropertySpec();
		ObjectContent oc =
			getConnection().retrieveObjectProperties(oSpec, pSpec);
		VCFolder createdFolder = 
			new VCFolder(oc);
		return createdFolder;
	}
	
	/**
	 * Looks in each datacenter for VM folder, then CLONED_MACHINES_FOLDER, then poolName, and
	 * returns every match; datacenters lacking either level are skipped, and nothing is created.
	 */
	public Collection<VCFolder> getPoolFolders(String poolName) throws ServiceException {
		if (poolName == null || poolName.length() == 0) {
			throw new IllegalArgumentException("Pool name cannot be null or empty");
		}
		Collection<VCFolder> vcFolders = new LinkedList<VCFolder>();
		for (VCDatacenter vcDatacenter : getDatacenters()) {
			VCFolder vcRootFolder =	vcDatacenter.getVMFolder(getConnection());
			VCFolder sunVdiFolder =
				VCFolder.getFolder(getConnection(), vcRootFolder, CLONED_MACHINES_FOLDER);
			if (sunVdiFolder != null) {
				VCFolder poolFolder = 
					VCFolder.getFolder(getConnection(), sunVdiFolder, poolName);
				if (poolFolder != null) {
					vcFolders.add(poolFolder);
				}
			}			
		}
		return vcFolders;
	}

	/**
	 * Follows the same path as getPoolFolders but for one datacenter, creating each missing level;
	 * createFolder's duplicate handling covers a folder created elsewhere between the lookup and
	 * the create.
	 */
	public VCFolder getPoolVmFolder(String poolName, VCDatacenter vcDatacenter) throws ServiceException {
		if (poolName == null || poolName.length() == 0) {
			throw new IllegalArgumentException();
		}
		VCFolder vcRootFolder =	vcDatacenter.getVMFolder(getConnection());
		VCFolder sunVdiFolder =
			VCFolder.getFolder(getConnection(), vcRootFolder, CLONED_MACHINES_FOLDER);
		if (sunVdiFolder == null) {
			sunVdiFolder = createFolder(vcRootFolder, CLONED_MACHINES_FOLDER);
		}
		VCFolder poolFolder = 
			VCFolder.getFolder(getConnection(), sunVdiFolder, poolName);
		if (poolFolder == null) {
			poolFolder = createFolder(sunVdiFolder, poolName);
		}
		return poolFolder;
	}
	
	public void deletePoolFolders(String poolName)
		throws ServiceException {
		Collection<VCFolder> vcFolders =
			getPoolFolders(poolName);
		// ManagedEntity covers any inventory object, so a folder counts as empty only when nothing
		// at all lies beneath it; getContents leaves out the folder itself.
		Set<String> types = new HashSet<String>();
		types.add("ManagedEntity");
		for (VCFolder vcf : vcFolders) {
			// Don't delete non-empty folders
			Collection<VCManagedObject> contents = getContents(vcf.getManagedObjectReference(), types);
			if (contents.size() == 0) {
				deleteFromVirtualCenter(vcf);
			} else {
				mLogger.info("Not deleting pool folder '" + vcf.getName() +
						"', it is not empty");
			}
		}
	}

	public void renamePoolFolders(String oldName, String newName)
		throws ServiceException {
		// Renames the pool folder in every datacenter; each failure is logged and the rest still
		// go ahead.
		Collection<VCFolder> vcFolders = getPoolFolders(oldName);
		for (VCFolder vcf : vcFolders) {
			try {
				renameManagedObject(vcf, newName);
			} catch (ServiceException se) {
			    /*
			     * A failed pool folder rename is only logged, not thrown.
			     */
			    mLogger.info("Error renaming folder for pool '" + newName + "': " + se.getMessage());
			}
		}
	}
	
	/**
	 * Returns null when no writable, available datastore exists. Of the rest, the one with the
	 * most free space wins and ties keep the earlier one: free spaces 10, 40, 40 pick the second.
	 */
	private VCDatastore chooseCloningDatastore(Collection<VCDatastore> datastores)
	throws ServiceException {
		if (datastores == null) {
			return null;
		}
		
		// Sort out read-only datastores.
		Collection<VCDatastore> ds = new LinkedList<VCDatastore>();
		for (VCDatastore vcd : datastores) {
			if (vcd.isReadOnly()) {
				continue;
			}
			// Sort out datastores that are disconnected or in maintenance
			// mode.
			if (!vcd.isAvailable()) {
				mLogger.info("Datastore '" + vcd.getName() + "' is not available " +
					"for cloning, it is disconnected or in maintenance mode");
				continue;
			}
			ds.add(vcd);
		}

		if (ds.size() == 0) {
			return null;
		}
		
		// Currently just choose the one with the most free space.
		VCDatastore ads = ds.iterator().next();
		for (VCDatastore vcd : ds) {
			if (vcd.getFreeSpace() > ads.getFreeSpace()) {
				ads = vcd;
			}
		}
		
		return ads;
	}

	/**
	 * Resolves the four clone targets from the pool's selections, widening empty selections to
	 * everything reachable. Returns them in the fixed order datacenter, compute resource, resource
	 * pool, datastore, which cloneDesktop reads back by index.
	 */
	public VCManagedObjectHelper[] getCloneResources(
		Collection<VCDatacenter> vcDatacenters,
		Collection<VCComputeResource> vcComputeResources,
		Collection<VCResourcePool> vcResourcePools,
		Collection<VCDatastore> vcDatastores)
		throws ServiceException {
		// Links each compute resource to its datacenter and each datastore to its compute
		// resource, so the chosen datastore can be traced back up to a datacenter.
		Map<VCManagedObjectHelper, VCManagedObjectHelper> resourceMap =
			new HashMap<VCManagedObjectHelper, VCManagedObjectHelper>();
		
		VCDatacenter datacenter;
		VCComputeResource computeResource;
		VCResourcePool resourcePool;
		VCDatastore datastore;

		Collection<VCDatacenter> datacenters =
			new LinkedList<VCDatacenter>(vcDatacenters);
		// An empty datacenter selection means all datacenters; if there are still none, there is
		// nowhere to clone into.
		if (datacenters.size() == 0) {
			datacenters = getDatacenters();
		}
		if (datacenters.size() == 0) {
			throw new ServiceException("error_no_datacenters_available");
		}
		
		Collection<VCComputeResource> cComputeResources =
			new LinkedList<VCComputeResource>(vcComputeResources);
		Collection<VCComputeResource> allComputeResources =
			new LinkedList<VCComputeResource>();
		for (VCDatacenter dc : datacenters) {
			for (VCComputeResource cr : dc.getComputeResources(getConnection())) {
				resourceMap.put(cr, dc);
				allComputeResources.add(cr);
			}
		}

		// If a resource pool is assigned, its compute resource is used.
		resourcePool = null;
		// Only the first resource pool is used; its owning compute resource becomes a candidate so
		// that its datastores are considered.
		if (vcResourcePools.size() > 0) {
			resourcePool = vcResourcePools.iterator().next();
			if (vcResourcePools.size() > 1) {
				mLogger.warning("Multiple resource pools assigned to pool");
			}
			VCComputeResource cr = resourcePool.getComputeResource(getConnection());
			if (cr == null) {
				throw new ServiceException("error_could_not_find_resource_for",
					new Object[]{"computing resource", "resource pool", resourcePool.getName()});
			}
			cComputeResources.add(cr);
		} else if (cComputeResources.size() == 0) {
			cComputeResources.addAll(allComputeResources);
		} else {
			cComputeResources.addAll(vcComputeResources);
		}
		if (cComputeResources.size() == 0) {
			throw new ServiceException("error_no_compute_resources_available");
		}
		
		Collection<VCDatastore> compatibleDatastores  =
			new LinkedList<VCDatastore>();
		// Every datastore of every candidate compute resource counts as compatible; chosen
		// datastores outside this set are logged and dropped below.
		for (VCComputeResource cr : cComputeResources) {
			for (VCDatastore ds : cr.getDatastores(getConnection())) {
				resourceMap.put(ds, cr);
				compatibleDatastores.add(ds);
			}
		}
		
		Collection<VCDatastore> cDatastores =
			new LinkedList<VCDatastore>();
		for (VCDatastore ds : vcDatastores) {
			boolean bExists = false;
			for (VCDatastore ds2 : compatibleDatastores) {
				if (ds2.equals(ds)) {
					cDatastores.add(ds2);
					bExists = true;
					break;
				}
			}
			if (!bExists) {
				mLogger.warning("Datastore '" + ds.getName() + "' is selected for cloning," +
					" but is incompatible with the current computing resource selection");
			}
		}
		
		// If no datastore was chosen, or none of the chosen ones is compatible, any compatible
		// datastore may be used.
		if (cDatastores.size() == 0) {
			cDatastores = compatibleDatastores;
		}
		
		/*
		 * Once compatible data stores are found, choose where to clone to.
		 */

		datastore = chooseCloningDatastore(cDatastores);
		if (datastore == null) {
			throw new ServiceException("error_no_datastores_available");
		}
		
		// The compute resource comes from resourceMap, so the datastore must have been reached
		// through one of the candidate compute resources.
		computeResource = 
			(VCComputeResource)resourceMap.get(datastore);
		if (computeResource == null) {
			throw new ServiceException("error_could_not_find_resource_for",
				new Object[]{"computing resource", "datastore", datastore.getName()});
		}
		
		// Without a chosen resource pool, the compute resource's own resource pool is used.
		if (resourcePool == null) {
			resourcePool = computeResource.getResourcePool();
		}
		if (resourcePool == null) {
			throw new ServiceException("error_could_not_find_resource_for",
				new Object[]{"resource pool", "computing resource", computeResource.getName()});	
		}
		
		// The datacenter is found only through the map filled from the candidate datacenters'
		// compute resources; a compute resource missing from it ends in an error.
		datacenter = 
			(VCDatacenter)resourceMap.get(computeResource);
		if (datacenter == null) {
			throw new ServiceException("error_could_not_find_resource_for",
				new Object[]{"datacenter", "computing resource", computeResource.getName()});
		}
		
		return new VCManagedObjectHelper[]{datacenter,
			computeResource, resourcePool, datastore};
	}	
	
	
	/**
	 * Fetches the pool's VirtualCenter objects of one type, named as a VirtualCenter type such as
	 * Datastore. Filters whose object no longer exists are removed from the pool and the pool is
	 * committed; objects failing for any other reason are simply left out of the result.
	 */
	protected <T extends VCManagedObject> Collection<T> getPoolResourceManagedObjects(
		Pool pool, String resourceType) throws ServiceException {
		if (pool == null ||	resourceType == null ||
			resourceType.length() == 0) {
			throw new IllegalArgumentException();
		}
        Collection<T> resourceObjects = new LinkedList<T>();
        Map<ManagedObjectReference, VCResourceFilter> rmap =
            getResourceObjectRefs(
            getVCResourceFilters(pool.getResourceFilters()), resourceType);
        Collection<VCResourceFilter> invalidFilters = 
		    new LinkedList<VCResourceFilter>();
        for (ManagedObjectReference ref : rmap.keySet()) {
			try {
				// The cast to T is unchecked; callers must request a type that matches T.
				T resourceObject = (T)getVCManagedObject(ref);
				resourceObjects.add(resourceObject);
			} catch (ServiceException se) {
				if (se.getCause() != null &&
					se.getCause() instanceof ManagedObjectNotFound) {
					mLogger.warning("Cloning resource " +
						ref.getType() + " " + ref.get_value() + " not found");
					invalidFilters.add(rmap.get(ref));
				}
			}
        }
		if (invalidFilters.size() > 0) {
			for (VCResourceFilter filter : invalidFilters) {
				mLogger.info("Cloning resource " + filter.getResourceType() +
				    " '" + filter.getResourceName() +
					"' no longer exists, removing from pool configuration");
				pool.removeResourceFilter(filter);
			}
			// A PersistenceOLException on commit is logged, not thrown, so the caller still
			// receives the objects found.
			try {
				pool.commit();
			} catch (PersistenceOLException ex) {
				Logger.getLogger(VCDesktopProvider.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return resourceObjects;
	}

	/**
	 * Keeps only VirtualCenter filters; a null input gives an empty collection.
	 */
	private static Collection<VCResourceFilter> getVCResourceFilters(
		Collection<ResourceFilter> resourceFilters) {
		Collection<VCResourceFilter> vcResourceFilters =
			new LinkedList<VCResourceFilter>();
		if (resourceFilters != null) {
			for (ResourceFilter resourceFilter : resourceFilters) {
				if (resourceFilter instanceof VCResourceFilter) {
					vcResourceFilters.add((VCResourceFilter)resourceFilter);
				}
			}			
		}
		return vcResourceFilters;
	}
	
	/**
	 * Returns the VirtualCenter object corresponding to the specified
	 * managed object reference.
	 */
	protected VCManagedObject getVCManagedObject(ManagedObjectReference obj)
		throws ServiceException {
		if (obj == null) {
			throw new IllegalArgumentException("obj cannot be null");
		}
		
        ObjectSpec oSpec;
		PropertySpec pSpec;
		// ComputeResource references go through VCComputeResource so that a cluster is handled as
		// well; the first object returned is used.
		if (obj.getType().equals("ComputeResource")) {
			/*
			 * This is because a compute resource might actually be a cluster
			 * object if the VirtualCenter server is part of a cluster.
			 */
			Collection<VCComputeResource> computeResources = 
				VCComputeResource.getComputeResources(obj, getConnection());
			if (computeResources.size() == 0) {
				throw new ServiceException("error_could_not_find_compute_resource",
					new Object[]{obj.get_value()});
			}
			return computeResources.iterator().next();
		} else {
		    pSpec =
		        VCManagedObjectHelper.createPropertySpec(obj.getType());
		    oSpec = VCManagedObjectHelper.createObjectSpec(obj);
		}
        // Other types fetch their default properties and are built by the helper for that type.
        ObjectContent oc = getConnection().retrieveObjectProperties(oSpec, pSpec);
		return VCManagedObjectHelper.createVCManagedObject(oc);
	}

	/**
	 * Transforms a collection of VCResourceFilters into a map of managed
	 * Object references to VCResourceFilters from which they were derived.
	 */
	private static Map<ManagedObjectReference, VCResourceFilter> getResourceObjectRefs(
		Collection<VCResourceFilter> resources) throws ServiceException {
		Map<ManagedObjectReference, VCResourceFilter> rmap = 
			new HashMap<ManagedObjectReference, VCResourceFilter>();
		if (resources != null) {
			for (VCResourceFilter resource : resources) {
				// The filter's resource id becomes the reference value and its resource type the
				// VirtualCenter type name, so a storage filter yields a Datastore reference.
				ManagedObjectReference mor =
					new ManagedObjectReference(resource.getResourceId());
				mor.setType(resourceTypeToVcType(resource.getResourceType()));
				rmap.put(mor, resource);
			}
		}

		return rmap;
	}

	private static 
	Map<ManagedObjectReference, VCResourceFilter> getResourceObjectRefs(
		Collection<VCResourceFilter> resources, String vcType)
	throws ServiceException {
		// Narrows the filters to one type before mapping them to references.
		Collection<VCResourceFilter> rr = getResourcesByType(resources, vcType);
		return getResourceObjectRefs(rr);
	}

	private static Collection<VCResourceFilter> getResourcesByType(
		Collection<? extends ResourceFilter> resourceFilters, String type) 
		throws ServiceException {
		Collection<VCResourceFilter> resources =
			new LinkedList<VCResourceFilter>();
		PersistentVCResourceFilter.ResourceType resourceType = 
			vcTypeToResourceType(type);
		if (resourceFilters != null) {
			for (ResourceFilter resourceFilter : resourceFilters) {
				if (resourceFilter instanceof VCResourceFilter) {
					VCResourceFilter vcResourceFilter = (VCResourceFilter)resourceFilter;
					// Enum constants are compared by identity; an unsupported type has already
					// failed in vcTypeToResourceType with an IllegalArgumentException.
					if (vcResourceFilter.getResourceType() == resourceType) {
						resources.add(vcResourceFilter);
					}
				}
			}			
		}
		return resources;
	}

	/**
	 * Returns the corresponding resource type for the specified
	 * VirtualCenter object type
	 */
	public static PersistentVCResourceFilter.ResourceType
		vcTypeToResourceType(String vcType) throws ServiceException {
		if (vcType == null) {
			throw new IllegalArgumentException("vcType cannot be null");
		}
		PersistentVCResourceFilter.ResourceType resourceType;
		// ComputeResource and ClusterComputeResource both map to computing_resource, while the
		// reverse mapping always gives ComputeResource, so a cluster type does not round-trip by
		// name.
		if (vcType.equals("Datacenter")) {
			resourceType =
				PersistentVCResourceFilter.ResourceType.datacenter;
		} else if (vcType.equals("ComputeResource") ||
			vcType.equals("ClusterComputeResource")) {
			resourceType =
				PersistentVCResourceFilter.ResourceType.computing_resource;
		} else if (vcType.equals("ResourcePool")) {
			resourceType =
				PersistentVCResourceFilter.ResourceType.resource_pool;
		} else if (vcType.equals("Datastore")) {
			resourceType =
				PersistentVCResourceFilter.ResourceType.storage;
		} else {
			throw new IllegalArgumentException(
			"Unsupported VirtualCenter resource type: " + vcType);
		}

		return resourceType;
	}
	
	private static String resourceTypeToVcType(
			PersistentVCResourceFilter.ResourceType resourceType)
	throws ServiceException {
		// A null type, or one without a case below, leaves vcType null and ends in an
		// IllegalArgumentException.
		String vcType = null;
		if (resourceType != null) {
			switch (resourceType) {
				case datacenter:
					vcType = "Datacenter";
					break;
				case computing_resource:
					vcType = "ComputeResource";
					break;
				case resource_pool:
					vcType = "ResourcePool";
					break;
				case storage:
					vcType = "Datastore";
					break;
			}
		}
		if (vcType == null) {
			throw new IllegalArgumentException(
			"Cannot determine VirtualCenter type for '" + resourceType + "'");
		}
		return vcType;
	}

	public Desktop cloneDesktop(Pool pool, String cloneName) throws ServiceException, InterruptedException {
		if (pool == null) {
			throw new IllegalArgumentException();
		}

		// Clones the pool's configured clone template.
		return cloneDesktop(pool, cloneName, pool.getCloneTemplate());
	}
	
	/**
	 * Builds a new pool desktop from cloneable: selects resources, clones it powered off into the
	 * pool folder, starts it, waits for RDP, applies the pool's power state and optional snapshot,
	 * then commits. Any failure once cloning has begun removes both the record and the VM;
	 * cancellation surfaces as InterruptedException and everything else as a ServiceException.
	 */
	public Desktop cloneDesktop(Pool pool, String cloneName,
		com.sun.vda.service.core.Cloneable cloneable)
	    throws ServiceException, InterruptedException {
		if (pool == null || cloneName == null || cloneName.length() == 0 || cloneable == null) {
			throw new IllegalArgumentException();
		}
		// A fresh VCVirtualMachine over the cloneable's persistent record supplies the source VM
		// reference.
		VCVirtualMachine vcCloneable =
			new VCVirtualMachine((PersistentVM)cloneable.getPersistenceObject());
		ManagedObjectReference vmRef = vcCloneable.getManagedObjectReference();

		/*
		 * Determine customisation spec name.
		 */
		String customSpecName = null;
		// The customization spec is applied only when the pool's sysprep flag is set.
		if (pool.getApplySysprepState().booleanValue()) {
		    customSpecName = pool.getCustomSpec();
		}

		/*
		 * Retrieve resources from pool.
		 */
		VCManagedObjectHelper[] resources =
			getCloneResources(
				getPoolResourceManagedObjects(pool, "Datacenter"),
				getPoolResourceManagedObjects(pool, "ComputeResource"),
				getPoolResourceManagedObjects(pool, "ResourcePool"),
				getPoolResourceManagedObjects(pool, "Datastore"));
		
		// Indexes follow the order getCloneResources returns.
		VCDatacenter vcDatacenter = (VCDatacenter)resources[0];
		VCComputeResource vcComputeResource = (VCComputeResource)resources[1];
		VCResourcePool vcResourcePool = (VCResourcePool)resources[2];
		VCDatastore vcDatastore = (VCDatastore)resources[3];
		
		mLogger.finest("Starting cloning for pool '" + pool.getName() +
			"' of vm '" + cloneName + "' using datastore: '" +
			vcDatastore.getName() + "', compute resource: '" +
			vcComputeResource.getName() + "', and datacenter: '" +
			vcDatacenter.getName() + "'.");
		
		/*
		 * Set relocation specification parameters
		 */
		VirtualMachineRelocateSpec relocSpec = new VirtualMachineRelocateSpec();
		// Placement is fixed by resource pool and datastore only.
		relocSpec.setPool(vcResourcePool.getManagedObjectReference());
		relocSpec.setDatastore(vcDatastore.getManagedObjectReference());
		// No host is set.
		relocSpec.setHost(null);

		/*
		 * Retrieve ManagedObjectReference for pool folder and clone the current
		 * machine to that place.
		 */
		VCFolder cloneFolder = getPoolVmFolder(pool.getName(), vcDatacenter);
		// Declared outside the try so the catch block can remove a partly set up clone.
		VCVirtualMachine clonedVm = null;
		try {
		    try {
                // Cloned powered off with the customization spec; start() below powers it on.
                clonedVm =
				    cloneDesktop(vmRef, cloneFolder.getManagedObjectReference(),
	                    cloneName, customSpecName, false, relocSpec);
			} catch (RequestCanceled rc) {
				mLogger.warning("Cloning desktop '" + cloneName + "' cancelled.");
			    throw new InterruptedException();
			}
		    // A null clone is turned into a ServiceException, which the outer catch wraps again
		    // under the pool2 error key.
		    if (clonedVm != null) {
			    clonedVm.start();
				// The power state and snapshot are applied only after RDP answers, so a clone that
				// never reaches RDP is removed instead of kept.
				waitForCloneRDP(clonedVm);
			    setClonePowerState(clonedVm, pool);
			    // Under the snapshot recycle policy, the snapshot is taken after the power state
			    // is set.
			    if (pool.getRecyclePolicy().equals(PersistentPool.RecyclePolicy.snapshot)) {
			        clonedVm.createSnapshot(true);
			    }
                clonedVm.setState(PersistentVM.State.available);
		        clonedVm.setTemplate(pool.getCloneTemplate());
				/*
				 * Set guest name, taking into account of the domain tag in the
				 * sysprep specification.
				 */
				String domainName = getDomainName(customSpecName);
				// With join domain mydomain, clone desk01 gets guest name desk01.mydomain; without
				// a domain, the guest name is the clone name.
				clonedVm.setGuestName(domainName == null ? cloneName :
				    cloneName + "." + domainName);
				
			    // Commit the new clone.
				PersistenceManager.retry(new CommitClone(clonedVm, pool),
					"Failed to commit new clone!");
	        } else {
				throw new ServiceException("error_cloning_virtual_machine_for_pool",
					new Object[]{cloneName, pool.getName()});
	        }
		} catch (Exception e) {
		    // Cleanup destroys the database record, then deletes the VM; each step's failure is
		    // ignored so the original error is the one reported.
		    if (clonedVm != null) {
		        try { clonedVm.retryDestroy(); }
				catch (Exception e1) {}
                try { clonedVm.delete(); }
				catch (Exception e1) {}
            }
			// InterruptedException is rethrown as is; every other failure is wrapped with the
			// clone and pool names.
			if (e instanceof InterruptedException) {
				throw (InterruptedException)e;
			} else {
			    throw new ServiceException("error_cloning_virtual_machine_for_pool2",
				    new Object[]{cloneName, pool.getName(), e.getMessage()}, e);
            }
		}

		return clonedVm;
	}

	/**
	 * Returns the domain name from the specified virtual machine sysprep
	 * specification name.
	 * @param specName the name of the sysprep specification whose domain is
	 * to be retrieved
	 * @return the domain name from the sysprep specification name or null
	 * if the domain name could not be retrieved or the specName is null.
	*/
	private String getDomainName(String specName) {
		// Non-sysprep specs give null; any exception while looking up the spec is logged at finest
		// level and also gives null.
		String ret = null;
		if (specName != null) {
		    try {
			    VCConnection conn = getConnection();
			    ManagedObjectReference customSpecMgrRef =
				    conn.getServiceContent().getCustomizationSpecManager();
			    CustomizationSpecItem csi =
				    conn.getService().getCustomizationSpec(customSpecMgrRef, specName);
			    CustomizationIdentitySettings cis = csi.getSpec().getIdentity();
			    if (cis instanceof CustomizationSysprep) {
				    CustomizationSysprep csy = (CustomizationSysprep)cis;
					ret = csy.getIdentification().getJoinDomain();
				}
			} catch (Exception e) {
				mLogger.finest("Unable to get domain name from custom spec. '" +
					specName + "'");
			}
		}

		return ret;
	}

	public Collection<String> getUsedDesktopNames(Pool pool) throws ServiceException {
		// Collects VM names from the pool's folder in every datacenter, so a name used in any of
		// them counts; the list is named externalIds but holds VM names.
		Collection<String> externalIds = new LinkedList<String>();

		/*
		 * Collect the virtual machine names from all pool folders.
		 */
		for (VCFolder folder : getPoolFolders(pool.getName())) {
			externalIds.addAll(getVmNames(folder));
		}

		return externalIds;				
	}

	/**
	 * Retrieves the names of the virtual machines in the supplied
	 * folder object reference.
	 * @param vcFolder the VirtualCenter folder to search
	 * @returns a collection of the names of the virtual machines in the
	 * supplied folder
	 */
	private Collection<String> getVmNames(VCFolder vcFolder) throws ServiceException {
		Collection<String> vmNames = new LinkedList<String>();
		Set<String> types = new HashSet<String>();
		types.add("VirtualMachine");
		Collection<VCManagedObject> vcObjects =
			getContents(vcFolder.getManagedObjectReference(), types);
		for (VCManagedObject vcObject : vcObjects) {
			// The cast holds because only VirtualMachine objects were requested.
			String name = ((VCVirtualMachine)vcObject).getName();
			vmNames.add(name);
		}

		return vmNames;
	}

	private void waitForCloneRDP(VCVirtualMachine vcClone) throws ServiceException, InterruptedException {
	    String cloneName = vcClone.getName();
		mLogger.finest("Waiting for RDP on virtual machine '" + cloneName + "'");
		// Waits first for the clone to report an IP, then for RDP, each with RDP_DELAY and
		// RDP_RETRIES; having no IP and having no RDP both raise error_rdp_timeout.
		String desktopIp =
			vcClone.waitForIp(RDP_DELAY, RDP_RETRIES);
		if (desktopIp == null ||
			!vcClone.waitForRDP(RDP_DELAY, RDP_RETRIES)) {
			throw new ServiceException("error_rdp_timeout", new Object[]{cloneName});
		}
		mLogger.finest("RDP now available on virtual machine '" + cloneName + "'");
	}

	private void setClonePowerState(VCVirtualMachine vcClone, Pool pool)
	    throws ServiceException {
	    String cloneName = vcClone.getName();
		PersistentPool.DesktopPowerState powerState = pool.getDesktopPowerState();
		mLogger.finest("Setting power state '" + powerState + "' for virtual machine '" + cloneName + "'");
		// powered_off shuts the guest down and suspended suspends it; any other state, or null,
		// leaves the clone running as start() left it.
		if (powerState != null) {
			if (powerState.equals(PersistentPool.DesktopPowerState.powered_off)) {
			    vcClone.shutdown(300);
			} else if (powerState.equals(PersistentPool.DesktopPowerState.suspended)) {
			    vcClone.suspend();
			}
		}
		mLogger.finest("Power state '" + powerState + "' set for virtual machine '" + cloneName + "'");
	}

    /**
     * Returns power states keyed by each VM's reference value; VMs that VirtualCenter no longer
     * has get no entry, and their records are destroyed through deleteMissingVms.
     */
    public Map<String, Startable.PowerState> getPowerStates(
		Collection<? extends Startable> startables) throws ServiceException {
		Collection<Desktop> vcMachines =
			new LinkedList<Desktop>();
		Map<String, Startable.PowerState> powerStates = new HashMap<String, Startable.PowerState>();
		if (startables == null || startables.size() == 0) {
			return powerStates;
		}
		for (Startable s2 : startables) {
			// Each startable is wrapped as a VCVirtualMachine over its persistent record to obtain
			// its managed object reference.
			vcMachines.add(new VCVirtualMachine((PersistentVM)s2.getPersistenceObject()));
		}

		PropertySpec pSpec =
			VCManagedObjectHelper.createPropertySpec(new String[]{"summary.runtime.powerState"},
				"VirtualMachine");

		Set<ManagedObjectReference> missingRefs = 
			new HashSet<ManagedObjectReference>();
        ObjectContent[] ocs = getConnection().retrievePropertiesAndMissingObjects(
			getVMObjectSpecs(vcMachines),
			new PropertySpec[]{pSpec}, missingRefs);
		if (ocs != null) {
			for (ObjectContent oc : ocs) {
				Map<String, Object> propsMap = 
					VCManagedObjectHelper.getProperties(oc.getPropSet());
				VirtualMachinePowerState vmps =
					(VirtualMachinePowerState)propsMap.get("summary.runtime.powerState");
				if (vmps != null) {
				    Startable.PowerState vdaPowerState =
				        VCVirtualMachine.vmPowerStateToPowerState(vmps);
			    	powerStates.put(oc.getObj().get_value(),	vdaPowerState);
				}
			}
		}
		if (missingRefs != null) {
			deleteMissingVms(vcMachines, missingRefs);
		}

		return powerStates;
    }

	protected void deleteMissingVms(Collection<Desktop> desktops,
			Set<ManagedObjectReference> missingRefs) throws ServiceException {
		// Compares each missing reference with every desktop; a matching VirtualCenter desktop is
		// logged and its record destroyed with retryDestroy.
		for (ManagedObjectReference mor : missingRefs) {
			for (Desktop desktop : desktops) {
				if (desktop instanceof VCVirtualMachine) {
					VCVirtualMachine vm = (VCVirtualMachine)desktop;
					if (vm.getManagedObjectReference().equals(mor)) {
						mLogger.warning("Virtual machine '" + vm.getName() + "' " +
							"in pool '" + vm.getPool().getName() +
							"' deleted in VirtualCenter, " +
							"removing from configuration");
						vm.retryDestroy();
					}
				}
			}
		}
	}

	/**
	 * Converts the supplied collection of desktops to a collection of
	 * VCVirtualMachine objects by casting.
	 * @param desktops a collection of desktops
	 * @return a collection of VCVirtualMachine objects corresponding
	 * to the collection of desktops supplied
	 */
	private static Collection<VCVirtualMachine>
	desktopToVCVirtualMachineCollection(Collection<Desktop> desktops) {
		// A desktop that is not a VCVirtualMachine throws ClassCastException here.
		Collection<VCVirtualMachine> vcMachines =
			new LinkedList<VCVirtualMachine>();
		for (Desktop desktop : desktops) {
			vcMachines.add((VCVirtualMachine)desktop);
		}
		
		return vcMachines;
	}
	
    public void updateDesktopsOsStatus(Collection<Desktop> desktops)
			throws ServiceException {
		// Fetches guest properties for all desktops in one batch, applies them, logs the machines
		// whose properties could not be read, and destroys the records of the machines reported as
		// deleted.
		mLogger.finest("Updating VirtualCenter VMs status");
		Collection<VCVirtualMachine> deletedMachines =
			new LinkedList<VCVirtualMachine>();
		Collection<VCVirtualMachine> unreachableMachines =
			new LinkedList<VCVirtualMachine>();
		setVmGuestStates(getVmGuestProperties(
			desktopToVCVirtualMachineCollection(desktops),
			unreachableMachines, deletedMachines));
		if (unreachableMachines.size() > 0) {
			List<String> unreachableNames = new ArrayList<String>();
			for (VCVirtualMachine vm : unreachableMachines) {
				unreachableNames.add(vm.getName());
			}
			mLogger.warning("Could retrieve OS status for virtual machines: " +
				unreachableNames);
		}
		if (deletedMachines.size() > 0) {
			for (VCVirtualMachine vm : deletedMachines) {
				mLogger.warning("Virtual machine '" + vm.getName() + "' " +
					"in pool '" + vm.getPool().getName() +
				    "' deleted in VirtualCenter, " +
					"removing from configuration");
				vm.retryDestroy();
			}
		}		
	}	

	/**
	 * Matches returned objects to VMs by reference. References VirtualCenter reports as missing go
	 * to unreachableMachines; VMs still unmatched after the results are processed go to
	 * deletedMachines. The returned map holds only VMs that have results.
	 */
	private Map<VCVirtualMachine, Map<String, Object>> getVmGuestProperties(
	Collection<VCVirtualMachine> vcMachines, Collection<VCVirtualMachine> deletedMachines,
	Collection<VCVirtualMachine> unreachableMachines)
	throws ServiceException {
		Map<VCVirtualMachine, Map<String, Object>> vmGuestStates  =
			new HashMap<VCVirtualMachine, Map<String, Object>>();
		Map<ManagedObjectReference, VCVirtualMachine> vmToVcVmMap =
			new HashMap<ManagedObjectReference, VCVirtualMachine>();
		
		for (VCVirtualMachine vcMachine : vcMachines) {
			vmToVcVmMap.put(vcMachine.getManagedObjectReference(), vcMachine);
		}
			
        ObjectSpec[] oSpecs = getVMObjectSpecs(vmToVcVmMap.values());
        // The LoggedInUsers value is read from the VM's extra config along with power and guest
        // state.
        PropertySpec pSpec =
            VCVirtualMachine.createPropertySpec(new String[]{"config.extraConfig[\"guestinfo.LoggedInUsers\"]",
				"summary.runtime.powerState", "guest.guestState"});
        Set<ManagedObjectReference> missingRefs = 
			new HashSet<ManagedObjectReference>();
        ObjectContent[] ocs = 
		    getConnection().retrievePropertiesAndMissingObjects(
			oSpecs, new PropertySpec[]{pSpec}, missingRefs);
			
		for (ManagedObjectReference mor : missingRefs) {
			VCVirtualMachine vcMachine = vmToVcVmMap.get(mor);
			if (vcMachine != null) {
			    unreachableMachines.add(vcMachine);
			    vmToVcVmMap.remove(vcMachine.getManagedObjectReference());
			}
		}
			
		if (ocs != null) {
			for (ObjectContent oc : ocs) {
				if (oc != null) {
				    VCVirtualMachine vm = vmToVcVmMap.get(oc.getObj());
					if (vm != null) {
						// Each matched VM is removed from the map, so the leftovers are exactly
						// the unmatched ones.
						vmToVcVmMap.remove(oc.getObj());
					    Map<String, Object> propsMap =
						    VCManagedObjectHelper.getProperties(oc.getPropSet());
						vmGuestStates.put(vm, propsMap);
					} else {
						mLogger.warning("No desktop for VM id '" + oc.getObj() + "'");
					}
				}
			}
		}
		deletedMachines.addAll(vmToVcVmMap.values());

		return vmGuestStates;	
	}
	
    private void setVmGuestStates(Map<VCVirtualMachine, Map<String, Object>> vmGuestStates)
		throws ServiceException {
		for (VCVirtualMachine vm : vmGuestStates.keySet()) {
			Map<String, Object> props = vmGuestStates.get(vm);
			OptionValue countString = 
			    (OptionValue)props.get("config.extraConfig[\"guestinfo.LoggedInUsers\"]");
			// -1 marks an unknown count; it stays when the option is absent or its value is not an
			// integer.
			int countInt = -1;
			try {
			    countInt = Integer.parseInt((String)countString.getValue());
			} catch (NumberFormatException nfe) {
			    /* Don't worry about it. */
			} catch (NullPointerException e) {
				/* Don't worry about it. */
			}
			VirtualMachinePowerState vmps = (VirtualMachinePowerState)props.get(
			    "summary.runtime.powerState");
			String guestState = (String)props.get("guest.guestState");
			// A VM missing its power or guest state is skipped with a warning, and setOsStatus is
			// not called for it.
			if (vmps == null) { 
			    mLogger.warning("Error getting power state for virtual machine: '" +
				    vm.getName() + "'");
				continue;
			}
			if (guestState == null) { 
			    mLogger.warning("Error getting guest OS state for virtual machine: '" +
				    vm.getName() + "'");
				continue;
			}
			vm.setOsStatus(countInt, vmps, guestState);
		}
	}

	/**
	 * Object specs with skip set to false and no selection set, so each asks only for the VM
	 * itself; null and non-VirtualCenter desktops are left out.
	 */
	private ObjectSpec[] getVMObjectSpecs(Collection<? extends Desktop> desktops) {
		List<ObjectSpec> oSpecs = new LinkedList<ObjectSpec>();
		for (Desktop desktop : desktops) {
		    if (desktop == null || !(desktop instanceof VCVirtualMachine)) {
				continue;
			}
			VCVirtualMachine vm = (VCVirtualMachine)desktop;
			ObjectSpec oSpec =
				new ObjectSpec(vm.getManagedObjectReference(), false, null);
			oSpecs.add(oSpec);
		}	
		ObjectSpec[] oSpecAr = new ObjectSpec[oSpecs.size()];
		oSpecs.toArray(oSpecAr);
		return oSpecAr;
	}

	protected Collection<PersistentDesktop> getPersistentDesktops() {
		return mPersistentProvider.getDesktops();
	}

	public void deleteFromVirtualCenter(VCManagedObject vcObj)
		throws ServiceException {
		// Runs destroy as a task and waits for it; remote failures become error_deleting_obj.
		mLogger.finest("Deleting " + vcObj.getType() + " '" + vcObj.getName() + "' from Virtual Center.");
		try {
		    VCConnection  connection = getConnection();
			ManagedObjectReference taskRef =
				connection.getService().destroy_Task(vcObj.getManagedObjectReference());
			TaskMonitor.waitForTask(this, taskRef);
		} catch (RemoteException re) {
			throw new ServiceException("error_deleting_obj", 
				new Object[]{vcObj.getType(), vcObj.getName(), re.getMessage()}, re);
		}
	}

	public void renameManagedObject(VCManagedObject vcObj, String name)
		throws ServiceException {
		// Rename runs as a task in the same way and is waited on before returning.
		mLogger.finest("Renaming " + vcObj.getType() + " '" + vcObj.getName() +
				"' to '" + name + "' in Virtual Center.");
		try {
		    VCConnection  connection = getConnection();
			ManagedObjectReference taskRef =
				connection.getService().rename_Task(vcObj.getManagedObjectReference(), name);	
			TaskMonitor.waitForTask(this, taskRef);
		} catch (RemoteException re) {
			throw new ServiceException("error_renaming_obj", 
				new Object[]{vcObj.getType(), vcObj.getName(), re.getMessage()}, re);
		}
	}

    /**
     * Providers with an id are equal when their ids match; without an id, the check falls back to
     * the superclass equals, and hashCode follows the same rule.
     */
    public boolean equals(Object obj) {
        if (obj == null ||  !(obj instanceof VCDesktopProvider)) {
            return false;
        }

        VCDesktopProvider vcProvider = (VCDesktopProvider)obj;
        String id1 = getId();
        if (id1 != null) {
            return (id1.equals(vcProvider.getId()));
        }
        else {
            return super.equals(obj);
        }
    }

    public int hashCode() {
        String id = getId();
        if (id != null) {
            return id.hashCode();
        } else {
            return super.hashCode();
        }
    }
	
	/**
	 * Selects which VMs getVMsWithPath keeps and which class wraps them.
	 */
	private enum VmType {
		TEMPLATE,
		UNMANAGED_DESKTOP
	}
}
