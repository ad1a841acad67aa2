/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault for a reference to a managed object that does not exist.
 */
package com.vmware.vim;

public class ManagedObjectNotFound extends MethodFault {
    private ManagedObjectReference mObj;

    ManagedObjectNotFound(ManagedObjectReference obj) {
        super("The object " + obj + " has already been deleted or has not been completely created.");
        mObj = obj;
    }

    public ManagedObjectReference getObj() {
        return mObj;
    }
}
