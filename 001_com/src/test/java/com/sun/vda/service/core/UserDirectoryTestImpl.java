package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.ldap.TestDirectory;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.util.TestConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Test cases for UserDirectory.
 */
public class UserDirectoryTestImpl {
    private static final String URL_1       = "http://userdirtest";
    private static final String URL_2       = "http://userdirtest2.com";
    private static final String USER_DIR_TYPE_1 = "Active Directory";
    private static final String USER_DIR_TYPE_2 = "Ldap";
    private static final String USER_1      = "User1";
    private static final String USER_2      = "User2";
    private static final char[] PWD_1   = "password1".toCharArray();
    private static final char[] PWD_2   = "password2".toCharArray();
    
    PersistenceTestPreparation mTestPrep = new PersistenceTestPreparation();
    
    /**
     * JUnit creates a new instance for every test, so the persistence manager is initialised
     * before each test method.
     */
    public UserDirectoryTestImpl() throws Exception {
        // instantiate the object manager
        PersistenceManager.initialize();
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        TestDirectory.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // The database is re-prepared before every test, so loadUserDirectory() sees only the
        // directory created by that test.
        mTestPrep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }
    
    /**
     * Creates a fully initialised AD object.
     */
    private UserDirectory createDefaultUserDirectory() 
            throws PersistenceOLException, ServiceException {
        // These tests need TestConfig entries for a reachable directory server. The type "Simple"
        // is used with the configured login.
        UserDirectoryHost host = new UserDirectoryHost();
        host.setIpOrDns(TestConfig.getConfigItem("AD_HOST"));
        host.setPort(TestConfig.getIntegerItem("AD_PORT"));
        UserDirectory userDir = new UserDirectory(
                TestConfig.getConfigItem("AD_INFO"), 
                "Simple", 
                TestConfig.getConfigItem("AD_USER"), 
                TestConfig.getCharArray("AD_PASSWORD"));
        userDir.addUserDirectoryHost(host);
        // Committing also resets any existing connection, so later tests query with these
        // settings.
        userDir.commit();
        return userDir;
    }

    /**
     * Test of Create method
     */
    @Test
    public void test_UserDirectory_Create() 
            throws PersistenceOLException, ServiceException {
        // create
        UserDirectory userDir = new UserDirectory(
                URL_1, USER_DIR_TYPE_1, USER_1, PWD_1);
        userDir.commit();
        
        // the created object was persisted
        assertNotNull(userDir.getId());
        
        // there is a single user directory
        UserDirectory userDir2 = UserDirectory.loadUserDirectory();
        // Only one user directory is stored, so the loaded object must carry the same id.
        assertEquals(userDir.getId(), userDir2.getId());
    }

    /**
     * Test of Update method
     */
    @Test
    public void test_UserDirectory_Update() 
            throws PersistenceOLException, ServiceException {
        // create
        UserDirectory userDir = new UserDirectory(
                URL_1, USER_DIR_TYPE_1, USER_1, PWD_1);
        userDir.commit();
        assertNotNull(userDir.getId());
        
        // update
        userDir.setDirectoryInfo(URL_2);
        userDir.setDirectoryType(USER_DIR_TYPE_2);
        userDir.setLoginName(USER_2);
        userDir.setLoginPassword(PWD_2);
        userDir.commit();
        
        // get the object from the db
        UserDirectory userDir2 = UserDirectory.loadUserDirectory();
        // check the attributes
        assertEquals(userDir2.getDirectoryInfo(), URL_2);
        assertEquals(userDir2.getDirectoryType(), USER_DIR_TYPE_2);
        assertEquals(userDir2.getLoginName(), USER_2);
        // Passwords are compared as Strings because char arrays compare by identity.
        assertEquals(String.valueOf(userDir2.getLoginPassword()), String.valueOf(PWD_2));
    }

    /**
     * Test of Destroy method
     */
    @Ignore
    @Test(expected = IllegalArgumentException.class)
    public void test_UserDirectory_Destroy() 
            throws PersistenceOLException, ServiceException {
        // create
        UserDirectory userDir = new UserDirectory(
                URL_1, USER_DIR_TYPE_1, USER_1, PWD_1);
        userDir.commit();
        assertNotNull(userDir.getId());
        
        // destroy
        userDir.destroy();
        
        // not in the db
        UserDirectory.loadUserDirectory();
    }
    
    /**
     * Test getDnFromUserId
     */
    @Test
    public void test_UserDirectory_getDnFromUserId() throws ServiceException, PersistenceOLException {
        // default values for tests
        UserDirectory userDir = createDefaultUserDirectory();
        String USER_ID = TestConfig.getConfigItem("AD_USER_ID");
        String LONG_USER_ID = TestConfig.getConfigItem("AD_USER_LONG_ID");
        String USER_NAME = TestConfig.getConfigItem("AD_USER_NAME");
        
        // a user id that should be found
        String userDN = userDir.getDnFromUserId(USER_ID);
        assertNotNull(userDN);
        // the dn should contain the user name
        assertTrue(userDN.contains(USER_NAME));
        
        // the same user id that should be found
        userDN = userDir.getDnFromUserId(USER_ID);
        assertNotNull(userDN);
        // the dn should contain the user name
        assertTrue(userDN.contains(USER_NAME));
        
        // the alternative user id that should be found
        userDN = userDir.getDnFromUserId(LONG_USER_ID);
        assertNotNull(userDN);
        // the dn should contain the user name
        assertTrue(userDN.contains(USER_NAME));
    }
    
    /**
     * Returns the last label of a DN.
     */
    private String getLastLabel(String strDn) {
        // Example: "cn=u,ou=x,dc=d" gives "dc=d". That label alone does not name a user or group
        // object, which the negative checks rely on.
        int indx = strDn.lastIndexOf(',');
        // A DN without a comma, or with a comma first, has no usable last label.
        assertTrue("For this test the DN must consist of multiple labels", indx > 0);
        assertTrue("Invalid DN syntax", indx < strDn.length());
        return strDn.substring(indx + 1);
    }
    
    /**
     * Test isUser
     */
    @Test
    public void test_UserDirectory_isUser() throws ServiceException, PersistenceOLException {
        // default values for tests
        UserDirectory userDir = createDefaultUserDirectory();
        String USER_DN = TestConfig.getConfigItem("AD_USER_DN");
        
        // a valid user DN
        assertTrue(userDir.isUser(USER_DN));
        
        // an invalid user DN
        assertFalse(userDir.isUser(getLastLabel(USER_DN)));
    }
    
    /**
     * Test isGroup
     */
    @Test
    public void test_UserDirectory_isGroup() throws ServiceException, PersistenceOLException {
        // default values for tests
        UserDirectory userDir = createDefaultUserDirectory();
        String GROUP_DN = TestConfig.getConfigItem("AD_GROUP_DN");
        
        // a valid group DN
        assertTrue(userDir.isGroup(GROUP_DN));
        
        // an invalid group DN
        assertFalse(userDir.isGroup(getLastLabel(GROUP_DN)));
    }
    
    /**
     * Test isMemberOfGroup.
     */
    @Test
    public void test_UserDirectory_isMemberOfGroup() throws ServiceException, PersistenceOLException {
        // default values for tests
        UserDirectory userDir = createDefaultUserDirectory();
        String GROUP_USER_DN = TestConfig.getConfigItem("AD_GROUP_USER_DN");
        String USER_DN = TestConfig.getConfigItem("AD_USER_DN");
        String GROUP_DN = TestConfig.getConfigItem("AD_GROUP_DN");
        String DOMAIN_USERS_DN = TestConfig.getConfigItem("AD_DOMAIN_USERS_DN");

        Group group = new Group(GROUP_DN, null);
        
        // a valid user DN 
        User user = new User(GROUP_USER_DN, null);
        assertTrue(userDir.isMemberOfGroup(user, group));
        
        // a second user who is not a member of the group
        User user2 = new User(USER_DN, null);
        assertFalse(userDir.isMemberOfGroup(user2, group));
        
        // check the implicit membership of all users in the domain
        group = new Group(DOMAIN_USERS_DN, null);
        assertTrue(userDir.isMemberOfGroup(user, group));
        assertTrue(userDir.isMemberOfGroup(user2, group));
    }
    
    /**
     * Test isMemberOfFilter.
     */
    @Test
    public void test_UserDirectory_isMemberOfFilter() throws ServiceException, PersistenceOLException {
        // default values for tests
        UserDirectory userDir = createDefaultUserDirectory();
        
        // user matching and not matching filters
        String FILTER_USER_DN_IN = TestConfig.getConfigItem("AD_FILTER_USER_DN_IN");
        String FILTER_USER_DN_OUT = TestConfig.getConfigItem("AD_FILTER_USER_DN_OUT");
        
        String FILTER_NAME = TestConfig.getConfigItem("AD_FILTER_NAME");
        // The configured string may hold several space-separated expressions; a user matching any
        // one of them counts as a member.
        String FILTER_STR = TestConfig.getConfigItem("AD_FILTER_STRING");
        
        // a filter that can be matched
        Filter filter = new Filter();
        filter.setDistinguishedName(FILTER_NAME);
        filter.setFilterString(FILTER_STR);

        // a valid user DN 
        User user = new User(FILTER_USER_DN_IN, null);
        assertTrue(userDir.isMemberOfFilter(user, filter));
        
        // a second user who does not match the filter
        user = new User(FILTER_USER_DN_OUT, null);
        assertFalse(userDir.isMemberOfFilter(user, filter));
        
        // user matching a url filter and not matching a url filter
        String FILTER_URLUSER_DN_IN = TestConfig.getConfigItem("AD_URLFILTER_USER_DN_IN");
        String FILTER_URLUSER_DN_OUT = TestConfig.getConfigItem("AD_URLFILTER_USER_DN_OUT");
        
        String URLFILTER_NAME = TestConfig.getConfigItem("AD_URLFILTER_NAME");
        // A second filter kind is checked through the same split-and-match path.
        String URLFILTER_STR = TestConfig.getConfigItem("AD_URLFILTER_STRING");
        
        // a filter that can be matched
        Filter urlFilter = new Filter();
        urlFilter.setDistinguishedName(URLFILTER_NAME);
        urlFilter.setFilterString(URLFILTER_STR);

        // a valid user DN
        User urlUser = new User(FILTER_URLUSER_DN_IN, null);
        assertTrue(userDir.isMemberOfFilter(urlUser, urlFilter));
        
        // a second user who does not match the filter
        urlUser = new User(FILTER_URLUSER_DN_OUT, null);
        assertFalse(userDir.isMemberOfFilter(urlUser, urlFilter));
    }
    
}
