/*
 * Wraps a vSphere Folder's retrieved properties and builds the query specs used to find folders.
 * createObjectSpec describes a recursive walk of the inventory tree: a named folderSpec follows
 * childEntity and refers back to itself, and two Datacenter hops lead into hostFolder and
 * vmFolder. The returned spec sets no starting object. getFolder resolves a path under a root
 * folder through the SearchIndex, then fetches the found object's name so it can be wrapped.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ManagedObjectReference;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

import java.rmi.RemoteException;

public class VCFolder extends VCManagedObjectHelper {

    public static final String TYPE = "Folder";

    /**
     * The default property set holds only the name, so getName is the only getter with data.
     */
    public static PropertySpec createPropertySpec() {
        return createPropertySpec(new String[] { NAME });
    }

    public static PropertySpec createPropertySpec(String[] props) {
        return createPropertySpec(props, TYPE);
    }

    public static ObjectSpec createObjectSpec() {
        TraversalSpec hostSpec = new TraversalSpec();
        hostSpec.setType("Datacenter");
        // Skipped Datacenters are passed through to reach their folders, but they are not reported
        // in the results.
        hostSpec.setSkip(Boolean.TRUE);
        hostSpec.setPath("hostFolder");
        hostSpec.setSelectSet(new SelectionSpec[] { new SelectionSpec("folderSpec") });
        TraversalSpec vmSpec = new TraversalSpec();
        vmSpec.setType("Datacenter");
        vmSpec.setSkip(Boolean.TRUE);
        vmSpec.setPath("vmFolder");
        vmSpec.setSelectSet(new SelectionSpec[] { new SelectionSpec("folderSpec") });
        TraversalSpec folderSpec = new TraversalSpec();
        folderSpec.setName("folderSpec");
        folderSpec.setType(VCFolder.TYPE);
        folderSpec.setPath("childEntity");
        // Referring to itself by name lets the walk descend into nested folders at any depth.
        folderSpec.setSelectSet(new SelectionSpec[] { new SelectionSpec("folderSpec"), hostSpec, vmSpec });
        ObjectSpec oSpec = new ObjectSpec();
        // A skipped root means the starting object is not reported, only what the traversal
        // reaches.
        oSpec.setSkip(Boolean.TRUE);
        oSpec.setSelectSet(new SelectionSpec[] { folderSpec });
        return oSpec;
    }

    public VCFolder(ObjectContent content) {
        super(content);
    }

    @Override
    public String getName() {
        return (String) getProperty(NAME);
    }

    /**
     * Returns null when findChild finds nothing under root. A RemoteException is wrapped in a
     * ServiceException that carries the path, the root's name and the remote message.
     */
    public static VCFolder getFolder(VCConnection connection, VCFolder root, String path)
            throws ServiceException {
        ManagedObjectReference child;
        try {
            child = connection.getService().findChild(connection.getServiceContent().getSearchIndex(),
                    root.getManagedObjectReference(), path);
        } catch (RemoteException ex) {
            throw new ServiceException("error_locating_folder_at", new Object[] { path,
                    root.getName(), ex.getMessage() }, ex);
        }
        if (child != null) {
            ObjectContent content = connection.retrieveObjectProperties(
                    VCManagedObjectHelper.createObjectSpec(child), createPropertySpec());
            return new VCFolder(content);
        }
        return null;
    }

}
