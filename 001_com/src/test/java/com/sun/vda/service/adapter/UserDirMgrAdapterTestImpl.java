/*
 * Tests UserDirMgrAdapter's creation, existence check, refusal of a second directory, and
 * destruction of the single user directory. Each test starts from a database prepared in setUp, so
 * existsUserDir is false until the test creates a directory.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests UserDirMgrAdapter.
 *
 */
public class UserDirMgrAdapterTestImpl {
    private static final String AUTH_TYPE_1 = "ActiveDirectory";
    private static final String URL_1 = "http://unittest";
    private static final String USER_NAME_1 = "user1";
    private static final char[] PWD_1 = "password1".toCharArray();

    private PersistenceTestPreparation mTestPrep = new PersistenceTestPreparation();

    /**
     * JUnit 4 constructs the class once per test method, so persistence is initialized before each
     * test.
     */
    public UserDirMgrAdapterTestImpl() throws Exception {
        PersistenceManager.initialize();
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
        // Each test needs an empty database, because createUserDir throws ServiceException when a
        // directory already exists.
        mTestPrep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    /**
     * Try creating a user directory and then check for it.
     */
    @Test
    public void test_UserDirMgrAdapter_Create() throws ServiceException {
        UserDirMgrAdapter udma = new UserDirMgrAdapter();

        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
        Assert.assertTrue(udma.existsUserDir());
    }

    /**
     * Try creating a user directory without username/password (passed in
     * as null) and then check for it.
     */
    @Test
    public void test_UserDirMgrAdapter_CreateWithoutUsernameAndPassword() throws ServiceException {
        UserDirMgrAdapter udma = new UserDirMgrAdapter();

        // A null username and a null password are passed straight to the UserDirectory constructor
        // and still yield a stored directory.
        udma.createUserDir(AUTH_TYPE_1, URL_1, null, null);
        Assert.assertTrue(udma.existsUserDir());
    }

    /**
     * Try to create 2 Directories
     */
    @Test(expected = ServiceException.class)
    public void test_UserDirMgrAdapater_DuplicateCreateAttempt()
        throws ServiceException {
        UserDirMgrAdapter udma = new UserDirMgrAdapter();

        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
        Assert.assertTrue(udma.existsUserDir());
        // existsUserDir is now true, so this second call throws ServiceException, which is the
        // exception the test expects.
        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
    }

    /**
     * Create a Directory then destroy it.
     */
    @Test
    public void test_UserDirMgrAdapter_Destroy() throws ServiceException {
        UserDirMgrAdapter udma = new UserDirMgrAdapter();
        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
        Assert.assertTrue(udma.existsUserDir());
        // destroyUserDir destroys each host, updates the directory and then destroys it, after
        // which getFromDB finds nothing and existsUserDir returns false.
        udma.destroyUserDir();
        Assert.assertFalse(udma.existsUserDir());
    }
}
