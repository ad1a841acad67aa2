/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the DVD drive of a machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.UUID;

import org.virtualbox.DriveState;
import org.virtualbox.VboxPortType;

/**
 * Each method throws here; the SDK wrapper sends it to the web service instead.
 */
public class IDVDDrive extends IUnknown {

    public IDVDDrive(String _this, VboxPortType port) {
        super(_this, port);
    }

    public IDVDImage getImage() {
        throw port.unsupported("IDVDDrive.getImage");
    }

    public DriveState getState() {
        throw port.unsupported("IDVDDrive.getState");
    }

    public void mountImage(UUID imageId) {
        throw port.unsupported("IDVDDrive.mountImage");
    }

    public void unmount() {
        throw port.unsupported("IDVDDrive.unmount");
    }
}
