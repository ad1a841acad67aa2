/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one changed property of a managed object.
 */
package com.vmware.vim;

public class PropertyChange {
    private String mName;
    private PropertyChangeOp mOp;
    private Object mVal;

    PropertyChange(String name, PropertyChangeOp op, Object val) {
        mName = name;
        mOp = op;
        mVal = val;
    }

    public String getName() {
        return mName;
    }

    public PropertyChangeOp getOp() {
        return mOp;
    }

    public Object getVal() {
        return mVal;
    }
}
