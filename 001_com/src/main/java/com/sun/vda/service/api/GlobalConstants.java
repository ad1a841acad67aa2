package com.sun.vda.service.api;

/**
 * Constants for the global configuration, that is independent from a desktop
 * provider.
 */
public interface GlobalConstants {

    public static final String GLOBAL_CLONE_INTERVAL = "ServiceCloneInterval";

    public static final String LAST_USED_NFS_SHARE_DIR = "LastUsedNFSShareDir";

    public static final String LAST_USED_NFS_SHARE_HOST = "LastUsedNFSShareHost";

    public static final String LAST_USED_VDI_IMPORT_DIR = "LastUsedVdiImportDir";

    public static final String LAST_USED_IMPORT_OPTION = "LastUsedImportOption";

    public static final String NFS_IMPORT_OPTION = "NfsImportOption";

    public static final String VDI_IMPORT_OPTION = "VdimportOption";

    // The default directory that is used to store ISO images
    public static final String GLOBAL_DESKTOP_VB_ISO_DEFAULT_DIR = "/export";

    /**
     * The Java literal holds a single backslash, giving the Windows-style path "\Shared", unlike
     * the VirtualBox default "/export".
     */
    public static final String GLOBAL_DESKTOP_HV_ISO_DEFAULT_DIR = "\\Shared";

    public static final String GLOBAL_DESKTOP_HV_ISO_DIR = "GlobalDesktopHVIsoDir";

    public static final String GLOBAL_DESKTOP_HV_ISO_HOST = "GlobalDesktopHVIsoHost";

    public static final String GLOBAL_ADMINISTRATOR_LIST = "AdministratorList";

    public static final String STORAGE_QUERY_SIZE_INTERVAL = "storage.query.size.interval";

    /**
     * Default paired with STORAGE_QUERY_SIZE_INTERVAL.
     */
    public static final int STORAGE_QUERY_SIZE_INTERVAL_DEFAULT = 180;

    public static final String GLOBAL_AUTHENTICATE_VDA_CLIENTS = "clientauthentication";

    /**
     * "enabled" and "disabled" are the same text for client authentication, LDAP wildcard search
     * and cached IP use. Compare them with equals.
     */
    public static final String GLOBAL_AUTHENTICATE_VDA_CLIENTS_ENABLED = "enabled";

    public static final String GLOBAL_AUTHENTICATE_VDA_CLIENTS_DISABLED = "disabled";

    // VirtualBox web service connection timeout in milliseconds
    public static final String GLOBAL_VBOX_WS_CONNECT_TIMEOUT = "vboxConnectTimeout";

    /**
     * 5000 ms is 5 seconds. The request timeout default below is 10000 ms, which is 10 seconds.
     */
    public static final int GLOBAL_VBOX_WS_CONNECT_TIMEOUT_DEFAULT = 5000;

    // VirtualBox web service request timeout in milliseconds
    public static final String GLOBAL_VBOX_WS_REQUEST_TIMEOUT = "vboxRequestTimeout";

    public static final int GLOBAL_VBOX_WS_REQUEST_TIMEOUT_DEFAULT = 10000;

    /**
     * Param name value of a comma seperated string.
     *
     * e.g. param_name=attr1,attr2, ...
     */
    public static final String LDAP_PROP_PREFIX = "ldap";

    /**
     * Filter used for fetching LDAP groups
     */
    public static final String LDAP_GROUP_OBJECT_FILTER = "ldapGroupObjectFilter";

    /**
     * Used for restricting the search of groups Expects '$1' as a placeholder
     * for the searched group-prefix.
     */
    public static final String LDAP_GROUP_SEARCH_FILTER = "ldapGroupSearchFilter";

    /**
     * Comma separated attributes to fetch a group from cache or LDAP
     */
    public static final String LDAP_GROUP_MEMBER_ATTR = "ldapGroupMemberAttributes";

    /**
     * Comma separated attributes to fetch short infos from LDAP for a group;
     * used for search results
     */
    public static final String LDAP_GROUP_SHORT_ATTR = "ldapGroupShortAttributes";

    /**
     * Filter used for fetching LDAP users
     */
    public static final String LDAP_USER_OBJECT_FILTER = "ldapUserObjectFilter";

    /**
     * Used for restricting the search of users
     */
    public static final String LDAP_USER_SEARCH_FILTER = "ldapUserSearchFilter";

    /**
     * Comma separated attributes to fetch a user from cache or LDAP
     */
    public static final String LDAP_USER_MEMBER_ATTR = "ldapUserMemberAttributes";

    /**
     * Filter used for fetching LDAP containers (OrganizationGroupOfOrganization
     * units)
     */
    public static final String LDAP_CONTAINER_OBJECT_FILTER = "ldapContainerObjectFilter";

    /**
     * Used for restricting the search of containers
     */
    public static final String LDAP_CONTAINER_SEARCH_FILTER = "ldapContainerSearchFilter";

    /**
     * Search attributes used to identify a user trough the Name (ID) attribute
     */
    public static final String LDAP_USERID_SEARCH_ATTR = "ldapUserIdAttributes";

    /**
     * Comma separated attributes to fetch for a user/group/container
     */
    public static final String LDAP_ATTR = "ldapDefaultAttributes";

    /**
     * Specifies whether should we search for users/groups with wildcards e.g
     * .("A*" "*B" "A*B") or not e.g ("A")
     */
    public static final String LDAP_SEARCH_WILDCARD = "SearchLdapWithWildCard";

    /**
     * Values of "SearchLdapWithWildCard". Unlike the other LDAP keys, that key does not start with
     * the "ldap" prefix.
     */
    public static final String LDAP_SEARCH_WILDCARD_ENABLED = "enabled";

    public static final String LDAP_SEARCH_WILDCARD_DISABLED = "disabled";

    // iSCSI connect timeout, in seconds
    public static final String MSISCSI_TIMEOUT = "msiscsi.timeout";

    /**
     * Each default lies within its bounds: timeout 10 ≤ 30 ≤ 3600 s, retries 1 ≤ 5 ≤ 10, interval
     * 1 ≤ 15 ≤ 60 s. Keep it that way when changing a bound.
     */
    public static final int MSISCSI_TIMEOUT_MIN = 10; // 10 seconds

    public static final int MSISCSI_TIMEOUT_DEFAULT = 30; // default: 30 seconds

    public static final int MSISCSI_TIMEOUT_MAX = 3600; // 1 hour

    public static final String MSISCSI_RETRIES = "msiscsi.retries";

    public static final int MSISCSI_RETRIES_MIN = 1;

    public static final int MSISCSI_RETRIES_DEFAULT = 5;

    public static final int MSISCSI_RETRIES_MAX = 10;

    public static final String MSISCSI_RETRY_INTERVAL = "msiscsi.retry.interval";

    public static final int MSISCSI_RETRY_INTERVAL_MIN = 1; // min seconds

    public static final int MSISCSI_RETRY_INTERVAL_DEFAULT = 15; // default: 15
                                                                 // seconds

    public static final int MSISCSI_RETRY_INTERVAL_MAX = 60; // 1 minute

    /**
     * Dotted key form, like the msiscsi keys. It takes the enabled or disabled value below.
     */
    public static final String HV_USE_CACHED_IP = "hv.use.cached.ip";

    public static final String HV_USE_CACHED_IP_ENABLED = "enabled";

    public static final String HV_USE_CACHED_IP_DISABLED = "disabled";

}
