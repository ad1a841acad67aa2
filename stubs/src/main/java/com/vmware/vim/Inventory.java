/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the in-memory inventory that every port of this JVM works on, in place of the server. It holds
 * folders, datacenters, compute resources and clusters, hosts, resource pools, datastores, virtual
 * machines and templates, tasks and the customization specs. Its starting content comes from a
 * settings file: the file named by the system property com.vmware.vim.inventory, else the resource
 * /com/vmware/vim/inventory.properties. No machine is started or commanded: a powered-on machine
 * gets its guest address from the settings and its tools state from its configuration; on that
 * address a listener on the remote desktop port takes connections and closes them.
 */
package com.vmware.vim;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Inventory {

    static final String SETTINGS_PROPERTY = "com.vmware.vim.inventory";
    private static final String SETTINGS_RESOURCE = "/com/vmware/vim/inventory.properties";
    private static final String[] KINDS = { "datacenter", "folder", "cluster", "computeResource",
            "host", "datastore", "resourcePool", "vm", "customizationSpec" };
    private static final Pattern SETTINGS_KEY = Pattern.compile("^(\\w+)\\.([^.]+)\\.name$");
    private static final long MB = 1024L * 1024L;
    private static final int RDP_PORT = 3389;

    private static Inventory sInstance;

    /** Managed objects by their id (the value of their reference). */
    private final Map<String, Node> mObjects = new LinkedHashMap<String, Node>();
    /** The remote desktop listeners of the guests, by their address. */
    private final Map<String, ServerSocket> mRdpListeners = new HashMap<String, ServerSocket>();
    private final ExecutorService mTaskRunner = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "vim-task");
        thread.setDaemon(true);
        return thread;
    });
    private int mNextId = 1;
    private String mUser;
    private String mPassword;
    private String mAddressPrefix;
    private int mNextAddress;
    private long mTaskDuration;
    private FolderNode mRoot;
    private SpecManagerNode mSpecManager;
    private Properties mSettings;
    private Map<String, Node> mById;

    /**
     * @return the inventory of this JVM, loaded from the settings on first use
     */
    static synchronized Inventory get() {
        if (sInstance == null) {
            Properties settings = new Properties();
            String file = System.getProperty(SETTINGS_PROPERTY);
            try (InputStream in = (file != null) ? new FileInputStream(file)
                    : Inventory.class.getResourceAsStream(SETTINGS_RESOURCE)) {
                if (in == null)
                    throw new IllegalStateException("Missing resource " + SETTINGS_RESOURCE);
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the inventory settings: " + e.getMessage(), e);
            }
            Inventory inventory = new Inventory();
            inventory.load(settings);
            sInstance = inventory;
        }
        return sInstance;
    }

    // ---------------------------------------------------------------- settings

    private void load(Properties settings) {
        mSettings = settings;
        mById = new HashMap<String, Node>();
        mUser = settings.getProperty("login.user");
        mPassword = settings.getProperty("login.password");
        mAddressPrefix = settings.getProperty("guest.addressPrefix", "");
        mNextAddress = Integer.parseInt(settings.getProperty("guest.firstAddress", "1"));
        mTaskDuration = Long.parseLong(settings.getProperty("task.durationMs", "0"));
        mRoot = new FolderNode("Datacenters", null);
        mById.put("root", mRoot);
        mSpecManager = new SpecManagerNode();
        Set<String> ids = new TreeSet<String>();
        for (String key : settings.stringPropertyNames()) {
            Matcher matcher = SETTINGS_KEY.matcher(key);
            if (matcher.matches())
                ids.add(matcher.group(2));
        }
        for (String id : ids)
            byId(id);
        for (Node node : mObjects.values()) {
            if (node instanceof DatastoreNode)
                ((DatastoreNode) node).mount();
        }
        mSpecManager.publish();
        mSettings = null;
        mById = null;
    }

    /**
     * Gets the object of the given settings id, creating it (and what it refers to) on first use.
     */
    private Node byId(String id) {
        Node node = mById.get(id);
        if (node == null) {
            for (String kind : KINDS) {
                if (setting(kind, id, "name") != null) {
                    node = create(kind, id);
                    mById.put(id, node);
                    return node;
                }
            }
            throw new IllegalArgumentException("Unknown id '" + id + "' in the inventory settings");
        }
        return node;
    }

    private String setting(String kind, String id, String key) {
        return mSettings.getProperty(kind + "." + id + "." + key);
    }

    private String setting(String kind, String id, String key, String defaultValue) {
        return mSettings.getProperty(kind + "." + id + "." + key, defaultValue);
    }

    private Node create(String kind, String id) {
        String name = setting(kind, id, "name");
        if ("datacenter".equals(kind)) {
            return new DatacenterNode(name, (FolderNode) folder(setting(kind, id, "folder", "root")));
        } else if ("folder".equals(kind)) {
            return new FolderNode(name, (FolderNode) folder(setting(kind, id, "parent", "root")));
        } else if ("cluster".equals(kind) || "computeResource".equals(kind)) {
            DatacenterNode datacenter = (DatacenterNode) byId(setting(kind, id, "datacenter"));
            return new ComputeResourceNode(name, datacenter.mHostFolder, "cluster".equals(kind));
        } else if ("host".equals(kind)) {
            HostNode host = new HostNode(name,
                    (ComputeResourceNode) byId(setting(kind, id, "computeResource")));
            host.mCpuMhz = Integer.parseInt(setting(kind, id, "cpuMhz", "0"));
            host.mMemoryMB = Long.parseLong(setting(kind, id, "memoryMB", "0"));
            host.mConnectionState = HostSystemConnectionState.fromString(
                    setting(kind, id, "connectionState", "connected"));
            host.mInMaintenanceMode = Boolean.parseBoolean(setting(kind, id, "inMaintenanceMode", "false"));
            for (String datastore : setting(kind, id, "datastores", "").split(",")) {
                if (datastore.trim().length() > 0)
                    host.mDatastores.add((DatastoreNode) byId(datastore.trim()));
            }
            return host;
        } else if ("datastore".equals(kind)) {
            DatastoreNode datastore = new DatastoreNode(name,
                    (DatacenterNode) byId(setting(kind, id, "datacenter")));
            datastore.mCapacityMB = Long.parseLong(setting(kind, id, "capacityMB", "0"));
            datastore.mAccessMode = setting(kind, id, "accessMode", "readWrite");
            return datastore;
        } else if ("resourcePool".equals(kind)) {
            return new ResourcePoolNode(name, (ResourcePoolNode) pool(setting(kind, id, "parent")));
        } else if ("vm".equals(kind)) {
            VmNode vm = new VmNode(name, (FolderNode) folder(setting(kind, id, "folder")));
            vm.mTemplate = Boolean.parseBoolean(setting(kind, id, "template", "false"));
            vm.mHost = (HostNode) byId(setting(kind, id, "host"));
            String pool = setting(kind, id, "resourcePool");
            vm.mPool = (pool != null) ? (ResourcePoolNode) pool(pool) : null;
            vm.mDatastore = (DatastoreNode) byId(setting(kind, id, "datastore"));
            vm.mGuestFullName = setting(kind, id, "guestFullName");
            vm.mGuestHostName = setting(kind, id, "guestHostName", name);
            vm.mMemoryMB = Integer.parseInt(setting(kind, id, "memoryMB", "0"));
            vm.mDiskMB = Long.parseLong(setting(kind, id, "diskMB", "0"));
            vm.mVideoRamKB = Long.parseLong(setting(kind, id, "videoRamKB", "4096"));
            vm.mSound = Boolean.parseBoolean(setting(kind, id, "sound", "false"));
            vm.mCpuUsageMhz = Long.parseLong(setting(kind, id, "cpuUsageMhz", "0"));
            vm.mToolsStatus = VirtualMachineToolsStatus.fromString(
                    setting(kind, id, "toolsStatus", "toolsOk"));
            String prefix = "vm." + id + ".extraConfig.";
            for (String key : new TreeSet<String>(mSettings.stringPropertyNames())) {
                if (key.startsWith(prefix))
                    vm.mExtraConfig.put(key.substring(prefix.length()),
                            new OptionValue(mSettings.getProperty(key)));
            }
            vm.configure();
            vm.mPowerState = VirtualMachinePowerState.fromString(
                    setting(kind, id, "powerState", "poweredOff"));
            if (vm.mPowerState == VirtualMachinePowerState.poweredOn)
                vm.mAddress = nextAddress();
            return vm;
        } else {
            String domain = setting(kind, id, "joinDomain");
            mSpecManager.mSpecs.put(name, new CustomizationSpecItem(new CustomizationSpec(
                    new CustomizationSysprep(new CustomizationIdentification(domain)))));
            return mSpecManager;
        }
    }

    /** A datacenter id in the settings stands for the datacenter's VM folder. */
    private Node folder(String id) {
        Node node = byId(id);
        return (node instanceof DatacenterNode) ? ((DatacenterNode) node).mVmFolder : node;
    }

    /** A compute resource id in the settings stands for its root resource pool. */
    private Node pool(String id) {
        Node node = byId(id);
        return (node instanceof ComputeResourceNode) ? ((ComputeResourceNode) node).mPool : node;
    }

    // ---------------------------------------------------------------- service

    synchronized ServiceContent getServiceContent() {
        return new ServiceContent(mRoot.ref(), reference("PropertyCollector", "propertyCollector"),
                reference("SearchIndex", "SearchIndex"), reference("SessionManager", "SessionManager"),
                mSpecManager.ref());
    }

    private static ManagedObjectReference reference(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference(value);
        mor.setType(type);
        return mor;
    }

    synchronized void checkLogin(String user, String password) throws InvalidLogin {
        if (mUser == null || !mUser.equals(user) || mPassword == null || !mPassword.equals(password))
            throw new InvalidLogin();
    }

    // ---------------------------------------------------------------- property collector

    /**
     * Collects the objects a filter spec selects and the requested properties of each. A start
     * object that does not exist throws ManagedObjectNotFound, or, when missing is given, is added
     * to it. The skip flag of the start object is honoured; objects reached by a traversal are
     * reported whenever a property spec names their type.
     */
    synchronized Map<ManagedObjectReference, Map<String, Object>> collect(PropertyFilterSpec spec,
            List<ManagedObjectReference> missing) throws ManagedObjectNotFound {
        Set<Node> reached = new LinkedHashSet<Node>();
        ObjectSpec[] objectSet = (spec.getObjectSet() != null) ? spec.getObjectSet() : new ObjectSpec[0];
        for (ObjectSpec objectSpec : objectSet) {
            // Names of traversal specs hold within the object spec that lists them.
            Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
            collectNamed(objectSpec.getSelectSet(), named, new IdentityHashMap<SelectionSpec, Boolean>());
            Node start = find(objectSpec.getObj());
            if (start == null) {
                if (missing == null)
                    throw new ManagedObjectNotFound(objectSpec.getObj());
                missing.add(objectSpec.getObj());
                continue;
            }
            if (!Boolean.TRUE.equals(objectSpec.getSkip()))
                reached.add(start);
            traverse(start, objectSpec.getSelectSet(), named, reached, new Followed());
        }
        Map<ManagedObjectReference, Map<String, Object>> result =
                new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
        PropertySpec[] propSet = (spec.getPropSet() != null) ? spec.getPropSet() : new PropertySpec[0];
        for (Node node : reached) {
            Map<String, Object> values = null;
            for (PropertySpec propertySpec : propSet) {
                if (isA(node.type(), propertySpec.getType())) {
                    Map<String, Object> properties = node.properties();
                    if (values == null)
                        values = new LinkedHashMap<String, Object>();
                    if (Boolean.TRUE.equals(propertySpec.getAll()))
                        values.putAll(properties);
                    if (propertySpec.getPathSet() != null) {
                        // A path the node does not publish is dropped without error, unlike the
                        // server, which faults with InvalidProperty. Only the leaf paths that fill
                        // sets exist, so a parent path such as config, summary or info yields
                        // nothing where the server would return the whole data object.
                        for (String path : propertySpec.getPathSet()) {
                            if (properties.containsKey(path))
                                values.put(path, properties.get(path));
                        }
                    }
                }
            }
            if (values != null)
                result.put(node.ref(), values);
        }
        return result;
    }

    /** The (object, traversal spec) pairs already followed, so that recursive specs end. */
    private static final class Followed extends HashSet<String> {
        private static final long serialVersionUID = 1L;

        boolean first(Node node, TraversalSpec spec) {
            return add(node.mId + "/" + System.identityHashCode(spec));
        }
    }

    private static void collectNamed(SelectionSpec[] selectSet, Map<String, TraversalSpec> named,
            Map<SelectionSpec, Boolean> seen) {
        if (selectSet == null)
            return;
        for (SelectionSpec selection : selectSet) {
            if (selection instanceof TraversalSpec && seen.put(selection, Boolean.TRUE) == null) {
                TraversalSpec traversal = (TraversalSpec) selection;
                if (traversal.getName() != null && !named.containsKey(traversal.getName()))
                    named.put(traversal.getName(), traversal);
                collectNamed(traversal.getSelectSet(), named, seen);
            }
        }
    }

    private void traverse(Node node, SelectionSpec[] selectSet, Map<String, TraversalSpec> named,
            Set<Node> reached, Followed followed) {
        if (selectSet == null)
            return;
        for (SelectionSpec selection : selectSet) {
            TraversalSpec traversal = (selection instanceof TraversalSpec) ? (TraversalSpec) selection
                    : named.get(selection.getName());
            if (traversal == null || !isA(node.type(), traversal.getType())
                    || !followed.first(node, traversal))
                continue;
            Object value = node.properties().get(traversal.getPath());
            List<ManagedObjectReference> next = new ArrayList<ManagedObjectReference>();
            if (value instanceof ManagedObjectReference)
                next.add((ManagedObjectReference) value);
            else if (value instanceof ArrayOfManagedObjectReference)
                Collections.addAll(next, ((ArrayOfManagedObjectReference) value).getManagedObjectReference());
            for (ManagedObjectReference mor : next) {
                Node child = mObjects.get(mor.get_value());
                if (child != null) {
                    // Added whatever the traversal spec's skip flag says, unlike the server's
                    // collector, which leaves out objects reached through a spec whose skip is
                    // true.
                    reached.add(child);
                    traverse(child, traversal.getSelectSet(), named, reached, followed);
                }
            }
        }
    }

    /**
     * @return whether objects of the given type are of the wanted type (or a subtype of it)
     */
    private static boolean isA(String type, String wanted) {
        if (type.equals(wanted))
            return true;
        if ("ClusterComputeResource".equals(type) && "ComputeResource".equals(wanted))
            return true;
        return "ManagedEntity".equals(wanted) && !"Task".equals(type)
                && !"CustomizationSpecManager".equals(type);
    }

    private Node find(ManagedObjectReference mor) {
        Node node = (mor != null) ? mObjects.get(mor.get_value()) : null;
        if (node == null || mor.getType() == null || !isA(node.type(), mor.getType()))
            return null;
        return node;
    }

    private <T extends Node> T lookup(ManagedObjectReference mor, Class<T> type) throws RemoteException {
        Node node = find(mor);
        if (node == null)
            throw new ManagedObjectNotFound(mor);
        if (!type.isInstance(node))
            throw new NotSupported("The operation is not supported on " + mor + ".");
        return type.cast(node);
    }

    // ---------------------------------------------------------------- inventory calls

    synchronized ManagedObjectReference findChild(ManagedObjectReference entity, String name)
            throws RemoteException {
        for (Node child : lookup(entity, Node.class).children()) {
            if (child.mName.equals(name))
                return child.ref();
        }
        return null;
    }

    synchronized ManagedObjectReference createFolder(ManagedObjectReference parent, String name)
            throws RemoteException {
        FolderNode folder = lookup(parent, FolderNode.class);
        checkName(folder, name);
        FolderNode child = new FolderNode(name, folder);
        notifyAll();
        return child.ref();
    }

    private static void checkName(Node parent, String name) throws DuplicateName {
        for (Node child : parent.children()) {
            if (child.mName.equals(name))
                throw new DuplicateName("The name '" + name + "' already exists.");
        }
    }

    synchronized CustomizationSpecItem getCustomizationSpec(String name) throws RemoteException {
        CustomizationSpecItem item = mSpecManager.mSpecs.get(name);
        // A plain MethodFault here, where the server's spec manager raises NotFound.
        if (item == null)
            throw new MethodFault("The customization spec '" + name + "' was not found.");
        return item;
    }

    // ---------------------------------------------------------------- tasks

    private interface Operation {
        ManagedObjectReference run() throws MethodFault;
    }

    /**
     * Starts a task that runs the operation after the task duration of the settings. The task goes
     * from queued to running to success (info.result holds what the operation returns) or error
     * (info.error holds the fault).
     */
    private ManagedObjectReference startTask(Operation operation) {
        TaskNode task = new TaskNode();
        mTaskRunner.execute(() -> runTask(task, operation));
        return task.ref();
    }

    private void runTask(TaskNode task, Operation operation) {
        synchronized (this) {
            task.mState = TaskInfoState.running;
            notifyAll();
        }
        try {
            Thread.sleep(mTaskDuration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            try {
                if (task.mCancelRequested)
                    throw new RequestCanceled();
                task.mResult = operation.run();
                task.mState = TaskInfoState.success;
            } catch (MethodFault fault) {
                task.mError = new LocalizedMethodFault(fault, fault.getMessage());
                task.mState = TaskInfoState.error;
            }
            notifyAll();
        }
    }

    synchronized void cancelTask(ManagedObjectReference taskRef) throws RemoteException {
        TaskNode task = lookup(taskRef, TaskNode.class);
        if (task.mState == TaskInfoState.success || task.mState == TaskInfoState.error)
            throw new MethodFault("The task has already completed.");
        task.mCancelRequested = true;
    }

    synchronized ManagedObjectReference cloneVM(ManagedObjectReference vmRef, ManagedObjectReference folderRef,
            String name, VirtualMachineCloneSpec spec) throws RemoteException {
        VmNode source = lookup(vmRef, VmNode.class);
        FolderNode folder = lookup(folderRef, FolderNode.class);
        VirtualMachineRelocateSpec location = (spec.getLocation() != null) ? spec.getLocation()
                : new VirtualMachineRelocateSpec();
        // Without a pool in the location, the source's pool (or its host's root pool) is taken
        // even when the source is a template, whereas the server requires the pool when a template
        // is cloned to a virtual machine.
        ResourcePoolNode pool = (location.getPool() != null) ? lookup(location.getPool(), ResourcePoolNode.class)
                : (source.mPool != null) ? source.mPool : ((ComputeResourceNode) source.mHost.mParent).mPool;
        DatastoreNode datastore = (location.getDatastore() != null)
                ? lookup(location.getDatastore(), DatastoreNode.class) : source.mDatastore;
        HostNode host = (location.getHost() != null) ? lookup(location.getHost(), HostNode.class) : null;
        return startTask(() -> {
            if (!source.exists())
                throw new ManagedObjectNotFound(source.ref());
            if (!folder.exists())
                throw new ManagedObjectNotFound(folder.ref());
            checkName(folder, name);
            HostNode cloneHost = (host != null) ? host : pool.mOwner.hostFor(datastore);
            VmNode clone = new VmNode(name, folder);
            clone.mTemplate = spec.isTemplate();
            clone.mHost = cloneHost;
            clone.mPool = pool;
            clone.mDatastore = datastore;
            clone.mGuestFullName = source.mGuestFullName;
            clone.mGuestHostName = source.mGuestHostName;
            clone.mMemoryMB = source.mMemoryMB;
            clone.mDiskMB = source.mDiskMB;
            clone.mVideoRamKB = source.mVideoRamKB;
            clone.mSound = source.mSound;
            clone.mCpuUsageMhz = source.mCpuUsageMhz;
            clone.mToolsStatus = source.mToolsStatus;
            clone.mExtraConfig.putAll(source.mExtraConfig);
            // The guest name always comes from the clone's name, as if the spec's computer name
            // were the machine name, and it shows at once; on the server, customization runs in
            // the guest when the clone first boots.
            if (spec.getCustomization() != null) {
                // The guest takes the clone's name, and joins the spec's domain if it names one.
                clone.mGuestHostName = name;
                CustomizationIdentitySettings identity = spec.getCustomization().getIdentity();
                if (identity instanceof CustomizationSysprep
                        && ((CustomizationSysprep) identity).getIdentification().getJoinDomain() != null)
                    clone.mGuestHostName = name + "." + ((CustomizationSysprep) identity).getIdentification().getJoinDomain();
            }
            clone.configure();
            if (spec.isPowerOn())
                clone.powerOn();
            return clone.ref();
        });
    }

    synchronized ManagedObjectReference powerOn(ManagedObjectReference vmRef) throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            vm.powerOn();
            return null;
        });
    }

    synchronized ManagedObjectReference powerOff(ManagedObjectReference vmRef) throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            if (vm.mPowerState == VirtualMachinePowerState.poweredOff)
                throw vm.invalidPowerState();
            vm.mPowerState = VirtualMachinePowerState.poweredOff;
            return null;
        });
    }

    synchronized ManagedObjectReference reset(ManagedObjectReference vmRef) throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            if (vm.mPowerState != VirtualMachinePowerState.poweredOn)
                throw vm.invalidPowerState();
            return null;
        });
    }

    synchronized ManagedObjectReference suspend(ManagedObjectReference vmRef) throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            if (vm.mPowerState != VirtualMachinePowerState.poweredOn)
                throw vm.invalidPowerState();
            vm.mPowerState = VirtualMachinePowerState.suspended;
            return null;
        });
    }

    /**
     * Asks the guest to shut down, which it does at once; needs running guest tools.
     */
    synchronized void shutdownGuest(ManagedObjectReference vmRef) throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        if (vm.mPowerState != VirtualMachinePowerState.poweredOn)
            throw vm.invalidPowerState();
        // A plain MethodFault, where the server raises ToolsUnavailable.
        if (!vm.toolsRunning())
            throw new MethodFault("The guest tools of '" + vm.mName + "' are not running.");
        // The server's call returns before the guest has shut down, so callers there must poll the
        // power state; here it is off before the call returns.
        vm.mPowerState = VirtualMachinePowerState.poweredOff;
        notifyAll();
    }

    synchronized ManagedObjectReference createSnapshot(ManagedObjectReference vmRef, boolean memory)
            throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            // A snapshot without memory reverts to a powered-off machine.
            vm.mSnapshotPowerState = memory ? vm.mPowerState : VirtualMachinePowerState.poweredOff;
            return null;
        });
    }

    synchronized ManagedObjectReference revertToCurrentSnapshot(ManagedObjectReference vmRef)
            throws RemoteException {
        VmNode vm = lookup(vmRef, VmNode.class);
        return startTask(() -> {
            vm.check();
            if (vm.mSnapshotPowerState == null)
                throw new MethodFault("'" + vm.mName + "' has no snapshot.");
            vm.mPowerState = vm.mSnapshotPowerState;
            return null;
        });
    }

    synchronized ManagedObjectReference rename(ManagedObjectReference entity, String name)
            throws RemoteException {
        Node node = lookup(entity, Node.class);
        return startTask(() -> {
            node.check();
            if (node.mParent != null && !name.equals(node.mName))
                checkName(node.mParent, name);
            node.mName = name;
            return null;
        });
    }

    /**
     * Destroys a virtual machine, which must not be powered on, or a folder with all it holds.
     */
    synchronized ManagedObjectReference destroy(ManagedObjectReference entity) throws RemoteException {
        Node node = lookup(entity, Node.class);
        // Only machines and folders, whereas the server also destroys other managed entities such
        // as hosts, clusters and datacenters.
        if (!(node instanceof VmNode) && !(node instanceof FolderNode) || node == mRoot)
            throw new NotSupported("Destroying " + entity + " is not supported.");
        return startTask(() -> {
            node.check();
            checkDestroy(node);
            remove(node);
            return null;
        });
    }

    private void checkDestroy(Node node) throws MethodFault {
        if (node instanceof VmNode && ((VmNode) node).mPowerState == VirtualMachinePowerState.poweredOn)
            throw ((VmNode) node).invalidPowerState();
        for (Node child : node.children())
            checkDestroy(child);
    }

    private void remove(Node node) {
        for (Node child : new ArrayList<Node>(node.children()))
            remove(child);
        if (node.mParent instanceof FolderNode)
            ((FolderNode) node.mParent).mChildren.remove(node);
        mObjects.remove(node.mId);
        ServerSocket rdp = (node instanceof VmNode) ? mRdpListeners.remove(((VmNode) node).mAddress) : null;
        try {
            if (rdp != null)
                rdp.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private String nextAddress() {
        String address = mAddressPrefix + mNextAddress++;
        mRdpListeners.put(address, listenRdp(address));
        return address;
    }

    /**
     * Stands in for the remote desktop service of the guest that gets this address: a listener on
     * its port that takes connections and closes them (also the Hyper-V stand-in's guests), or null.
     */
    public static ServerSocket listenRdp(String address) {
        try {
            ServerSocket listener = new ServerSocket(RDP_PORT, 50, InetAddress.getByName(address));
            Thread thread = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        listener.accept().close();
                    } catch (IOException e) {
                        // closed with its machine
                    }
                }
            }, "vim-guest-rdp-" + address);
            thread.setDaemon(true);
            thread.start();
            return listener;
        } catch (IOException e) {
            // the guest answers no remote desktop connection
            return null;
        }
    }

    // ---------------------------------------------------------------- managed objects

    private static void set(Map<String, Object> properties, String path, Object value) {
        if (value != null)
            properties.put(path, value);
    }

    private static ArrayOfManagedObjectReference refs(List<? extends Node> nodes) {
        ManagedObjectReference[] mors = new ManagedObjectReference[nodes.size()];
        for (int i = 0; i < mors.length; i++)
            mors[i] = nodes.get(i).ref();
        return new ArrayOfManagedObjectReference(mors);
    }

    private List<VmNode> vms() {
        List<VmNode> vms = new ArrayList<VmNode>();
        for (Node node : mObjects.values()) {
            if (node instanceof VmNode)
                vms.add((VmNode) node);
        }
        return vms;
    }

    /** One managed object; its properties are worked out from its fields on every read. */
    private abstract class Node {
        final String mType;
        final String mId;
        String mName;
        Node mParent;

        Node(String type, String idPrefix, String name, Node parent) {
            mType = type;
            mId = idPrefix + "-" + mNextId++;
            mName = name;
            mParent = parent;
            mObjects.put(mId, this);
            if (parent instanceof FolderNode)
                ((FolderNode) parent).mChildren.add(this);
        }

        String type() {
            return mType;
        }

        ManagedObjectReference ref() {
            return reference(mType, mId);
        }

        boolean exists() {
            return mObjects.get(mId) == this;
        }

        void check() throws ManagedObjectNotFound {
            if (!exists())
                throw new ManagedObjectNotFound(ref());
        }

        List<? extends Node> children() {
            return Collections.emptyList();
        }

        Map<String, Object> properties() {
            Map<String, Object> properties = new LinkedHashMap<String, Object>();
            set(properties, "name", mName);
            set(properties, "parent", (mParent != null) ? mParent.ref() : null);
            fill(properties);
            return properties;
        }

        abstract void fill(Map<String, Object> properties);
    }

    private class FolderNode extends Node {
        final List<Node> mChildren = new ArrayList<Node>();

        FolderNode(String name, FolderNode parent) {
            super("Folder", "group", name, parent);
        }

        @Override
        List<? extends Node> children() {
            return mChildren;
        }

        @Override
        void fill(Map<String, Object> properties) {
            set(properties, "childEntity", refs(mChildren));
        }
    }

    private class DatacenterNode extends Node {
        final FolderNode mVmFolder;
        final FolderNode mHostFolder;

        DatacenterNode(String name, FolderNode parent) {
            super("Datacenter", "datacenter", name, parent);
            mVmFolder = new FolderNode("vm", null);
            mVmFolder.mParent = this;
            mHostFolder = new FolderNode("host", null);
            mHostFolder.mParent = this;
        }

        @Override
        List<? extends Node> children() {
            // Only the VM and host folders: a real datacenter also has datastore and network
            // folders, which no node here models.
            return List.of(mVmFolder, mHostFolder);
        }

        @Override
        void fill(Map<String, Object> properties) {
            set(properties, "vmFolder", mVmFolder.ref());
            set(properties, "hostFolder", mHostFolder.ref());
            List<Node> datastores = new ArrayList<Node>();
            for (Node node : mObjects.values()) {
                if (node instanceof DatastoreNode && ((DatastoreNode) node).mDatacenter == this)
                    datastores.add(node);
            }
            set(properties, "datastore", refs(datastores));
        }
    }

    private class ComputeResourceNode extends Node {
        final List<HostNode> mHosts = new ArrayList<HostNode>();
        final ResourcePoolNode mPool;

        ComputeResourceNode(String name, FolderNode parent, boolean cluster) {
            super(cluster ? "ClusterComputeResource" : "ComputeResource", cluster ? "domain-c" : "domain-s",
                    name, parent);
            mPool = new ResourcePoolNode("Resources", this);
        }

        /**
         * @return the first usable host that mounts the datastore
         */
        HostNode hostFor(DatastoreNode datastore) throws MethodFault {
            for (HostNode host : mHosts) {
                if (host.mConnectionState == HostSystemConnectionState.connected && !host.mInMaintenanceMode
                        && host.mDatastores.contains(datastore))
                    return host;
            }
            throw new MethodFault("No usable host of '" + mName + "' mounts '" + datastore.mName + "'.");
        }

        @Override
        List<? extends Node> children() {
            List<Node> children = new ArrayList<Node>(mHosts);
            children.add(mPool);
            return children;
        }

        @Override
        void fill(Map<String, Object> properties) {
            int totalCpu = 0;
            long totalMemory = 0;
            List<DatastoreNode> datastores = new ArrayList<DatastoreNode>();
            for (HostNode host : mHosts) {
                totalCpu += host.mCpuMhz;
                totalMemory += host.mMemoryMB * MB;
                for (DatastoreNode datastore : host.mDatastores) {
                    if (!datastores.contains(datastore))
                        datastores.add(datastore);
                }
            }
            set(properties, "host", refs(mHosts));
            set(properties, "resourcePool", mPool.ref());
            set(properties, "datastore", refs(datastores));
            set(properties, "summary.totalCpu", totalCpu);
            set(properties, "summary.totalMemory", totalMemory);
        }
    }

    private class HostNode extends Node {
        final List<DatastoreNode> mDatastores = new ArrayList<DatastoreNode>();
        int mCpuMhz;
        long mMemoryMB;
        HostSystemConnectionState mConnectionState;
        boolean mInMaintenanceMode;

        HostNode(String name, ComputeResourceNode parent) {
            super("HostSystem", "host", name, parent);
            parent.mHosts.add(this);
        }

        @Override
        void fill(Map<String, Object> properties) {
            List<VmNode> vms = new ArrayList<VmNode>();
            for (VmNode vm : vms()) {
                if (vm.mHost == this)
                    vms.add(vm);
            }
            set(properties, "datastore", refs(mDatastores));
            set(properties, "vm", refs(vms));
            set(properties, "runtime.connectionState", mConnectionState);
            set(properties, "runtime.inMaintenanceMode", mInMaintenanceMode);
        }
    }

    private class ResourcePoolNode extends Node {
        final ComputeResourceNode mOwner;
        final List<ResourcePoolNode> mPools = new ArrayList<ResourcePoolNode>();

        /** The root pool of a compute resource. */
        ResourcePoolNode(String name, ComputeResourceNode owner) {
            super("ResourcePool", "resgroup", name, owner);
            mOwner = owner;
        }

        ResourcePoolNode(String name, ResourcePoolNode parent) {
            super("ResourcePool", "resgroup", name, parent);
            mOwner = parent.mOwner;
            parent.mPools.add(this);
        }

        List<VmNode> vms() {
            List<VmNode> vms = new ArrayList<VmNode>();
            for (VmNode vm : Inventory.this.vms()) {
                if (vm.mPool == this)
                    vms.add(vm);
            }
            return vms;
        }

        @Override
        List<? extends Node> children() {
            List<Node> children = new ArrayList<Node>(mPools);
            children.addAll(vms());
            return children;
        }

        /** Adds the usage of the powered-on machines in this pool and the pools below it. */
        void usage(long[] cpuAndMemory) {
            for (VmNode vm : vms()) {
                if (vm.mPowerState == VirtualMachinePowerState.poweredOn) {
                    cpuAndMemory[0] += vm.mCpuUsageMhz;
                    cpuAndMemory[1] += vm.mMemoryMB * MB;
                }
            }
            for (ResourcePoolNode pool : mPools)
                pool.usage(cpuAndMemory);
        }

        @Override
        void fill(Map<String, Object> properties) {
            long[] usage = new long[2];
            usage(usage);
            set(properties, "owner", mOwner.ref());
            set(properties, "resourcePool", refs(mPools));
            set(properties, "vm", refs(vms()));
            set(properties, "summary.runtime.cpu.overallUsage", usage[0]);
            set(properties, "summary.runtime.memory.overallUsage", usage[1]);
        }
    }

    private class DatastoreNode extends Node {
        final DatacenterNode mDatacenter;
        long mCapacityMB;
        String mAccessMode;
        ArrayOfDatastoreHostMount mMounts;

        DatastoreNode(String name, DatacenterNode datacenter) {
            // Its parent is the datacenter itself, where on the server datastores sit in the
            // datacenter's datastore folder.
            super("Datastore", "datastore", name, datacenter);
            mDatacenter = datacenter;
        }

        /** Records the hosts that mount this datastore, once all hosts are loaded. */
        void mount() {
            List<DatastoreHostMount> mounts = new ArrayList<DatastoreHostMount>();
            for (Node node : mObjects.values()) {
                if (node instanceof HostNode && ((HostNode) node).mDatastores.contains(this))
                    mounts.add(new DatastoreHostMount(node.ref(), new HostMountInfo(mAccessMode)));
            }
            mMounts = new ArrayOfDatastoreHostMount(mounts.toArray(new DatastoreHostMount[0]));
        }

        @Override
        void fill(Map<String, Object> properties) {
            List<VmNode> vms = new ArrayList<VmNode>();
            long used = 0;
            for (VmNode vm : vms()) {
                if (vm.mDatastore == this) {
                    vms.add(vm);
                    used += vm.mDiskMB;
                }
            }
            set(properties, "summary.name", mName);
            set(properties, "summary.capacity", mCapacityMB * MB);
            set(properties, "summary.freeSpace", (mCapacityMB - used) * MB);
            set(properties, "host", mMounts);
            set(properties, "vm", refs(vms));
        }
    }

    private class VmNode extends Node {
        boolean mTemplate;
        HostNode mHost;
        ResourcePoolNode mPool;
        DatastoreNode mDatastore;
        String mGuestFullName;
        String mGuestHostName;
        int mMemoryMB;
        long mDiskMB;
        long mVideoRamKB;
        boolean mSound;
        long mCpuUsageMhz;
        VirtualMachineToolsStatus mToolsStatus;
        final Map<String, OptionValue> mExtraConfig = new LinkedHashMap<String, OptionValue>();
        VirtualMachinePowerState mPowerState = VirtualMachinePowerState.poweredOff;
        VirtualMachinePowerState mSnapshotPowerState;
        String mAddress;
        ArrayOfVirtualDevice mDevices;
        ArrayOfVirtualMachineConfigInfoDatastoreUrlPair mDatastoreUrl;

        VmNode(String name, FolderNode parent) {
            super("VirtualMachine", "vm", name, parent);
        }

        /** Builds the hardware list and datastore list from the configuration. */
        void configure() {
            List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
            devices.add(new VirtualIDEController("IDE 0"));
            devices.add(new VirtualIDEController("IDE 1"));
            devices.add(new VirtualPCNet32("Network adapter 1"));
            devices.add(new VirtualMachineVideoCard("Video card", mVideoRamKB));
            if (mDiskMB > 0) {
                devices.add(new VirtualSCSIController("SCSI controller 0"));
                devices.add(new VirtualDisk("Hard disk 1", mDiskMB * 1024L));
            }
            if (mSound)
                devices.add(new VirtualSoundCard("Sound card"));
            mDevices = new ArrayOfVirtualDevice(devices.toArray(new VirtualDevice[0]));
            mDatastoreUrl = new ArrayOfVirtualMachineConfigInfoDatastoreUrlPair(
                    new VirtualMachineConfigInfoDatastoreUrlPair[] {
                            new VirtualMachineConfigInfoDatastoreUrlPair(mDatastore.mName) });
        }

        void powerOn() throws MethodFault {
            if (mTemplate)
                throw new NotSupported("'" + mName + "' is a template and cannot be powered on.");
            if (mPowerState == VirtualMachinePowerState.poweredOn)
                throw invalidPowerState();
            mPowerState = VirtualMachinePowerState.poweredOn;
            if (mAddress == null)
                mAddress = nextAddress();
        }

        MethodFault invalidPowerState() {
            // A plain MethodFault with this text, where the server raises InvalidPowerState
            // carrying the requested and existing states.
            return new MethodFault("The operation is not allowed in the current power state ("
                    + mPowerState + ") of '" + mName + "'.");
        }

        boolean toolsRunning() {
            return mPowerState == VirtualMachinePowerState.poweredOn
                    && (mToolsStatus == VirtualMachineToolsStatus.toolsOk
                            || mToolsStatus == VirtualMachineToolsStatus.toolsOld);
        }

        @Override
        void fill(Map<String, Object> properties) {
            boolean running = mPowerState == VirtualMachinePowerState.poweredOn;
            boolean tools = toolsRunning();
            VirtualMachineToolsStatus toolsStatus = (running
                    || mToolsStatus == VirtualMachineToolsStatus.toolsNotInstalled) ? mToolsStatus
                    : VirtualMachineToolsStatus.toolsNotRunning;
            set(properties, "config.template", mTemplate);
            set(properties, "config.hardware.device", mDevices);
            set(properties, "config.datastoreUrl", mDatastoreUrl);
            // Each option is published only under its keyed path; the plain config.extraConfig
            // array, which the server returns, is absent.
            for (Map.Entry<String, OptionValue> option : mExtraConfig.entrySet())
                set(properties, "config.extraConfig[\"" + option.getKey() + "\"]", option.getValue());
            set(properties, "summary.config.guestFullName", mGuestFullName);
            set(properties, "summary.config.memorySizeMB", mMemoryMB);
            set(properties, "summary.runtime.powerState", mPowerState);
            set(properties, "summary.runtime.connectionState",
                    (mHost.mConnectionState == HostSystemConnectionState.connected)
                            ? VirtualMachineConnectionState.connected : VirtualMachineConnectionState.disconnected);
            set(properties, "summary.guest.ipAddress", tools ? mAddress : null);
            set(properties, "runtime.powerState", mPowerState);
            set(properties, "runtime.host", mHost.ref());
            set(properties, "resourcePool", (mPool != null) ? mPool.ref() : null);
            set(properties, "datastore", refs(List.of(mDatastore)));
            set(properties, "guest.guestState", running ? "running" : "notRunning");
            set(properties, "guest.toolsStatus", toolsStatus);
            set(properties, "guest.hostName", tools ? mGuestHostName : null);
            set(properties, "guest.ipAddress", tools ? mAddress : null);
        }
    }

    private class TaskNode extends Node {
        TaskInfoState mState = TaskInfoState.queued;
        LocalizedMethodFault mError;
        ManagedObjectReference mResult;
        boolean mCancelRequested;

        TaskNode() {
            super("Task", "task", null, null);
        }

        @Override
        void fill(Map<String, Object> properties) {
            set(properties, "info.state", mState);
            set(properties, "info.error", mError);
            set(properties, "info.result", mResult);
        }
    }

    private class SpecManagerNode extends Node {
        final Map<String, CustomizationSpecItem> mSpecs = new LinkedHashMap<String, CustomizationSpecItem>();
        ArrayOfCustomizationSpecInfo mInfo;

        SpecManagerNode() {
            super("CustomizationSpecManager", "CustomizationSpecManager", null, null);
        }

        /** Lists the loaded specs in the info property. */
        void publish() {
            List<CustomizationSpecInfo> infos = new ArrayList<CustomizationSpecInfo>();
            for (String name : mSpecs.keySet())
                infos.add(new CustomizationSpecInfo(name));
            mInfo = new ArrayOfCustomizationSpecInfo(infos.toArray(new CustomizationSpecInfo[0]));
        }

        @Override
        void fill(Map<String, Object> properties) {
            set(properties, "info", mInfo);
        }
    }
}
