/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS service of the 2.0 API), which no package
 * registry serves: the fault a failed call raises; the SDK's wrappers throw it as the cause of a
 * javax.xml.ws.WebServiceException.
 */
package org.virtualbox.service;

import org.virtualbox.RuntimeFault;

public class RuntimeFaultMsg extends Exception {

    private final RuntimeFault faultInfo;

    /**
     * Lacks the SDK's second constructor, which also takes a cause.
     */
    public RuntimeFaultMsg(String message, RuntimeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RuntimeFault getFaultInfo() {
        return faultInfo;
    }
}
