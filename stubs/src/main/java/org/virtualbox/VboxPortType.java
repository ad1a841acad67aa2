/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS port of the 2.0 API), which no package
 * registry serves: the port the wrappers call through (the project reaches it only through
 * getRemoteWSPort()). It drives the in-memory host model of its endpoint URL, which speaks the
 * 3.0 API: through this generation it answers the version probe (log on, version, log off) and
 * refuses every other call.
 */
package org.virtualbox;

import java.util.Map;

import javax.xml.ws.WebServiceException;

import org.virtualbox.service.RuntimeFaultMsg;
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
        return new WebServiceException(new RuntimeFaultMsg(fault.getMessage(), info));
    }

    /** A call of the 2.0 API beyond the version probe, which the 3.0 host does not serve. */
    public RuntimeException unsupported(String operation) {
        return toFault(new ModelFault(ModelFault.E_FAIL, "VboxPortType", "Operation " + operation
                + " is not served: the host speaks the API of VirtualBox " + getModel().getVersion()));
    }

    /**
     * Always throws, where the SDK's port returns the session object's reference.
     */
    public String iWebsessionManagerGetSessionObject(String refIVirtualBox) {
        throw unsupported("IWebsessionManager.getSessionObject");
    }
}
