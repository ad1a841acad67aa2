/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * how a host mounts a datastore.
 */
package com.vmware.vim;

/**
 * Only accessMode; the SDK type also has path, mounted and accessible.
 */
public class HostMountInfo {
    private String mAccessMode;

    HostMountInfo(String accessMode) {
        mAccessMode = accessMode;
    }

    public String getAccessMode() {
        return mAccessMode;
    }
}
