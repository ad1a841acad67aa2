/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the base of the wrappers, a managed object reference and the port it is
 * valid on.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.function.Supplier;

import org.virtualbox.standin.MachineView;
import org.virtualbox.standin.ModelFault;
import org.virtualbox_3_0.VboxPortType;

public class IUnknown {

    protected final String _this;
    protected final VboxPortType port;

    public IUnknown(String _this, VboxPortType port) {
        this._this = _this;
        this.port = port;
    }

    public String getRef() {
        return _this;
    }

    public VboxPortType getRemoteWSPort() {
        return port;
    }

    /** Releases the reference on the server. */
    public void releaseRemote() {
        port.run(() -> port.getWebSession().release(_this));
    }

    <T> T call(Supplier<T> body) {
        return port.call(body);
    }

    void run(Runnable body) {
        port.run(body);
    }

    /** The object this reference stands for; call it inside call() or run(). */
    <T> T object(Class<T> type) {
        return port.resolve(_this, type);
    }

    /** The machine device this reference stands for; call it inside call() or run(). */
    MachineView view(String kind) {
        MachineView view = object(MachineView.class);
        if (!view.getKind().equals(kind)) {
            throw new ModelFault(ModelFault.E_INVALIDARG, "ManagedObjectRef",
                    "Invalid managed object reference \"" + _this + "\"");
        }
        return view;
    }

    String ref(Object object) {
        return port.ref(object);
    }
}
