/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the emulated network adapter types.
 */
package org.virtualbox;

public enum NetworkAdapterType {

    NULL("Null"),
    AM_79_C_970_A("Am79C970A"),
    AM_79_C_973("Am79C973"),
    I_82540_EM("I82540EM"),
    I_82543_GC("I82543GC"),
    I_82545_EM("I82545EM");

    private final String mValue;

    NetworkAdapterType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static NetworkAdapterType fromValue(String value) {
        for (NetworkAdapterType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
