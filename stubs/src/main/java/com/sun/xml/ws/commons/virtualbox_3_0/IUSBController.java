/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the USB controller of a machine and its device filters.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.ModelFault;
import org.virtualbox_3_0.VboxPortType;

public class IUSBController extends IUnknown {

    public IUSBController(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void setEnabled(boolean enabled) {
        run(() -> view("usb").edit().mUsbEnabled = enabled);
    }

    /** A new filter, which applies once inserted. */
    public IUSBDeviceFilter createDeviceFilter(String name) {
        return call(() -> new IUSBDeviceFilter(ref(view("usb").part("usbfilter", new Machine.UsbFilter(name))), port));
    }

    public void insertDeviceFilter(Long position, IUSBDeviceFilter filter) {
        run(() -> {
            Machine machine = view("usb").edit();
            Machine.UsbFilter usbFilter = filter.filter();
            if (position < 0 || position > machine.mUsbFilters.size() || machine.mUsbFilters.contains(usbFilter)) {
                throw new ModelFault(ModelFault.E_INVALIDARG, "IUSBController", "Cannot insert the filter '"
                                     + usbFilter.mName + "' at position " + position);
            }
            machine.mUsbFilters.add(position.intValue(), usbFilter);
        });
    }
}
