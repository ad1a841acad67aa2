/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the console of a session's machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.IRemoteDisplayInfo;
import org.virtualbox.VboxPortType;

/**
 * Every console operation throws here, whereas the SDK wrapper sends it to the web service and
 * returns its result.
 */
public class IConsole extends IUnknown {

    public IConsole(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void adoptSavedState(String savedStateFile) {
        throw port.unsupported("IConsole.adoptSavedState");
    }

    public void discardSavedState() {
        throw port.unsupported("IConsole.discardSavedState");
    }

    public IRemoteDisplayInfo getRemoteDisplayInfo() {
        throw port.unsupported("IConsole.getRemoteDisplayInfo");
    }

    public void powerButton() {
        throw port.unsupported("IConsole.powerButton");
    }

    public IProgress powerDownAsync() {
        throw port.unsupported("IConsole.powerDownAsync");
    }

    public void reset() {
        throw port.unsupported("IConsole.reset");
    }

    public void resume() {
        throw port.unsupported("IConsole.resume");
    }

    public IProgress saveState() {
        throw port.unsupported("IConsole.saveState");
    }
}
