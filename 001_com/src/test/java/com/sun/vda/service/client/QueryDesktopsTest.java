/*
 * Checks that the client's query request finds pools through group membership held in a user
 * directory. An in-memory LDAP server is loaded from users.ldif and listens on a free port. The
 * directory is registered through the adapter and a pool is assigned to the group's DN. A query
 * for alice must then return that pool's row. The finally block drops the cached directory
 * connection, stops the server and closes the entity manager factory.
 */
package com.sun.vda.service.client;

import com.sun.vda.service.adapter.PoolDesktopClientAdapter;
import com.sun.vda.service.adapter.UserDirMgrAdapter;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

/**
 * The "query" request of the desktop client lists a pool that is assigned to a group of the user
 * (users.ldif: alice is a member of g1), against an LDAP server in this process. Needs the test
 * database of .ci/run.
 */
public class QueryDesktopsTest {

    @Test
    public void poolOfGroupIsListedForMember() throws Exception {
        PersistenceManager.initialize();
        new PersistenceTestPreparation().prepareDatabase();
        // The base DN must be the suffix of the LDIF entries, or the import rejects them.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener pick a free port, read back with getListenPort when the
        // directory host is added.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true flag clears the server's entries before the LDIF is imported.
        server.importFromLDIF(true, new LDIFReader(
                getClass().getResourceAsStream("/com/sun/vda/service/ldap/users.ldif")));
        server.startListening();
        try {
            UserDirMgrAdapter dirMgr = new UserDirMgrAdapter();
            dirMgr.createUserDir("Simple", "dc=example,dc=com", "cn=admin,dc=example,dc=com",
                    "admin-secret".toCharArray());
            dirMgr.addUserDirHost("localhost", server.getListenPort(), null, 1);
            Pool pool = new Pool("Office", null).commit();
            // The pool is assigned to the group, not to alice, so it can only be listed if her
            // group membership is resolved through the directory.
            new PoolDesktopClientAdapter().assignPool("cn=g1,ou=groups", pool.getId());

            String result = new QueryDesktops().execute(
                    new ClientRequest(new StringReader("query user=alice")));
            // The whole answer must equal one comma-separated line for the pool, so an extra pool
            // or a missing one changes the string.
            Assert.assertEquals("Office,,,User,true\n", result);
        } finally {
            // The directory connection is reset before the server stops, so a connection to this
            // server is not left for later tests.
            UserDirectory.loadUserDirectory().getUserDirConnection().resetConnection();
            server.shutDown(true);
            PersistenceManager.closeEntityManagerFactory();
        }
    }
}
