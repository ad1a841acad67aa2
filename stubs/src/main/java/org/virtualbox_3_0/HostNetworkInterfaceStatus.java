/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: whether a host network interface is up.
 */
package org.virtualbox_3_0;

public enum HostNetworkInterfaceStatus {

    UNKNOWN("Unknown"),
    UP("Up"),
    DOWN("Down");

    private final String mValue;

    HostNetworkInterfaceStatus(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static HostNetworkInterfaceStatus fromValue(String value) {
        for (HostNetworkInterfaceStatus constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
