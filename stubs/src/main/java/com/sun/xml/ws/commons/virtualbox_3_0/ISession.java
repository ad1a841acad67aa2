/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a session object, through which a machine is locked and controlled.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.MachineView;
import org.virtualbox.standin.Session;
import org.virtualbox_3_0.SessionState;
import org.virtualbox_3_0.VboxPortType;

public class ISession extends IUnknown {

    public ISession(String _this, VboxPortType port) {
        super(_this, port);
    }

    public SessionState getState() {
        return call(() -> object(Session.class).getState());
    }

    /** The session's machine, whose settings can be changed while the session is open. */
    public IMachine getMachine() {
        return call(() -> new IMachine(ref(MachineView.ofSession(object(Session.class))), port));
    }

    public IConsole getConsole() {
        return call(() -> new IConsole(ref(object(Session.class).getConsole()), port));
    }

    public void close() {
        run(() -> object(Session.class).close());
    }
}
