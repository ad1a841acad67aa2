/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: a session object.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.SessionState;
import org.virtualbox.VboxPortType;

/**
 * Every method throws here, close included; the SDK wrapper sends each one to the web service.
 */
public class ISession extends IUnknown {

    public ISession(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void close() {
        throw port.unsupported("ISession.close");
    }

    public IConsole getConsole() {
        throw port.unsupported("ISession.getConsole");
    }

    public IMachine getMachine() {
        throw port.unsupported("ISession.getMachine");
    }

    public SessionState getState() {
        throw port.unsupported("ISession.getState");
    }
}
