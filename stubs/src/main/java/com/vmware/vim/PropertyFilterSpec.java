/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the objects and properties a property collector call reports.
 */
package com.vmware.vim;

public class PropertyFilterSpec {
    private ObjectSpec[] mObjectSet;
    private PropertySpec[] mPropSet;

    public ObjectSpec[] getObjectSet() {
        return mObjectSet;
    }

    public void setObjectSet(ObjectSpec[] objectSet) {
        mObjectSet = objectSet;
    }

    public PropertySpec[] getPropSet() {
        return mPropSet;
    }

    public void setPropSet(PropertySpec[] propSet) {
        mPropSet = propSet;
    }
}
