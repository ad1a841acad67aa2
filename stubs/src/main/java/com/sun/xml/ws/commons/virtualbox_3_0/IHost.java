/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the host's facts: time, processors, network interfaces.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.ArrayList;
import java.util.List;

import org.virtualbox.standin.HostModel;
import org.virtualbox_3_0.VboxPortType;

public class IHost extends IUnknown {

    public IHost(String _this, VboxPortType port) {
        super(_this, port);
    }

    private HostModel model() {
        return object(HostModel.Host.class).getModel();
    }

    /** Milliseconds since the epoch, UTC. */
    public Long getUTCTime() {
        return call(() -> model().getUtcTime());
    }

    public Long getProcessorCount() {
        return call(() -> model().getProcessorCount());
    }

    /** In MHz. */
    public Long getProcessorSpeed(Long cpuId) {
        return call(() -> model().getProcessorSpeed(cpuId));
    }

    public List<IHostNetworkInterface> getNetworkInterfaces() {
        return call(() -> {
            List<IHostNetworkInterface> interfaces = new ArrayList<IHostNetworkInterface>();
            for (HostModel.HostInterface hostInterface : model().getInterfaces()) {
                interfaces.add(new IHostNetworkInterface(ref(hostInterface), port));
            }
            return interfaces;
        });
    }
}
