/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the console of a session's machine: power, saved state, remote
 * display.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.ModelFault;
import org.virtualbox.standin.Progress;
import org.virtualbox.standin.Session;
import org.virtualbox_3_0.IRemoteDisplayInfo;
import org.virtualbox_3_0.VboxPortType;

public class IConsole extends IUnknown {

    public IConsole(String _this, VboxPortType port) {
        super(_this, port);
    }

    private Machine machine() {
        return object(Session.Console.class).getMachine();
    }

    /** Powers the machine off and returns when it is off. */
    public void powerDown() {
        Progress progress = call(() -> machine().powerDown());
        port.waitFor(progress, -1);
    }

    /** Presses the ACPI power button; the guest shuts down. */
    public void powerButton() {
        run(() -> machine().powerButton());
    }

    public void reset() {
        run(() -> machine().reset());
    }

    public void resume() {
        run(() -> machine().resume());
    }

    public IProgress saveState() {
        return call(() -> new IProgress(ref(machine().saveState()), port));
    }

    /**
     * @param remove whether the saved state file is deleted
     */
    public void forgetSavedState(boolean remove) {
        run(() -> machine().forgetSavedState(remove));
    }

    public void adoptSavedState(String savedStateFile) {
        run(() -> machine().adoptSavedState(savedStateFile));
    }

    /** No client is connected to the remote display of a machine of the host model. */
    public IRemoteDisplayInfo getRemoteDisplayInfo() {
        return call(() -> {
            Machine machine = machine();
            if (!machine.isRunning()) {
                throw new ModelFault(ModelFault.E_FAIL, "IConsole", "Invalid machine state: "
                                     + machine.getState().value() + " (the machine is not running)");
            }
            return new IRemoteDisplayInfo(false, "", "", 0);
        });
    }
}
