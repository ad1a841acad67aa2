/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the connection state of a host.
 */
package com.vmware.vim;

public class HostSystemConnectionState {
    public static final HostSystemConnectionState connected = new HostSystemConnectionState("connected");
    public static final HostSystemConnectionState notResponding = new HostSystemConnectionState("notResponding");
    public static final HostSystemConnectionState disconnected = new HostSystemConnectionState("disconnected");

    private static final HostSystemConnectionState[] VALUES = { connected, notResponding, disconnected };

    private final String mValue;

    private HostSystemConnectionState(String value) {
        mValue = value;
    }

    /**
     * @return the constant with the given name, or null
     */
    static HostSystemConnectionState fromString(String value) {
        // Returns null for an unknown name, unlike the SDK's generated enumeration, whose public
        // fromString throws IllegalArgumentException.
        for (HostSystemConnectionState constant : VALUES) {
            if (constant.mValue.equals(value))
                return constant;
        }
        return null;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
