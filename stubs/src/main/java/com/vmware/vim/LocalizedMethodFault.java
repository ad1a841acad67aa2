/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the fault a failed task reports in info.error.
 */
package com.vmware.vim;

public class LocalizedMethodFault {
    private MethodFault mFault;
    private String mLocalizedMessage;

    /**
     * The constructor is package-private and there are no setters, unlike the public Axis bean, so
     * only this package can build one.
     */
    LocalizedMethodFault(MethodFault fault, String localizedMessage) {
        mFault = fault;
        mLocalizedMessage = localizedMessage;
    }

    public MethodFault getFault() {
        return mFault;
    }

    public String getLocalizedMessage() {
        return mLocalizedMessage;
    }
}
