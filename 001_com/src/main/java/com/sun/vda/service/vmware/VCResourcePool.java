/*
 * Wraps a vSphere ResourcePool with its name, parent and CPU and memory usage, and finds the
 * compute resource that owns a pool. createObjectSpec walks folders and Datacenter host folders to
 * reach each compute resource's root pool. getComputeResource reuses that spec but replaces its
 * root and select set so that it climbs parent links from this pool instead. The usage getters
 * return null when those paths were not fetched.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

public class VCResourcePool extends VCManagedObjectHelper {

    public static final String TYPE = "ResourcePool";

    public static final String PARENT = "parent";
    public static final String CPU_USAGE = "summary.runtime.cpu.overallUsage";
    public static final String MEMORY_USAGE = "summary.runtime.memory.overallUsage";

    public static PropertySpec createPropertySpec() {
        return createPropertySpec(new String[] { NAME, PARENT, CPU_USAGE, MEMORY_USAGE });
    }

    public static PropertySpec createPropertySpec(String[] props) {
        return createPropertySpec(props, TYPE);
    }

    public static ObjectSpec createObjectSpec() {
        // list of TraversalSpec to go through the DC tree
        TraversalSpec rpSpec = new TraversalSpec();
        rpSpec.setType("ComputeResource");
        // Not skipped, so root pools reached from a compute resource are reported.
        rpSpec.setSkip(Boolean.FALSE);
        rpSpec.setPath("resourcePool");

        TraversalSpec hostSpec = new TraversalSpec();
        hostSpec.setType("Datacenter");
        hostSpec.setSkip(Boolean.TRUE);
        hostSpec.setPath("hostFolder");
        hostSpec.setSelectSet(new SelectionSpec[] { new SelectionSpec("folderSpec") });

        TraversalSpec folderSpec = new TraversalSpec();
        folderSpec.setName("folderSpec");
        folderSpec.setType(VCFolder.TYPE);
        folderSpec.setSkip(Boolean.TRUE);
        folderSpec.setPath("childEntity");
        folderSpec.setSelectSet(new SelectionSpec[] { new SelectionSpec("folderSpec"), hostSpec,
                rpSpec });
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setSkip(Boolean.TRUE);
        // The root also selects the host and pool hops directly, so they apply when the starting
        // object is a Datacenter or a compute resource.
        oSpec.setSelectSet(new SelectionSpec[] { folderSpec, hostSpec, rpSpec });
        return oSpec;
    }

    public VCResourcePool(ObjectContent content) {
        super(content);
    }

    @Override
    public String getName() {
        return (String) getProperty(NAME);
    }

    /**
     * PARENT must have been fetched. The parent may be another pool or a compute resource, and
     * only its reference value is returned.
     */
    public String getParentId() {
        ManagedObjectReference parent = getProperty(PARENT);
        return parent.get_value();
    }

    public Long getCpuUsage() {
        return getProperty(CPU_USAGE);
    }

    public Long getMemoryUsage() {
        return getProperty(MEMORY_USAGE);
    }

    /**
     * rp2rp follows parent from ResourcePool objects and repeats itself by name, so it climbs
     * nested pools until a parent is not a ResourcePool. The property spec asks only for compute
     * resource data. The root is still skipped from createObjectSpec, so the pool itself is not
     * reported.
     */
    public VCComputeResource getComputeResource(VCConnection connection) throws ServiceException {
        TraversalSpec t2p = new TraversalSpec(TYPE, "parent", false,
                new SelectionSpec[] { new SelectionSpec("rp2rp") });
        t2p.setName("rp2rp");

        ObjectSpec rpSpec = createObjectSpec();
        // The root must be set after createObjectSpec, because that method leaves the starting
        // object unset.
        rpSpec.setObj(getManagedObjectReference());
        rpSpec.setSelectSet(new SelectionSpec[] { t2p });

        ObjectContent content = connection.retrieveObjectProperties(rpSpec,
                VCComputeResource.createPropertySpec());
        return new VCComputeResource(content);
    }

}
