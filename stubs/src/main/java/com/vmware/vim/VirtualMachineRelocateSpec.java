/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * where a clone is placed (resource pool, datastore, host).
 */
package com.vmware.vim;

/**
 * Only pool, datastore and host: the SDK's spec also carries disk and transform.
 */
public class VirtualMachineRelocateSpec {
    private ManagedObjectReference mPool;
    private ManagedObjectReference mDatastore;
    private ManagedObjectReference mHost;

    public ManagedObjectReference getPool() {
        return mPool;
    }

    public void setPool(ManagedObjectReference pool) {
        mPool = pool;
    }

    public ManagedObjectReference getDatastore() {
        return mDatastore;
    }

    public void setDatastore(ManagedObjectReference datastore) {
        mDatastore = datastore;
    }

    public ManagedObjectReference getHost() {
        return mHost;
    }

    public void setHost(ManagedObjectReference host) {
        mHost = host;
    }
}
