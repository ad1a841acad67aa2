/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: a three-state boolean.
 */
package org.virtualbox;

public enum TSBool {

    FALSE("False"),
    TRUE("True"),
    DEFAULT("Default");

    private final String mValue;

    TSBool(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static TSBool fromValue(String value) {
        for (TSBool constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
