/*
 * Base for vSphere object wrappers, plus static factories that turn a type name into property
 * specs, object specs or a wrapper. The constructor flattens the ObjectContent's property set into
 * a map once, and every getter reads from that map or from the object reference. The three type
 * dispatchers accept the same seven type names and throw IllegalArgumentException for any other.
 * ComputeResource and ClusterComputeResource share the VCComputeResource code. Equality and
 * hashing use only the managed object reference.
 */
package com.sun.vda.service.vmware;

import com.vmware.vim.DynamicProperty;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

import java.util.HashMap;
import java.util.Map;

public abstract class VCManagedObjectHelper implements VCManagedObject {

    /**
     * Holds the raw retrieval result, including the reference that the id, type and equality
     * methods read.
     */
    private ObjectContent mObjectContent;
    /**
     * Property path to value. It is built from the content at construction and can later be
     * replaced by setProperties.
     */
    private Map<String, Object> mProperties;

    /**
     * Turning off all-property retrieval means only the paths in props are fetched for objects of
     * this type.
     */
    public static PropertySpec createPropertySpec(String[] props, String type) {
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(type);
        pSpec.setPathSet(props);
        pSpec.setAll(Boolean.FALSE);
        return pSpec;
    }

    /**
     * Targets exactly one object with no traversal. Skip is false, so the object itself is
     * reported.
     */
    public static ObjectSpec createObjectSpec(ManagedObjectReference obj) {
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(obj);
        oSpec.setSkip(false);
        oSpec.setSelectSet(null);
        return oSpec;
    }

    /**
     * A null array gives an empty map and null entries are ignored. If a name repeats, the later
     * value overwrites the earlier one.
     */
    public static Map<String, Object> getProperties(DynamicProperty[] dps) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (dps != null) {
            for (DynamicProperty dp : dps) {
                if (dp != null) {
                    map.put(dp.getName(), dp.getVal());
                }
            }
        }
        return map;
    }

    /**
     * Chooses the default property spec by type name. For example, "ClusterComputeResource" gets
     * the same spec as "ComputeResource".
     */
    static PropertySpec createPropertySpec(String type) {
        if ("ComputeResource".equals(type)) {
            return VCComputeResource.createPropertySpec();
        } else if ("ClusterComputeResource".equals(type)) {
            return VCComputeResource.createPropertySpec();
        } else if ("Datacenter".equals(type)) {
            return VCDatacenter.createPropertySpec();
        } else if ("Datastore".equals(type)) {
            return VCDatastore.createPropertySpec();
        } else if (VCFolder.TYPE.equals(type)) {
            return VCFolder.createPropertySpec();
        } else if (VCResourcePool.TYPE.equals(type)) {
            return VCResourcePool.createPropertySpec();
        } else if ("VirtualMachine".equals(type)) {
            return VCVirtualMachine.createPropertySpec();
        } else {
            throw new IllegalArgumentException("Unsupported Virtual Center type: " + type);
        }
    }

    /**
     * Chooses the inventory-wide traversal spec by type name, with the same set of types and the
     * same failure as the method above.
     */
    static ObjectSpec createObjectSpec(String type) {
        if ("ComputeResource".equals(type)) {
            return VCComputeResource.createObjectSpec();
        } else if ("ClusterComputeResource".equals(type)) {
            return VCComputeResource.createObjectSpec();
        } else if ("Datacenter".equals(type)) {
            return VCDatacenter.createObjectSpec();
        } else if ("Datastore".equals(type)) {
            return VCDatastore.createObjectSpec();
        } else if (VCFolder.TYPE.equals(type)) {
            return VCFolder.createObjectSpec();
        } else if (VCResourcePool.TYPE.equals(type)) {
            return VCResourcePool.createObjectSpec();
        } else if ("VirtualMachine".equals(type)) {
            return VCVirtualMachine.createObjectSpec();
        } else {
            throw new IllegalArgumentException("Unsupported Virtual Center type: " + type);
        }

    }

    /**
     * Chooses the wrapper class from the reference's type, not from any property. The content must
     * therefore have a non-null object reference.
     */
    public static VCManagedObject createVCManagedObject(ObjectContent content) {
        String type = content.getObj().getType();
        if ("ComputeResource".equals(type)) {
            return new VCComputeResource(content);
        } else if ("ClusterComputeResource".equals(type)) {
            return new VCComputeResource(content);
        } else if ("Datacenter".equals(type)) {
            return new VCDatacenter(content);
        } else if ("Datastore".equals(type)) {
            return new VCDatastore(content);
        } else if (VCFolder.TYPE.equals(type)) {
            return new VCFolder(content);
        } else if (VCResourcePool.TYPE.equals(type)) {
            return new VCResourcePool(content);
        } else if ("VirtualMachine".equals(type)) {
            return new VCVirtualMachine(content);
        } else {
            throw new IllegalArgumentException("Unsupported Virtual Center type: " + type);
        }
    }

    /**
     * Builds a walk that starts at root and skips it. A Folder root yields its direct children. A
     * Datacenter root yields what sits directly in its host and vm folders. A compute resource
     * root yields its root pool and its hosts. A ResourcePool root yields its direct child pools.
     * Any other type leaves the select set null, so nothing below the root is selected.
     */
    public static ObjectSpec createTraversalSpec(ManagedObjectReference root) {
        String type = root.getType();
        SelectionSpec[] tSpecs = null;
        if (VCFolder.TYPE.equals(type)) {
            TraversalSpec folder = new TraversalSpec();
            folder.setPath("childEntity");
            folder.setType(VCFolder.TYPE);
            tSpecs = new SelectionSpec[] { folder };
        } else if ("Datacenter".equals(type)) {

            // A bare reference by name that resolves to the folder spec named folderSpec in the
            // same select set.
            SelectionSpec se = new SelectionSpec();
            se.setName("folderSpec");

            TraversalSpec host = new TraversalSpec();
            host.setType("Datacenter");
            host.setPath("hostFolder");
            host.setSkip(Boolean.TRUE);
            host.setSelectSet(new SelectionSpec[] { se });

            TraversalSpec vm = new TraversalSpec();
            vm.setType("Datacenter");
            vm.setPath("vmFolder");
            vm.setSkip(Boolean.TRUE);
            vm.setSelectSet(new SelectionSpec[] { se });

            TraversalSpec folder = new TraversalSpec();
            folder.setType(VCFolder.TYPE);
            folder.setPath("childEntity");
            // This spec has no select set of its own, so after one childEntity step the walk goes
            // no further.
            folder.setName("folderSpec");

            tSpecs = new SelectionSpec[] { vm, host, folder };
        } else if ("ComputeResource".equals(type) || "ClusterComputeResource".equals(type)) {
            TraversalSpec rp = new TraversalSpec();
            rp.setType("ComputeResource");
            rp.setPath("resourcePool");
            TraversalSpec host = new TraversalSpec();
            host.setType("ComputeResource");
            host.setPath("host");
            tSpecs = new SelectionSpec[] { rp, host };
        } else if (VCResourcePool.TYPE.equals(type)) {
            TraversalSpec rpSpec = new TraversalSpec();
            rpSpec.setType(VCResourcePool.TYPE);
            rpSpec.setPath("resourcePool");
            tSpecs = new SelectionSpec[] { rpSpec };
        }

        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(root);
        oSpec.setSkip(Boolean.TRUE);
        oSpec.setSelectSet(tSpecs);
        return oSpec;
    }

    /**
     * Produces "value (type) { name=val name=val }". For example, one name property gives "vm-12
     * (VirtualMachine) { name=web }".
     */
    public static String toString(ObjectContent content) {
        StringBuffer sb = new StringBuffer();
        sb.append(content.getObj().get_value());
        sb.append(" (");
        sb.append(content.getObj().getType());
        sb.append(")");
        sb.append(" { ");
        for (DynamicProperty dp : content.getPropSet()) {
            sb.append(dp.getName());
            sb.append("=");
            sb.append(dp.getVal());
            sb.append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Properties are read once here, so later changes to content's property set do not reach
     * mProperties.
     */
    VCManagedObjectHelper(ObjectContent content) {
        mObjectContent = content;
        mProperties = getProperties(content.getPropSet());
    }

    /**
     * The cast is unchecked, so the caller's target type decides the result type. A mismatch
     * surfaces as a ClassCastException at the caller's assignment, and an unfetched path returns
     * null.
     */
    public <T> T getProperty(String propertyName) {
        return (T) mProperties.get(propertyName);
    }

    @Override
    public ObjectContent getObjectContent() {
        return mObjectContent;
    }

    @Override
    public ManagedObjectReference getManagedObjectReference() {
        return mObjectContent.getObj();
    }

    @Override
    public String getExternalId() {
        return mObjectContent.getObj().get_value();
    }

    @Override
    public String getType() {
        return mObjectContent.getObj().getType();
    }

    public Map<String, Object> getProperties() {
        return mProperties;
    }

    /**
     * Replaces the whole map. Getters then read the new map, while getObjectContent still returns
     * the original retrieval.
     */
    @Override
    public void setProperties(Map<String, Object> properties) {
        mProperties = properties;
    }

    @Override
    public String toString() {
        return toString(mObjectContent);
    }

    /**
     * Two wrappers from separate retrievals of the same vSphere object are equal, which matches
     * hashCode below.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VCManagedObjectHelper))
            return false;
        ManagedObjectReference mor = ((VCManagedObjectHelper) obj).getManagedObjectReference();
        return mor.equals(getManagedObjectReference());
    }

    @Override
    public int hashCode() {
        return getManagedObjectReference().hashCode();
    }

}
