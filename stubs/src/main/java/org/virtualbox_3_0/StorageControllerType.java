/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the emulated storage controllers.
 */
package org.virtualbox_3_0;

public enum StorageControllerType {

    PIIX_4("PIIX4"),
    INTEL_AHCI("IntelAhci");

    private final String mValue;

    StorageControllerType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static StorageControllerType fromValue(String value) {
        for (StorageControllerType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // LsiLogic, BusLogic and PIIX3 are absent, so they land on this throw.
        throw new IllegalArgumentException(value);
    }
}
