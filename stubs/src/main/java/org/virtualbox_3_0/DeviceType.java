/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the device types of the boot order.
 */
package org.virtualbox_3_0;

public enum DeviceType {

    NULL("Null"),
    HARD_DISK("HardDisk");

    private final String mValue;

    DeviceType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static DeviceType fromValue(String value) {
        for (DeviceType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // Floppy, DVD and the other device types are absent, so they land here.
        throw new IllegalArgumentException(value);
    }
}
