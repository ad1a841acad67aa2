package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A VirtualCenter compute resource.
 * 
 */
public class VCComputeResource extends VCManagedObjectHelper {
	
	// entity type defined by the VMware SDK
	public static final String TYPE = "ComputeResource";
	// type of a cluster compute resource
	public static final String CLUSTER_TYPE = "ClusterComputeResource";
	// total CPU available in the compute resource
	public static final String TOTAL_CPU = "summary.totalCpu";
	// total memory available in the compute resource
	public static final String TOTAL_MEMORY = "summary.totalMemory";
	// list of hosts associated with the compute resource
	public static final String HOSTS = "host";

	private VCResourcePool mResourcePool;
	
	/**
	 * Creates a property spec object for the compute resource properties
	 * used by this class.
	 * 
	 * @return the property spec for the compute resource
	 */
	public static PropertySpec createPropertySpec() {
		return createPropertySpec(new String[] {
			"name", TOTAL_CPU, TOTAL_MEMORY, HOSTS
		});
	}
	
	/**
	 * Creates a property spec for the compute resource the given
	 * list of properties. 
	 * 
	 * @param properties the list of property names
	 * @return the property spec
	 */
	public static PropertySpec createPropertySpec(String[] properties) {
		return createPropertySpec(properties, TYPE);
	}
	
	/**
	 * Creates an object spec for the VMware specific type of object
	 * spec needed to access VCComputeResource's.
	 * 
	 * @return the object spec
	 */
	public static ObjectSpec createObjectSpec() {
		// This traversal follows hostFolder and hands over to folderSpec. It has no name of its
		// own, so the folder traversal references it directly rather than through a SelectionSpec.
		TraversalSpec datacenterTraversal = new TraversalSpec();
		datacenterTraversal.setType("Datacenter");
		datacenterTraversal.setSkip(Boolean.TRUE);
		datacenterTraversal.setPath("hostFolder");
		datacenterTraversal.setSelectSet(new SelectionSpec[] {
				new SelectionSpec("folderSpec")	
		});
		
		// folderSpec recurses into itself by name through childEntity, so nested folders of any
		// depth are walked, and it steps into datacenters found along the way.
		TraversalSpec folderTraversal = new TraversalSpec();
		folderTraversal.setName("folderSpec");
		folderTraversal.setType("Folder");
		folderTraversal.setSkip(Boolean.TRUE);
		folderTraversal.setPath("childEntity");
		folderTraversal.setSelectSet(new SelectionSpec[] {
			new SelectionSpec("folderSpec"),
			datacenterTraversal
		});
		
		ObjectSpec spec = new ObjectSpec();
		// The skip flags keep the start object and the folders and datacenters passed through out
		// of the result; only objects reached at the end of a path are reported.
		spec.setSkip(Boolean.TRUE);
		spec.setSelectSet(new SelectionSpec[] { folderTraversal, datacenterTraversal });
		return spec;
	}
	
	/**
	 * Default constructor.
	 * 
	 * @param content the vim 'object content' representing the compute resource
	 */
	public VCComputeResource(ObjectContent content) {
		super(content);
	}
	
	/**
	 * Gets the name of the compute resource or its display name in VirtualCenter.
	 * 
	 * @return the name of the compute resource
	 */
	public String getName() {
		return (String)getProperty("name");
	}

	/**
	 * Gets the total CPU available.
	 * 
	 * @return the total CPU
	 */
	public Integer getTotalCpu() {
		return (Integer)getProperty(TOTAL_CPU);
	}

	/**
	 * Gets the total memory available to the entire compute resource.
	 * 
	 * @return the total memory available
	 */
	public Long getTotalMemory() {
		return (Long)getProperty(TOTAL_MEMORY);
	}

	/**
	 * Gets the resource pool associated with the compute resource.
	 * 
	 * @return the resource pool associated with this compute resource
	 */
	public VCResourcePool getResourcePool() {
		return mResourcePool;
	}

	/**
	 * Sets the resource pool associated with the compute resource.
	 * 
	 * @param resourcePool the resource pool associated with this compute resource
	 */
	public void setResourcePool(VCResourcePool resourcePool) {
		mResourcePool = resourcePool;
	}
	
	/**
	 * Gets the list of compute resources under the given managed object
	 * entity. If the specified entity is NULL, the root folder is used.
	 * 
	 * @param connection the VirtualCenter connection
	 * @param entity managed object entity 
	 * @return list of compute resources
	 * @throws ServiceException if the compute resources cannot be retrieved
	 */
	public static Collection<VCComputeResource> getComputeResources(ManagedObjectReference entity, VCConnection connection) 
		throws ServiceException {
		Collection<ManagedObjectReference> entities = new LinkedList<ManagedObjectReference>();
		// A null entity means the whole inventory under the root folder.
		if (entity == null)
			entity = connection.getRootFolder();
		entities.add(entity);
		return getComputeResources(entities, connection);
	}
	
	/**
	 * Gets a list of compute resources under the given managed object entities.
	 * 
	 * @param connection the VirtualCenter connection
	 * @param mors list of managed object entities 
	 * @return list of compute resources
	 * @throws ServiceException if the compute resources cannot be retrieved
	 */
	public static Collection<VCComputeResource> getComputeResources(Collection<ManagedObjectReference> mors, VCConnection connection) 
		throws ServiceException {
		if (mors == null)
			throw new IllegalArgumentException();
		Collection<VCComputeResource> computeResources = new LinkedList<VCComputeResource>();
		Map<String, VCResourcePool> resourcePools = new HashMap<String, VCResourcePool>();
		// Two specs per entity, both starting at the same entity: even index for compute
		// resources, odd for resource pools. Three entities give six specs. An empty collection
		// gives a zero-length array, for which retrieveProperties returns null, and an empty
		// collection comes back.
		ObjectSpec[] objectSpecs = new ObjectSpec[mors.size() * 2];
		int i = 0;
		for (ManagedObjectReference mor : mors) {
			objectSpecs[i] = createObjectSpec();
			objectSpecs[i].setObj(mor);
			objectSpecs[i + 1] = VCResourcePool.createObjectSpec();
			objectSpecs[i + 1].setObj(mor);
			i = i + 2;
		}
		
		// Both property specs go in one call, so the result mixes compute resources and pools;
		// they are told apart by type below.
		ObjectContent[] result = connection.retrieveProperties(objectSpecs, new PropertySpec[] { 
				createPropertySpec(), 
				VCResourcePool.createPropertySpec() 
		});
		
		if (result != null) {
			for (ObjectContent content : result) {
				if ("ResourcePool".equals(content.getObj().getType())) {
					VCResourcePool resourcePool = new VCResourcePool(content);
					// Pools are keyed by their parent's id. If several pools share a parent, the
					// last one seen wins.
					resourcePools.put(resourcePool.getParentId(), resourcePool);
				} else {
					computeResources.add(new VCComputeResource(content));
				}
			}
		}
		
		for (VCComputeResource computeResource : computeResources) {
			// A compute resource gets the pool whose parent id equals its own external id. Without
			// a match it stays in the result with a null pool.
			computeResource.mResourcePool = resourcePools.get(computeResource.getExternalId());
			if (computeResource.getResourcePool() == null)
				Logger.getLogger("VCComputeResource").warning("Could not locate resource pool for compute resource '" + computeResource.getName() + "'");
		}
		
		return computeResources;
	}
	
	/**
	 * Gets list of datastores of this compute resource.
	 * 
	 * @param connection the VirtualCenter connection
	 * @return list of datastores
	 * @throws ServiceException if the datastores cannot be retrieved
	 */
	public Collection<VCDatastore> getDatastores(VCConnection connection) 
		throws ServiceException {
		return VCDatastore.getDatastores(getManagedObjectReference(), connection);
	}
}
