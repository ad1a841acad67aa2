/*
 * String keys, fixed values and default port numbers for describing VirtualBox desktop providers,
 * hosts, storage and desktops. Most constants are property keys, and some groups are followed by
 * the values their key can take, such as storage types, network attachments and OS type names.
 * Each is a compile-time constant copied into every class that reads it, so a changed value
 * reaches only recompiled classes, and data stored under the old string would no longer match.
 */
package com.sun.vda.service.api;

/**
 * Interface that defines constants used to display and manage
 * the Virtual Box desktop provider objects.
 */
public interface VBConstants {

    /**
     * The letter case of key values differs from group to group: camelCase here, a leading capital
     * in "HostInterface" and the hardware keys further down. String comparison is case-sensitive,
     * so each key must be used exactly as written.
     */
    public static final String VB_HOST_NAME = "vbDesktopHostName";
    public static final String VB_SSH_PORT = "sshPort";
    public static final String VB_SSH_CERTIFICATE = "sshCertificate";
    public static final String VB_ZFS_POOLNAME = "zfsPoolName";
    public static final String VB_OTHER_HOSTS = "otherHosts";
    public static final String VB_HOST_INTERFACE = "HostInterface";    
    public static final String VB_STORAGE_UNRESPONSIVE = "StorageUnresponsive";
    public static final String VB_STORAGE_ENABLED = "StorageEnabled";
    public static final String VB_STORAGE_CHANGED = "StorageChanged";

    /**
     * VB_DESKTOP_PROVIDER holds the same value as VBDesktopProviderMBean.TYPE,
     * "VBDesktopProvider".
     */
    public static final String VB_DESKTOP_PROVIDER = "VBDesktopProvider";
    public static final String VB_IS_SUSPENDED = "VBIsSuspended";
    public static final String VB_SUSPENDED_DESKTOPS = "HostSuspendedDesktopsList";
    /**
     * The manufacturer key comes with three values that all share the key's string as a prefix:
     * one for Intel, one for AMD and one for unknown.
     */
    public static final String VB_HOST_CPU_MANUFACTURER = "VBHostCpuManufactuer";
    public static final String VB_HOST_CPU_MANUFACTURER_INTEL = "VBHostCpuManufactuerIntel";
    public static final String VB_HOST_CPU_MANUFACTURER_AMD = "VBHostCpuManufactuerAMD";
    public static final String VB_HOST_CPU_MANUFACTURER_UNKNOWN = "VBHostCpuManufactuerUnknown";
    public static final String VB_HOST_VBOX_VERSION = "VBHostVBoxVersion";

    /**
     * Storage capacity keys; their units are not fixed here.
     */
    public static final String VB_STORAGE_SIZE = "storageSize";
    public static final String VB_STORAGE_AVAILABLE = "storageAvailable";
    public static final String VB_VOLUME_COUNT = "volumeCount";

    /**
     * 443 is the standard HTTPS port, 22 the standard SSH port and 3389 the standard Windows
     * Remote Desktop port; all three are ints, unlike the String constants around them.
     */
    public static final int VB_HOST_DEFAULT_PORT = 443;
    public static final int VB_STORGAE_DEFAULT_PORT = 22;
    public static final int WINDOWS_RDP_PORT = 3389;

    /**
     * Keys for importing a desktop: a host, an import path, an XML configuration path, a disk
     * image path and a temporary-image key.
     */
    public static final String VB_IMPORT_DESKTOP_HOST = "importDesktopHost";
    public static final String VB_IMPORT_DESKTOP_PATH = "importDesktopPath";
    public static final String VB_XML_CONFIGURATION_PATH =
        "xmlConfigurationPath";
    public static final String VB_VDI_IMAGE_PATH = "vdiImagePath";
    public static final String VB_TEMPORARY_IMAGE = "temporaryImage";

    /**
     * VB_STORAGE_TYPE is followed by three type names, which are upper-case strings, unlike the
     * camelCase key.
     */
    public static final String VB_STORAGE_TYPE = "storageType";
    public static final String VB_STORAGE_TYPE_ZFS = "ZFS";
    public static final String VB_STORAGE_TYPE_AMBER = "AMBER";
    public static final String VB_STORAGE_TYPE_AMBER_COMSTAR_Q3 = "AMBER_COMSTAR_Q3";

    /**
     * Further storage keys: a target name, a write-cache switch and a suspend mount point.
     */
    public static final String VB_STORAGE_TARGET_IQN = "targetIqn";
    public static final String VB_STORAGE_WRITE_CACHE = "enableWriteCache";
    public static final String VB_STORAGE_SUSPEND_MOUNT = "suspendMountPoint";

    /**
     * RESOURCE_TYPE and its three values lack the VB_ prefix of the other names, but their values
     * begin with the key's string "resourceType".
     */
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESOURCE_TYPE_DESKTOP_PROVIDER =
        "resourceTypeDesktopProvider";
    public static final String RESOURCE_TYPE_STORAGE = "resourceTypeStorage";
    public static final String RESOURCE_TYPE_HOST = "resourceTypeHost";

    public static final String VB_MEMORY_SIZE = "memorySize";
    public static final String VB_DISK_SIZE = "diskSize";
    public static final String VB_DISK_ID = "diskId";

    /**
     * Virtual machine hardware keys. Two of them are followed by defaults: "IDE" for the disk bus
     * and "PIIX4" for the IDE controller.
     */
    public static final String VB_HW_VIRT_ENABLED = "HardwareVirtEnabled";
    public static final String VB_HW_VIRT_NESTED_PAGING = "HwVirtNestedPaging";
    public static final String VB_PAE_ENABLED = "PAEEnabled";
    public static final String VB_ACPI_ENABLED = "ACPIEnabled";
    public static final String VB_IO_APIC_ENABLED = "IOApicEnabled";
    public static final String VB_VIDEO_MEMORY = "VideoMemory";
    public static final String VB_VRDP_PORT = "VRDPPort";
    public static final String VB_PROCESSOR_COUNT = "processorCount";
    public static final String VB_HD_BUS = "HardDiskBus";
    public static final String VB_HD_BUS_DEFAULT = "IDE";
    public static final String VB_IDE_CONTROLLER = "IDEController";
    public static final String VB_IDE_CONTROLLER_DEFAULT = "PIIX4";
    public static final String VB_AUDIO_CONTROLLER = "AudioController";
    public static final String VB_AUDIO_ENABLED = "AudioEnabled";
    public static final String VB_NETWORK_ADAPTER = "NetworkAdapterType";
    public static final String VB_NETWORK_ENABLED = "NetworkAdapterEnabled";
    public static final String VB_NETWORK_ATTACHMENT = "NetworkAdapterAttachment";
    public static final String VB_NETWORK_ADAPTER_MAC_ADDRESS = "NetworkAdapterAttachmentMacAddress";
    /**
     * The two attachment values "NAT" and "HOST" sit right after the network keys and are
     * upper-case.
     */
    public static final String VB_NETWORK_ATTACHMENT_NAT = "NAT";
    public static final String VB_NETWORK_ATTACHMENT_HOST = "HOST";
    public static final String VB_SATA_ENABLED = "SATAEnabled";
    public static final String VB_BOOT_DEVICE = "BootDevice";
    public static final String VB_SHARED_FOLDER_NAME = "SharedFolderName";
    public static final String VB_SHARED_FOLDER_PATH = "SharedFolderPath";
    public static final String VB_SHARED_FOLDER_WRITABLE =
        "SharedFolderWritable";
    /**
     * VB_OS_TYPE's value is "desktopOs", which differs from its constant name. The OS names are
     * lower-case, except VB_OS_TYPE_UNKNOWN, which is "Unknown", so a case-sensitive match against
     * a lower-cased name would miss it.
     */
    public static final String VB_OS_TYPE = "desktopOs";
    public static final String VB_OS_TYPE_WINNT4 = "winnt4";
    public static final String VB_OS_TYPE_WIN2K = "win2k";
    public static final String VB_OS_TYPE_WINXP = "winxp";
    public static final String VB_OS_TYPE_WIN2K3 = "win2k3";
    public static final String VB_OS_TYPE_WINVISTA = "winvista";
    public static final String VB_OS_TYPE_WIN7 = "win7";
    public static final String VB_OS_TYPE_WIN2K8 = "win2k8";
    public static final String VB_OS_TYPE_UBUNTU = "ubuntu";
    public static final String VB_OS_TYPE_SOLARIS = "solaris";
    public static final String VB_OS_TYPE_OPEN_SOLARIS = "opensolaris";
    public static final String VB_OS_TYPE_UNKNOWN = "Unknown";

    /**
     * Keys for extra hard disks: a collection key, then an id, a target and a size for each disk.
     */
    public static final String VB_EXTRA_HARD_DISKS = "extraHardDisks";
    public static final String VB_EXTRA_HARD_DISK_ID = "extraHardDiskId";
    public static final String VB_EXTRA_HARD_DISK_TARGET = "extraHardDiskTarget";
    public static final String VB_EXTRA_HARD_DISK_SIZE = "extraHardDiskSize";

    /**
     * Desktop timing keys, followed by RDP address and port keys and the remote display property
     * keys.
     */
    public static final String VB_DESKTOP_START_TIME = "desktopStartTime";
    public static final String VB_DESKTOP_SHUTDOWN_TIME = "desktopShutdownTime";
    public static final String VB_DESKTOP_ASSIGNMENT_TIME =
        "desktopAssignmentTime";
    public static final String VB_DESKTOP_RDP_ADDRESS = "desktopRdpAddress";
    public static final String VB_DESKTOP_RDP_PORT = "desktopRdpPort";
    public static final String VB_DESKTOP_REMOTE_DISPLAY_PROPERTIES =
                               "desktopRemoteDisplayProperties";
    public static final String VB_DESKTOP_REMOTE_DISPLAY_IS_ACTIVE =
                               "remoteDisplayIsActive";
    public static final String VB_DESKTOP_REMOTE_DISPLAY_CLIENT_VERSION =
                               "remoteDisplayClientVersion";
    public static final String VB_DESKTOP_REMOTE_DISPLAY_CLIENT_HOSTNAME =
                               "remoteDisplayClientHostname";
    public static final String VB_DESKTOP_REMOTE_DISPLAY_CLIENT_IP =
                               "remoteDisplayClientIp";
    /**
     * Keys recorded with a suspended desktop: the CPU, the VirtualBox version and the host id.
     */
    public static final String VB_DESKTOP_SUSPEND_CPU = "SuspendCpu";
    public static final String VB_DESKTOP_SUSPEND_VB_VERSION =
                               "SuspendVBVersion";
    public static final String VB_DESKTOP_SUSPEND_HOST_ID =
                               "SuspendHostId";

    /**
     * Host network interface keys; "ip" and "netmask" are short lower-case strings that could
     * clash with keys of the same spelling in a shared map.
     */
    public static final String VB_HOST_IFACE_VBOX_NAME = "vboxIfaceName";
    public static final String VB_HOST_IFACE_NAME = "ifaceName";
    public static final String VB_HOST_IFACE_IP = "ip";
    public static final String VB_HOST_IFACE_NETMASK = "netmask";
}
