/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the emulated audio controllers.
 */
package org.virtualbox_3_0;

public enum AudioControllerType {

    AC_97("AC97"),
    SB_16("SB16");

    private final String mValue;

    AudioControllerType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static AudioControllerType fromValue(String value) {
        for (AudioControllerType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
