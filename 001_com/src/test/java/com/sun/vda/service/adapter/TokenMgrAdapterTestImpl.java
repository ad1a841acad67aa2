/*
 * Exercises TokenMgrAdapter's token registration, removal and lookup against a database that is
 * reset before each test. Each test registers tokens, sometimes commits users whose DNs come from
 * TestConfig and assigns a token to one of them through PoolDesktopClientAdapter, then checks
 * either the stored token or the size of the list that getRegisteredTokens returns. setUpClass
 * prepares the database and initializes PersistenceManager once for the class, and tearDownClass
 * closes the entity manager factory after the last test.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.User;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentToken;
import com.sun.vda.service.util.TestConfig;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test class for TokenMgrAdapter
 */
public class TokenMgrAdapterTestImpl
{
    /**
     * All four IDs share the "Payflex" prefix, so tests that match on "Payflex" reach every token
     * they registered.
     */
    private final static String TOKEN_ID1       = "Payflex1.02234asdfds33324";
    private final static String TOKEN_ID2       = "Payflex2.0223asdfsdfds33324";
    private final static String TOKEN_ID3       = "Payflex3.02234werfds33324";
    private final static String TOKEN_ID4       = "Payflex4.022qwerwqerg323fds33324";

    @BeforeClass
    public static void setUpClass() throws Exception
    {
        // Ensure the database is clean
        PersistenceTestPreparation ptp = new PersistenceTestPreparation();

        // The database is prepared before PersistenceManager.initialize() runs, so the persistence
        // layer starts on prepared tables.
        ptp.prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception
    {
        // Closed once after all tests, pairing with the single initialize call in setUpClass.
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception
    {
        // Always start the tests on a clean database.
        PersistenceTestPreparation ptp = new PersistenceTestPreparation();

        // Reset before every test, so each asserted count reflects only the tokens and users
        // created in that test.
        ptp.prepareDatabase();
    }

    @After
    public void tearDown()
    {
    }

    /**
     * Test of registerToken method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_registerToken() throws ServiceException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        String id = tma.registerToken(TOKEN_ID1, "smartcard for user a");

        // The id returned by registerToken is the key getFromDB looks the stored token up by.
        Assert.assertNotNull(PersistentToken.getFromDB(id));
    }

    /**
     * Test of unregisterToken method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_unregisterToken() throws ServiceException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        String id = tma.registerToken(TOKEN_ID1, "smartcard for user a");

        Assert.assertNotNull(PersistentToken.getFromDB(id));

        // After unregistering, the same id must no longer resolve, so getFromDB is expected to
        // return null.
        tma.unregisterToken(id);
        Assert.assertNull(PersistentToken.getFromDB(id));
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getRegisteredTokensWithNoUser() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();

        tma.registerToken(TOKEN_ID1, "smartcard for user a");
        tma.registerToken(TOKEN_ID2, "smartcard for user b");
        tma.registerToken(TOKEN_ID3, "smartcard for user c");
        String matchStr = "Payflex";
        boolean showFreeTokens = false;
        int maxResults = 0;

        // These users are committed but no token is assigned to either, so with showFreeTokens
        // false and maxResults 0 all 3 "Payflex" tokens are expected.
        User u = new User();
        u.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));
        u.commit();

        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 3);
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getRegisteredTokenFilterWithSpaces() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        String id1 = tma.registerToken(TOKEN_ID1, "smartcard for user a");
        tma.registerToken(TOKEN_ID2, "smartcard for user b");
        tma.registerToken(TOKEN_ID3, "smartcard for user c");
        // The match string is a configured user name rather than a token prefix; of three
        // registered tokens only id1 is later assigned to the user with DN AD_USER_DN.
        String matchStr = TestConfig.getConfigItem("AD_USER_NAME");
        boolean showFreeTokens = false;
        int maxResults = 0;

        User u = new User();
        u.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));
        u.commit();

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();
        // Assigning id1 to u is what lets the user-name match find a token; the expected count of
        // 1 is that token.
        pdca.assignTokenToUser(id1, u.getDistinguishedName());
        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 1);
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getRegisteredTokensUnaccociatedOnly() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        tma.registerToken(TOKEN_ID1, "smartcard for user a");
        String id2 = tma.registerToken(TOKEN_ID2, "smartcard for user b");
        String matchStr = "Payflex";
        // With showFreeTokens true, only tokens without a user are expected; id2 is assigned
        // below, leaving TOKEN_ID1 as the single expected result.
        boolean showFreeTokens = true;
        int maxResults = 0;

        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();
        pdca.assignTokenToUser(id2, u2.getDistinguishedName());

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 1);
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getRegisteredTokensUserDNParameter() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        tma.registerToken(TOKEN_ID1, "smartcard for user a");
        String id2 = tma.registerToken(TOKEN_ID2, "smartcard for user b");
        // The match string is the DN that id2 is assigned to below, so only that one token is
        // expected, not the unassigned TOKEN_ID1.
        String matchStr = TestConfig.getConfigItem("AD_GROUP_USER_DN");
        boolean showFreeTokens = false;
        int maxResults = 0;

        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();
        pdca.assignTokenToUser(id2, u2.getDistinguishedName());

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 1);
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getRegisteredTokensWithMaxResults() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        tma.registerToken(TOKEN_ID1, "smartcard1");
        tma.registerToken(TOKEN_ID2, "smartcard2");
        tma.registerToken(TOKEN_ID3, "smartcard3");
        String id4 = tma.registerToken(TOKEN_ID4, "smartcard for user b");

        String matchStr = "Payflex";
        boolean showFreeTokens = true;
        // Four tokens are registered and id4 is assigned, leaving three free; maxResults of 2 cuts
        // those three to the 2 asserted.
        int maxResults = 2;

        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();
        pdca.assignTokenToUser(id4, u2.getDistinguishedName());

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 2);
    }

    /**
     * Test of getRegisteredTokens method, of class TokenMgrAdapter.
     */
    @Test
    public void test_TokenMgrAdapter_getAllTokens() throws ServiceException, PersistenceOLException
    {
        TokenMgrAdapter tma = new TokenMgrAdapter();
        tma.registerToken(TOKEN_ID1, "smartcard1");
        tma.registerToken(TOKEN_ID2, "smartcard2");
        tma.registerToken(TOKEN_ID3, "smartcard3");
        String id4 = tma.registerToken(TOKEN_ID4, "smartcard for user b");

        // An empty match string with showFreeTokens false and no limit is expected to return all 4
        // tokens, the three free ones and the assigned id4.
        String matchStr = "";
        boolean showFreeTokens = false;
        int maxResults = 0;

        User u2 = new User();
        u2.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_USER_DN"));
        u2.commit();

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();
        pdca.assignTokenToUser(id4, u2.getDistinguishedName());

        Assert.assertEquals(tma.getRegisteredTokens(matchStr, showFreeTokens, maxResults).size(), 4);
    }

}
