/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the array wrapper of a virtual machine's datastores (config.datastoreUrl).
 */
package com.vmware.vim;

/**
 * No equals or hashCode, so compared by identity, unlike SDK beans.
 */
public class ArrayOfVirtualMachineConfigInfoDatastoreUrlPair {
    private VirtualMachineConfigInfoDatastoreUrlPair[] mVirtualMachineConfigInfoDatastoreUrlPair;

    ArrayOfVirtualMachineConfigInfoDatastoreUrlPair(VirtualMachineConfigInfoDatastoreUrlPair[] virtualMachineConfigInfoDatastoreUrlPair) {
        mVirtualMachineConfigInfoDatastoreUrlPair = virtualMachineConfigInfoDatastoreUrlPair;
    }

    public VirtualMachineConfigInfoDatastoreUrlPair[] getVirtualMachineConfigInfoDatastoreUrlPair() {
        return mVirtualMachineConfigInfoDatastoreUrlPair;
    }
}
