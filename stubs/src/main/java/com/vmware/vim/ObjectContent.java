/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one managed object and its retrieved properties.
 */
package com.vmware.vim;

public class ObjectContent {
    private ManagedObjectReference mObj;
    private DynamicProperty[] mPropSet;

    ObjectContent(ManagedObjectReference obj, DynamicProperty[] propSet) {
        mObj = obj;
        mPropSet = propSet;
    }

    public ManagedObjectReference getObj() {
        return mObj;
    }

    public DynamicProperty[] getPropSet() {
        return mPropSet;
    }
}
