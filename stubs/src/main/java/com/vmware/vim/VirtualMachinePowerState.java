/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the power state of a virtual machine.
 */
package com.vmware.vim;

public class VirtualMachinePowerState {
    public static final VirtualMachinePowerState poweredOff = new VirtualMachinePowerState("poweredOff");
    public static final VirtualMachinePowerState poweredOn = new VirtualMachinePowerState("poweredOn");
    public static final VirtualMachinePowerState suspended = new VirtualMachinePowerState("suspended");

    private static final VirtualMachinePowerState[] VALUES = { poweredOff, poweredOn, suspended };

    private final String mValue;

    private VirtualMachinePowerState(String value) {
        mValue = value;
    }

    /**
     * @return the constant with the given name, or null
     */
    static VirtualMachinePowerState fromString(String value) {
        for (VirtualMachinePowerState constant : VALUES) {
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
