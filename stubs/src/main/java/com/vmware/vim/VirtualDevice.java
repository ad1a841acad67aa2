/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the base type of a virtual machine's devices.
 */
package com.vmware.vim;

public class VirtualDevice {
    private Description mDeviceInfo;

    /**
     * Package-private here; the SDK's device is a public bean with setters.
     */
    VirtualDevice(String label) {
        mDeviceInfo = new Description(label);
    }

    public Description getDeviceInfo() {
        return mDeviceInfo;
    }
}
