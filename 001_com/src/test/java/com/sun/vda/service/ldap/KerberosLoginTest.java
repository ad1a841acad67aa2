/*
 * Sets up the stored properties and persistence, then starts TestDirectory before any login.
 * UserDirConnection keeps one instance for the whole process, so it is reset before and after this
 * class to drop connections left by other test classes. The single test does a plain login with a
 * user principal name. It then takes a second user through a wrong password, a refused login that
 * demands a password change, the change, and a login with the new password.
 */
package com.sun.vda.service.ldap;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.vda.service.core.UserDirectoryHost;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in through UserDirConnection with the directory type Kerberos, which finds its server by
 * the domain alone (TestDirectory). The connection reads its filters from the global properties,
 * so the test database of .ci/run is needed as well.
 */
public class KerberosLoginTest {

    @BeforeClass
    public static void setUpClass() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        TestDirectory.start();
        resetConnection();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        resetConnection();
        PersistenceManager.closeEntityManagerFactory();
    }

    private static void resetConnection() throws Exception {
        // The all-null getInstance call is reached only once hasInstance is true.
        if (UserDirConnection.hasInstance()) {
            UserDirConnection.getInstance(null, null, null, null, null, null).resetConnection();
        }
    }

    @Test
    public void loginAndExpiredPasswordChange() throws Exception {
        UserDirConnection conn = UserDirConnection.getInstance("Kerberos", new ArrayList<UserDirectoryHost>(),
                TestDirectory.DOMAIN, "Administrator@EXAMPLE.TEST", "admin-secret".toCharArray(), null);
        // The login returns the user's DN without the domain's base part.
        Assert.assertEquals("CN=Test User,CN=Users", conn.loginUser("tuser@example.test", "tuser-secret".toCharArray()));

        try {
            conn.loginUser("muser", "wrong".toCharArray());
            Assert.fail("wrong password accepted");
        } catch (AuthenticationException e) {
            // A wrong password must raise the plain exception, not the subclass for a required
            // change, so the two cases stay distinguishable.
            Assert.assertFalse(e instanceof PasswordChangeRequiredException);
        }
        try {
            conn.loginUser("muser", "muser-secret".toCharArray());
            Assert.fail("password that must be changed accepted");
        } catch (PasswordChangeRequiredException e) {
            // expected
        }
        // The change is made with the old password that the login above refused, and the next
        // login returns the user's DN.
        conn.changeUserPassword("muser", "muser-secret".toCharArray(), "muser-new".toCharArray());
        Assert.assertEquals("CN=Must Change,CN=Users", conn.loginUser("muser", "muser-new".toCharArray()));
    }
}
