/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * one entry of a virtual machine's extra configuration.
 */
package com.vmware.vim;

/**
 * Holds only a value, with no key, unlike the real OptionValue.
 */
public class OptionValue {
    private Object mValue;

    OptionValue(Object value) {
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }
}
