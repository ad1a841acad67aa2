/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a storage controller of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox_3_0.StorageBus;
import org.virtualbox_3_0.StorageControllerType;
import org.virtualbox_3_0.VboxPortType;

public class IStorageController extends IUnknown {

    public IStorageController(String _this, VboxPortType port) {
        super(_this, port);
    }

    public StorageBus getBus() {
        return call(() -> object(Machine.Controller.class).getBus());
    }

    public StorageControllerType getControllerType() {
        return call(() -> object(Machine.Controller.class).getControllerType());
    }
}
