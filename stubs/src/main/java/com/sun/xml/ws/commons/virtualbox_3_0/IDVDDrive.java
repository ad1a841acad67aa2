/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the DVD drive of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.Medium;
import org.virtualbox_3_0.DriveState;
import org.virtualbox_3_0.VboxPortType;

public class IDVDDrive extends IUnknown {

    public IDVDDrive(String _this, VboxPortType port) {
        super(_this, port);
    }

    private Machine machine() {
        return view("dvd").getMachine();
    }

    public DriveState getState() {
        return call(() -> machine().mDvd != null ? DriveState.IMAGE_MOUNTED : DriveState.NOT_MOUNTED);
    }

    /** The mounted image, null if none. */
    public IDVDImage getImage() {
        return call(() -> machine().mDvd == null ? null : new IDVDImage(ref(machine().mDvd), port));
    }

    /**
     * @param imageId the id of a registered DVD image
     */
    public void mountImage(String imageId) {
        run(() -> view("dvd").edit().mountImage(Medium.Kind.DVD, imageId));
    }

    public void unmount() {
        run(() -> view("dvd").edit().mDvd = null);
    }
}
