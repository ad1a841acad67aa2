/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS types of the 3.0 API), which no package
 * registry serves: the fault a failed call raises; the SDK's wrappers throw it as the cause of a
 * javax.xml.ws.WebServiceException.
 */
package org.virtualbox_3_0;

public class RuntimeFaultMsg extends Exception {

    private final RuntimeFault faultInfo;

    /**
     * This is the only constructor, where the generated fault also has one that takes a cause.
     */
    public RuntimeFaultMsg(String message, RuntimeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RuntimeFault getFaultInfo() {
        return faultInfo;
    }
}
