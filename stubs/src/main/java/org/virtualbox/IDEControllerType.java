/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the emulated IDE controllers.
 */
package org.virtualbox;

/**
 * Null, a value in the SDK, is absent here, so fromValue throws for it.
 */
public enum IDEControllerType {

    PIIX_3("PIIX3"),
    PIIX_4("PIIX4");

    private final String mValue;

    IDEControllerType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static IDEControllerType fromValue(String value) {
        for (IDEControllerType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
