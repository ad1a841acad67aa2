/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the states of a session and of a machine's session.
 */
package org.virtualbox_3_0;

public enum SessionState {

    NULL("Null"),
    CLOSED("Closed"),
    OPEN("Open"),
    SPAWNING("Spawning"),
    CLOSING("Closing");

    private final String mValue;

    SessionState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static SessionState fromValue(String value) {
        for (SessionState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
