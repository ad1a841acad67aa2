/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a hard disk.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Medium;
import org.virtualbox_3_0.HardDiskVariant;
import org.virtualbox_3_0.VboxPortType;

public class IHardDisk extends IMedium {

    public IHardDisk(String _this, VboxPortType port) {
        super(_this, port);
    }

    /** "iSCSI" or "VDI". */
    public String getFormat() {
        return call(() -> medium().getFormat());
    }

    /** In megabytes. */
    public Long getLogicalSize() {
        return call(() -> medium().getLogicalSizeMB());
    }

    public void setProperty(String name, String value) {
        run(() -> medium().setProperty(name, value));
    }

    /**
     * Copies this disk into the target.
     * @param variant only the standard variant is made
     * @param parent not used
     */
    public IProgress cloneTo(IHardDisk target, HardDiskVariant variant, IHardDisk parent) {
        // The requested variant is ignored here. VirtualBox itself creates the target with the
        // variant asked for, such as a fixed-size image.
        return call(() -> new IProgress(ref(medium().cloneTo(port.resolve(target.getRef(), Medium.class))), port));
    }
}
