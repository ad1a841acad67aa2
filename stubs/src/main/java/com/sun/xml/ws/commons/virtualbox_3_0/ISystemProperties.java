/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the host's system properties.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.HostModel;
import org.virtualbox_3_0.VboxPortType;

public class ISystemProperties extends IUnknown {

    public ISystemProperties(String _this, VboxPortType port) {
        super(_this, port);
    }

    public String getDefaultMachineFolder() {
        return call(() -> {
            object(HostModel.SystemProperties.class);
            return port.getModel().getDefaultMachineFolder();
        });
    }

    /** The number of network adapters of a machine. */
    public Long getNetworkAdapterCount() {
        return call(() -> {
            object(HostModel.SystemProperties.class);
            return port.getModel().getNetworkAdapterCount();
        });
    }
}
