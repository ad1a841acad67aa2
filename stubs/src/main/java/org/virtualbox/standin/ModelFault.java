/*
 * Stand-in for the VirtualBox web service, which no package registry serves: a fault raised by
 * the in-memory host model. Each API generation's port turns it into its own RuntimeFaultMsg.
 */
package org.virtualbox.standin;

/**
 * A failed call on the host model, with the result code and the interface that raised it.
 */
public class ModelFault extends RuntimeException {

    /** The operation failed. */
    public static final int E_FAIL = 0x80004005;
    /** An argument is not valid, or names an object that does not exist. */
    public static final int E_INVALIDARG = 0x80070057;
    /** The credentials were refused. */
    public static final int E_ACCESSDENIED = 0x80070005;

    private final int mResultCode;
    private final String mComponent;

    public ModelFault(int resultCode, String component, String text) {
        super(text);
        mResultCode = resultCode;
        mComponent = component;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getComponent() {
        return mComponent;
    }

    /** The interface id is the component's name. */
    public String getInterfaceId() {
        // VirtualBox interface IDs are the interfaces' UUIDs, but here the component name is
        // returned in their place.
        return mComponent;
    }
}
