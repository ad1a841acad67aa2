/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the buses of storage controllers.
 */
package org.virtualbox;

public enum StorageBus {

    NULL("Null"),
    IDE("IDE"),
    SATA("SATA");

    private final String mValue;

    StorageBus(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static StorageBus fromValue(String value) {
        for (StorageBus constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
