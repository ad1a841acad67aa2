/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the port through which a client calls the server. VimServiceLocator hands out an implementation
 * that is also an org.apache.axis.client.Stub.
 */
package com.vmware.vim;

import java.rmi.RemoteException;

public interface VimPortType {

    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RemoteException;

    void login(ManagedObjectReference _this, String userName, String password, String locale)
            throws RemoteException;

    void logout(ManagedObjectReference _this) throws RemoteException;

    ObjectContent[] retrieveProperties(ManagedObjectReference _this, PropertyFilterSpec[] specSet)
            throws RemoteException;

    ManagedObjectReference createFilter(ManagedObjectReference _this, PropertyFilterSpec spec,
            boolean partialUpdates) throws RemoteException;

    UpdateSet waitForUpdates(ManagedObjectReference _this, String version) throws RemoteException;

    void cancelWaitForUpdates(ManagedObjectReference _this) throws RemoteException;

    void destroyPropertyFilter(ManagedObjectReference _this) throws RemoteException;

    ManagedObjectReference findChild(ManagedObjectReference _this, ManagedObjectReference entity,
            String name) throws RemoteException;

    ManagedObjectReference createFolder(ManagedObjectReference _this, String name)
            throws RemoteException;

    CustomizationSpecItem getCustomizationSpec(ManagedObjectReference _this, String name)
            throws RemoteException;

    void cancelTask(ManagedObjectReference _this) throws RemoteException;

    ManagedObjectReference cloneVM_Task(ManagedObjectReference _this, ManagedObjectReference folder,
            String name, VirtualMachineCloneSpec spec) throws RemoteException;

    ManagedObjectReference powerOnVM_Task(ManagedObjectReference _this, ManagedObjectReference host)
            throws RemoteException;

    ManagedObjectReference powerOffVM_Task(ManagedObjectReference _this) throws RemoteException;

    ManagedObjectReference resetVM_Task(ManagedObjectReference _this) throws RemoteException;

    ManagedObjectReference suspendVM_Task(ManagedObjectReference _this) throws RemoteException;

    void shutdownGuest(ManagedObjectReference _this) throws RemoteException;

    ManagedObjectReference createSnapshot_Task(ManagedObjectReference _this, String name,
            String description, boolean memory, boolean quiesce) throws RemoteException;

    ManagedObjectReference revertToCurrentSnapshot_Task(ManagedObjectReference _this,
            ManagedObjectReference host) throws RemoteException;

    ManagedObjectReference rename_Task(ManagedObjectReference _this, String newName)
            throws RemoteException;

    ManagedObjectReference destroy_Task(ManagedObjectReference _this) throws RemoteException;
}
