/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the changes a property collector reports from waitForUpdates.
 */
package com.vmware.vim;

public class UpdateSet {
    private String mVersion;
    private PropertyFilterUpdate[] mFilterSet;

    UpdateSet(String version, PropertyFilterUpdate[] filterSet) {
        mVersion = version;
        mFilterSet = filterSet;
    }

    public String getVersion() {
        return mVersion;
    }

    public PropertyFilterUpdate[] getFilterSet() {
        return mFilterSet;
    }
}
