package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ObjectContent;
import com.vmware.vim.ObjectSpec;
import com.vmware.vim.PropertySpec;
import com.vmware.vim.SelectionSpec;
import com.vmware.vim.TraversalSpec;

import java.util.Collection;

/**
 * An entity of type datacenter.
 */
public class VCDatacenter extends VCManagedObjectHelper
{
    public final static String TYPE = "Datacenter";



    /** @return the PropertySpec used for retrieving name properties. */
    public static PropertySpec createPropertySpec()
    {
        // Only the datacenter name is fetched.
        return createPropertySpec(new String[] {
                "name" });
    }


    /**
     * @param aProperties a list of entity properties.
     * @return the PropertySpec for the given entity properties.
     */
    public static PropertySpec createPropertySpec(String[] aProperties)
    {
        return createPropertySpec(aProperties, TYPE);
    }


    /** @return the ObjectSpec used for retrieving all datacenters. */
    public static ObjectSpec createObjectSpec()
    {
        TraversalSpec rootFolderSpec;

        /* Traversal specification from the root folder to all Datacenters
         * registered in this VC.
         */
        rootFolderSpec = new TraversalSpec();
        // The name "folderSpec" is what the SelectionSpec below refers to. This lets the traversal
        // recurse into nested folders, with no fixed depth.
        rootFolderSpec.setName("folderSpec");
        rootFolderSpec.setType("Folder");
        rootFolderSpec.setSkip(false);
        rootFolderSpec.setPath("childEntity");
        rootFolderSpec.setSelectSet(new SelectionSpec[] {
                new SelectionSpec("folderSpec") });

        ObjectSpec oSpec;

        oSpec = new ObjectSpec();
        // No starting object is set here. Only objects of the PropertySpec's type (Datacenter)
        // reached through the folders carry properties in the result.
        oSpec.setSkip(true);
        oSpec.setSelectSet(new SelectionSpec[] { rootFolderSpec });
        return oSpec;
    }


    /**
     * Constructor.
     */
    public VCDatacenter(ObjectContent aObjectContent)
    {
        super(aObjectContent);
    }


    /** @return the name of this entity. */
    public String getName()
    {
        return (String)getProperty("name");
    }


    /**
     * Returns a specified child folder.
     * @param aConnection the connection to use for retrieving the folder.
     * @param aFolderName the pre-defined folder name to retrieve.
     * @return the specified child folder.
     */
    private VCFolder getChildFolder(VCConnection aConnection, 
                                    String aFolderName)
        throws ServiceException
    {
        TraversalSpec selSpec;

        selSpec = new TraversalSpec();
        selSpec.setType("Datacenter");
        // aFolderName is the Datacenter property to follow, such as "vmFolder" or "hostFolder".
        selSpec.setPath(aFolderName);
        selSpec.setSkip(false);

        ObjectSpec oSpec;

        // The traversal starts at this datacenter's own reference, so only its child folder is
        // returned.
        oSpec = VCManagedObjectHelper.createObjectSpec(getManagedObjectReference());
        oSpec.setSelectSet(new SelectionSpec[] { selSpec });
        ObjectContent data;

        data = aConnection.retrieveObjectProperties(oSpec, 
                                                    VCFolder.createPropertySpec());
        return new VCFolder(data);
    }


    /** @return the VM folder for the current datacenter. */
    public VCFolder getVMFolder(VCConnection aConnection)
        throws ServiceException
    {
        return getChildFolder(aConnection, "vmFolder");
    }


    /** @return the host folder for the current datacenter. */
    public VCFolder getHostFolder(VCConnection aConnection)
        throws ServiceException
    {
        return getChildFolder(aConnection, "hostFolder");
    }


    /** @return the set of compute resources in the current datacenter. */
    public Collection<VCComputeResource>
        getComputeResources(VCConnection aConnection)
        throws ServiceException
    {
        return VCComputeResource.getComputeResources(getManagedObjectReference(),
                                                     aConnection);
    }


};
