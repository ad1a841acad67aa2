/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the connection state of a virtual machine.
 */
package com.vmware.vim;

/**
 * Orphaned, inaccessible and invalid, states in the SDK, are absent here.
 */
public class VirtualMachineConnectionState {
    public static final VirtualMachineConnectionState connected = new VirtualMachineConnectionState("connected");
    public static final VirtualMachineConnectionState disconnected = new VirtualMachineConnectionState("disconnected");

    private final String mValue;

    private VirtualMachineConnectionState(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
