/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a USB device filter of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox_3_0.VboxPortType;

public class IUSBDeviceFilter extends IUnknown {

    public IUSBDeviceFilter(String _this, VboxPortType port) {
        super(_this, port);
    }

    Machine.UsbFilter filter() {
        return (Machine.UsbFilter) view("usbfilter").getPart();
    }

    public void setActive(boolean active) {
        run(() -> {
            view("usbfilter").edit();
            filter().mActive = active;
        });
    }

    /** "yes" for remote devices only, "no" for local ones, "" for both. */
    public void setRemote(String remote) {
        run(() -> {
            view("usbfilter").edit();
            filter().mRemote = remote;
        });
    }
}
