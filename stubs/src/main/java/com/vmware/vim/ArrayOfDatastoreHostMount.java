/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the array wrapper of a datastore's host mounts (host of a datastore).
 */
package com.vmware.vim;

/**
 * No equals or hashCode: compared by identity, unlike SDK beans.
 */
public class ArrayOfDatastoreHostMount {
    private DatastoreHostMount[] mDatastoreHostMount;

    ArrayOfDatastoreHostMount(DatastoreHostMount[] datastoreHostMount) {
        mDatastoreHostMount = datastoreHostMount;
    }

    public DatastoreHostMount[] getDatastoreHostMount() {
        return mDatastoreHostMount;
    }
}
