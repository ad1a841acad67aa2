/*
 * String keys and values for describing VMware desktop providers and the objects they report:
 * virtual machines, hosts, datastores, compute resources and resource pools. Most constants are
 * property keys, and some are followed by the values their key can hold, such as guest and
 * connection states. Each is a compile-time constant copied into every class that uses it, so
 * changing a value needs those classes recompiled and breaks matches against data stored with the
 * old string.
 */
package com.sun.vda.service.api;

/**
 * Interface that defines constants used to display and manage 
 * the VMware desktop provider objects.
 */
public interface VCConstants {

    //
    // Object types
    //
    public static final String VC_DESKTOP_PROVIDER = "VCDesktopProvider";

    //
    // Property names
    //
    public static final String VC_ID = "id";
    /**
     * VC_UNIQUE_ID's value is "externalId", so the key seen in maps and stored data is that
     * string, not the constant name.
     */
    public static final String VC_UNIQUE_ID = "externalId";
    public static final String VC_NAME = "name";
    public static final String VC_TYPE = "type";
    public static final String VC_DESCRIPTION = "description";

    /**
     * The status key has two values, and each one starts with the key's own string
     * "vcProviderStatus".
     */
    public static final String VC_PROVIDER_STATUS = "vcProviderStatus";
    public static final String VC_PROVIDER_STATUS_OK = "vcProviderStatusOk";
    public static final String VC_PROVIDER_STATUS_UNRESPONSIVE =
                               "vcProviderStatusUnresponsive";

    /**
     * These connection keys are plain unprefixed words; VC_SERVER holds "ipOrDns" and VC_USERNAME
     * holds "userName".
     */
    public static final String VC_SERVER = "ipOrDns";
    public static final String VC_PORT = "port";
    public static final String VC_CERTIFICATE = "certificate";
    public static final String VC_USERNAME = "userName";
    public static final String VC_PASSWORD = "password";

    /**
     * VM property keys. VC_VM_GUEST_STATE is followed by six guest state values, and
     * VC_VM_CONNECTION_STATE further down by five connection values.
     */
    public static final String VC_VM_NAME = "vmName";
    public static final String VC_VM_IS_TEMPLATE = "vmIsTemplate";
    public static final String VC_TEMPLATE_PATH = "vmTemplatePath";
    public static final String VC_VM_IS_MANAGED = "vmIsManaged";
    public static final String VC_VM_GUEST_STATE = "vmGuestState";
    public static final String VC_GUEST_STATE_NOT_RUNNING = "notRunning";
    public static final String VC_GUEST_STATE_RESETTING = "resetting";
    public static final String VC_GUEST_STATE_RUNNING = "running";
    public static final String VC_GUEST_STATE_SHUTTING_DOWN = "shuttingDown";
    public static final String VC_GUEST_STATE_STANDBY = "standby";
    public static final String VC_GUEST_STATE_UNKNOWN = "unknown";
    public static final String VC_VM_MEMORY_SIZE = "vmMemorySizeBytes";
    public static final String VC_VM_VIDEO_MEMORY_SIZE = "vmVideoMemorySizeBytes";
    public static final String VC_VM_NETWORK_ADAPTERS = "vmNetworkAdapters";
    public static final String VC_VM_IDE_CONTROLLERS = "vmIdeControllers";
    public static final String VC_VM_SOUND_CARD = "vmSoundCard";
    public static final String VC_VM_SCSI_CONTROLLER = "vmSCSIController";
    public static final String VC_VM_DATASTORES = "vmDatastores";
    public static final String VC_VM_DISKS = "vmDisks";
    public static final String VC_VM_HOST = "vmHost";
    public static final String VC_VM_RESOURCE_POOL = "vmResourcePool";
    public static final String VC_VM_GUEST_DNSNAME = "guestDnsName";
    public static final String VC_VM_CONNECTION_STATE = "vmConnectionState";
    public static final String VC_VM_CONNECTED = "connected";
    public static final String VC_VM_DISCONNECTED = "disconnected";
    public static final String VC_VM_ORPHANED = "orphaned";
    public static final String VC_VM_INACCESSIBLE = "inaccessible";
    public static final String VC_VM_INVALID = "invalid";

    /**
     * Host description keys, all prefixed "host".
     */
    public static final String VC_HOST_MANUFACTURER = "hostManufacturer";
    public static final String VC_HOST_MODEL = "hostModel";
    public static final String VC_HOST_PROCESSOR = "hostProcessor";
    public static final String VC_HOST_PROCESSOR_CORES = "hostProcessorCores";
    public static final String VC_HOST_PROCESSOR_SPEED = "hostProcessorSpeed";
    public static final String VC_HOST_MEMORY_SIZE = "hostMemorySize";
    public static final String VC_HOST_PRODUCT_NAME = "hostProductName";
    public static final String VC_HOST_PRODUCT_FULL_NAME =
                               "hostProductFullName";

    /**
     * Datastore keys, all prefixed "datastore".
     */
    public static final String VC_DATASTORE_SIZE = "datastoreSize";
    public static final String VC_DATASTORE_FREE_SPACE = 
                               "datastoreFreeSpace";
    public static final String VC_DATASTORE_READ_ONLY =
                               "datastoreReadOnly";
    public static final String VC_DATASTORE_NUM_VMS = "datastoreNumVms";

    /**
     * Unlike the keys above, these values are dotted paths such as "summary.effectiveCpu".
     */
    public static final String VC_COMPUTE_RESOURCE_CPU_MHZ =
                               "summary.effectiveCpu";
    public static final String VC_COMPUTE_RESOURCE_MEMORY_SIZE =
                               "summary.effectiveMemory";
    public static final String VC_COMPUTE_RESOURCE_CPU_USAGE = 
                               "runtime.cpu.overallUsage";
    public static final String VC_COMPUTE_RESOURCE_MEMORY_USAGE =
                               "runtime.memory.overallUsage";
    /**
     * VC_RESOURCE_POOL_MEMORY_USAGE and VC_COMPUTE_RESOURCE_MEMORY_USAGE share
     * "runtime.memory.overallUsage", and the two CPU usage constants share
     * "runtime.cpu.overallUsage". In one map, either constant of a pair reads and writes the same
     * entry.
     */
    public static final String VC_RESOURCE_POOL_MEMORY_USAGE = 
                               "runtime.memory.overallUsage";
    public static final String VC_RESOURCE_POOL_CPU_USAGE =
                               "runtime.cpu.overallUsage";
}
