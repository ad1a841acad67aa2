/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the label of a virtual device.
 */
package com.vmware.vim;

/**
 * Only label; the SDK type also has summary.
 */
public class Description {
    private String mLabel;

    Description(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
