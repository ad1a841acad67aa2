/*
 * Stand-in for the VirtualBox web-service SDK (JAX-WS wrappers of the 3.0 API), which no package
 * registry serves: the host's root object: machines, media and sessions.
 */
package com.sun.xml.ws.commons.virtualbox_3_0;

import java.util.ArrayList;
import java.util.List;

import org.virtualbox.standin.HostModel;
import org.virtualbox.standin.Machine;
import org.virtualbox.standin.MachineView;
import org.virtualbox.standin.Medium;
import org.virtualbox.standin.Session;
import org.virtualbox_3_0.VboxPortType;

public class IVirtualBox extends IUnknown {

    public IVirtualBox(String _this, VboxPortType port) {
        super(_this, port);
    }

    private HostModel model() {
        return object(HostModel.class);
    }

    public String getVersion() {
        return call(() -> model().getVersion());
    }

    public IHost getHost() {
        return call(() -> new IHost(ref(model().getHost()), port));
    }

    public ISystemProperties getSystemProperties() {
        return call(() -> new ISystemProperties(ref(model().getSystemProperties()), port));
    }

    public IPerformanceCollector getPerformanceCollector() {
        return call(() -> new IPerformanceCollector(ref(model().getCollector()), port));
    }

    public List<IMachine> getMachines() {
        return call(() -> {
            List<IMachine> machines = new ArrayList<IMachine>();
            for (Machine machine : model().getMachines()) {
                machines.add(new IMachine(ref(MachineView.registered(machine)), port));
            }
            return machines;
        });
    }

    public IMachine getMachine(String id) {
        return call(() -> new IMachine(ref(MachineView.registered(model().getMachine(id))), port));
    }

    public IMachine createMachine(String name, String osTypeId, String baseFolder, String id) {
        return call(() -> new IMachine(ref(MachineView.created(model().createMachine(name, osTypeId, baseFolder, id))),
                port));
    }

    public void registerMachine(IMachine machine) {
        run(() -> model().registerMachine(port.resolve(machine.getRef(), MachineView.class).getMachine()));
    }

    /** The machine returned is no longer registered; its settings can be deleted. */
    public IMachine unregisterMachine(String id) {
        return call(() -> new IMachine(ref(MachineView.registered(model().unregisterMachine(id))), port));
    }

    public IHardDisk createHardDisk(String format, String location) {
        return call(() -> new IHardDisk(ref(model().createHardDisk(format, location)), port));
    }

    public IHardDisk findHardDisk(String location) {
        return call(() -> new IHardDisk(ref(model().findMediumByLocation(Medium.Kind.HARD_DISK, location)), port));
    }

    public IDVDImage findDVDImage(String location) {
        return call(() -> new IDVDImage(ref(model().findMediumByLocation(Medium.Kind.DVD, location)), port));
    }

    public IDVDImage getDVDImage(String id) {
        return call(() -> new IDVDImage(ref(model().getMedium(Medium.Kind.DVD, id)), port));
    }

    public IFloppyImage getFloppyImage(String id) {
        return call(() -> new IFloppyImage(ref(model().getMedium(Medium.Kind.FLOPPY, id)), port));
    }

    public IDVDImage openDVDImage(String location, String id) {
        return call(() -> new IDVDImage(ref(model().openImage(Medium.Kind.DVD, location, id)), port));
    }

    public IFloppyImage openFloppyImage(String location, String id) {
        return call(() -> new IFloppyImage(ref(model().openImage(Medium.Kind.FLOPPY, location, id)), port));
    }

    /** Opens a direct session, which locks the machine for changes. */
    public void openSession(ISession session, String machineId) {
        run(() -> model().openSession(port.resolve(session.getRef(), Session.class), machineId));
    }

    /** Joins the session of a machine whose session is open. */
    public void openExistingSession(ISession session, String machineId) {
        run(() -> model().openExistingSession(port.resolve(session.getRef(), Session.class), machineId));
    }

    /** Starts the machine in a new process; the environment is not used. */
    public IProgress openRemoteSession(ISession session, String machineId, String type, String environment) {
        return call(() -> new IProgress(ref(model().openRemoteSession(port.resolve(session.getRef(), Session.class),
                machineId, type)), port));
    }
}
