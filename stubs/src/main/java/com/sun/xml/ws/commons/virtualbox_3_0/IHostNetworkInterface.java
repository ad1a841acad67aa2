/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a network interface of the host.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.HostModel;
import org.virtualbox_3_0.HostNetworkInterfaceStatus;
import org.virtualbox_3_0.VboxPortType;

public class IHostNetworkInterface extends IUnknown {

    public IHostNetworkInterface(String _this, VboxPortType port) {
        super(_this, port);
    }

    public String getName() {
        return call(() -> object(HostModel.HostInterface.class).getName());
    }

    public HostNetworkInterfaceStatus getStatus() {
        return call(() -> object(HostModel.HostInterface.class).getStatus());
    }
}
