/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the reference to a managed object on the server, by type and id.
 */
package com.vmware.vim;

public class ManagedObjectReference {
    private String mType;
    private String mValue;

    public ManagedObjectReference() {
    }

    public ManagedObjectReference(String value) {
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String get_value() {
        return mValue;
    }

    public void set_value(String value) {
        mValue = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ManagedObjectReference))
            return false;
        ManagedObjectReference mor = (ManagedObjectReference) obj;
        return java.util.Objects.equals(mType, mor.mType) && java.util.Objects.equals(mValue, mor.mValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mType, mValue);
    }

    @Override
    public String toString() {
        return mType + ":" + mValue;
    }
}
