/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 2.0 API), which no package
 * registry serves: the host's root object.
 * The host model speaks the 3.0 API, so through this generation only the version probe is
 * served (VirtualBox.connect, IVirtualBox.getVersion, VirtualBox.disconnect); every other
 * call is refused with a fault.
 */
package com.sun.xml.ws.commons.virtualbox;

import java.util.List;
import java.util.UUID;

import org.virtualbox.HardDiskStorageType;
import org.virtualbox.VboxPortType;
import org.virtualbox.standin.HostModel;

/**
 * Only getVersion answers here; every other method throws what the port's unsupported call
 * returns, while the SDK wrapper sends each call to the web service.
 */
public class IVirtualBox extends IUnknown {

    public IVirtualBox(String _this, VboxPortType port) {
        super(_this, port);
    }

    public String getVersion() {
        // The version comes from the in-memory HostModel that the port resolves from _this, not
        // from a web-service request as in the SDK wrapper.
        return port.call(() -> port.resolve(_this, HostModel.class).getVersion());
    }

    public IHardDisk createHardDisk(HardDiskStorageType storageType) {
        throw port.unsupported("IVirtualBox.createHardDisk");
    }

    public IMachine createMachine(String baseFolder, String name, UUID id) {
        throw port.unsupported("IVirtualBox.createMachine");
    }

    public IDVDImage findDVDImage(String location) {
        throw port.unsupported("IVirtualBox.findDVDImage");
    }

    public IHardDisk findHardDisk(String location) {
        throw port.unsupported("IVirtualBox.findHardDisk");
    }

    public IHost getHost() {
        throw port.unsupported("IVirtualBox.getHost");
    }

    public IMachine getMachine(UUID id) {
        throw port.unsupported("IVirtualBox.getMachine");
    }

    public List<IMachine> getMachines() {
        throw port.unsupported("IVirtualBox.getMachines");
    }

    public IPerformanceCollector getPerformanceCollector() {
        throw port.unsupported("IVirtualBox.getPerformanceCollector");
    }

    public ISystemProperties getSystemProperties() {
        throw port.unsupported("IVirtualBox.getSystemProperties");
    }

    public IDVDImage openDVDImage(String location, UUID id) {
        throw port.unsupported("IVirtualBox.openDVDImage");
    }

    public void openExistingSession(ISession session, UUID machineId) {
        throw port.unsupported("IVirtualBox.openExistingSession");
    }

    public IFloppyImage openFloppyImage(String location, UUID id) {
        throw port.unsupported("IVirtualBox.openFloppyImage");
    }

    public IProgress openRemoteSession(ISession session, UUID machineId, String type, String environment) {
        throw port.unsupported("IVirtualBox.openRemoteSession");
    }

    public void openSession(ISession session, UUID machineId) {
        throw port.unsupported("IVirtualBox.openSession");
    }

    public void registerDVDImage(IDVDImage image) {
        throw port.unsupported("IVirtualBox.registerDVDImage");
    }

    public void registerFloppyImage(IFloppyImage image) {
        throw port.unsupported("IVirtualBox.registerFloppyImage");
    }

    public void registerHardDisk(IHardDisk hardDisk) {
        throw port.unsupported("IVirtualBox.registerHardDisk");
    }

    public void registerMachine(IMachine machine) {
        throw port.unsupported("IVirtualBox.registerMachine");
    }

    public void unregisterDVDImage(UUID id) {
        throw port.unsupported("IVirtualBox.unregisterDVDImage");
    }

    public void unregisterFloppyImage(UUID id) {
        throw port.unsupported("IVirtualBox.unregisterFloppyImage");
    }

    public void unregisterHardDisk(UUID id) {
        throw port.unsupported("IVirtualBox.unregisterHardDisk");
    }

    public IMachine unregisterMachine(UUID id) {
        throw port.unsupported("IVirtualBox.unregisterMachine");
    }
}
