/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: a network adapter of a machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import org.virtualbox.NetworkAdapterType;
import org.virtualbox.NetworkAttachmentType;
import org.virtualbox.VboxPortType;

/**
 * Every method throws here; the SDK wrapper sends each call, with the adapter reference, to the
 * web service.
 */
public class INetworkAdapter extends IUnknown {

    public INetworkAdapter(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void attachToHostInterface() {
        throw port.unsupported("INetworkAdapter.attachToHostInterface");
    }

    public void attachToNAT() {
        throw port.unsupported("INetworkAdapter.attachToNAT");
    }

    public NetworkAttachmentType getAttachmentType() {
        throw port.unsupported("INetworkAdapter.getAttachmentType");
    }

    public String getMACAddress() {
        throw port.unsupported("INetworkAdapter.getMACAddress");
    }

    public void setAdapterType(NetworkAdapterType type) {
        throw port.unsupported("INetworkAdapter.setAdapterType");
    }

    public void setCableConnected(boolean connected) {
        throw port.unsupported("INetworkAdapter.setCableConnected");
    }

    public void setEnabled(boolean enabled) {
        throw port.unsupported("INetworkAdapter.setEnabled");
    }

    public void setHostInterface(String hostInterface) {
        throw port.unsupported("INetworkAdapter.setHostInterface");
    }

    public void setMACAddress(String address) {
        throw port.unsupported("INetworkAdapter.setMACAddress");
    }
}
