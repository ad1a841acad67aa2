/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one datastore that holds files of a virtual machine.
 */
package com.vmware.vim;

public class VirtualMachineConfigInfoDatastoreUrlPair {
    private String mName;

    /**
     * Holds no url, unlike the SDK's pair.
     */
    VirtualMachineConfigInfoDatastoreUrlPair(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
