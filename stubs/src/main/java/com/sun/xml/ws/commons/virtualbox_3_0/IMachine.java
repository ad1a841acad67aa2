/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: a virtual machine. Its settings can be changed only through a
 * machine created and not yet registered, or through the machine of an open session.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.virtualbox.standin.Machine;
import org.virtualbox.standin.MachineView;
import org.virtualbox_3_0.ClipboardMode;
import org.virtualbox_3_0.DeviceType;
import org.virtualbox_3_0.IHardDiskAttachment;
import org.virtualbox_3_0.MachineState;
import org.virtualbox_3_0.SessionState;
import org.virtualbox_3_0.StorageBus;
import org.virtualbox_3_0.VboxPortType;

/**
 * Unlike the SDK's wrapper, which sends each getter and setter as a request to the VirtualBox web
 * service, this stub answers every call from an in-memory machine of the port's host model.
 * Getters read the machine of the "machine" view. Setters change the machine that the view's
 * edit() returns. Part getters such as getAudioAdapter wrap a reference that the view hands out
 * for the part.
 */
public class IMachine extends IUnknown {

    public IMachine(String _this, VboxPortType port) {
        super(_this, port);
    }

    private MachineView view() {
        return view("machine");
    }

    private Machine machine() {
        return view().getMachine();
    }

    private Machine edit() {
        return view().edit();
    }

    private <T> T part(String kind, Object part, java.util.function.BiFunction<String, VboxPortType, T> wrapper) {
        return call(() -> wrapper.apply(ref(view().part(kind, part)), port));
    }

    public String getId() {
        return call(() -> machine().getId());
    }

    public String getName() {
        return call(() -> machine().getName());
    }

    public String getOSTypeId() {
        return call(() -> machine().getOsTypeId());
    }

    public MachineState getState() {
        return call(() -> machine().getState());
    }

    public SessionState getSessionState() {
        return call(() -> machine().getSessionState());
    }

    public String getLogFolder() {
        return call(() -> machine().getLogFolder());
    }

    public Long getMemorySize() {
        return call(() -> machine().mMemoryMB);
    }

    public void setMemorySize(Long memorySize) {
        run(() -> edit().mMemoryMB = memorySize);
    }

    public Long getVRAMSize() {
        return call(() -> machine().mVramMB);
    }

    public void setVRAMSize(Long vramSize) {
        run(() -> edit().mVramMB = vramSize);
    }

    public Long getCPUCount() {
        return call(() -> machine().mCpuCount);
    }

    public void setCPUCount(Long cpuCount) {
        run(() -> edit().mCpuCount = cpuCount);
    }

    public Boolean getHWVirtExEnabled() {
        return call(() -> machine().mHwVirtEx);
    }

    public void setHWVirtExEnabled(Boolean enabled) {
        run(() -> edit().mHwVirtEx = enabled);
    }

    public Boolean getHWVirtExNestedPagingEnabled() {
        return call(() -> machine().mNestedPaging);
    }

    public void setHWVirtExNestedPagingEnabled(Boolean enabled) {
        run(() -> edit().mNestedPaging = enabled);
    }

    public Boolean getPAEEnabled() {
        return call(() -> machine().mPae);
    }

    public void setPAEEnabled(Boolean enabled) {
        run(() -> edit().mPae = enabled);
    }

    public void setSnapshotFolder(String snapshotFolder) {
        run(() -> edit().mSnapshotFolder = snapshotFolder);
    }

    public void setClipboardMode(ClipboardMode clipboardMode) {
        run(() -> edit().mClipboardMode = clipboardMode);
    }

    public void setBootOrder(Long position, DeviceType device) {
        run(() -> edit().mBootOrder.put(position, device));
    }

    public void setExtraData(String key, String value) {
        run(() -> edit().mExtraData.put(key, value));
    }

    public void createSharedFolder(String name, String hostPath, boolean writable) {
        run(() -> edit().createSharedFolder(name, hostPath, writable));
    }

    /** The value, or an empty string if the property is not set. */
    public String getGuestPropertyValue(String property) {
        return call(() -> machine().getGuestPropertyValue(property));
    }

    /** In nanoseconds since the epoch, 0 if the property is not set. */
    public BigInteger getGuestPropertyTimestamp(String property) {
        return call(() -> BigInteger.valueOf(machine().getGuestPropertyTimestamp(property)));
    }

    public void setGuestProperty(String property, String value, String flags) {
        run(() -> edit().setGuestProperty(property, value, flags));
    }

    public INetworkAdapter getNetworkAdapter(Long slot) {
        return part("nic", call(() -> machine().getNic(slot)), INetworkAdapter::new);
    }

    public IAudioAdapter getAudioAdapter() {
        return part("audio", null, IAudioAdapter::new);
    }

    public IBIOSSettings getBIOSSettings() {
        return part("bios", null, IBIOSSettings::new);
    }

    public IVRDPServer getVRDPServer() {
        return part("vrdp", null, IVRDPServer::new);
    }

    public IUSBController getUSBController() {
        return part("usb", null, IUSBController::new);
    }

    public IDVDDrive getDVDDrive() {
        return part("dvd", null, IDVDDrive::new);
    }

    public IFloppyDrive getFloppyDrive() {
        return part("floppy", null, IFloppyDrive::new);
    }

    public IStorageController addStorageController(String name, StorageBus bus) {
        return call(() -> new IStorageController(ref(edit().addStorageController(name, bus)), port));
    }

    public IStorageController getStorageControllerByName(String name) {
        return call(() -> new IStorageController(ref(machine().getStorageController(name)), port));
    }

    public List<IHardDiskAttachment> getHardDiskAttachments() {
        return call(() -> {
            List<IHardDiskAttachment> attachments = new ArrayList<IHardDiskAttachment>();
            for (Machine.Attachment attachment : machine().getAttachments()) {
                attachments.add(new IHardDiskAttachment(ref(attachment.getDisk()), attachment.getController(),
                        attachment.getPort(), attachment.getDevice()));
            }
            return attachments;
        });
    }

    /**
     * @param id the id of a registered hard disk
     * @param name the name of the storage controller
     */
    public void attachHardDisk(String id, String name, Integer controllerPort, Integer device) {
        run(() -> edit().attachHardDisk(id, name, controllerPort, device));
    }

    public void detachHardDisk(String name, Integer controllerPort, Integer device) {
        run(() -> edit().detachHardDisk(name, controllerPort, device));
    }

    public void saveSettings() {
        run(() -> port.getModel().saveSettings(edit()));
    }

    /** Deletes the settings file of a machine that is no longer registered. */
    public void deleteSettings() {
        run(() -> port.getModel().deleteSettings(machine()));
    }
}
