/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the host.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.List;

import org.virtualbox.VboxPortType;

/**
 * Each query throws here, where the SDK wrapper fetches the value from the web service.
 */
public class IHost extends IUnknown {

    public IHost(String _this, VboxPortType port) {
        super(_this, port);
    }

    public List<IHostNetworkInterface> getNetworkInterfaces() {
        throw port.unsupported("IHost.getNetworkInterfaces");
    }

    public Long getProcessorCount() {
        throw port.unsupported("IHost.getProcessorCount");
    }

    public Long getProcessorSpeed(Long cpuId) {
        throw port.unsupported("IHost.getProcessorSpeed");
    }

    public Long getUTCTime() {
        throw port.unsupported("IHost.getUTCTime");
    }
}
