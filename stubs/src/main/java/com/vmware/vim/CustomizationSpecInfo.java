/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the summary of one customization spec.
 */
package com.vmware.vim;

/**
 * Only the name, of the SDK type's fields.
 */
public class CustomizationSpecInfo {
    private String mName;

    CustomizationSpecInfo(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
