/*
 * Attaches Hyper-V virtual machines to host networks over a WS-Management connection, one
 * synthetic ethernet adapter per subnet named by the desktop's pool. Host adapter configurations
 * and virtual switches are enumerated and paired: a switch is kept only when an internal ethernet
 * port carrying the switch's name has a DeviceID that matches a plumbed host adapter's SettingID.
 * The switch list, the switch-port list and the VM management service are cached in fields and
 * reloaded on demand. assignNetwork finds a switch for each subnet, reloading the cache and then
 * running a CreateHVSwitchJob that calls back into createSwitch when none exists. It then creates
 * a port, adds the adapter to the VM through that port and applies the switch's access VLAN.
 * unassignNetwork deletes the desktop's ports, and checkMacAddresses copies host-assigned MAC
 * addresses of a running VM back to the desktop.
 */
package com.sun.vda.service.hyperv;

import com.sun.vda.service.api.NetworkAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.CreateHVSwitchJob;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.wsman.EnumerateQuery;
import com.sun.vda.service.hyperv.wsman.Invoke;
import com.sun.vda.service.hyperv.wsman.Query;
import com.sun.vda.service.hyperv.wsman.ResourceNotFoundException;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WmiReference;
import com.sun.ws.management.client.Resource;
import com.sun.ws.management.client.ResourceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * This class manages VM network devices by adding and removing virtual switch
 * ports.
 */
public class HVNetworkManager implements CreateHVSwitchJob.HVSwitchCreator {

    // virtual system management service
    private static final String VSMS = "Msvm_VirtualSystemManagementService";

    // virtual networking switch management services
    private static final String VSWMS = "Msvm_VirtualSwitchManagementService";

    /**
     * Class name used as SystemCreationClassName in the selectors of host-level services and of
     * external ethernet ports.
     */
    private static final String CS = "Msvm_ComputerSystem";

    // virtual switch
    private static final String VS = "Msvm_VirtualSwitch";

    // virtual switch port
    private static final String SP = "Msvm_SwitchPort";

    // virtual ethernet adapter setting data
    private static final String SEPSD = "Msvm_SyntheticEthernetPortSettingData";

    // physical network adapter
    private static final String EEP = "Msvm_ExternalEthernetPort";

    // VLAN endpoint setting data
    private static final String VESD = "Msvm_VLANEndpointSettingData";

    // MAC addresses a created switch learns
    private static final int NUM_LEARNABLE_ADDRESSES = 1024;

    // milliseconds before a switch job that was not taken is submitted again
    private static final long SWITCH_JOB_RETRY_INTERVAL = 2000;

    /**
     * Used by every query and invoke; its system name is also written into selectors and into the
     * object path built in assignSwitchPort.
     */
    private WSManConnection mConnection;
    /**
     * Switches that resolved to a plumbed host adapter. loadSwitches replaces the whole list, and
     * getSwitches reloads it whenever it is null or empty.
     */
    private Collection<VirtualSwitch> mSwitches;
    /**
     * Null until getSwitchPorts() first enumerates the host. After that, createSwitchPort adds
     * entries and unassignNetwork removes them, so the list tracks ports made or deleted through
     * this manager.
     */
    private Collection<SwitchPort> mSwitchPorts;

    /**
     * Resolved once by getVMService and reused for every AddVirtualSystemResources call.
     */
    private Resource mVMService;

    private Logger mLogger = Logger.getLogger(HVNetworkManager.class.getName());

    /**
     * No query runs here; switches, ports and services are loaded lazily on first use.
     */
    public HVNetworkManager(WSManConnection connection) {
        mConnection = connection;
    }

    /**
     * Obtains the first DNS server of the network adapter the desktop is connected to
     */
    public String getDNSServerForDesktop(HVDesktop desktop) throws ServiceException {
        // Walks the desktop's ports and takes the first one whose switch has an adapter.
        // getAdapters stores the raw DNSServerSearchOrder value as a one-element array, so index 0
        // is that whole string. Returns null when the desktop has no such port.
        Collection<SwitchPort> ports = getSwitchPorts(desktop);
        for (SwitchPort port : ports) {
            VirtualSwitch vs = port.getSwitch();
            if (vs != null) {
                HVNetworkAdapter adapter = vs.getAdapter();
                if (adapter != null) {
                    return adapter.getDNSSearchOrder()[0];
                }
            }
        }
        return null;
    }

    /**
     * Obtains the available network adapters from the hypervisor
     */
    public LinkedList<NetworkAdapter> getNetworkAdapters(boolean reload) throws ServiceException {
        // With reload false the cached switch list is used, and it is loaded only if empty.
        // Passing true forces a fresh enumeration of adapters and switches first.
        LinkedList<NetworkAdapter> adapters = new LinkedList<NetworkAdapter>();
        if (reload) {
            loadSwitches();
        }
        for (VirtualSwitch vswitch : getSwitches()) {
            HVNetworkAdapter adapter = vswitch.getAdapter();
            // loadSwitches already keeps only switches with plumbed adapters; this check also
            // guards switches whose adapter has since lost its IP.
            if (adapter != null && adapter.isPlumbed()) {
                adapters.add(adapter.getNetworkAdapter());
            }
        }
        return adapters;
    }

    /**
     * Assigns network adapters to the desktop that resides in the networks specified in the desktop's pool
     */
    public void assignNetwork(HVDesktop desktop) throws ServiceException {
        // The primary network is handled first, and a failure there propagates to the caller.
        // Failures on the other enabled networks are only logged, so the desktop may end up
        // attached to a subset of them.
        String primaryNetwork = desktop.getPool().getPrimaryNetwork();
        Collection<String> enabledNetworks = desktop.getPool().getEnabledNetworks();

        // With no networks configured, nothing is queried on the host.
        if (primaryNetwork == null
                && (enabledNetworks == null || enabledNetworks.isEmpty())) {
            return;
        }

        // Subnets the VM already has an adapter on, computed once before any device is added.
        // Rerunning assignNetwork therefore only adds the missing ones.
        Collection<String> assignedSubnets = getAssignedSubnets(desktop);

        if (primaryNetwork != null) {
            if (!assignedSubnets.contains(primaryNetwork)) {
                createNetworkDevice(desktop, primaryNetwork);
            }
        }

        if (enabledNetworks == null) {
            return;
        }

        for (String subnet : enabledNetworks) {
            if (assignedSubnets.contains(subnet)) {
                continue;
            }
            // The primary subnet was handled above, and reaching this loop means that step did not
            // throw.
            if (subnet.equals(primaryNetwork)) {
                continue;
            }
            // non-blocking error case
            try {
                createNetworkDevice(desktop, subnet);
            } catch (ServiceException e) {
                mLogger.finest("Error creating network adapter for: " + desktop + ": " + e.getMessage());
            }
        }
    }

    /**
     * Looks up a switch for the subnet in three stages of growing cost: the cached list, a fresh
     * reload of the host, and finally a switch-creation job. It then creates a port on the switch
     * and attaches the VM to it. Each stage runs only if the previous one found nothing.
     */
    private void createNetworkDevice(HVDesktop desktop, String subnet) throws ServiceException {

        // There should only be a single virtual switch for any given subnet
        VirtualSwitch vswitch = null;
        // See if we have a virtual switch for this subnet loaded
        for (VirtualSwitch vs : getSwitches()) {
            // No break in the loop, so if several cached switches report the same subnet, the last
            // one listed wins.
            HVNetworkAdapter adapter = vs.getAdapter();
            if (adapter != null && adapter.getSubnet().equals(subnet)) {
                vswitch = vs;
            }
        }
        // If we didn't find the virtual switch in the list let's see
        // if it has been added on the hypervisor out-of-band
        if (vswitch == null) {
            // The switch may have been created on the host outside this manager, and only a reload
            // would see it.
            loadSwitches();
            for (VirtualSwitch vs : getSwitches()) {
                HVNetworkAdapter adapter = vs.getAdapter();
                if (adapter != null && adapter.getSubnet().equals(subnet)) {
                    vswitch = vs;
                }
            }
        }
        // Still none: a job creates the switch for the subnet on this host
        if (vswitch == null) {
            // The job is handed this manager as its HVSwitchCreator. createSwitch ends with
            // loadSwitches, so a switch it created is in the cached list searched next.
            runCreateSwitchJob(desktop, subnet);
            for (VirtualSwitch vs : getSwitches()) {
                HVNetworkAdapter adapter = vs.getAdapter();
                if (adapter != null && adapter.getSubnet().equals(subnet)) {
                    vswitch = vs;
                }
            }
        }

        SwitchPort port = null;
        if (vswitch != null) {
            // If port creation fails, the host is reloaded to tell a vanished switch apart from
            // other errors. If the same switch ID is still listed, the original exception is
            // rethrown; otherwise the error reports that the switch is gone.
            try {
                port = createSwitchPort(vswitch, desktop);
            } catch (ServiceException e) {
                mLogger.finest("Error creating switch port on subnet: " + subnet + ". "
                        + "Checking for Virtual Switch.");
                // Forces a switch reload
                loadSwitches();
                // Check again to see if the switch was deleted
                for (VirtualSwitch vs : getSwitches()) {
                    // VirtualSwitch equality compares IDs only, so a freshly loaded object matches
                    // the one the port was attempted on.
                    if (vs.equals(vswitch)) {
                        throw e;
                    }
                }
                throw new ServiceException("Virtual Switch no longer available for subnet: " + subnet);
            }
            if (port != null) {
                // The VM adapter must be connected to the port before the VLAN is set, because
                // assignVLAN writes to the VLAN endpoint identified by this port's ID.
                assignSwitchPort(port, desktop, subnet);
                assignVLAN(port, desktop);
                return;
            }
            throw new ServiceException("Error creating SwitchPort on subnet: " + subnet);
        } else {
            throw new ServiceException("No Virtual Switch available for subnet: " + subnet);
        }
    }

    /**
     * Adds a synthetic ethernet adapter to the desktop
     *
     * @param port
     * @param desktop
     * @throws ServiceException
     */
    private void assignSwitchPort(SwitchPort port, HVDesktop desktop, String subnet) throws ServiceException {

        // Null when no MAC has been recorded for this subnet. In that case the host is asked for a
        // dynamic address, which checkMacAddresses later reads back.
        String mac = desktop.getMacAddress(subnet);

        try {
            // Adds a device to the VM through the virtual system management service, not the
            // network service used for ports.
            Invoke invoke = new Invoke(mConnection, getVMService(), "AddVirtualSystemResources");

            // REQUIRED - specify the virtual machine
            invoke.addMethodParam("TargetSystem", desktop);

            SettingData settingData = new SettingData(SEPSD);
            SettingData.Property prop = new SettingData.Property("Connection", "CIM_ResourceAllocationSettingData", "string");
            prop.setIsArray(true);

            // Builds a WMI object path that points at the port. With host HV1, switch ID S1 and
            // port ID S1_VM1, the value is
            // \\HV1\root\virtualization:Msvm_SwitchPort.CreationClassName="Msvm_SwitchPort",Name="S1_VM1",SystemCreationClassName="Msvm_VirtualSwitch",SystemName="S1".
            // The Java literal "\\\\" yields the two leading backslashes.
            prop.addValue("\\\\" + mConnection.getSystemName() + "\\"
                    + "root\\virtualization:" + SP
                    + ".CreationClassName=\"" + SP + "\","
                    + "Name=\"" + port.getID() + "\","
                    + "SystemCreationClassName=\"" + VS + "\","
                    + "SystemName=\"" + port.getSwitch().getID() + "\"");
            settingData.addProperty(prop);

            // A unique id
            String devicePath = UUID.randomUUID().toString();
            prop = new SettingData.Property("VirtualSystemIdentifiers", SEPSD, "string");
            prop.setIsArray(true);
            prop.addValue("{" + devicePath + "}");
            settingData.addProperty(prop);

            prop = new SettingData.Property("ResourceType", "CIM_ResourceAllocationSettingData", "uint16");
            prop.addValue(HVEnum.ResourceType.EthernetAdapter.label());
            settingData.addProperty(prop);

            prop = new SettingData.Property("ResourceSubType", "CIM_ResourceAllocationSettingData", "string");
            prop.addValue(HVEnum.ResourceSubType.EthernetSynthetic.label());
            settingData.addProperty(prop);

            // A known MAC is pinned with StaticMacAddress TRUE, which keeps the desktop's address
            // stable across re-assignment.
            if (mac == null) {
                // No known MAC address: request a dynamic one
                prop = new SettingData.Property("StaticMacAddress", SEPSD, "boolean");
                prop.addValue("FALSE");
                settingData.addProperty(prop);
            } else {
                prop = new SettingData.Property("Address", SEPSD, "string");
                prop.addValue(mac);
                settingData.addProperty(prop);
                prop = new SettingData.Property("StaticMacAddress", SEPSD, "boolean");
                prop.addValue("TRUE");
                settingData.addProperty(prop);
            }

            invoke.addMethodParam("ResourceSettingData", settingData);

            invoke.invokeAndWait();
        } catch (Exception e) {
            throw new ServiceException("Error assigning switch: " + e.getMessage());
        }
    }

    /**
     * Checks each of the desktop adapters for valid mac addresses
     */
    public void checkMacAddresses(HVDesktop desktop) throws ServiceException {

        // Only the pool's enabled networks are checked; each one without a recorded MAC is a
        // candidate.
        Collection<String> networks = desktop.getPool().getEnabledNetworks();

        if (networks == null || networks.isEmpty()) {
            return;
        }

        // Holds only the subnets still lacking a MAC. If every subnet already has one, the method
        // returns before any host query.
        Collection<String> validateNetworks = new ArrayList<String>(networks.size());

        for (String subnet : networks) {
            String mac = desktop.getMacAddress(subnet);
            if (mac == null) {
                validateNetworks.add(subnet);
            }
        }
        if (validateNetworks.isEmpty()) {
            return;
        }

        Collection<VirtualSwitch> switches = getSwitches();

        if (switches == null || switches.isEmpty()) {
            return;
        }

        // Only makes sense to check on a running VM
        if (desktop.isRunning() == false) {
            return;
        }

        // The VM's external ID is matched as a substring of each device's InstanceID to pick out
        // this VM's adapters.
        final String vmid = desktop.getExternalId();

        String K_INSTANCE_ID = "InstanceID";
        String K_CONNECTION = "Connection";
        String K_ADDRESS = "Address";

        // Get a list of currently existing network devices
        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                SEPSD);
        query.execute();
        Iterator<Map<String, String>> result = query.getResult();
        while (result.hasNext()) {
            Map<String, String> properties = result.next();
            String instanceId = properties.get(K_INSTANCE_ID);
            // Filter virtual machine network devices
            if (!instanceId.contains(vmid)) {
                continue;
            }

            String connection = properties.get(K_CONNECTION);
            String address = properties.get(K_ADDRESS);

            for (VirtualSwitch vswitch : switches) {
                // A device counts when its Connection path contains the switch ID and its Address
                // is neither null nor the twelve-zero string. For example, if enabled networks A
                // and B have only A recorded, a device on B's switch with a real address leads to
                // setMacAddress(B, address).
                if (connection.contains(vswitch.getID())
                        && address != null
                        && !address.equals("000000000000")) {
                    String subnet = vswitch.getAdapter().getSubnet();
                    for (String str : validateNetworks) {
                        if (subnet.equals(str)) {
                            desktop.setMacAddress(str, address);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the switch's access VLAN onto the new port's VLAN endpoint only when it differs from
     * the switch default. Both values are 0 unless resolveVLAN read them, so with default 1 and
     * access 20 the endpoint's AccessVLAN becomes "20", while equal values leave the port
     * untouched.
     */
    private void assignVLAN(SwitchPort port, HVDesktop desktop) throws ServiceException {
        VirtualSwitch vswitch = port.getSwitch();
        int ovrideVLAN = vswitch.getAccessVLAN();

        if (vswitch.getDefaultVLAN() != ovrideVLAN) {
            try {
                Query query = new Query(
                        mConnection,
                        "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                        VESD);
                // The endpoint InstanceID joins the switch ID and the port ID with one backslash
                // (the Java literal "\\").
                query.addSelector("InstanceID", "Microsoft:NetworkVSP:"
                        + vswitch.getID() + "\\"
                        + port.getID());
                // Read-modify-write: the current endpoint state is fetched, only AccessVLAN is
                // changed, and the whole state is put back.
                Resource rsrc = query.getResource();
                ResourceState state = rsrc.get();
                state.setWrappedFieldValue(new QName("http://schemas.microsoft.com/wbem/"
                        + "wsman/1/wmi/root/virtualization/" + VESD, "AccessVLAN", ""),
                        String.valueOf(ovrideVLAN));
                rsrc.put(state);
            } catch (Exception e) {
                mLogger.finest("Error setting VLAN id of " + desktop + " to "
                        + ovrideVLAN + ": " + e.getMessage());
                throw new ServiceException("Error setting VLAN id of desktop network adapter");
            }
        }
    }

    /**
     * Creates a virtual switch connection.
     * A Switch Port is comprised of a creation class, the destination
     * (in this case a virtual switch) and a name
     *
     * @param vSwitch A Virtual Switch abstraction
     * @param desktop The individual desktop
     * @throws ServiceException
     */
    private SwitchPort createSwitchPort(VirtualSwitch vSwitch, HVDesktop desktop)
    throws ServiceException {
        // The port name joins the switch ID and the VM's external ID, for example "S1_VM1".
        // getSwitchPorts(desktop) finds ports by that name appearing in a device's Connection
        // path.
        String id = vSwitch.getID() + "_" + desktop.getExternalId();
        return createSwitchPort(vSwitch, id, id);
    }

    private SwitchPort createSwitchPort(VirtualSwitch vSwitch, String systemName,
            String friendlyName) throws ServiceException {
        Invoke invoke = null;
        try {
            // The network management service is looked up again on each call; only the VM service
            // is cached.
            invoke = new Invoke(mConnection, getNetworkProvider(), "CreateSwitchPort");
            invoke.addMethodParam("VirtualSwitch", vSwitch);
            invoke.addMethodParam("Name", systemName);
            invoke.addMethodParam("FriendlyName", friendlyName);
            invoke.addMethodParam("ScopeOfResidence", "");

            Invoke.ReturnCode rc = invoke.invokeAndWait();

            // Only Completed counts as success. Any other return code is thrown here, caught below
            // and wrapped again with the port name.
            if (rc != Invoke.ReturnCode.Completed) {
                throw new ServiceException("Job not completed: " + rc);
            }

            SwitchPort sp = new SwitchPort(vSwitch, systemName);

            // Updates the cache only if it has already been built. Otherwise the first
            // getSwitchPorts() call will enumerate this port from the host.
            if (mSwitchPorts != null) {
                mSwitchPorts.add(sp);
            }

            return sp;
        } catch (Exception e) {
            throw new ServiceException("Error creating SwitchPort with id [" + systemName
                    + "]: " + e.getMessage());
        }
    }

    /**
     * Removes all subnet adapters from the virtual machine
     *
     * @param desktop
     * @throws ServiceException
     */
    public void unassignNetwork(HVDesktop desktop) throws ServiceException {

        // Deletes each of the desktop's ports in turn. The first failure stops the loop, so ports
        // already deleted stay deleted and the remaining ones are left in place; the cause is kept
        // on the thrown exception.
        Collection<SwitchPort> ports = getSwitchPorts(desktop);

        if (ports.isEmpty()) {
            return;
        }

        for (SwitchPort port : ports) {
            try {
                Invoke invoke = new Invoke(mConnection, getNetworkProvider(), "DeleteSwitchPort");
                invoke.addMethodParam("SwitchPort", port);

                Invoke.ReturnCode rc = invoke.invokeAndWait();

                if (rc != Invoke.ReturnCode.Completed) {
                    throw new ServiceException("Job not completed: " + rc);
                }
                // Keeps the cache consistent with the host after a confirmed deletion.
                if (mSwitchPorts != null) {
                    mSwitchPorts.remove(port);
                }
            } catch (Exception e) {
                throw new ServiceException("Error deleting switch port for desktop "
                        + desktop.toString() + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * This WSMan instrumentation is used to return the object that is used
     * to actually perform network modification operations, not just query for
     * network information.
     */
    private Resource getNetworkProvider() throws ServiceException {
        // The four selectors form the full key of the host's virtual switch management service
        // instance, which performs port and switch changes.
        Query query = new Query(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                VSWMS);

        query.addSelector("SystemCreationClassName", CS);
        query.addSelector("CreationClassName", VSWMS);
        query.addSelector("Name", "nvspwmi");
        query.addSelector("SystemName", mConnection.getSystemName());

        return query.getResource();
    }

    private Resource getVMService() throws ServiceException {
        // Resolved on first use with the same four-part key as the network service, but naming the
        // VM management service.
        if (mVMService == null) {
            Query query = new Query(
                    mConnection,
                    "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                    VSMS);

            query.addSelector("SystemCreationClassName", CS);
            query.addSelector("CreationClassName", VSMS);
            query.addSelector("Name", "vmms");
            query.addSelector("SystemName", mConnection.getSystemName());

            mVMService = query.getResource();
        }
        return mVMService;
    }

    /**
     * Enumerates every Msvm_SwitchPort on the host once and caches the result. Ports are tied to
     * the cached VirtualSwitch objects, so switches are loaded first.
     */
    private Collection<SwitchPort> getSwitchPorts() throws ServiceException {

        if (mSwitchPorts != null) {
            return mSwitchPorts;
        }

        Collection<VirtualSwitch> switches = getSwitches();

        // The field is assigned before the query runs. If enumeration throws partway, the partial
        // list remains the cache for later calls.
        mSwitchPorts = new ArrayList<SwitchPort>();

        String K_NAME = "Name";
        String K_SYSTEM_NAME = "SystemName";

        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                SP);

        query.addField(K_NAME);
        query.addField(K_SYSTEM_NAME);
        query.execute();
        Iterator<Map<String, String>> result = query.getResult();
        while (result.hasNext()) {
            Map<String, String> props = result.next();
            String name = props.get(K_NAME);

            String switchId = props.get(K_SYSTEM_NAME);

            // A port whose SystemName matches no cached switch is dropped. This includes ports on
            // switches without a plumbed adapter.
            for (VirtualSwitch vswitch : switches) {
                if (!switchId.equals(vswitch.getID())) {
                    continue;
                }
                mSwitchPorts.add(new SwitchPort(vswitch, name));
                break;
            }
        }
        return mSwitchPorts;
    }

    /**
     * Returns the cached ports that are referenced by this VM's synthetic adapters. The host's
     * full adapter list is re-enumerated on every call and filtered by VM ID.
     */
    private Collection<SwitchPort> getSwitchPorts(HVDesktop desktop)
    throws ServiceException {
        Collection<SwitchPort> availablePorts = getSwitchPorts();

        Collection<SwitchPort> ports = new ArrayList<SwitchPort>();

        final String vmid = desktop.getExternalId();

        String K_INSTANCE_ID = "InstanceID";
        String K_CONNECTION = "Connection";

        // Get a list of currently existing network devices
        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                SEPSD);

        query.execute();
        Iterator<Map<String, String>> result = query.getResult();
        while (result.hasNext()) {
            Map<String, String> properties = result.next();
            String instanceId = properties.get(K_INSTANCE_ID);
            // Filter virtual machine network devices
            if (!instanceId.contains(vmid)) {
                continue;
            }

            // Map the network device connection to a switch port id and look up the
            // port in the list of switch ports.
            String connection = properties.get(K_CONNECTION);

            // No break: every cached port whose ID occurs in the Connection path is added.
            for (SwitchPort port : availablePorts) {
                if (connection.contains(port.getID())) {
                    ports.add(port);
                }
            }
        }
        return ports;
    }

    /**
     * Lists the subnet of each switch that one of the VM's adapters connects to. The result is
     * empty when no switches are known, and it contains a subnet twice if two adapters share a
     * switch.
     */
    private Collection<String> getAssignedSubnets(HVDesktop desktop) throws ServiceException {

        Collection<String> subnets = new ArrayList<String>();
        Collection<VirtualSwitch> switches = getSwitches();

        if (switches == null || switches.isEmpty()) {
            return subnets;
        }

        final String vmid = desktop.getExternalId();

        String K_INSTANCE_ID = "InstanceID";
        String K_CONNECTION = "Connection";

        // Get a list of currently existing network devices
        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                SEPSD);

        query.execute();
        Iterator<Map<String, String>> result = query.getResult();
        while (result.hasNext()) {
            Map<String, String> properties = result.next();
            String instanceId = properties.get(K_INSTANCE_ID);
            // Filter virtual machine network devices
            if (!instanceId.contains(vmid)) {
                continue;
            }

            // Map the network device connection to a switch id and look up the
            // switch in the list of switches.
            String connection = properties.get(K_CONNECTION);

            for (VirtualSwitch vswitch : switches) {
                if (connection.contains(vswitch.getID())) {
                    subnets.add(vswitch.getAdapter().getSubnet());
                }
            }
        }
        return subnets;
    }

    /**
     * Iterates the network adapter configurations of the hypervisor host and
     * returns the plumbed ones using the adapter device id as the key.
     * @return A map of network adapters
     */
    private Map<String, HVNetworkAdapter> getAdapters()
    throws ServiceException {
        // Only plumbed adapters are returned, keyed by SettingID. resolveAdapter looks them up
        // with an internal port's DeviceID, so the two values must be equal for a switch to pair.
        Map<String, HVNetworkAdapter> adapters =
                new HashMap<String, HVNetworkAdapter>();

        String K_IP_ADDRESS = "IPAddress";
        String K_DNS = "DNSServerSearchOrder";
        String K_SETTING_ID = "SettingID";
        String K_DESCRIPTION = "Description";
        String K_IP_SUBNET = "IPSubnet";

        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/",
                "Win32_NetworkAdapterConfiguration");

        query.addField(K_IP_ADDRESS);
        query.addField(K_DNS);
        query.addField(K_SETTING_ID);
        query.addField(K_DESCRIPTION);
        query.addField(K_IP_SUBNET);

        query.execute();

        Iterator<Map<String, String>> results = query.getResult();

        while (results.hasNext()) {
            Map<String, String> props = results.next();
            HVNetworkAdapter adapter = new HVNetworkAdapter(
                    props.get(K_SETTING_ID),
                    props.get(K_IP_ADDRESS),
                    props.get(K_IP_SUBNET),
                    props.get(K_DESCRIPTION));
            // The DNS field is stored as a single-element array holding the raw value, which
            // getDNSServerForDesktop reads as element 0.
            adapter.setDNSSearchOrder(new String[]{props.get(K_DNS)});

            if (adapter.isPlumbed()) {
                adapters.put(adapter.getDeviceID(), adapter);
            }
        }

        return adapters;
    }

    /**
     * Synchronized on the manager. An empty list is treated like a missing one, so on a host with
     * no usable switches every call enumerates again.
     */
    private synchronized Collection<VirtualSwitch> getSwitches()
    throws ServiceException {
        if (mSwitches == null || (mSwitches.isEmpty())) {
            loadSwitches();
        }
        return mSwitches;
    }

    /**
     * Rebuilds the switch cache from the host: adapters first, then every switch, each paired with
     * an adapter and its VLAN settings. With N switches this issues two enumerations plus two more
     * queries per switch.
     */
    private void loadSwitches() throws ServiceException {
        Map<String, HVNetworkAdapter> physicalAdapters = getAdapters();

        // The old list is replaced before the query, so callers never mix switches from two loads.
        mSwitches = new ArrayList<VirtualSwitch>();

        String K_NAME = "Name";
        String K_ELEMENT_NAME = "ElementName";

        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                VS);

        query.addField(K_NAME);
        query.addField(K_ELEMENT_NAME);

        try {
            query.execute();
            Iterator<Map<String, String>> result = query.getResult();
            while (result.hasNext()) {
                Map<String, String> properties = result.next();

                String id = properties.get(K_NAME);
                String name = properties.get(K_ELEMENT_NAME);

                VirtualSwitch vswitch = new VirtualSwitch(id, name);
                HVNetworkAdapter adapter =
                        resolveAdapter(vswitch, physicalAdapters);
                // Switches without a matching plumbed adapter are left out and are not offered for
                // any subnet.
                if (adapter != null) {
                    vswitch.setAdapter(adapter);
                    resolveVLAN(vswitch);
                    mSwitches.add(vswitch);
                    mLogger.finest("Got Virtual Switch: " + vswitch);
                }
            }
        } catch (ResourceNotFoundException e) {
            mLogger.finest("No Msvm_VirtualSwitch resources found on: "
                    + mConnection.getSystemName());
        }
    }

    /**
     * Finds the host internal ethernet port whose ElementName equals the switch name. Its DeviceID
     * is used as the key into the adapters map, and the first match with a plumbed adapter is
     * returned; null means the switch is unusable here.
     */
    private HVNetworkAdapter resolveAdapter(
            VirtualSwitch vswitch,
            Map<String, HVNetworkAdapter> physicalAdapters) throws ServiceException {

        String K_DEVICE_ID = "DeviceID";
        String K_ELEMENT_NAME = "ElementName";

        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                "Msvm_InternalEthernetPort");

        query.addField(K_DEVICE_ID);
        query.addField(K_ELEMENT_NAME);

        query.execute();

        Iterator<Map<String, String>> result = query.getResult();

        while (result.hasNext()) {
            Map<String, String> properties = result.next();
            String deviceId = properties.get(K_DEVICE_ID);
            String elementName = properties.get(K_ELEMENT_NAME);

            // createSwitch names the internal port after the switch, which is the subnet string,
            // so switches created by this manager satisfy this test.
            if (elementName.equals(vswitch.getName())) {
                HVNetworkAdapter adapter = physicalAdapters.get(deviceId);
                if (adapter != null) {
                    return adapter;
                }
            }
        }

        return null;
    }

    /**
     * Obtains the access and default VLAN configuration for the specified virtual switch
     *
     * @param vswitch The Virtual Switch object
     */
    private void resolveVLAN(final VirtualSwitch vswitch) {
        // Selects the VLAN endpoint of the switch's internal port by name; for a switch named Lab
        // the filter is ElementName='Lab_InternalPort'.
        String wq = String.format("Select AccessVLAN,DefaultVLAN From "
                + "Msvm_VLANEndpointSettingData Where "
                + "ElementName='%s_InternalPort'", vswitch.getName());

        EnumerateQuery query = new EnumerateQuery(
                mConnection,
                "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/",
                "*",
                "http://schemas.microsoft.com/wbem/wsman/1/WQL",
                wq);

        // The processor receives each returned node and copies the two VLAN fields into the switch
        // as they appear.
        query.setOptimized(true);
        query.setResultProcessor(new Query.ResultProcessor() {

            public void process(Node node) throws ServiceException {
                // TODO: Use constant
                if ("AccessVLAN".equals(node.getLocalName())) {
                    // Non-numeric text is ignored, leaving the VLAN at its default of 0.
                    try {
                        int vlan = Integer.valueOf(node.getTextContent());
                        vswitch.setAccessVLAN(vlan);
                    } catch (NumberFormatException e) {
                    }
                }

                // TODO: Use constant
                if ("DefaultVLAN".equals(node.getLocalName())) {
                    try {
                        int vlan = Integer.valueOf(node.getTextContent());
                        vswitch.setDefaultVLAN(vlan);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        });

        // Failures are only logged. The VLANs then stay 0 and equal, so assignVLAN skips the port.
        try {
            query.execute();
        } catch (Exception e) {
            mLogger.finest("Error querying VLAN information for Virtual Switch: "
                    + e.getMessage());
        }
    }

    public String getConnectionURI() {
        return mConnection.getURI();
    }

    /**
     * Runs a CreateHVSwitchJob for the subnet and waits for it to end. While another job holds
     * the lock of this host's connection the job is not taken, and is submitted again.
     */
    private void runCreateSwitchJob(HVDesktop desktop, String subnet) throws ServiceException {
        // Submits the job and blocks until it ends. submitJob returns false while the job is not
        // taken, so the same job is retried every 2000 ms; two refusals delay the start by about 4
        // seconds. An interrupt while sleeping ends the wait with a ServiceException.
        JobMgr jobMgr = JobMgr.getInstance();
        CreateHVSwitchJob job = new CreateHVSwitchJob(this, desktop, subnet);
        while (!jobMgr.submitJob(job)) {
            try {
                Thread.sleep(SWITCH_JOB_RETRY_INTERVAL);
            } catch (InterruptedException e) {
                throw new ServiceException("Interrupted", e);
            }
        }
        jobMgr.waitForCompletion(job);
    }

    /**
     * Creates an external virtual switch for the subnet on the host adapter that is in it: the
     * switch (named after the subnet) with an external and an internal port, then the adapter is
     * bound to the external port and the host gets an internal ethernet port named like the
     * switch, which keeps the adapter's address (see resolveAdapter).
     */
    public void createSwitch(String subnet) throws ServiceException {
        // Adapters are read fresh from the host. With no break, the last adapter reporting the
        // subnet in the map's iteration order is chosen.
        HVNetworkAdapter adapter = null;
        for (HVNetworkAdapter a : getAdapters().values()) {
            if (a.getSubnet().equals(subnet)) {
                adapter = a;
            }
        }
        if (adapter == null) {
            throw new ServiceException("No network adapter available for subnet: " + subnet);
        }

        // The switch ID is a new upper-case UUID and its name is the subnet string. Later lookups
        // by subnet and by internal port name rely on that name.
        VirtualSwitch vswitch = new VirtualSwitch(UUID.randomUUID().toString().toUpperCase(), subnet);
        Invoke invoke = new Invoke(mConnection, getNetworkProvider(), "CreateSwitch");
        invoke.addMethodParam("Name", vswitch.getID());
        invoke.addMethodParam("FriendlyName", vswitch.getName());
        invoke.addMethodParam("NumLearnableAddresses", String.valueOf(NUM_LEARNABLE_ADDRESSES));
        invoke.addMethodParam("ScopeOfResidence", "");
        invoke.invokeAndWait();

        // The external and internal ports go through createSwitchPort, so they are added to the
        // port cache if it has been built.
        SwitchPort external = createSwitchPort(vswitch, vswitch.getID() + "_External", vswitch.getName() + "_External");
        SwitchPort internal = createSwitchPort(vswitch, vswitch.getID() + "_Internal", vswitch.getName() + "_Internal");

        invoke = new Invoke(mConnection, getNetworkProvider(), "SetupSwitch");
        invoke.addMethodParam("ExternalEthernetPort", adapter);
        invoke.addMethodParam("ExternalSwitchPort", external);
        invoke.addMethodParam("InternalSwitchPort", internal);
        // The internal ethernet port gets a random name, but its friendly name is the switch name,
        // which is what resolveAdapter matches against ElementName.
        invoke.addMethodParam("InternalEthernetPortName", UUID.randomUUID().toString().toUpperCase());
        invoke.addMethodParam("InternalEthernetPortFriendlyName", vswitch.getName());
        try {
            invoke.invokeAndWait();
        } catch (ServiceException e) {
            mLogger.finest("Error setting up Virtual Switch " + vswitch + ": " + invoke.getErrorDescription());
            throw e;
        }

        mLogger.fine("Created Virtual Switch " + vswitch.getName() + " on " + mConnection.getSystemName());
        // Reloads so the new switch, paired with its adapter and VLANs, is visible to
        // createNetworkDevice.
        loadSwitches();
    }

    /**
     * Connection end point
     */
    private class SwitchPort implements WmiReference {

        /**
         * Owning switch; its ID becomes the SystemName selector and the second part of the VLAN
         * endpoint ID.
         */
        private VirtualSwitch mSwitch;
        /**
         * The port's Name on the host, for example "S1_VM1" or "S1_External".
         */
        private String mID;

        /**
         * @param vswitch The virtual switch
         * @param id A unique identifier for this connection
         */
        public SwitchPort(VirtualSwitch vswitch, String id) {
            mSwitch = vswitch;
            mID = id;
        }

        @Override
        public String getResourceURI() {
            return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/" + SP;
        }

        /**
         * These four keys identify the port when it is passed as a method parameter, as in
         * DeleteSwitchPort.
         */
        @Override
        public Map<String, String> getSelectors() {
            Map<String, String> selectors = new HashMap<String, String>();

            selectors.put("SystemCreationClassName", VS);
            selectors.put("SystemName", getSwitch().getID());
            selectors.put("CreationClassName", SP);
            selectors.put("Name", getID());

            return selectors;
        }

        public String getID() {
            return mID;
        }

        public VirtualSwitch getSwitch() {
            return mSwitch;
        }
    }

    /**
     * Represents the physical adapter on the hypervisor
     */
    private class HVNetworkAdapter implements WmiReference {

        /**
         * Holds IP, subnet and description. Subnet equality is how switches are chosen for a pool
         * network.
         */
        private NetworkAdapter mNetworkAdapter;
        private String mDeviceID;
        private String[] mDNSSearchOrder;

        /**
         * The device ID is the map key in getAdapters and a selector value, so null and empty
         * values are rejected up front.
         */
        public HVNetworkAdapter(String deviceID, String ip, String subnet, String description) {
            if (deviceID == null) {
                throw new NullPointerException();
            }
            if (deviceID.equals("")) {
                throw new IllegalArgumentException("DeviceID cannot be empty");
            }
            mDeviceID = deviceID;
            mNetworkAdapter = new NetworkAdapter(ip, subnet, description);
        }

        public String getDeviceID() {
            return mDeviceID;
        }

        public NetworkAdapter getNetworkAdapter() {
            return mNetworkAdapter;
        }

        public String getIp() {
            return getNetworkAdapter().getIp();
        }

        /**
         * A plumbed network interface is configured with a valid IP address
         * @return <code>true</code> if the interface has a valid IP address
         */
        public boolean isPlumbed() {
            // An adapter without an IP address, null or empty, is not offered as a network and is
            // excluded in getAdapters.
            return getIp() != null && !getIp().equals("");
        }

        public String getSubnet() {
            return getNetworkAdapter().getSubnet();
        }

        /**
         * Returns a copy, so callers cannot alter the stored order; setDNSSearchOrder copies on
         * the way in as well.
         */
        public String[] getDNSSearchOrder() {
            String[] order = new String[mDNSSearchOrder.length];
            System.arraycopy(mDNSSearchOrder, 0, order, 0, mDNSSearchOrder.length);
            return order;
        }

        public void setDNSSearchOrder(String[] dns) {
            mDNSSearchOrder = new String[dns.length];
            System.arraycopy(dns, 0, mDNSSearchOrder, 0, dns.length);
        }

        @Override
        public String getResourceURI() {
            // Lets the adapter be passed as the ExternalEthernetPort parameter of SetupSwitch,
            // keyed by DeviceID on this host.
            return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/" + EEP;
        }

        @Override
        public Map<String, String> getSelectors() {
            Map<String, String> selectors = new HashMap<String, String>();

            selectors.put("SystemCreationClassName", CS);
            selectors.put("SystemName", mConnection.getSystemName());
            selectors.put("CreationClassName", EEP);
            selectors.put("DeviceID", getDeviceID());

            return selectors;
        }

        @Override
        public String toString() {
            String delimitter = "::";
            StringBuilder str = new StringBuilder();

            str.append(getDeviceID());
            str.append(delimitter);
            str.append(getNetworkAdapter().getIp());
            str.append(delimitter);
            str.append(Arrays.toString(getDNSSearchOrder()));

            return str.toString();
        }
    }

    private class VirtualSwitch implements WmiReference {

        /**
         * The name equals the subnet for switches made by createSwitch and is matched against
         * internal port and VLAN endpoint names.
         */
        private String mName; // user friendly
        private String mID; // a guid
        /**
         * Both VLAN values stay 0 unless resolveVLAN reads numbers, and assignVLAN acts only when
         * they differ.
         */
        private int mAccessVLAN = 0;
        private int mDefaultVLAN = 0;
        private HVNetworkAdapter mAdapter;

        /**
         * Null or empty IDs and names are rejected, since both feed selectors and name-based
         * lookups.
         */
        public VirtualSwitch(String id, String name) {
            if (id == null || name == null) {
                throw new NullPointerException();
            }
            if (id.equals("") || name.equals("")) {
                throw new IllegalArgumentException("ID or Name cannot be empty");
            }

            mID = id;
            mName = name;
        }

        @Override
        public String getResourceURI() {
            return "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/virtualization/" + VS;
        }

        /**
         * Two keys are enough to reference a switch as a method argument, as in CreateSwitchPort.
         */
        @Override
        public Map<String, String> getSelectors() {
            Map<String, String> selectors = new HashMap<String, String>();
            selectors.put("CreationClassName", VS);
            selectors.put("Name", mID);
            return selectors;
        }

        public String getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }

        public void setAdapter(HVNetworkAdapter adapter) {
            mAdapter = adapter;
        }

        public HVNetworkAdapter getAdapter() {
            return mAdapter;
        }

        public void setDefaultVLAN(int vlan) {
            mDefaultVLAN = vlan;
        }

        public int getDefaultVLAN() {
            return mDefaultVLAN;
        }

        public void setAccessVLAN(int vlan) {
            mAccessVLAN = vlan;
        }

        public int getAccessVLAN() {
            return mAccessVLAN;
        }

        /**
         * Hash and equality use the ID only, matching equals. Adapter and VLAN values are ignored,
         * so objects from different loads of the same switch compare equal.
         */
        @Override
        public int hashCode() {
            return getID().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof VirtualSwitch) {
                VirtualSwitch switchObj = (VirtualSwitch) obj;
                return getID().equals(switchObj.getID());
            }
            return false;
        }

        /**
         * Produces "name::id::deviceId", or NO_ADAPTER in place of the device ID when no adapter
         * is set.
         */
        @Override
        public String toString() {
            String separator = "::";
            StringBuilder str = new StringBuilder();
            str.append(getName());
            str.append(separator);
            str.append(getID());
            str.append(separator);
            if (mAdapter != null) {
                str.append(mAdapter.getDeviceID());
            } else {
                str.append("NO_ADAPTER");
            }
            return str.toString();
        }
    }
}
