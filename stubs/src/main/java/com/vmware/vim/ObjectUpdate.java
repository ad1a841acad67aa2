/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the changes reported for one managed object.
 */
package com.vmware.vim;

/**
 * Holds only the change set. The real type also names the object and the update kind (enter,
 * modify, leave), which this stub never reports.
 */
public class ObjectUpdate {
    private PropertyChange[] mChangeSet;

    ObjectUpdate(PropertyChange[] changeSet) {
        mChangeSet = changeSet;
    }

    public PropertyChange[] getChangeSet() {
        return mChangeSet;
    }
}
