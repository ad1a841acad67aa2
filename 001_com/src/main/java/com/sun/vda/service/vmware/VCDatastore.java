package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.vmware.vim.ArrayOfDatastoreHostMount;
import com.vmware.vim.ArrayOfManagedObjectReference;
import com.vmware.vim.DatastoreHostMount;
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
 * A VirtualCenter Datastore.
 */
public class VCDatastore
    extends VCManagedObjectHelper
{
    public final static String TYPE = "Datastore";
    /**
     * The property paths below are VIM property names. They are also the keys read back through
     * getProperty.
     */
    public final static String NAME = "summary.name";
    public final static String CAPACITY = "summary.capacity";
    public final static String FREE_SPACE = "summary.freeSpace";
    public final static String HOST = "host";
    public final static String VMS = "vm";
    private final static String ACCESS_MODE_READWRITE = "readWrite";
    private final static String ACCESS_MODE_READONLY = "readOnly";


    /**
     * False unless the host given to the two-argument constructor has a mount on this datastore
     * whose access mode is read-only.
     */
    private boolean mIsReadOnly;


    /** @return the PropertySpec used for retrieving datastore properties. */
    public static PropertySpec createPropertySpec()
    {
        return createPropertySpec(new String[] {
                NAME, 
                CAPACITY, 
                FREE_SPACE, 
                HOST, 
                VMS });
    }

    
    /**
     * @param aProperties a list of entity properties.
     * @return the PropertySpec for the given entity properties.
     */
    public static PropertySpec createPropertySpec(String[] aProperties)
    {
        return createPropertySpec(aProperties, TYPE);
    }


    /** @return the ObjectSpec used for retrieving all datastores. */
    public static ObjectSpec createObjectSpec()
    {
        /* Traversal specification from the data center to its datastores. */
        TraversalSpec dataCenterDatastoreSpec;
        dataCenterDatastoreSpec = new TraversalSpec();
        dataCenterDatastoreSpec.setType("Datacenter");
        dataCenterDatastoreSpec.setSkip(true);
        // The datastore path hangs off Datacenter. Folders pass through to it from the root via
        // childEntity.
        dataCenterDatastoreSpec.setPath("datastore");

        /* Traversal specification from the root folder to all Datacenters
         * registered in VC.
         */
        TraversalSpec folderSpec;
        folderSpec = new TraversalSpec();
        folderSpec.setName("folderSpec");
        folderSpec.setType("Folder");
        folderSpec.setSkip(true);
        folderSpec.setPath("childEntity");
        // The traversal recurses through folders by name, and at each datacenter it follows on to
        // its datastores.
        folderSpec.setSelectSet(new SelectionSpec[] { 
                new SelectionSpec("folderSpec"), 
                dataCenterDatastoreSpec });
        ObjectSpec oSpec;

        oSpec = new ObjectSpec();
        oSpec.setSkip(true);
        oSpec.setSelectSet(new SelectionSpec[] { folderSpec });
        return oSpec;
    }


    /**
     * Creates a new Datastore. 
     */
    static VCDatastore createDatastore(VCConnection aConnection, 
                                       String aMoid)
        throws ServiceException
    {
        /* Retrieve the datastore. */
        ManagedObjectReference mor;
        ObjectContent data;

        // The type must be set so the server resolves the moid as a Datastore.
        mor = new ManagedObjectReference(aMoid);
        mor.setType(VCDatastore.TYPE);
        data = aConnection.retrieveObjectProperties(VCDatastore.createObjectSpec(mor), 
                                                    VCDatastore.createPropertySpec());
        return new VCDatastore(data);
    }


    /**
     * Constructor.
     */
    public VCDatastore(ObjectContent aObjectContent)
    {
        super(aObjectContent);
    }


    /**
     * Constructor.
     * @param aDatastores ObjectContent with datastore properties.
     * @param aHost shared host for this datastore.
     */
    public VCDatastore(ObjectContent aDatastores, 
                       VCHost aHost)
    {
        super(aDatastores);
        // aHost must not be null when the datastore lists host mounts, because each mount's key is
        // compared with its reference.
        mHost = aHost;
        ArrayOfDatastoreHostMount hosts;
        hosts = (ArrayOfDatastoreHostMount)getProperty(HOST);
        if (hosts != null) {
            DatastoreHostMount[] hostMounts;
            hostMounts = hosts.getDatastoreHostMount();
            if (hostMounts != null) {
                for (DatastoreHostMount hostMount : hostMounts) {
                    // There is no break, so if several mounts match, the last one decides. Access
                    // mode is compared ignoring case.
                    if (hostMount.getKey().equals(aHost.getManagedObjectReference())) {
                        mIsReadOnly = ACCESS_MODE_READONLY.equalsIgnoreCase(hostMount.getMountInfo().
                                                                            getAccessMode());
                    }
                }
            }
        }
    }


    /** @return the name of this entity. */
    public String getName()
    {
        return (String)getProperty(this.NAME);
    }


    /** @return the capacity of this entity. */
    public Long getCapacity()
    {
        return (Long)getProperty(this.CAPACITY);
    }


    /** @return the free space of this entity. */
    public Long getFreeSpace()
    {
        return (Long)getProperty(this.FREE_SPACE);
    }


    /** @return the host this datastore was retrieved for, or null. */
    public VCHost getHost()
    {
        return mHost;
    }


    /**
     * @return true if this datastore can be read from but not written to 
     * from the specified host, false otherwise.
     */
    public boolean isReadOnly()
    {
        return mIsReadOnly;
    }


    /** @return the number of VMs residing in this datastore. */
    public int getNumberOfVms()
    {        
        ArrayOfManagedObjectReference aoState;

        // Returns 0 when the vm property is missing or its array is null.
        aoState = (ArrayOfManagedObjectReference)getProperty(VMS);
        if (aoState != null) {
            ManagedObjectReference[] hosts;
            hosts = aoState.getManagedObjectReference();
            if (hosts != null)
                return hosts.length;
        }
        return 0;
    }


    /**
     *
     * Get the list of Datastores available from the specified connection, 
     * using the given entity or, if it is null, the root folder as the
     * starting point.
     */
    public static Collection<VCDatastore> getDatastores(ManagedObjectReference entityRef,
                                                        VCConnection conn)
        throws ServiceException
    {
        Collection<ManagedObjectReference> entities;

        entities = new LinkedList<ManagedObjectReference>();
        // A null entity means the search starts at the connection's root folder.
        if (entityRef == null)
            entities.add(conn.getRootFolder());
        else
            entities.add(entityRef);
        return getDatastores(entities, conn);
    }


    /**
     *
     * Get the list of Datastores available from the specified connection, 
     * starting with the specified entities.
     */
    public static Collection<VCDatastore> getDatastores(Collection<ManagedObjectReference> entities, 
                                                        VCConnection conn)
        throws ServiceException
    {
        TraversalSpec computeResourceToHost;
        TraversalSpec computeResourceToResourcePool;
        TraversalSpec folderToChildEntity;
        TraversalSpec hostSystemToDatastore;
        TraversalSpec datacenterToHostFolder;
        SelectionSpec[] selectionSpec;
        ObjectSpec[] os;
        int index;

        /* Traversal specification from host to its datastores. */
        hostSystemToDatastore = new TraversalSpec("HostSystem",
                                                  "datastore", false, null);

        /* Traversal specification from a compute resource to its hosts. */
        computeResourceToHost = new TraversalSpec("ComputeResource",
                                                  "host", true,
                                                  new SelectionSpec[] {
                                                      hostSystemToDatastore });

        /* Traversal specification from a resource pool to its owning
         * compute resource.
         */
        computeResourceToResourcePool = new TraversalSpec("ResourcePool",
                                                          "owner", false, 
                                                          new SelectionSpec[] {
                                                              computeResourceToHost });
      
        /* Traversal specification from root folder to all Datacenters
         * registered in VC.
         */
        datacenterToHostFolder = new TraversalSpec("Datacenter", 
                                                   "hostFolder", true,
                                                   new SelectionSpec[] {
                                                       new SelectionSpec("folderSpec") });
        folderToChildEntity = new TraversalSpec("Folder", "childEntity", true, null);
        // Named so the "folderSpec" SelectionSpecs above and below refer back to this spec, both
        // for nested folders and for folders reached under a datacenter's hostFolder.
        folderToChildEntity.setName("folderSpec");
        folderToChildEntity.setSelectSet(new SelectionSpec[] { 
                new SelectionSpec("folderSpec"), 
                computeResourceToHost, 
                datacenterToHostFolder });

        /* Create the list of traversal specifications. */
        selectionSpec = new SelectionSpec[] { 
            folderToChildEntity, 
            computeResourceToHost, 
            hostSystemToDatastore, 
            datacenterToHostFolder, 
            computeResourceToResourcePool } ;

        /* Create the list of object specifications. */
        os = new ObjectSpec[entities.size()];
        // One ObjectSpec per start entity, in the collection's iteration order.
        index = 0;
        for (ManagedObjectReference entity : entities) {
            os[index] = new ObjectSpec(entity, true, selectionSpec);
            index++;
        }

        /* Retrieve the desired properties of the entities belonging
         * to the given objects.
         */
        ObjectContent[] data;

        // Two property specs, so the result mixes Datastore and HostSystem objects. They are split
        // by type below.
        data = conn.retrieveProperties(os, new PropertySpec[] {
                createPropertySpec(),
                VCHost.createPropertySpec() });
        Map<ManagedObjectReference, ObjectContent> hashList;
        Collection<VCHost> hosts;

        hashList = new HashMap<ManagedObjectReference, ObjectContent>();
        hosts = new LinkedList<VCHost>();
        if (data != null) {
            for (ObjectContent objectContent : data) {
                if (objectContent != null) {
                    ManagedObjectReference mor;
                    mor = objectContent.getObj();
                    // The lookup below relies on ManagedObjectReference equality between these
                    // keys and the host's datastore list.
                    if (TYPE.equals(mor.getType())) 
                        hashList.put(mor, objectContent);
                    else if ("HostSystem".equals(mor.getType()))
                        hosts.add(new VCHost(objectContent));
                }
            }
        }

        Collection<VCDatastore> datastores;

        datastores = new LinkedList<VCDatastore>();
        // A datastore shared by several hosts yields one entry per host. For example, a datastore
        // mounted on 2 hosts gives 2 VCDatastore objects, each with that host's read-only flag.
        // Datastores not listed by any returned host are left out.
        for (VCHost host : hosts) {
            ArrayOfManagedObjectReference datastoreFromHost;
            datastoreFromHost = (ArrayOfManagedObjectReference) 
                host.getProperty("datastore");
            if (datastoreFromHost != null) {
                ManagedObjectReference[] mors = datastoreFromHost.getManagedObjectReference();
                if (mors != null) {
                    for (ManagedObjectReference moRef : mors) {
                        ObjectContent datastoreObject = hashList.get(moRef);
                        if (datastoreObject != null) {
                            VCDatastore aDatastore;

                            aDatastore = new VCDatastore(datastoreObject, host);
                            datastores.add(aDatastore);
                        }
                    }
                }
            }
        }
        return datastores;
    }


    /**
     * Is this Datastore's host available?
     */
    boolean isAvailable()
    {
        // True when no host is attached, as with the one-argument constructor or createDatastore.
        if (mHost != null)
            return (mHost.isConnected() && (! mHost.isInMaintenanceMode()));
        else
            return true;
    }


    private Logger mLogger = Logger.getLogger(getClass().getName());


    private VCHost mHost;
    

};
