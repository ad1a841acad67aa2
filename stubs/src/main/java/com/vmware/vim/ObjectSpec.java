/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the start object of a property filter and the traversals that go on from it.
 */
package com.vmware.vim;

public class ObjectSpec {
    private ManagedObjectReference mObj;
    private Boolean mSkip;
    private SelectionSpec[] mSelectSet;

    public ObjectSpec() {
    }

    public ObjectSpec(ManagedObjectReference obj, Boolean skip, SelectionSpec[] selectSet) {
        mObj = obj;
        mSkip = skip;
        mSelectSet = selectSet;
    }

    public ManagedObjectReference getObj() {
        return mObj;
    }

    public void setObj(ManagedObjectReference obj) {
        mObj = obj;
    }

    public Boolean getSkip() {
        return mSkip;
    }

    public void setSkip(Boolean skip) {
        mSkip = skip;
    }

    public SelectionSpec[] getSelectSet() {
        return mSelectSet;
    }

    public void setSelectSet(SelectionSpec[] selectSet) {
        mSelectSet = selectSet;
    }
}
