/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the changes reported for one property filter.
 */
package com.vmware.vim;

public class PropertyFilterUpdate {
    private ManagedObjectReference mFilter;
    private ObjectUpdate[] mObjectSet;
    private MissingObject[] mMissingSet;

    PropertyFilterUpdate(ManagedObjectReference filter, ObjectUpdate[] objectSet, MissingObject[] missingSet) {
        mFilter = filter;
        mObjectSet = objectSet;
        mMissingSet = missingSet;
    }

    public ManagedObjectReference getFilter() {
        return mFilter;
    }

    public ObjectUpdate[] getObjectSet() {
        return mObjectSet;
    }

    public MissingObject[] getMissingSet() {
        return mMissingSet;
    }
}
