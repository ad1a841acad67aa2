/*
 * Wraps a vSphere HostSystem's properties and builds a spec that walks from folders through
 * Datacenter host folders and compute resources down to their hosts. The default property set
 * fetches the name, datastores, connection state and maintenance flag, and the two state getters
 * read these values. When a state property was not fetched, each getter answers true. For example,
 * a host loaded with only NAME reports both connected and in maintenance.
 */
package com.sun.vda.service.vmware;

import com.vmware.vim.HostSystemConnectionState;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

public class VCHost extends VCManagedObjectHelper {

    public static final String TYPE = "HostSystem";

    public static final String DATASTORES = "datastore";
    public static final String CONNECTION_STATE = "runtime.connectionState";
    public static final String MAINTENANCE_STATE = "runtime.inMaintenanceMode";

    public static PropertySpec createPropertySpec() {
        return createPropertySpec(new String[] { NAME, DATASTORES, CONNECTION_STATE,
                MAINTENANCE_STATE });
    }

    public static PropertySpec createPropertySpec(String[] props) {
        return createPropertySpec(props, TYPE);
    }
    /**
     * Unlike VCFolder's spec, folderSpec here is skipped, so folders are walked but not returned.
     * Only objects that match the property spec's type are reported.
     */
    public static ObjectSpec createObjectSpec() {
        // list of TraversalSpec to go through the DC tree
        TraversalSpec computeResourceSpec = new TraversalSpec();
        computeResourceSpec.setType("ComputeResource");
        computeResourceSpec.setSkip(Boolean.TRUE);
        // This spec has no select set, so the walk stops at the hosts of each compute resource.
        computeResourceSpec.setPath("host");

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
                computeResourceSpec });
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setSkip(Boolean.TRUE);
        oSpec.setSelectSet(new SelectionSpec[] { folderSpec });
        return oSpec;
    }

    public VCHost(ObjectContent content) {
        super(content);
    }

    @Override
    public String getName() {
        return (String) getProperty(NAME);
    }

    /**
     * A missing connection state counts as connected. Otherwise only the connected enum value
     * gives true.
     */
    public boolean isConnected() {
        HostSystemConnectionState state = (HostSystemConnectionState) getProperty(CONNECTION_STATE);
        return (state != null) ? (state == HostSystemConnectionState.connected) : true;
    }

    /**
     * A missing maintenance flag is treated as being in maintenance.
     */
    public boolean isInMaintenanceMode() {
        Boolean inMaintenance = (Boolean) getProperty(MAINTENANCE_STATE);
        return (inMaintenance != null) ? inMaintenance : true;
    }

}
