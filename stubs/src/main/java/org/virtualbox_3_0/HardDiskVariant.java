/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the image variants of a hard disk clone.
 */
package org.virtualbox_3_0;

public enum HardDiskVariant {

    STANDARD("Standard");

    private final String mValue;

    HardDiskVariant(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static HardDiskVariant fromValue(String value) {
        for (HardDiskVariant constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // Fixed, Diff and the VMDK variants are absent, so they land here.
        throw new IllegalArgumentException(value);
    }
}
