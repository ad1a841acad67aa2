/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the remote display server of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox_3_0.VboxPortType;

public class IVRDPServer extends IUnknown {

    public IVRDPServer(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setEnabled(boolean enabled) {
        run(() -> view("vrdp").edit().mVrdpEnabled = enabled);
    }

    public void setPort(Long vrdpPort) {
        run(() -> view("vrdp").edit().mVrdpPort = vrdpPort);
    }

    public void setReuseSingleConnection(boolean reuse) {
        run(() -> view("vrdp").edit().mVrdpReuseSingleConnection = reuse);
    }
}
