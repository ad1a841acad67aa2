/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the progress of a lengthy operation.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Progress;
import org.virtualbox_3_0.VboxPortType;

public class IProgress extends IUnknown {

    public IProgress(String _this, VboxPortType port) {
        super(_this, port);
    }

    /**
     * @param timeout in milliseconds, negative to wait until completed
     */
    public void waitForCompletion(int timeout) {
        port.waitFor(call(() -> object(Progress.class)), timeout);
    }

    public Boolean getCompleted() {
        return call(() -> object(Progress.class).getCompleted());
    }

    public Long getOperationPercent() {
        return call(() -> object(Progress.class).getPercent());
    }

    /** 0 if the operation succeeded. */
    public Integer getResultCode() {
        return call(() -> object(Progress.class).getResultCode());
    }

    public IVirtualBoxErrorInfo getErrorInfo() {
        return call(() -> {
            Progress.ErrorInfo info = object(Progress.class).getErrorInfo();
            return info == null ? null : new IVirtualBoxErrorInfo(ref(info), port);
        });
    }
}
