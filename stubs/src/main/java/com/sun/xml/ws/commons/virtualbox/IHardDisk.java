/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: a hard disk.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.UUID;

import org.virtualbox.VboxPortType;

/**
 * getId throws here; the SDK wrapper asks the web service.
 */
public class IHardDisk extends IUnknown {

    public IHardDisk(String _this, VboxPortType port) {
        super(_this, port);
    }

    public UUID getId() {
        throw port.unsupported("IHardDisk.getId");
    }
}
