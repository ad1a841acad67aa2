/*
 * Keeps one in-memory LDAP server in a static field, created on the first call to start under the
 * class lock. Every call reloads the LDIF entries, so each test class begins from the same
 * content. The last step maps DOMAIN to host and port in the system property named by
 * DirectoryService.DOMAINS_PROPERTY.
 */
package com.sun.vda.service.ldap;

import com.sun.directoryservices.service.DirectoryService;
import com.sun.vda.service.util.TestConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * The directory of the TestConfig AD_* entries: an LDAP server in the test's process on AD_HOST
 * and AD_PORT, without schema, holding ad-users.ldif (the domain example.test), to which the
 * directory stand-in's domain setting points the domain.
 */
public class TestDirectory {

    public static final String DOMAIN = "example.test";

    private static InMemoryDirectoryServer mServer;

    /**
     * Starts the server once per process; each call loads the LDIF anew.
     */
    public static synchronized void start() throws Exception {
        // Host and port are read on every call, because the domain property is set again each
        // time.
        String hostPort = TestConfig.getConfigItem("AD_HOST") + ":" + TestConfig.getConfigItem("AD_PORT");
        if (mServer == null) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=test");
            // With no schema, the server accepts any object classes and attributes the LDIF holds.
            config.setSchema(null);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    TestConfig.getIntegerItem("AD_PORT")));
            mServer = new InMemoryDirectoryServer(config);
            mServer.startListening();
        }
        // The true argument clears existing entries before the import, so changes made by earlier
        // tests, such as new passwords, are dropped.
        mServer.importFromLDIF(true, new LDIFReader(TestDirectory.class.getResourceAsStream("ad-users.ldif")));
        System.setProperty(DirectoryService.DOMAINS_PROPERTY, DOMAIN + "=" + hostPort);
    }
}
