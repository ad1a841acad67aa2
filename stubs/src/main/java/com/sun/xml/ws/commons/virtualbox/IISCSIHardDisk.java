/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: an iSCSI hard disk.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.math.BigInteger;

import org.virtualbox.VboxPortType;

/**
 * All setters throw here; the SDK wrapper sends each one to the web service.
 */
public class IISCSIHardDisk extends IUnknown {

    public IISCSIHardDisk(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setServer(String server) {
        throw port.unsupported("IISCSIHardDisk.setServer");
    }

    public void setTarget(String target) {
        throw port.unsupported("IISCSIHardDisk.setTarget");
    }

    public void setLun(BigInteger lun) {
        throw port.unsupported("IISCSIHardDisk.setLun");
    }
}
