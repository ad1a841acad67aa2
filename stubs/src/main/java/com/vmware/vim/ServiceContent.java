/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the references to the service objects of a server.
 */
package com.vmware.vim;

/**
 * Holds only five service references; the real type carries more, such as about, which are absent
 * here.
 */
public class ServiceContent {
    private ManagedObjectReference mRootFolder;
    private ManagedObjectReference mPropertyCollector;
    private ManagedObjectReference mSearchIndex;
    private ManagedObjectReference mSessionManager;
    private ManagedObjectReference mCustomizationSpecManager;

    ServiceContent(ManagedObjectReference rootFolder, ManagedObjectReference propertyCollector,
            ManagedObjectReference searchIndex, ManagedObjectReference sessionManager,
            ManagedObjectReference customizationSpecManager) {
        mRootFolder = rootFolder;
        mPropertyCollector = propertyCollector;
        mSearchIndex = searchIndex;
        mSessionManager = sessionManager;
        mCustomizationSpecManager = customizationSpecManager;
    }

    public ManagedObjectReference getRootFolder() {
        return mRootFolder;
    }

    public ManagedObjectReference getPropertyCollector() {
        return mPropertyCollector;
    }

    public ManagedObjectReference getSearchIndex() {
        return mSearchIndex;
    }

    public ManagedObjectReference getSessionManager() {
        return mSessionManager;
    }

    public ManagedObjectReference getCustomizationSpecManager() {
        return mCustomizationSpecManager;
    }
}
