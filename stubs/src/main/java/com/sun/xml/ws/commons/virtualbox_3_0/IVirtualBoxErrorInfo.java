/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the error of a failed operation.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Progress;
import org.virtualbox_3_0.VboxPortType;

public class IVirtualBoxErrorInfo extends IUnknown {

    public IVirtualBoxErrorInfo(String _this, VboxPortType port) {
        super(_this, port);
    }

    private Progress.ErrorInfo info() {
        return object(Progress.ErrorInfo.class);
    }

    public Integer getResultCode() {
        return call(() -> info().getResultCode());
    }

    public String getInterfaceID() {
        return call(() -> info().getInterfaceId());
    }

    public String getComponent() {
        return call(() -> info().getComponent());
    }

    public String getText() {
        return call(() -> info().getText());
    }

    public IVirtualBoxErrorInfo getNext() {
        return call(() -> info().getNext() == null ? null : new IVirtualBoxErrorInfo(ref(info().getNext()), port));
    }
}
