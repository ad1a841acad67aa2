/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one property path and its value in a property collector result.
 */
package com.vmware.vim;

public class DynamicProperty {
    private String mName;
    private Object mVal;

    /**
     * Package-private, unlike the SDK's public constructors; no setters.
     */
    DynamicProperty(String name, Object val) {
        mName = name;
        mVal = val;
    }

    public String getName() {
        return mName;
    }

    public Object getVal() {
        return mVal;
    }
}
