/*
 * JUnit tests that write PersistentUserDirectory entities to the database through commit() and
 * read them back with getFromDB(). They cover create, update, destroy, password set and clear,
 * host ordering and isInUse(). PersistenceManager is initialized once per class and its factory
 * closed at the end, while setUp prepares the database again before every test. Each test builds
 * an entity through its setters, commits it and asserts on the returned or reloaded object.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentUserDirectoryTestImpl {
    private static final String URL_CREATE_1 = 
        "http://persistentuserdirtest_create_1.com";
    private static final String URL_UPDATE_1 = 
        "http://persistentuserdirtest_update_2.com";
    private static final String URL_UPDATE_2 = 
        "http://persistentuserdirtest_update_2.com";
    private static final String URL_DESTROY_1 = 
        "http://persistentuserdirtest_destroy_1";
    private static final String URL_SETANDCLEARPASSWORD_1 = 
        "http://persistentuserdirtest_setandclearpwd_1";
    private static final String URL_SETANDCLEARPASSWORD_2 = 
        "http://persistentuserdirtest_setandclearpwd_2";
    private static final String DESCR_1 = "description1";
    private static final String DESCR_2 = "description2";
    private static final String USER_DIR_TYPE_1 = "Active Directory";
    private static final String USER_DIR_TYPE_2 = "Ldap";
    private static final String CERTIFICATE_1 = "Description 1";
    private static final String CERTIFICATE_2 = "Description 2";
    private static final String USER_1 = "User1";
    private static final String USER_2 = "User2";
    private static final String PWD_1 = "password1";
    private static final String PWD_2 = "password2";
    private static final String PASSWORD_1 = "password";    

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Must run before any test, since commit(), getFromDB() and isInUse() all obtain their
        // entity managers from PersistenceManager.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Runs once after the last test, so no test may use PersistenceManager after this point.
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        // A fresh PersistenceTestPreparation runs for every test, after setUpClass has initialized
        // PersistenceManager.
        prep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }
    /**
     * Test of create method, of class PersistentUserDirectory.
     */
    @Test
    public void test_PersistentUserDirectory_Create()
        throws PersistenceOLException, ServiceException {
        PersistentUserDirectory persistent = new PersistentUserDirectory();
        persistent.setDirectoryInfo(URL_CREATE_1);
        persistent.setDirectoryType(USER_DIR_TYPE_1);
        persistent.setLoginName(USER_1);
        persistent.setLoginPassword(PWD_1);
        // The object returned by commit() is kept because the generated id is read from it; the
        // overridden commit() also decrypts the password on it.
        persistent = (PersistentUserDirectory) persistent.commit();
        Assert.assertNotNull(persistent.getId());
    }

    /**
     * Test of update method, of class PersistentUserDirectory.
     */
    @Test
    public void test_PersistentUserDirectory_Update()
            throws PersistenceOLException, ServiceException {
        PersistentUserDirectory persistent = new PersistentUserDirectory();
        persistent.setDirectoryInfo(URL_UPDATE_1);
        persistent.setDirectoryType(USER_DIR_TYPE_1);
        persistent.setLoginName(USER_1);
        persistent.setLoginPassword(PWD_1);
        persistent = (PersistentUserDirectory) persistent.commit();
        Assert.assertNotNull(persistent.getId());
        persistent.setDirectoryInfo(URL_UPDATE_2);
        persistent.setDirectoryType(USER_DIR_TYPE_2);
        persistent.setLoginName(USER_2);
        persistent.setLoginPassword(PWD_2);
        // The result of this second commit is discarded; the next line reloads by id, so the
        // asserts check the stored row rather than the in-memory fields.
        persistent.commit();
        persistent = PersistentUserDirectory.getFromDB(persistent.getId());
        Assert.assertEquals(persistent.getDirectoryInfo(), URL_UPDATE_2);
        Assert.assertEquals(persistent.getDirectoryType(), USER_DIR_TYPE_2);
        Assert.assertEquals(persistent.getLoginName(), USER_2);
        // getFromDB decrypts the stored column, so this checks that PWD_2 survives the encrypt and
        // decrypt round trip.
        Assert.assertEquals(persistent.getLoginPassword(), PWD_2);
    }


    /**
     * Test of destroy method, of class PersistentUserDirectory.
     */
    @Test
    public void test_PersistentUserDirectory_Destroy()
            throws PersistenceOLException, ServiceException {
        PersistentUserDirectory persistent = new PersistentUserDirectory();
        persistent.setDirectoryInfo(URL_DESTROY_1);
        persistent = (PersistentUserDirectory) persistent.commit();
        Assert.assertNotNull(persistent.getId());
        // destroy() first detaches every pool client returned by getPoolClients() and then deletes
        // the entity.
        persistent.destroy();
        // getFromDB returns null once the row is gone.
        Assert.assertNull(PersistentUserDirectory.getFromDB(persistent.getId()));
    }

    /**
     * Test of setLoginPassword and getLoginPassword methods of class 
     * PersistentUserDirectory.
     */
    @Test
    public void test_PersistentUserDirectory_SetAndClearPassword()
            throws PersistenceOLException, ServiceException {
        PersistentUserDirectory persistent = new PersistentUserDirectory();
        persistent.setDirectoryInfo(URL_SETANDCLEARPASSWORD_1);
        persistent.setLoginPassword(PASSWORD_1);
        persistent = (PersistentUserDirectory) persistent.commit();
        Assert.assertNotNull(persistent.getId());
        persistent = PersistentUserDirectory.getFromDB(persistent.getId());
        Assert.assertEquals(persistent.getLoginPassword(), PASSWORD_1);
        // A null password clears the stored column to null and the clear-text copy to the empty
        // string.
        persistent.setLoginPassword(null);
        persistent = (PersistentUserDirectory) persistent.commit();
        persistent = PersistentUserDirectory.getFromDB(persistent.getId());
        // On reload, decryptLoginPwd maps a null column to an empty string, which is why the
        // expected value is "" and not null.
        Assert.assertEquals(persistent.getLoginPassword(), "");
    }

    @Test
    public void test_PersistentUserDirectory_AddHost() 
            throws PersistenceOLException, ServiceException {
        PersistentUserDirectory persistent = new PersistentUserDirectory();
        persistent.setDirectoryInfo(URL_CREATE_1);
        persistent.setDirectoryType(USER_DIR_TYPE_1);
        persistent.setLoginName(USER_1);
        persistent.setLoginPassword(PWD_1);
        persistent = (PersistentUserDirectory) persistent.commit();
        Assert.assertNotNull(persistent.getId());
        
        PersistentUserDirectoryHost host = new PersistentUserDirectoryHost();
        host.setIpOrDns("host1");
        host.setPort(1000);
        host.setOrder(1);        
        // addUserDirectoryHost sets the host's back-reference before adding it, so the ud_id join
        // column gets filled; the MERGE cascade then saves both hosts on the next commit.
        persistent.addUserDirectoryHost(host);
        
        host = new PersistentUserDirectoryHost();
        host.setIpOrDns("host2");
        host.setPort(2000);
        host.setOrder(2);
        persistent.addUserDirectoryHost(host);
        
        persistent = (PersistentUserDirectory) persistent.commit();

        // Positions 0 and 1 follow the sort values 1 and 2, which is also the order the @OrderBy
        // on mOrder gives when the list is loaded.
        List<PersistentUserDirectoryHost> hosts = persistent.getPersistentUserDirectoryHosts();
        Assert.assertEquals(hosts.get(0).getIpOrDns(), "host1");
        Assert.assertEquals(hosts.get(1).getIpOrDns(), "host2");
    }

    /**
     * Testing isInUse by adding a user directory to a pool client.
     */
    @Test
    public void test_PersistentUserDirectory_IsInUse() throws ServiceException,
            PersistenceOLException {

        PersistentUserDirectory userDir = new PersistentUserDirectory();
        userDir.setDirectoryInfo("ldap");
        userDir = (PersistentUserDirectory) userDir.commit();

        // A newly committed directory has an id, so the count query runs and finds no referencing
        // pool client, which makes the result false.
        Assert.assertFalse(userDir.isInUse());

        // The group is linked to the directory through registerUserDirectory, and the link is
        // stored on the pool client's side of the relation.
        PersistentPoolClient poolClient = new PersistentGroup();
        poolClient.setDistinguishedName("Group_PersistentPoolClient_Update");
        poolClient.registerUserDirectory(userDir);
        poolClient = (PersistentPoolClient) poolClient.commit();

        Assert.assertTrue(userDir.isInUse());
    }
}
