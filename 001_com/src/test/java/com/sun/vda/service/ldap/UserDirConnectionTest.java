/*
 * Starts an in-memory LDAP server on a free port and loads users.ldif into it. It then builds a
 * UserDirectory of type Simple with that server as its only host, and all tests share the
 * directory and its one connection. The server is never reloaded between tests, so the password
 * change on bob lasts for the rest of the class, and no other test here uses bob. Teardown resets
 * the connection while the server still runs, then shuts the server down and closes the entity
 * manager factory.
 */
package com.sun.vda.service.ldap;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.vda.service.core.Group;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.core.UserDirectoryHost;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in, checks group membership and changes a password through UserDirConnection, against an
 * LDAP server in this process (users.ldif). The connection reads its filters from the global
 * properties, so the test database of .ci/run is needed as well.
 */
public class UserDirConnectionTest {

    private static InMemoryDirectoryServer mServer;
    private static UserDirectory mUserDirectory;

    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceManager.initialize();
        new PersistenceTestPreparation().prepareDatabase();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the system choose a free port, read back through getListenPort when the host
        // entry is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        mServer = new InMemoryDirectoryServer(config);
        // Entries are imported before listening starts, so no client ever sees a partly filled
        // directory.
        mServer.importFromLDIF(true, new LDIFReader(UserDirConnectionTest.class.getResourceAsStream("users.ldif")));
        mServer.startListening();

        UserDirectoryHost host = new UserDirectoryHost();
        host.setIpOrDns("localhost");
        host.setPort(mServer.getListenPort());
        mUserDirectory = new UserDirectory("dc=example,dc=com", "Simple",
                "cn=admin,dc=example,dc=com", "admin-secret".toCharArray());
        mUserDirectory.addUserDirectoryHost(host);
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        mUserDirectory.getUserDirConnection().resetConnection();
        mServer.shutDown(true);
        PersistenceManager.closeEntityManagerFactory();
    }

    @Test
    public void loginWithRightPasswordGivesUserDn() throws Exception {
        String dn = mUserDirectory.getUserDirConnection().loginUser("alice", "alice-secret".toCharArray());
        // The expected DN leaves out the dc=example,dc=com base the directory was built with.
        Assert.assertEquals("uid=alice,ou=people", dn);
    }

    @Test(expected = AuthenticationException.class)
    public void loginWithWrongPasswordFails() throws Exception {
        mUserDirectory.getUserDirConnection().loginUser("alice", "wrong".toCharArray());
    }

    @Test
    public void unknownUserIdGivesNoDn() throws Exception {
        // A group's DN given as a user id must yield null, not the group's DN.
        Assert.assertNull(mUserDirectory.getDnFromUserId("cn=g1,ou=groups"));
    }

    @Test
    public void nestedMembershipFollowsThreeLevels() throws Exception {
        User alice = new User("uid=alice,ou=people", null);
        // alice must count as a member of g4, reached through nested groups, but not of g5.
        Assert.assertTrue(mUserDirectory.isMemberOfGroup(alice, new Group("cn=g4,ou=groups", null)));
        Assert.assertFalse(mUserDirectory.isMemberOfGroup(alice, new Group("cn=g5,ou=groups", null)));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        UserDirConnection conn = mUserDirectory.getUserDirConnection();
        // The new password stays on the shared server for the rest of the class.
        conn.changeUserPassword("bob", "bob-secret".toCharArray(), "bob-new".toCharArray());
        Assert.assertEquals("uid=bob,ou=people", conn.loginUser("bob", "bob-new".toCharArray()));
        try {
            conn.loginUser("bob", "bob-secret".toCharArray());
            Assert.fail("old password accepted");
        } catch (AuthenticationException e) {
            // expected
        }
    }
}
