/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the state of the guest tools in a virtual machine.
 */
package com.vmware.vim;

public class VirtualMachineToolsStatus {
    public static final VirtualMachineToolsStatus toolsNotInstalled = new VirtualMachineToolsStatus("toolsNotInstalled");
    public static final VirtualMachineToolsStatus toolsNotRunning = new VirtualMachineToolsStatus("toolsNotRunning");
    public static final VirtualMachineToolsStatus toolsOld = new VirtualMachineToolsStatus("toolsOld");
    public static final VirtualMachineToolsStatus toolsOk = new VirtualMachineToolsStatus("toolsOk");

    private static final VirtualMachineToolsStatus[] VALUES = { toolsNotInstalled, toolsNotRunning, toolsOld, toolsOk };

    private final String mValue;

    private VirtualMachineToolsStatus(String value) {
        mValue = value;
    }

    /**
     * @return the constant with the given name, or null
     */
    static VirtualMachineToolsStatus fromString(String value) {
        for (VirtualMachineToolsStatus constant : VALUES) {
            if (constant.mValue.equals(value))
                return constant;
        }
        // The SDK's fromString is public and throws IllegalArgumentException for an unknown name
        // instead.
        return null;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
