/*
 * Tests UserDirAdapter's reading and writing of user directory attributes, its user and group
 * search, and its creation, listing and deletion of search filter groups. Each test first builds
 * the state it reads back, either by calling UserDirMgrAdapter.createUserDir or by committing
 * Filter objects directly. The constructor initializes persistence, setUpClass starts a test
 * directory once for the class, and setUp prepares the database before every test. Every test
 * relies on starting without a user directory and without filters, because createUserDir refuses
 * to run when one exists and the group counts are asserted exactly.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Filter;
import com.sun.vda.service.ldap.TestDirectory;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.util.TestConfig;

import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class UserDirAdapterTestImpl {
    /**
     * The two username and password pairs let setInfo be checked by switching from the first pair
     * to the second and back again.
     */
    private static final String AUTH_TYPE_1 = "ActiveDirectory";
    private static final String URL_1 = "http://unittest";
    private static final String USER_NAME_1 = "user1";
    private static final String USER_NAME_2 = "user2";
    private static final char[] PWD_1 = "password1".toCharArray();
    private static final char[] PWD_2 = "password2".toCharArray();

    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own preparation
     * helper.
     */
    private PersistenceTestPreparation mTestPrep = new PersistenceTestPreparation();

    /**
     * This runs once per test method, because JUnit 4 constructs the class anew for each one, so
     * persistence is initialized before every test.
     */
    public UserDirAdapterTestImpl() throws Exception {
        PersistenceManager.initialize();
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // This runs once, before any test instance is constructed.
        TestDirectory.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() {
        // This runs before each test, so a user directory created by one test must not exist when
        // the next test calls createUserDir, which would otherwise throw ServiceException.
        mTestPrep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    /**
     * Try getInfo() and get the auth type, the user directory info and
     * finally the creds.
     */
    @Test
    public void test_UserDirAdapter_getInfo() throws ServiceException {
        // Create a User Directory
        UserDirMgrAdapter udma = new UserDirMgrAdapter();
        // The directory record committed here is the one getInfo reads back below.
        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
        Assert.assertTrue(udma.existsUserDir());

        UserDirAdapter uda = new UserDirAdapter();
        LinkedList<String> attrs = new LinkedList<String>();
        attrs.add("UserDirAuthType");
        attrs.add("UserDirInfo");
        attrs.add("UserDirPassword");
        attrs.add("UserDirUsername");

        // All four attributes are requested in one call, and the result is keyed by the same
        // attribute names.
        Hashtable attrVals = uda.getInfo(attrs);

        String stringVal = (String) attrVals.get("UserDirAuthType");
        Assert.assertEquals(stringVal, AUTH_TYPE_1);

        stringVal = (String) attrVals.get("UserDirInfo");
        Assert.assertEquals(stringVal, URL_1);

        // The password comes back as a char array, so it is compared through String.valueOf,
        // because assertEquals on two arrays compares references.
        char[] charVal = (char[]) attrVals.get("UserDirPassword");
        Assert.assertEquals(String.valueOf(charVal), String.valueOf(PWD_1));

        stringVal = (String) attrVals.get("UserDirUsername");
        Assert.assertEquals(stringVal, USER_NAME_1);
    }

    @Test
    public void test_UserDirAdapter_setInfo() throws ServiceException {
        // Create a User Directory first
        UserDirMgrAdapter udma = new UserDirMgrAdapter();
        udma.createUserDir(AUTH_TYPE_1, URL_1, USER_NAME_1, PWD_1);
        Assert.assertTrue(udma.existsUserDir());

        // confirm creds - first get the values
        LinkedList attrs = new LinkedList();
        attrs.add("UserDirPassword");
        attrs.add("UserDirUsername");
        UserDirAdapter uda = new UserDirAdapter();
        Hashtable attrVals = uda.getInfo(attrs);
        char[] charVal = (char[]) attrVals.get("UserDirPassword");
        Assert.assertEquals(String.valueOf(charVal), String.valueOf(PWD_1));
        String stringVal = (String) attrVals.get("UserDirUsername");
        Assert.assertEquals(stringVal, USER_NAME_1);

        // set the values
        Hashtable attributeValues = new Hashtable();
        // Only the two credential keys are passed to setInfo, so the auth type and URL should stay
        // untouched.
        attributeValues.put("UserDirPassword", PWD_2);
        attributeValues.put("UserDirUsername", USER_NAME_2);
        uda.setInfo(attributeValues);
        attrs = new LinkedList();
        attrs.add("UserDirPassword");
        attrs.add("UserDirUsername");
        attrVals = uda.getInfo(attrs);

        // confirm creds have been set
        charVal = (char[]) attrVals.get("UserDirPassword");
        Assert.assertEquals(String.valueOf(charVal), String.valueOf(PWD_2));
        stringVal = (String) attrVals.get("UserDirUsername");
        Assert.assertEquals(stringVal, USER_NAME_2);

        // now set them back to originals and confirm
        attributeValues = new Hashtable();
        // Restoring the first pair shows that a second setInfo overwrites the value written by the
        // first.
        attributeValues.put("UserDirPassword", PWD_1);
        attributeValues.put("UserDirUsername", USER_NAME_1);
        uda.setInfo(attributeValues);
        attrs = new LinkedList();
        attrs.add("UserDirPassword");
        attrs.add("UserDirUsername");
        attrVals = uda.getInfo(attrs);
        charVal = (char[]) attrVals.get("UserDirPassword");
        Assert.assertEquals(String.valueOf(charVal), String.valueOf(PWD_1));
        stringVal = (String) attrVals.get("UserDirUsername");
        Assert.assertEquals(stringVal, USER_NAME_1);
    }

    @Test
    public void test_UserDirAdapter_getUsersAndGroups()
        throws ServiceException {
        // The configuration must be read before any getConfigItem or getCharArray call below.
        TestConfig.readConfigItems();
        String hostname = TestConfig.getConfigItem("AD_HOST");
        String port = TestConfig.getConfigItem("AD_PORT");
        String url = TestConfig.getConfigItem("AD_INFO");
        String username = TestConfig.getConfigItem("AD_USER");
        char[] password = TestConfig.getCharArray("AD_PASSWORD");
        String searchPattern = TestConfig.getConfigItem("AD_USER_NAME");
        LinkedList usersAndGroups = null;

        // create user directory
        UserDirMgrAdapter udma = new UserDirMgrAdapter();
        // This test uses the "Simple" auth type and values from the test configuration, not the
        // class constants, because it searches a configured directory.
        udma.createUserDir("Simple", url, username, password);
        Assert.assertTrue(udma.existsUserDir());

        // add host
        udma.addUserDirHost(hostname, Integer.parseInt(port), null, 0);

        // The host added just above has no certificate and order 0, and its port is parsed from
        // the configuration string.
        UserDirAdapter uda = new UserDirAdapter();
        usersAndGroups = uda.getUsersAndGroups(searchPattern, 0);

        Assert.assertNotSame(0, usersAndGroups.size());
        // Without a limit, groups are searched after the users.
        Assert.assertFalse(uda.getUsersAndGroups(TestConfig.getConfigItem("AD_GROUP_NAME"), 0).isEmpty());
    }

    @Test
    public void test_UserDirAdapter_getSearchFilterGroups()
        throws PersistenceOLException, ServiceException {
        // Ten filters with distinct names filter0 to filter9 are committed one by one.
        for (int i = 0; i < 10; i++) {
            Filter filter = new Filter();
            filter.setDistinguishedName("filter" + i);
            filter.setDescription("description" + i);
            filter.setFilterString("filterstring" + i);
            filter.commit();
        }

        UserDirAdapter uda = new UserDirAdapter();
        LinkedList groups = uda.getSearchFilterGroups();

        // Both counts are boxed as Long so assertEquals compares values, so ten committed filters
        // must produce a list of size 10.
        Assert.assertEquals(new Long(10), new Long(groups.size()));
    }

    @Test
    public void test_UserDirAdapter_createSearchFilterGroup()
        throws PersistenceOLException, ServiceException {
        UserDirAdapter uda = new UserDirAdapter();

        // The member names are passed as one comma-separated string.
        uda.createSearchFilterGroup("filterGroup", "description",
            "dn1, dn2, dn3", "AdvancedSearchFilterEditor");

        LinkedList groups = uda.getSearchFilterGroups();

        Assert.assertEquals(new Long(1), new Long(groups.size()));
    }

    @Test
    public void test_UserDirAdapter_deleteSearchFilterGroups()
        throws PersistenceOLException, ServiceException {
        UserDirAdapter uda = new UserDirAdapter();
        // The returned strings identify the created groups and are passed back to
        // deleteSearchFilterGroups below.
        String filterDn01 = uda.createSearchFilterGroup("filterGroup1",
            "description", "dn1, dn2, dn3", "AdvancedSearchFilterEditor");
        String filterDn02 = uda.createSearchFilterGroup("filterGroup2",
            "description", "dn1, dn2, dn3", "AdvancedSearchFilterEditor");
        String filterDn03 = uda.createSearchFilterGroup("filterGroup3",
            "description", "dn1, dn2, dn3", "AdvancedSearchFilterEditor");

        // test create
        LinkedList groups = uda.getSearchFilterGroups();

        Assert.assertEquals(new Long(3), new Long(groups.size()));

        // test delete
        LinkedList filterDNs = new LinkedList();
        filterDNs.add(filterDn01);
        filterDNs.add(filterDn02);
        filterDNs.add(filterDn03);
        // All three groups are deleted in one call, so the count should drop from 3 to 0.
        uda.deleteSearchFilterGroups(filterDNs);

        groups = uda.getSearchFilterGroups();

        Assert.assertEquals(new Long(0), new Long(groups.size()));
    }
}
