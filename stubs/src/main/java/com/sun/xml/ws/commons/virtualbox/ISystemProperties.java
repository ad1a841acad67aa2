/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the system properties.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.VboxPortType;

/**
 * Both getters throw here; the SDK wrapper fetches each value from the web service.
 */
public class ISystemProperties extends IUnknown {

    public ISystemProperties(String _this, VboxPortType port) {
        super(_this, port);
    }

    public String getDefaultMachineFolder() {
        throw port.unsupported("ISystemProperties.getDefaultMachineFolder");
    }

    public Long getNetworkAdapterCount() {
        throw port.unsupported("ISystemProperties.getNetworkAdapterCount");
    }
}
