/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the array wrapper in which a list of references comes as a property value.
 */
package com.vmware.vim;

public class ArrayOfManagedObjectReference {
    private ManagedObjectReference[] mManagedObjectReference;

    /**
     * Package-private, unlike the SDK bean's public constructors; there is no setter.
     */
    ArrayOfManagedObjectReference(ManagedObjectReference[] managedObjectReference) {
        mManagedObjectReference = managedObjectReference;
    }

    public ManagedObjectReference[] getManagedObjectReference() {
        return mManagedObjectReference;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ArrayOfManagedObjectReference && java.util.Arrays.equals(
                mManagedObjectReference, ((ArrayOfManagedObjectReference) obj).mManagedObjectReference);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(mManagedObjectReference);
    }
}
