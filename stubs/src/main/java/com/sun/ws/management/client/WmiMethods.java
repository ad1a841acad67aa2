/*
 * Stand-in for the WS-Management client library (com.sun.ws.management), which no package
 * registry serves, and for the Windows host behind it (not rebuilt): the WMI methods the project
 * invokes, run on the in-memory host of HostModel. Methods that Hyper-V runs as jobs finish at
 * once and leave a finished Msvm_ConcreteJob to poll. A running guest that has reported its
 * address answers the remote desktop port on it (the manager stand-in's listener) until the
 * machine stops.
 */
package com.sun.ws.management.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import com.vmware.vim.Inventory;

final class WmiMethods {

    static final int COMPLETED = 0;
    static final int STARTED = 4096;
    static final int INVALID_PARAMETER = 32773;
    static final int INVALID_STATE = 32775;

    private static final String VLAN_PREFIX = "Microsoft:NetworkVSP:";

    private WmiMethods() {
    }

    static int call(HostModel host, Resource resource, WmiObject target, String method,
                    Map<String, List<Object>> in, Element out) throws HostModel.Fault {
        String className = resource.mResourceUri.substring(resource.mResourceUri.lastIndexOf('/') + 1);
        String name = className + "." + method;
        if (name.equals("Msvm_ComputerSystem.RequestStateChange")) {
            HostModel.Vm vm = target == null ? null : host.mVms.get(target.get("Name"));
            int state = parse(text(in, "RequestedState"));
            if (vm == null || (state != 2 && state != 3 && state != 10 && state != 11 && state != 32768 && state != 32769)) {
                return INVALID_PARAMETER;
            }
            // In this stub, reboot (10) and reset (11) leave the machine running at once; Hyper-V
            // takes it through the restart and only then reports it running again.
            vm.mState = state == 10 || state == 11 ? 2 : state;
            rdp(vm, null);
            return job(host, resource, out, null);
        } else if (name.equals("Msvm_ShutdownComponent.InitiateShutdown")) {
            HostModel.Vm vm = target == null ? null : host.mVms.get(target.get("SystemName"));
            if (vm == null || vm.mState != 2) {
                return INVALID_STATE;
            }
            vm.mState = 3;
            rdp(vm, null);
            return job(host, resource, out, null);
        } else if (className.equals("Msvm_VirtualSystemManagementService")) {
            return managementService(host, resource, method, in, out);
        } else if (name.equals("Msvm_VirtualSwitchManagementService.CreateSwitchPort")) {
            WmiObject vswitch = find(host, ref(in, "VirtualSwitch"));
            String port = text(in, "Name");
            if (vswitch == null || port == null || port.length() == 0) {
                return INVALID_PARAMETER;
            }
            String switchId = vswitch.get("Name");
            WmiObject sp = host.object("Msvm_SwitchPort").set("SystemCreationClassName", "Msvm_VirtualSwitch")
                .set("SystemName", switchId).set("CreationClassName", "Msvm_SwitchPort").set("Name", port)
                .set("ElementName", text(in, "FriendlyName"));
            if (find(host, sp.ref()) != null) {
                return INVALID_PARAMETER;
            }
            host.store(sp);
            host.store(host.object("Msvm_VLANEndpointSettingData").set("InstanceID", VLAN_PREFIX + switchId + "\\" + port)
                .set("ElementName", port).set("AccessVLAN", vswitch.get("DefaultVLAN"))
                .set("DefaultVLAN", vswitch.get("DefaultVLAN")));
            HostModel.reference(out, "CreatedSwitchPort", sp.ref(), resource.mDestination);
            return COMPLETED;
        } else if (name.equals("Msvm_VirtualSwitchManagementService.CreateSwitch")) {
            String id = text(in, "Name");
            String friendlyName = text(in, "FriendlyName");
            if (id == null || id.length() == 0 || friendlyName == null || friendlyName.length() == 0) {
                return INVALID_PARAMETER;
            }
            WmiObject vswitch = host.object("Msvm_VirtualSwitch").set("CreationClassName", "Msvm_VirtualSwitch")
                .set("Name", id).set("ElementName", friendlyName).set("DefaultVLAN", "1");
            if (find(host, vswitch.ref()) != null) {
                return INVALID_PARAMETER;
            }
            host.store(vswitch);
            HostModel.reference(out, "CreatedVirtualSwitch", vswitch.ref(), resource.mDestination);
            return COMPLETED;
        } else if (name.equals("Msvm_VirtualSwitchManagementService.SetupSwitch")) {
            // Binds a free physical adapter to the switch's external port; the host keeps the
            // adapter's address on a new internal ethernet port on the internal switch port.
            WmiObject adapter = find(host, ref(in, "ExternalEthernetPort"));
            WmiObject externalPort = find(host, ref(in, "ExternalSwitchPort"));
            WmiObject internalPort = find(host, ref(in, "InternalSwitchPort"));
            String friendlyName = text(in, "InternalEthernetPortFriendlyName");
            if (adapter == null || externalPort == null || internalPort == null || friendlyName == null
                || Boolean.parseBoolean(adapter.get("IsBound"))
                || !externalPort.get("SystemName").equals(internalPort.get("SystemName"))) {
                return INVALID_PARAMETER;
            }
            adapter.set("IsBound", "true");
            host.store(host.object("Msvm_InternalEthernetPort").set("SystemCreationClassName", HostModel.CS)
                .set("SystemName", host.mComputerName).set("CreationClassName", "Msvm_InternalEthernetPort")
                .set("DeviceID", adapter.get("DeviceID")).set("ElementName", friendlyName));
            host.storedById("Msvm_VLANEndpointSettingData",
                VLAN_PREFIX + internalPort.get("SystemName") + "\\" + internalPort.get("Name"))
                .set("ElementName", friendlyName + "_InternalPort");
            return job(host, resource, out, null);
        } else if (name.equals("Msvm_VirtualSwitchManagementService.DeleteSwitchPort")) {
            WmiObject sp = find(host, ref(in, "SwitchPort"));
            if (sp == null) {
                return INVALID_PARAMETER;
            }
            host.stored(sp.uri()).remove(sp);
            host.stored(HostModel.VIRT + "Msvm_VLANEndpointSettingData").remove(
                host.storedById("Msvm_VLANEndpointSettingData", VLAN_PREFIX + sp.get("SystemName") + "\\" + sp.get("Name")));
            return COMPLETED;
        } else if (name.equals("StdRegProv.GetStringValue")) {
            String value = host.mRegistry.get((text(in, "sSubKeyName") + "\\" + text(in, "sValueName")).toLowerCase());
            if (value == null) {
                return 2;
            }
            HostModel.value(out, "sValue", value);
            return COMPLETED;
        }
        throw new HostModel.Fault("The method is not supported by the service (ActionNotSupported): " + name);
    }

    /**
     * The methods of Msvm_VirtualSystemManagementService: define, change and destroy VMs, add and
     * remove their devices, and change their KVP items.
     */
    private static int managementService(HostModel host, Resource resource, String method,
                                         Map<String, List<Object>> in, Element out) throws HostModel.Fault {
        if (method.equals("DefineVirtualSystem")) {
            // Only the first SystemSettingData is read in this stub, and any ResourceSettingData
            // passed along is ignored; Hyper-V's DefineVirtualSystem also adds those devices to
            // the new machine.
            HostModel.Embedded settings = embedded(in, "SystemSettingData").get(0);
            String id = host.newId();
            String name = settings.get("ElementName");
            HostModel.Vm vm = new HostModel.Vm(id, name == null ? id : name, host.next());
            host.mVms.put(id, vm);
            WmiObject global = host.object("Msvm_VirtualSystemGlobalSettingData");
            copy(settings, global);
            host.store(global.set("InstanceID", "Microsoft:" + id).set("SystemName", id).set("ElementName", vm.mName));
            String memory = host.setting("vm.memory.mb", "512");
            host.store(host.object("Msvm_MemorySettingData").set("InstanceID", "Microsoft:" + id + "\\" + HostModel.MEMORY_DEVICE)
                .set("ResourceType", "4").set("ResourceSubType", "Microsoft Virtual Machine Memory")
                .set("VirtualQuantity", memory).set("Limit", memory).set("Reservation", memory));
            for (String controller : new String[] {"0", "1"}) {
                host.store(host.object("Msvm_ResourceAllocationSettingData")
                    .set("InstanceID", "Microsoft:" + id + "\\83F8638B-8DCA-4152-9EDA-2CA8B33039B4\\" + controller)
                    .set("ResourceType", "5").set("ResourceSubType", "Microsoft Emulated IDE Controller")
                    .set("Address", controller));
            }
            Map<String, String> selectors = new LinkedHashMap<String, String>();
            selectors.put("CreationClassName", HostModel.CS);
            selectors.put("Name", id);
            HostModel.reference(out, "DefinedSystem", new WmiObject.Ref(HostModel.VIRT + HostModel.CS, selectors),
                                resource.mDestination);
            return job(host, resource, out, null);
        }
        String vmParameter = method.equals("ModifyVirtualSystemResources") || method.equals("DestroyVirtualSystem")
            ? "ComputerSystem" : "TargetSystem";
        WmiObject.Ref vmRef = ref(in, vmParameter);
        HostModel.Vm vm = vmRef == null ? null : host.mVms.get(vmRef.mSelectors.get("Name"));
        if (vm == null) {
            return INVALID_PARAMETER;
        }
        if (method.equals("DestroyVirtualSystem")) {
            if (vm.mState != 3) {
                return INVALID_STATE;
            }
            host.mVms.remove(vm.mId);
            for (String c : new String[] {"Msvm_VirtualSystemGlobalSettingData", "Msvm_MemorySettingData",
                                          "Msvm_ResourceAllocationSettingData", "Msvm_SyntheticEthernetPortSettingData"}) {
                for (Iterator<WmiObject> it = host.stored(HostModel.VIRT + c).iterator(); it.hasNext();) {
                    String instanceId = it.next().get("InstanceID");
                    if (instanceId != null && instanceId.toUpperCase().contains(vm.mId)) {
                        it.remove();
                    }
                }
            }
            return job(host, resource, out, null);
        } else if (method.equals("ModifyVirtualSystemResources")) {
            for (HostModel.Embedded settings : embedded(in, "ResourceSettingData")) {
                WmiObject object = host.storedById(settings.mClassName, settings.get("InstanceID"));
                if (object == null) {
                    return INVALID_PARAMETER;
                }
                if (object.mClassName.equals("Msvm_MemorySettingData") && vm.mState != 3) {
                    return INVALID_STATE;
                }
                copy(settings, object);
            }
            return job(host, resource, out, null);
        } else if (method.equals("AddVirtualSystemResources")) {
            for (HostModel.Embedded settings : embedded(in, "ResourceSettingData")) {
                WmiObject object = host.object(settings.mClassName);
                if (object == null || !object.mNamespace.equals(HostModel.VIRT)) {
                    return INVALID_PARAMETER;
                }
                copy(settings, object);
                object.set("InstanceID", "Microsoft:" + vm.mId + "\\" + host.newId());
                if (object.mClassName.equals("Msvm_SyntheticEthernetPortSettingData")
                    && !"TRUE".equalsIgnoreCase(object.get("StaticMacAddress"))) {
                    object.set("Address", String.format("00155D%06X", host.next()));
                }
                host.store(object);
                HostModel.reference(out, "NewResources", object.ref(), resource.mDestination);
            }
            return job(host, resource, out, null);
        } else if (method.equals("RemoveVirtualSystemResources")) {
            if (vm.mState == 32768 || vm.mState == 32769) {
                return INVALID_STATE;
            }
            for (Object value : values(in, "ResourceSettingData")) {
                WmiObject object = value instanceof WmiObject.Ref ? find(host, (WmiObject.Ref) value) : null;
                if (object == null || !host.stored(object.uri()).remove(object)) {
                    return INVALID_PARAMETER;
                }
            }
            return job(host, resource, out, null);
        } else if (method.endsWith("KVPItems")) {
            String error = null;
            for (HostModel.Embedded item : embedded(in, "DataItems")) {
                String key = item.get("Name");
                boolean exists = vm.mHostItems.containsKey(key);
                if (method.equals("AddKVPItems") && exists) {
                    error = "The KVP item " + key + " already exists";
                } else if (!method.equals("AddKVPItems") && !exists) {
                    error = "The KVP item " + key + " does not exist";
                } else if (method.equals("RemoveKVPItems")) {
                    vm.mHostItems.remove(key);
                } else {
                    vm.mHostItems.put(key, item.get("Data"));
                    guestAgent(host, vm, key, item.get("Data"));
                }
            }
            return job(host, resource, out, error);
        }
        throw new HostModel.Fault("The method is not supported by the service (ActionNotSupported): " + method);
    }

    /**
     * What the desktop agent in a running guest does with the command item it is sent: clear or
     * report its IP address items, clear its sysprep items, or start sysprep (after which the
     * guest shuts down, guest.sysprep.seconds later).
     */
    private static void guestAgent(HostModel host, HostModel.Vm vm, String key, String command) {
        if (!key.equals("SunVDICommand") || vm.mState != 2) {
            return;
        }
        if (command.startsWith("Clear")) {
            String prefix = command.equals("ClearIP") ? "IPAddress" : "SunVDI";
            vm.mGuestItems.keySet().removeIf(k -> k.startsWith(prefix));
        } else if (command.equals("UpdateIP")) {
            String ip = guestAddress(host, vm);
            if (ip != null) {
                vm.mGuestItems.put("IPAddress", ip);
                rdp(vm, ip);
            }
        } else if (command.equals("RunSysprep")) {
            vm.mGuestItems.put("SunVDIStatus", "SunVDIStarted");
            vm.mShutdownAt = System.currentTimeMillis() + 1000L * Integer.parseInt(host.setting("guest.sysprep.seconds", "10"));
        }
    }

    /**
     * Stands in for the remote desktop service of a guest: a listener on the port of its address
     * while the machine runs, closed when it no longer does.
     */
    static void rdp(HostModel.Vm vm, String address) {
        try {
            if (vm.mState == 2 && address != null && vm.mRdp == null) {
                vm.mRdp = Inventory.listenRdp(address);
            } else if (vm.mState != 2 && vm.mRdp != null) {
                vm.mRdp.close();
                vm.mRdp = null;
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * The guest's address in the network of the first switch its adapters are connected to:
     * that switch's host adapter address with the host part 100 plus the VM's ordinal.
     */
    private static String guestAddress(HostModel host, HostModel.Vm vm) {
        for (WmiObject port : host.stored(HostModel.VIRT + "Msvm_SyntheticEthernetPortSettingData")) {
            String connection = port.get("Connection");
            if (!port.get("InstanceID").toUpperCase().contains(vm.mId) || connection == null) {
                continue;
            }
            for (WmiObject vswitch : host.stored(HostModel.VIRT + "Msvm_VirtualSwitch")) {
                if (!connection.contains(vswitch.get("Name"))) {
                    continue;
                }
                String device = null;
                for (WmiObject internal : host.stored(HostModel.VIRT + "Msvm_InternalEthernetPort")) {
                    if (vswitch.get("ElementName").equals(internal.get("ElementName"))) {
                        device = internal.get("DeviceID");
                    }
                }
                for (WmiObject adapter : host.stored(HostModel.CIMV2 + "Win32_NetworkAdapterConfiguration")) {
                    if (adapter.get("SettingID").equals(device)) {
                        long ip = address(adapter.get("IPAddress"));
                        long mask = address(adapter.get("IPSubnet"));
                        long guest = (ip & mask) | ((100 + vm.mOrdinal) & ~mask & 0xFFFFFFFFL);
                        return (guest >> 24) + "." + ((guest >> 16) & 255) + "." + ((guest >> 8) & 255) + "." + (guest & 255);
                    }
                }
            }
        }
        return null;
    }

    private static long address(String dotted) {
        long value = 0;
        for (String part : dotted.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /**
     * Records a finished job (Completed, or Exception with the error) and writes its reference.
     */
    private static int job(HostModel host, Resource resource, Element out, String error) {
        WmiObject job = host.object("Msvm_ConcreteJob").set("InstanceID", host.newId())
            .set("JobState", error == null ? "7" : "10").set("ErrorCode", error == null ? "0" : "32768")
            .set("ErrorDescription", error == null ? "" : error).set("PercentComplete", "100");
        host.store(job);
        HostModel.reference(out, "Job", job.ref(), resource.mDestination);
        return STARTED;
    }

    private static void copy(HostModel.Embedded from, WmiObject to) {
        for (Map.Entry<String, List<Object>> e : from.mProperties.entrySet()) {
            if (!e.getKey().equals("InstanceID")) {
                to.mProperties.put(e.getKey(), new ArrayList<Object>(e.getValue()));
            }
        }
    }

    private static WmiObject find(HostModel host, WmiObject.Ref ref) throws HostModel.Fault {
        if (ref == null) {
            return null;
        }
        for (WmiObject o : host.instances(ref.mUri)) {
            if (o.matches(ref.mSelectors)) {
                return o;
            }
        }
        return null;
    }

    private static List<Object> values(Map<String, List<Object>> in, String name) {
        List<Object> values = in.get(name);
        return values == null ? new ArrayList<Object>() : values;
    }

    private static String text(Map<String, List<Object>> in, String name) {
        List<Object> values = values(in, name);
        return values.isEmpty() || !(values.get(0) instanceof String) ? null : (String) values.get(0);
    }

    private static WmiObject.Ref ref(Map<String, List<Object>> in, String name) {
        List<Object> values = values(in, name);
        return values.isEmpty() || !(values.get(0) instanceof WmiObject.Ref) ? null : (WmiObject.Ref) values.get(0);
    }

    private static List<HostModel.Embedded> embedded(Map<String, List<Object>> in, String name) throws HostModel.Fault {
        List<HostModel.Embedded> list = new ArrayList<HostModel.Embedded>();
        for (Object value : values(in, name)) {
            if (!(value instanceof HostModel.Embedded)) {
                throw new HostModel.Fault("The parameter " + name + " is not an embedded instance (InvalidParameter)");
            }
            list.add((HostModel.Embedded) value);
        }
        if (list.isEmpty()) {
            throw new HostModel.Fault("The parameter " + name + " is missing (InvalidParameter)");
        }
        return list;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
