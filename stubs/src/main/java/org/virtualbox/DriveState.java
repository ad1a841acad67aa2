/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: whether a drive holds an image.
 */
package org.virtualbox;

/**
 * Null and HostDriveCaptured, states in the SDK, are absent here, so fromValue throws for them.
 */
public enum DriveState {

    NOT_MOUNTED("NotMounted"),
    IMAGE_MOUNTED("ImageMounted");

    private final String mValue;

    DriveState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static DriveState fromValue(String value) {
        for (DriveState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
