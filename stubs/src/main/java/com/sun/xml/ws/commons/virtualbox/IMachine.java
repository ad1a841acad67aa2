/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: a virtual machine.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import org.virtualbox.ClipboardMode;
import org.virtualbox.DeviceType;
import org.virtualbox.IHardDiskAttachment;
import org.virtualbox.MachineState;
import org.virtualbox.SessionState;
import org.virtualbox.StorageBus;
import org.virtualbox.TSBool;
import org.virtualbox.VboxPortType;

/**
 * Every method throws here, so no machine can be read, configured, saved or deleted through this
 * class; the SDK wrapper instead sends each call to the web service for the machine reference held
 * in _this and returns its result.
 */
public class IMachine extends IUnknown {

    public IMachine(String _this, VboxPortType port) {
        super(_this, port);
    }

    public void attachHardDisk(UUID id, StorageBus bus, int channel, int device) {
        throw port.unsupported("IMachine.attachHardDisk");
    }

    public void createSharedFolder(String name, String hostPath, boolean writable) {
        throw port.unsupported("IMachine.createSharedFolder");
    }

    public void deleteSettings() {
        throw port.unsupported("IMachine.deleteSettings");
    }

    public void detachHardDisk(StorageBus bus, int channel, int device) {
        throw port.unsupported("IMachine.detachHardDisk");
    }

    public IAudioAdapter getAudioAdapter() {
        throw port.unsupported("IMachine.getAudioAdapter");
    }

    public IBIOSSettings getBIOSSettings() {
        throw port.unsupported("IMachine.getBIOSSettings");
    }

    public IDVDDrive getDVDDrive() {
        throw port.unsupported("IMachine.getDVDDrive");
    }

    public IFloppyDrive getFloppyDrive() {
        throw port.unsupported("IMachine.getFloppyDrive");
    }

    public BigInteger getGuestPropertyTimestamp(String property) {
        throw port.unsupported("IMachine.getGuestPropertyTimestamp");
    }

    public String getGuestPropertyValue(String property) {
        throw port.unsupported("IMachine.getGuestPropertyValue");
    }

    public List<IHardDiskAttachment> getHardDiskAttachments() {
        throw port.unsupported("IMachine.getHardDiskAttachments");
    }

    public UUID getId() {
        throw port.unsupported("IMachine.getId");
    }

    public String getLogFolder() {
        throw port.unsupported("IMachine.getLogFolder");
    }

    public String getName() {
        throw port.unsupported("IMachine.getName");
    }

    public INetworkAdapter getNetworkAdapter(Long slot) {
        throw port.unsupported("IMachine.getNetworkAdapter");
    }

    public ISATAController getSATAController() {
        throw port.unsupported("IMachine.getSATAController");
    }

    public SessionState getSessionState() {
        throw port.unsupported("IMachine.getSessionState");
    }

    public MachineState getState() {
        throw port.unsupported("IMachine.getState");
    }

    public IVRDPServer getVRDPServer() {
        throw port.unsupported("IMachine.getVRDPServer");
    }

    public void saveSettings() {
        throw port.unsupported("IMachine.saveSettings");
    }

    public void setBootOrder(Long position, DeviceType device) {
        throw port.unsupported("IMachine.setBootOrder");
    }

    public void setClipboardMode(ClipboardMode mode) {
        throw port.unsupported("IMachine.setClipboardMode");
    }

    public void setExtraData(String key, String value) {
        throw port.unsupported("IMachine.setExtraData");
    }

    public void setHWVirtExEnabled(TSBool enabled) {
        throw port.unsupported("IMachine.setHWVirtExEnabled");
    }

    public void setHWVirtExNestedPagingEnabled(Boolean enabled) {
        throw port.unsupported("IMachine.setHWVirtExNestedPagingEnabled");
    }

    public void setMemorySize(Long memorySize) {
        throw port.unsupported("IMachine.setMemorySize");
    }

    public void setOSTypeId(String osTypeId) {
        throw port.unsupported("IMachine.setOSTypeId");
    }

    public void setPAEEnabled(Boolean enabled) {
        throw port.unsupported("IMachine.setPAEEnabled");
    }

    public void setSnapshotFolder(String folder) {
        throw port.unsupported("IMachine.setSnapshotFolder");
    }

    public void setVRAMSize(Long vramSize) {
        throw port.unsupported("IMachine.setVRAMSize");
    }
}
