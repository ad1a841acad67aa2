/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the storage types of a hard disk.
 */
package org.virtualbox;

/**
 * The SDK's image storage types are absent here, so fromValue throws for them.
 */
public enum HardDiskStorageType {

    ISCSI_HARD_DISK("ISCSIHardDisk");

    private final String mValue;

    HardDiskStorageType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static HardDiskStorageType fromValue(String value) {
        for (HardDiskStorageType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
