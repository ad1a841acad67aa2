/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a watched managed object that no longer exists.
 */
package com.vmware.vim;

/**
 * Holds only the reference, without the fault property that the real MissingObject also carries.
 */
public class MissingObject {
    private ManagedObjectReference mObj;

    MissingObject(ManagedObjectReference obj) {
        mObj = obj;
    }

    public ManagedObjectReference getObj() {
        return mObj;
    }
}
