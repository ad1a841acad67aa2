/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: what a network adapter is attached to.
 */
package org.virtualbox_3_0;

public enum NetworkAttachmentType {

    NULL("Null"),
    NAT("NAT"),
    BRIDGED("Bridged");

    private final String mValue;

    NetworkAttachmentType(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public static NetworkAttachmentType fromValue(String value) {
        for (NetworkAttachmentType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        // Internal and HostOnly are absent here, so they land on this throw.
        throw new IllegalArgumentException(value);
    }
}
