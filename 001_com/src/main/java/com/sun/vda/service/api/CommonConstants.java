/*
 * Defines the string keys used in the attribute tables that the MBean interfaces pass around, such
 * as the Hashtable<String, Object> returned by DesktopMBean.getInfo or
 * DesktopProviderMBean.getPools. Some constants name an entry, such as DESKTOP_STATE, and others
 * hold text that begins with that key's text, such as DESKTOP_STATE_AVAILABLE. Hashtable compares
 * keys with equals, so matching is exact and case sensitive, and callers should pass these
 * constants rather than retyped literals. Constants implements this interface, so every name here
 * is also reachable as Constants.NAME.
 */
package com.sun.vda.service.api;

public interface CommonConstants {

    /**
     * ID, INSTALL_ID and EXTERNAL_ID are three different strings, so one table can carry all three
     * identifiers without one overwriting another.
     */
    public static final String ID = "id";

    public static final String INSTALL_ID = "installId";

    public static final String EXTERNAL_ID = "externalId";

    /**
     * The provider id, name and type keys are distinct strings, so an entry can hold all three
     * side by side.
     */
    public static final String DESKTOP_PROVIDER_ID = "desktopProviderId";

    public static final String DESKTOP_PROVIDER_NAME = "desktopProviderName";

    public static final String DESKTOP_PROVIDER_TYPE = "desktopProviderType";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    public static final String DESCRIPTION = "description";

    /**
     * Each NUMBER_OF_* string is distinct, so one table can report all six counts at once.
     */
    public static final String NUMBER_OF_DESKTOPS = "numberOfDesktops";

    public static final String NUMBER_OF_ASSIGNED_DESKTOPS = "numberOfAssignedDesktops";

    public static final String NUMBER_OF_AVAILABLE_DESKTOPS = "numberOfAvailableDesktops";

    public static final String NUMBER_OF_ASSIGNED_POOLS = "numberOfAssignedPools";

    public static final String NUMBER_OF_ASSIGNED_TOKENS = "numberOfAssignedTokens";

    public static final String NUMBER_OF_TEMPLATES = "numberOfTemplates";

    /**
     * ASSIGNMENT_TYPE is the key; the two constants after it are the lower case words permanent
     * and temporary.
     */
    public static final String ASSIGNMENT_TYPE = "assignmentType";

    public static final String ASSIGNMENT_TYPE_PERMANENT = "permanent";

    public static final String ASSIGNMENT_TYPE_TEMPORARY = "temporary";

    /**
     * The origin type, name and id keys share the assignmentOrigin prefix and differ only in their
     * last word.
     */
    public static final String ASSIGNMENT_ORIGIN_TYPE = "assignmentOriginType";

    public static final String ASSIGNMENT_ORIGIN_NAME = "assignmentOriginName";

    public static final String ASSIGNMENT_ORIGIN_ID = "assignmentOriginId";

    public static final String ASSIGNMENT_STATUS = "assignmentStatus";

    public static final String POOL_ID = "poolId";

    public static final String POOL_NAME = "poolName";

    /**
     * These host keys start lower case, while HostCpuUsage through HostInitiatorIqn start upper
     * case, so each has to be matched exactly as written.
     */
    public static final String HOST_IP_OR_DNS = "ipOrDnsName";

    public static final String HOST_SSL_PORT = "sslPort";

    public static final String HOST_SSL_CERTIFICATE = "sslCertificate";

    /**
     * Same string as USER_NAME, userName, so in one map HOST_USERNAME and USER_NAME address the
     * same entry.
     */
    public static final String HOST_USERNAME = "userName";

    public static final String HOST_PASSWORD = "password";

    public static final String HOST_CPU_USAGE = "HostCpuUsage";

    public static final String HOST_CPU_TOTAL = "HostCpuTotal";

    public static final String HOST_MEMORY_TOTAL = "HostMemoryTotal";

    public static final String HOST_MEMORY_USED = "HostMemoryUsed";

    public static final String HOST_MEMORY_FREE = "HostMemoryFree";

    public static final String HOST_UNRESPONSIVE = "HostUnresponsive";

    public static final String HOST_ENABLED = "enabled";

    public static final String HOST_CLUSTER_IP_OR_DNS = "HostClusterIpOrDns";

    public static final String HOST_WEBSERVICE_VERSION = "HostWebServiceVersion";

    public static final String HOST_INITIATOR_IQN = "HostInitiatorIqn";

    /**
     * The three maintenance actions are upper case words joined by underscores, unlike the camel
     * case keys around them.
     */
    public static final String MAINTENANCE_ACTION_COLD = "COLD_MIGRATE";

    public static final String MAINTENANCE_ACTION_REBOOT = "REBOOT_MIGRATE";

    public static final String MAINTENANCE_ACTION_SUSPEND = "SUSPEND";

    /**
     * MAINTENANCE_STATUS is the key; each of the four constants after it is MaintenanceStatus
     * followed by a state word, such as MaintenanceStatusFailed.
     */
    public static final String MAINTENANCE_STATUS = "MaintenanceStatus";

    public static final String MAINTENANCE_STATUS_FAILED = "MaintenanceStatusFailed";

    public static final String MAINTENANCE_STATUS_PREPARING = "MaintenanceStatusPreparing";

    public static final String MAINTENANCE_STATUS_SCHEDULED = "MaintenanceStatusScheduled";

    public static final String MAINTENANCE_STATUS_MAINTENANCE = "MaintenanceStatusMaintenance";

    /**
     * DESKTOP_TYPE is the key; the three constants after it are the short lower case words
     * desktop, template and revision.
     */
    public static final String DESKTOP_TYPE = "desktopType";

    public static final String DESKTOP_TYPE_DESKTOP = "desktop";

    public static final String DESKTOP_TYPE_TEMPLATE = "template";

    public static final String DESKTOP_TYPE_REVISION = "revision";

    public static final String DESKTOP_ASSIGNED_USER = "assignedUser";

    public static final String DESKTOP_ASSIGNED_USER_NAME = "assignedUserName";

    public static final String DESKTOP_ASSIGNED_USER_DN = "assignedUserDn";

    public static final String DESKTOP_OS = "desktopOs";

    public static final String DESKTOP_IP = "desktopIp";

    public static final String DESKTOP_DNS = "desktopDNS";

    public static final String DESKTOP_HOST_ID = "desktopHostId";

    public static final String DESKTOP_HOST_NAME = "desktopHostName";

    public static final String DESKTOP_STORAGE_ID = "desktopStorageId";

    public static final String DESKTOP_STORAGE_NAME = "desktopStorageName";

    public static final String DESKTOP_ZFS_VOLUME_NAME = "zfsVolumeName";

    public static final String DESKTOP_ISCSI_TARGET = "iscsiTarget";

    /**
     * A string distinct from DESKTOP_ISCSI_TARGET, so both entries can appear in the same table.
     */
    public static final String DESKTOP_ISCSI_TARGET_OLD = "iscsiTargetOld";

    public static final String DESKTOP_MOUNTED_ISO = "mountedISO";

    public static final String DESKTOP_IS_AVAILABLE_RUNNUNG = "isAvailableRunning";

    public static final String TEMPLATE_ID = "templateId";

    public static final String TEMPLATE_NAME = "templateName";

    public static final String IS_DEFAULT_DESKTOP = "isDefaultDesktop";

    public static final String IS_IN_USE = "isInUse";

    /**
     * DESKTOP_STATE is the key; each of the seven state constants is desktopState plus a suffix,
     * for example desktopState and Available give desktopStateAvailable.
     */
    public static final String DESKTOP_STATE = "desktopState";

    public static final String DESKTOP_STATE_AVAILABLE = "desktopStateAvailable";

    public static final String DESKTOP_STATE_ASSIGNED_PREPARATION = "desktopStateAssignedPreparation";

    public static final String DESKTOP_STATE_ASSIGNED_IDLE = "desktopStateAssignedIdle";

    public static final String DESKTOP_STATE_ASSIGNED_USED = "desktopStateAssignedUsed";

    public static final String DESKTOP_STATE_DEFECTIVE = "desktopStateDefective";

    public static final String DESKTOP_STATE_SYSTEM_USE = "desktopStateSystemUse";

    public static final String DESKTOP_STATE_TEMPLATE = "desktopStateTemplate";

    /**
     * Same pattern as the desktop states: DESKTOP_POWER_STATE is the key, and the eight constants
     * after it each begin with desktopPowerState.
     */
    public static final String DESKTOP_POWER_STATE = "desktopPowerState";

    public static final String DESKTOP_POWER_STATE_OFF = "desktopPowerStateOff";

    public static final String DESKTOP_POWER_STATE_STARTING = "desktopPowerStateStarting";

    public static final String DESKTOP_POWER_STATE_RUNNING = "desktopPowerStateRunning";

    public static final String DESKTOP_POWER_STATE_SUSPENDED = "desktopPowerStateSuspended";

    public static final String DESKTOP_POWER_STATE_PAUSED = "desktopPowerStatePaused";

    public static final String DESKTOP_POWER_STATE_ABORTED = "desktopPowerStateAborted";

    public static final String DESKTOP_POWER_STATE_STUCK = "desktopPowerStateStuck";

    public static final String DESKTOP_POWER_STATE_UNKNOWN = "desktopPowerStateUnknown";

    public static final String USER_NAME = "userName";

    public static final String USER_DN = "userDN";

    /**
     * The two type strings are UnixUser and UnixSuperUser, both starting upper case.
     */
    public static final String TYPE_UNIX_USER = "UnixUser";

    public static final String TYPE_UNIX_ROOT = "UnixSuperUser";

    /**
     * The database strings start upper case, and the four node keys drop the Database part, so
     * DATABASE_NODE_STATUS is just NodeStatus.
     */
    public static final String DATABASE_CONFIG_TYPE = "DatabaseConfigType";

    public static final String DATABASE_HOST_TYPE = "DatabaseHostType";

    public static final String DATABASE_NODE_IP_OR_NAME = "NodeIpOrName";

    public static final String DATABASE_NODE_STATUS = "NodeStatus";

    public static final String DATABASE_NODE_TYPE = "NodeType";

    public static final String DATABASE_NODE_ID = "NodeId";

    /**
     * The revision master id and name keys both begin with templateRevisionMaster and differ only
     * in the last word.
     */
    public static final String TEMPLATE_REVISION_MASTER_ID = "templateRevisionMasterId";

    public static final String TEMPLATE_REVISION_MASTER_NAME = "templateRevisionMasterName";

    public static final String TEMPLATE_REVISIONS = "templateRevisions";

    public static final String TEMPLATE_IS_SYSPREPABLE = "templateSyspreppable";

    public static final String TEMPLATE_CLONING_POOLS = "cloningPools";

    public static final String TEMPLATE_CLONED_DESKTOPS = "clonedDesktops";

    /**
     * Each revision key begins with revision, so these five strings do not collide with the
     * template keys above.
     */
    public static final String REVISION_CREATION_TIMESTAMP = "revisionCreationTimestamp";

    public static final String REVISION_IS_MASTER = "revisionIsMaster";

    public static final String REVISION_IS_LAST = "revisionIsLast";

    public static final String REVISION_HAS_SYSPREP_SNAPSHOT = "revisionHasSysprepSnapshot";

    public static final String REVISION_IS_SYSPREP_ENABLED = "revisionIsSysprepEnabled";

    /**
     * SUBNET and SUBNETS differ only by the trailing s, so a lookup with one never finds an entry
     * stored under the other.
     */
    public static final String SUBNET = "subnet";

    public static final String SUBNETS = "subnets";

    public static final String UNAVAILABLE = "unavailable";
}
