/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the shared clipboard modes.
 */
package org.virtualbox_3_0;

public enum ClipboardMode {

    DISABLED("Disabled"),
    BIDIRECTIONAL("Bidirectional");

    private final String mValue;

    ClipboardMode(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static ClipboardMode fromValue(String value) {
        for (ClipboardMode constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // HostToGuest and GuestToHost are absent here, so they land on this throw.
        throw new IllegalArgumentException(value);
    }
}
