/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the property paths to report for the objects of one type.
 */
package com.vmware.vim;

public class PropertySpec {
    private String mType;
    private Boolean mAll;
    private String[] mPathSet;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Boolean getAll() {
        return mAll;
    }

    public void setAll(Boolean all) {
        mAll = all;
    }

    public String[] getPathSet() {
        return mPathSet;
    }

    public void setPathSet(String[] pathSet) {
        mPathSet = pathSet;
    }
}
