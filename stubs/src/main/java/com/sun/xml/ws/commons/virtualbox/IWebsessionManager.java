/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: hands out session objects.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.VboxPortType;

public class IWebsessionManager {

    private final VboxPortType port;

    public IWebsessionManager(VboxPortType port) {
        this.port = port;
    }

    public ISession getSessionObject(IVirtualBox refIVirtualBox) {
        // The SDK's getSessionObject returns an ISession, but this stub always throws.
        throw port.unsupported("IWebsessionManager.getSessionObject");
    }
}
