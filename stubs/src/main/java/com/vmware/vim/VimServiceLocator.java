/*
 * Stand-in for the virtualization manager SDK (com.vmware.vim), which no package registry serves:
 * the factory of ports. The server commands other machines and is not rebuilt; each port is a
 * session on the one in-memory inventory of this JVM (see Inventory), whatever the URL names.
 */
package com.vmware.vim;

import java.net.URL;

public class VimServiceLocator {
    private boolean mMaintainSession;

    public void setMaintainSession(boolean maintainSession) {
        mMaintainSession = maintainSession;
    }

    /**
     * Unlike the SDK's locator, this declares no ServiceException.
     */
    public VimPortType getVimPort(URL portAddress) {
        VimBindingStub port = new VimBindingStub(portAddress);
        port.setMaintainSession(mMaintainSession);
        return port;
    }
}
