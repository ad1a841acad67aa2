/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * how a virtual machine is cloned.
 */
package com.vmware.vim;

/**
 * Has no config field, unlike the SDK's clone spec.
 */
public class VirtualMachineCloneSpec {
    private boolean mPowerOn;
    private boolean mTemplate;
    private CustomizationSpec mCustomization;
    private VirtualMachineRelocateSpec mLocation;

    public boolean isPowerOn() {
        return mPowerOn;
    }

    public void setPowerOn(boolean powerOn) {
        mPowerOn = powerOn;
    }

    public boolean isTemplate() {
        return mTemplate;
    }

    public void setTemplate(boolean template) {
        mTemplate = template;
    }

    public CustomizationSpec getCustomization() {
        return mCustomization;
    }

    public void setCustomization(CustomizationSpec customization) {
        mCustomization = customization;
    }

    public VirtualMachineRelocateSpec getLocation() {
        return mLocation;
    }

    public void setLocation(VirtualMachineRelocateSpec location) {
        mLocation = location;
    }
}
