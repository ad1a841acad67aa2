/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a step from objects of a type along a property path to the objects it names.
 */
package com.vmware.vim;

public class TraversalSpec extends SelectionSpec {
    private String mType;
    private String mPath;
    private Boolean mSkip;
    private SelectionSpec[] mSelectSet;

    public TraversalSpec() {
    }

    public TraversalSpec(String type, String path, Boolean skip, SelectionSpec[] selectSet) {
        mType = type;
        mPath = path;
        mSkip = skip;
        mSelectSet = selectSet;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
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
