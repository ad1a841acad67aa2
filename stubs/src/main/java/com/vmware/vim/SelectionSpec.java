/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * a named reference to a traversal spec, for recursion in a property filter.
 */
package com.vmware.vim;

public class SelectionSpec {
    private String mName;

    public SelectionSpec() {
    }

    public SelectionSpec(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
