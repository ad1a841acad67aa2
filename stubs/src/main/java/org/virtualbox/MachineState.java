/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 2.0 API), which no package
 * registry serves: the power and execution states of a machine.
 */
package org.virtualbox;

public enum MachineState {

    NULL("Null"),
    POWERED_OFF("PoweredOff"),
    SAVED("Saved"),
    ABORTED("Aborted"),
    RUNNING("Running"),
    PAUSED("Paused"),
    STUCK("Stuck"),
    STARTING("Starting"),
    STOPPING("Stopping"),
    SAVING("Saving"),
    RESTORING("Restoring");

    private final String mValue;

    MachineState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static MachineState fromValue(String value) {
        for (MachineState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
