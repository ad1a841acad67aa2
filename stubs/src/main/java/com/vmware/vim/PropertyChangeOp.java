/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the kind of a property change.
 */
package com.vmware.vim;

/**
 * Only toString gives the name; there is no getValue or fromString as in the Axis enumeration
 * class.
 */
public class PropertyChangeOp {
    public static final PropertyChangeOp add = new PropertyChangeOp("add");
    public static final PropertyChangeOp remove = new PropertyChangeOp("remove");
    public static final PropertyChangeOp assign = new PropertyChangeOp("assign");

    private final String mValue;

    private PropertyChangeOp(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
