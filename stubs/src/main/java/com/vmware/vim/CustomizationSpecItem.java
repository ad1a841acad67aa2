/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a customization spec as the spec manager hands it out.
 */
package com.vmware.vim;

/**
 * Only spec; the SDK item also has info.
 */
public class CustomizationSpecItem {
    private CustomizationSpec mSpec;

    CustomizationSpecItem(CustomizationSpec spec) {
        mSpec = spec;
    }

    public CustomizationSpec getSpec() {
        return mSpec;
    }
}
