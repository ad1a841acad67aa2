/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the guest customization applied to a clone.
 */
package com.vmware.vim;

/**
 * Only identity, of the SDK type's several fields.
 */
public class CustomizationSpec {
    private CustomizationIdentitySettings mIdentity;

    CustomizationSpec(CustomizationIdentitySettings identity) {
        mIdentity = identity;
    }

    public CustomizationIdentitySettings getIdentity() {
        return mIdentity;
    }
}
