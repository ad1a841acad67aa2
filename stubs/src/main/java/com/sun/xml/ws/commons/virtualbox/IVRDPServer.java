/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the remote display server of a machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.VboxPortType;

/**
 * All setters throw here; the SDK wrapper sends each one to the web service.
 */
public class IVRDPServer extends IUnknown {

    public IVRDPServer(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setEnabled(boolean enabled) {
        throw port.unsupported("IVRDPServer.setEnabled");
    }

    public void setPort(Long vrdpPort) {
        throw port.unsupported("IVRDPServer.setPort");
    }

    public void setReuseSingleConnection(boolean reuse) {
        throw port.unsupported("IVRDPServer.setReuseSingleConnection");
    }
}
