/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the base of the wrappers, a managed object reference and the port it is
 * valid on.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.VboxPortType;

public class IUnknown {

    protected final String _this;
    protected final VboxPortType port;

    public IUnknown(String _this, VboxPortType port) {
        this._this = _this;
        this.port = port;
    }

    public String getRef() {
        return _this;
    }

    public VboxPortType getRemoteWSPort() {
        return port;
    }

    /** Releases the reference on the server. */
    public void releaseRemote() {
        port.run(() -> port.getWebSession().release(_this));
    }
}
