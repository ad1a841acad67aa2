/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the floppy drive of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.Medium;
import org.virtualbox_3_0.DriveState;
import org.virtualbox_3_0.VboxPortType;

public class IFloppyDrive extends IUnknown {

    public IFloppyDrive(String _this, VboxPortType port) {
        super(_this, port);
    }

    private Machine machine() {
        return view("floppy").getMachine();
    }

    public DriveState getState() {
        return call(() -> machine().mFloppy != null ? DriveState.IMAGE_MOUNTED : DriveState.NOT_MOUNTED);
    }

    /** The mounted image, null if none. */
    public IFloppyImage getImage() {
        return call(() -> machine().mFloppy == null ? null : new IFloppyImage(ref(machine().mFloppy), port));
    }

    /**
     * @param imageId the id of a registered floppy image
     */
    public void mountImage(String imageId) {
        run(() -> view("floppy").edit().mountImage(Medium.Kind.FLOPPY, imageId));
    }

    public void unmount() {
        run(() -> view("floppy").edit().mFloppy = null);
    }

    public void setEnabled(boolean enabled) {
        run(() -> view("floppy").edit().mFloppyEnabled = enabled);
    }
}
