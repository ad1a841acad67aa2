/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the BIOS settings of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox_3_0.VboxPortType;

public class IBIOSSettings extends IUnknown {

    public IBIOSSettings(String _this, VboxPortType port) {
        super(_this, port);
    }

    public Boolean getACPIEnabled() {
        return call(() -> view("bios").getMachine().mAcpi);
    }

    public void setACPIEnabled(Boolean enabled) {
        run(() -> view("bios").edit().mAcpi = enabled);
    }

    public Boolean getIOAPICEnabled() {
        return call(() -> view("bios").getMachine().mIoApic);
    }

    public void setIOAPICEnabled(Boolean enabled) {
        run(() -> view("bios").edit().mIoApic = enabled);
    }
}
