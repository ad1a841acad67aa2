/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS port of the 3.0 API), which no package
 * registry serves: the port the wrappers call through (the project reaches it only through
 * getRemoteWSPort()). It drives the in-memory host model of its endpoint URL.
 */
package org.virtualbox_3_0;

import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.virtualbox.standin.Endpoint;
import org.virtualbox.standin.ModelFault;

/**
 * A fault of the host model reaches the caller as a WebServiceException caused by a
 * RuntimeFaultMsg, whose message is the fault's text.
 */
public class VboxPortType extends Endpoint {

    public VboxPortType(String url, Map<String, Object> requestContext) {
        super(url, requestContext);
    }

    @Override
    protected RuntimeException toFault(ModelFault fault) {
        RuntimeFault info = new RuntimeFault(fault.getResultCode(), fault.getInterfaceId(), fault.getComponent(),
                fault.getMessage());
        // Faults leave already wrapped, as the SDK wrappers throw them, where the real port throws
        // the bare RuntimeFaultMsg.
        return new WebServiceException(new RuntimeFaultMsg(fault.getMessage(), info));
    }
}
