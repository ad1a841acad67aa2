/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a virtual hard disk.
 */
package com.vmware.vim;

public class VirtualDisk extends VirtualDevice {
    private long mCapacityInKB;

    VirtualDisk(String label, long capacityInKB) {
        super(label);
        mCapacityInKB = capacityInKB;
    }

    public long getCapacityInKB() {
        return mCapacityInKB;
    }
}
