/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a floppy image.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox_3_0.VboxPortType;

public class IFloppyImage extends IMedium {

    public IFloppyImage(String _this, VboxPortType port) {
        super(_this, port);
    }
}
