/*
 * String keys and values for describing user-directory entries and their settings, kept in one
 * interface so that callers share the exact spellings. The constants fall into three kinds: entry
 * type names, property keys for an entry or a directory, and authentication mode names. Each is a
 * compile-time constant, so Java copies its value into every class that uses it, and a changed
 * value only takes effect in classes that are recompiled.
 */
package com.sun.vda.service.api;

/**
 * Interface that defines constants used to display and manage user directories.
 */
public interface UserDirConstants {

    /**
     * TYPE_SEARCH_FILTER_GROUP holds "LocalGroup", a string unrelated to its constant name, so
     * data and comparisons see that value.
     */
    public static final String TYPE_LDAP_CONTAINER = "LDAPContainer";
    public static final String TYPE_LDAP_GROUP = "LDAPGroup";
    public static final String TYPE_LDAP_USER = "LDAPUser";
    public static final String TYPE_SEARCH_FILTER_GROUP = "LocalGroup";
    public static final String TYPE_TOKEN = "Token";

    public static final String POOL_CLIENT_TYPE = "PoolClientType";

    public static final String DN = "DN";
    public static final String USER_ID = "UserId";
    public static final String SEARCH_FILTER_STRING = "SearchFilterString";
    public static final String SEARCH_FILTER_EDITOR_TYPE = "SearchFilterEditorType";
    public static final String SEARCH_FILTER_EDITOR_SIMPLE = "SimpleSearchFilterEditor";
    public static final String SEARCH_FILTER_EDITOR_ADVANCED =
        "AdvancedSearchFilterEditor";

    public static final String USER_DIR_AUTH_TYPE = "UserDirAuthType";
    public static final String USER_DIR_INFO = "UserDirInfo";
    public static final String USER_DIR_PASSWORD = "UserDirPassword";
    public static final String USER_DIR_USERNAME = "UserDirUsername";
    public static final String USER_DIR_HOST_ORDER = "UserDirHostOrder";
    public static final String USER_DIR_SSL_CERTIFICATE = 
                                 "UserDirSslCertificate";
    public static final String USER_DIR_IP_OR_DNS = "UserDirIpOrDns";
    public static final String USER_DIR_PORT = "UserDirPort";

    public static final String USER_DIR_AUTH_ANONYMOUS = "Anonymous";
    public static final String USER_DIR_AUTH_SIMPLE = "Simple";
    public static final String USER_DIR_AUTH_SECURE = "Secure";
    public static final String USER_DIR_AUTH_KERBEROS = "Kerberos";
    public static final String USER_DIR_AUTH_PUBLICKEY = "PublicKey";
}
