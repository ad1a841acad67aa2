/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a network adapter of a machine.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.MachineView;
import org.virtualbox_3_0.NetworkAdapterType;
import org.virtualbox_3_0.NetworkAttachmentType;
import org.virtualbox_3_0.VboxPortType;

public class INetworkAdapter extends IUnknown {

    public INetworkAdapter(String _this, VboxPortType port) {
        super(_this, port);
    }

    private Machine.Nic nic() {
        return (Machine.Nic) view("nic").getPart();
    }

    private Machine.Nic edit() {
        MachineView view = view("nic");
        view.edit();
        return (Machine.Nic) view.getPart();
    }

    public NetworkAdapterType getAdapterType() {
        return call(() -> nic().mType);
    }

    public void setAdapterType(NetworkAdapterType type) {
        run(() -> edit().mType = type);
    }

    public NetworkAttachmentType getAttachmentType() {
        return call(() -> nic().mAttachment);
    }

    public void attachToNAT() {
        run(() -> edit().mAttachment = NetworkAttachmentType.NAT);
    }

    /** Bridges to the host interface set with setHostInterface. */
    public void attachToBridgedInterface() {
        run(() -> edit().mAttachment = NetworkAttachmentType.BRIDGED);
    }

    public void setHostInterface(String hostInterface) {
        run(() -> edit().mHostInterface = hostInterface);
    }

    public Boolean getEnabled() {
        return call(() -> nic().mEnabled);
    }

    public void setEnabled(boolean enabled) {
        run(() -> edit().mEnabled = enabled);
    }

    public String getMACAddress() {
        return call(() -> nic().mMac);
    }

    /**
     * A null or empty address is stored as given in this stub, unlike VirtualBox, which then
     * generates a new unique MAC address.
     */
    public void setMACAddress(String address) {
        run(() -> edit().mMac = address);
    }

    public void setCableConnected(boolean connected) {
        run(() -> edit().mCableConnected = connected);
    }
}
