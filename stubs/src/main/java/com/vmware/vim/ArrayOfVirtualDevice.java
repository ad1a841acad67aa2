/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the array wrapper of a virtual machine's devices (config.hardware.device).
 */
package com.vmware.vim;

/**
 * Compared by identity, unlike the SDK's generated beans, which compare by value.
 */
public class ArrayOfVirtualDevice {
    private VirtualDevice[] mVirtualDevice;

    ArrayOfVirtualDevice(VirtualDevice[] virtualDevice) {
        mVirtualDevice = virtualDevice;
    }

    public VirtualDevice[] getVirtualDevice() {
        return mVirtualDevice;
    }
}
