/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the port VimServiceLocator hands out, an Axis stub that answers from the in-memory Inventory
 * instead of calling a server. Each port is one session: it holds the login and the property
 * filters, and reports their changes through waitForUpdates.
 */
package com.vmware.vim;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.axis.client.Stub;

class VimBindingStub extends Stub implements VimPortType {

    /** Update versions kept per session; an older version counts as the initial one. */
    private static final int KEPT_VERSIONS = 64;
    private static int sSessions;

    private final Inventory mInventory = Inventory.get();
    private final int mSession;
    private boolean mLoggedIn;
    private int mFilterCount;
    private int mVersion;
    private int mWaiting;
    private boolean mCanceled;
    /** The property filters of this session. */
    private final Map<ManagedObjectReference, PropertyFilterSpec> mFilters =
            new LinkedHashMap<ManagedObjectReference, PropertyFilterSpec>();
    /** What each update version reported: per filter, per object, the property values. */
    private final Map<String, Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>>> mVersions =
            new LinkedHashMap<String, Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>>>() {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Map<ManagedObjectReference,
                        Map<ManagedObjectReference, Map<String, Object>>>> eldest) {
                    return size() > KEPT_VERSIONS;
                }
            };

    VimBindingStub(URL portAddress) {
        cachedEndpoint = portAddress;
        synchronized (VimBindingStub.class) {
            mSession = ++sSessions;
        }
    }

    private void checkSession() throws MethodFault {
        // A plain MethodFault, where the real server raises NotAuthenticated for a session that
        // has not logged in.
        if (!mLoggedIn)
            throw new MethodFault("The session is not authenticated.");
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RemoteException {
        return mInventory.getServiceContent();
    }

    /**
     * Returns nothing and ignores the locale, unlike the real login, which returns a UserSession.
     */
    public void login(ManagedObjectReference _this, String userName, String password, String locale)
            throws RemoteException {
        synchronized (mInventory) {
            mInventory.checkLogin(userName, password);
            mLoggedIn = true;
        }
    }

    public void logout(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            mLoggedIn = false;
            mFilters.clear();
            mInventory.notifyAll();
        }
    }

    public ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet)
            throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            Map<ManagedObjectReference, Map<String, Object>> objects =
                    new LinkedHashMap<ManagedObjectReference, Map<String, Object>>();
            for (PropertyFilterSpec spec : specSet) {
                for (Map.Entry<ManagedObjectReference, Map<String, Object>> object
                        : mInventory.collect(spec, null).entrySet()) {
                    if (objects.containsKey(object.getKey()))
                        objects.get(object.getKey()).putAll(object.getValue());
                    else
                        objects.put(object.getKey(), object.getValue());
                }
            }
            List<ObjectContent> contents = new ArrayList<ObjectContent>();
            for (Map.Entry<ManagedObjectReference, Map<String, Object>> object : objects.entrySet()) {
                List<DynamicProperty> properties = new ArrayList<DynamicProperty>();
                for (Map.Entry<String, Object> property : object.getValue().entrySet())
                    properties.add(new DynamicProperty(property.getKey(), property.getValue()));
                contents.add(new ObjectContent(object.getKey(), properties.toArray(new DynamicProperty[0])));
            }
            return contents.toArray(new ObjectContent[0]);
        }
    }

    /**
     * partialUpdates is ignored. Changes always carry the whole value at each path in the filter,
     * where the real collector can report only the nested part that changed.
     */
    public ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec,
            boolean partialUpdates) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            mInventory.collect(spec, null);
            ManagedObjectReference filter = new ManagedObjectReference("session[" + mSession + "]" + ++mFilterCount);
            filter.setType("PropertyFilter");
            mFilters.put(filter, spec);
            return filter;
        }
    }

    public void destroyPropertyFilter(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            if (mFilters.remove(_this) == null)
                throw new ManagedObjectNotFound(_this);
        }
    }

    /**
     * Reports what changed in this session's filters since the given version ("" for everything),
     * blocking until something has. A start object that is gone is reported once in the missing
     * set.
     */
    public UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RemoteException {
        synchronized (mInventory) {
            // A version that was never issued, or that has dropped out of the last KEPT_VERSIONS,
            // is taken as the initial one and reports every value. The real collector rejects a
            // bad version with InvalidCollectorVersion.
            Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>> known =
                    (version != null && mVersions.containsKey(version)) ? mVersions.get(version)
                            : Collections.<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>>emptyMap();
            mWaiting++;
            try {
                while (true) {
                    checkSession();
                    if (mCanceled) {
                        mCanceled = false;
                        throw new RequestCanceled();
                    }
                    Map<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>> now =
                            new LinkedHashMap<ManagedObjectReference, Map<ManagedObjectReference, Map<String, Object>>>();
                    List<PropertyFilterUpdate> updates = new ArrayList<PropertyFilterUpdate>();
                    for (Map.Entry<ManagedObjectReference, PropertyFilterSpec> filter : mFilters.entrySet()) {
                        List<ManagedObjectReference> missing = new ArrayList<ManagedObjectReference>();
                        Map<ManagedObjectReference, Map<String, Object>> objects = mInventory.collect(filter.getValue(), missing);
                        for (ManagedObjectReference mor : missing)
                            objects.put(mor, null);
                        now.put(filter.getKey(), objects);
                        PropertyFilterUpdate update = diff(filter.getKey(), known.get(filter.getKey()), objects);
                        if (update != null)
                            updates.add(update);
                    }
                    if (!updates.isEmpty()) {
                        String newVersion = String.valueOf(++mVersion);
                        mVersions.put(newVersion, now);
                        return new UpdateSet(newVersion, updates.toArray(new PropertyFilterUpdate[0]));
                    }
                    try {
                        mInventory.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RemoteException("Interrupted while waiting for updates", e);
                    }
                }
            } finally {
                mWaiting--;
            }
        }
    }

    /**
     * @return the changes of one filter between two reports, or null if there are none; a null
     *         value in the reports stands for a missing start object
     */
    private static PropertyFilterUpdate diff(ManagedObjectReference filter,
            Map<ManagedObjectReference, Map<String, Object>> before,
            Map<ManagedObjectReference, Map<String, Object>> now) {
        List<ObjectUpdate> objectUpdates = new ArrayList<ObjectUpdate>();
        List<MissingObject> missingObjects = new ArrayList<MissingObject>();
        for (Map.Entry<ManagedObjectReference, Map<String, Object>> object : now.entrySet()) {
            Map<String, Object> old = (before != null) ? before.get(object.getKey()) : null;
            if (object.getValue() == null) {
                if (before == null || !before.containsKey(object.getKey()) || old != null)
                    missingObjects.add(new MissingObject(object.getKey()));
                continue;
            }
            List<PropertyChange> changes = new ArrayList<PropertyChange>();
            for (Map.Entry<String, Object> property : object.getValue().entrySet()) {
                if (old == null || !old.containsKey(property.getKey())
                        || !Objects.equals(old.get(property.getKey()), property.getValue()))
                    changes.add(new PropertyChange(property.getKey(), PropertyChangeOp.assign, property.getValue()));
            }
            if (old != null) {
                for (String name : old.keySet()) {
                    if (!object.getValue().containsKey(name))
                        changes.add(new PropertyChange(name, PropertyChangeOp.remove, null));
                }
            }
            if (!changes.isEmpty())
                objectUpdates.add(new ObjectUpdate(changes.toArray(new PropertyChange[0])));
        }
        if (objectUpdates.isEmpty() && missingObjects.isEmpty())
            return null;
        return new PropertyFilterUpdate(filter,
                objectUpdates.isEmpty() ? null : objectUpdates.toArray(new ObjectUpdate[0]),
                missingObjects.isEmpty() ? null : missingObjects.toArray(new MissingObject[0]));
    }

    public void cancelWaitForUpdates(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            if (mWaiting > 0) {
                mCanceled = true;
                mInventory.notifyAll();
            }
        }
    }

    public ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity,
            String name) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.findChild(entity, name);
        }
    }

    public ManagedObjectReference createFolder(ManagedObjectReference _this, String name)
            throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.createFolder(_this, name);
        }
    }

    public CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name)
            throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.getCustomizationSpec(name);
        }
    }

    public void cancelTask(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            mInventory.cancelTask(_this);
        }
    }

    public ManagedObjectReference cloneVM_Task(ManagedObjectReference _this, ManagedObjectReference folder,
            String name, VirtualMachineCloneSpec spec) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.cloneVM(_this, folder, name, spec);
        }
    }

    /**
     * The host argument is ignored, whereas the real server powers the machine on at the given
     * host.
     */
    public ManagedObjectReference powerOnVM_Task(ManagedObjectReference _this, ManagedObjectReference host)
            throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.powerOn(_this);
        }
    }

    public ManagedObjectReference powerOffVM_Task(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.powerOff(_this);
        }
    }

    public ManagedObjectReference resetVM_Task(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.reset(_this);
        }
    }

    public ManagedObjectReference suspendVM_Task(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.suspend(_this);
        }
    }

    public void shutdownGuest(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            mInventory.shutdownGuest(_this);
        }
    }

    /**
     * Only the memory flag reaches the inventory. The name, description and quiesce flag are
     * dropped, where the real server keeps the name and description in the snapshot tree.
     */
    public ManagedObjectReference createSnapshot_Task(ManagedObjectReference _this, String name,
            String description, boolean memory, boolean quiesce) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.createSnapshot(_this, memory);
        }
    }

    /**
     * The host argument is ignored, unlike the real revert, which can place the machine on the
     * given host.
     */
    public ManagedObjectReference revertToCurrentSnapshot_Task(ManagedObjectReference _this,
            ManagedObjectReference host) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.revertToCurrentSnapshot(_this);
        }
    }

    public ManagedObjectReference rename_Task(ManagedObjectReference _this, String newName)
            throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.rename(_this, newName);
        }
    }

    public ManagedObjectReference destroy_Task(ManagedObjectReference _this) throws RemoteException {
        synchronized (mInventory) {
            checkSession();
            return mInventory.destroy(_this);
        }
    }
}
