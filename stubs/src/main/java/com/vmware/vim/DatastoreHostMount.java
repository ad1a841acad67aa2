/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one host that mounts a datastore, with the mount's details.
 */
package com.vmware.vim;

public class DatastoreHostMount {
    private ManagedObjectReference mKey;
    private HostMountInfo mMountInfo;

    /**
     * Package-private, unlike the SDK's public constructors; no setters.
     */
    DatastoreHostMount(ManagedObjectReference key, HostMountInfo mountInfo) {
        mKey = key;
        mMountInfo = mountInfo;
    }

    public ManagedObjectReference getKey() {
        return mKey;
    }

    public HostMountInfo getMountInfo() {
        return mMountInfo;
    }
}
