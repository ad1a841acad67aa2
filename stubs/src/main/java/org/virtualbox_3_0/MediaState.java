/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the states of a medium.
 */
package org.virtualbox_3_0;

public enum MediaState {

    NOT_CREATED("NotCreated"),
    CREATED("Created"),
    LOCKED_READ("LockedRead"),
    LOCKED_WRITE("LockedWrite");

    private final String mValue;

    MediaState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static MediaState fromValue(String value) {
        for (MediaState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // Inaccessible, Creating and Deleting are absent, so they land on this throw.
        throw new IllegalArgumentException(value);
    }
}
