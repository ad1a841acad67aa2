/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a medium of the media registry (hard disk, DVD or floppy image).
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.List;

import org.virtualbox.standin.Medium;
import org.virtualbox_3_0.MediaState;
import org.virtualbox_3_0.VboxPortType;

public class IMedium extends IUnknown {

    public IMedium(String _this, VboxPortType port) {
        super(_this, port);
    }

    /** The same object, seen as a medium. */
    public static IMedium cast(IUnknown object) {
        return new IMedium(object.getRef(), object.getRemoteWSPort());
    }

    Medium medium() {
        return object(Medium.class);
    }

    public String getId() {
        return call(() -> medium().getId());
    }

    public String getLocation() {
        return call(() -> medium().getLocation());
    }

    public MediaState getState() {
        return call(() -> medium().getState());
    }

    /** The ids of the machines that use the medium. */
    public List<String> getMachineIds() {
        return call(() -> medium().getMachineIds());
    }

    public void unlockRead() {
        run(() -> medium().unlockRead());
    }

    /** Removes the medium from the media registry; it must not be in use. */
    public void close() {
        run(() -> medium().close());
    }
}
