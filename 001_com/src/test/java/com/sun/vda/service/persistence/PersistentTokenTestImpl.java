/*
 * JUnit tests run PersistentToken against a prepared database: creating, destroying, updating and
 * finding tokens by distinguished name. Class setup prepares the database and initializes
 * PersistenceManager once, and class teardown closes the entity manager factory, so all tests
 * share one persistence layer. Each test builds a token, commits it and asserts that the committed
 * object has a database id.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentTokenTestImpl
{
    
    /**
     * Stored as the token's distinguished name and then used as the smartcard id to look it up, so
     * both sides match.
     */
    private static final String DN = "cn=James,sn=Bond";

    public PersistentTokenTestImpl()
    {
    }
    
    @BeforeClass
    public static void setUpClass() throws Exception
    {
        // Prepare the database
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        // The database is prepared before PersistenceManager.initialize runs, so the layer starts
        // on the prepared tables.
        prep.prepareDatabase();
        
        // Initialize persistence layer
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception
    {
        // Close the factory since all tests have been done
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception
    {
    }

    @After
    public void tearDown() throws Exception
    {
    }

    @Test
    public void test_PersistentToken_Create() throws PersistenceOLException, ServiceException{
        PersistentToken token = new PersistentToken();
        String dn = "token_smartcard1";
        token.setDistinguishedName(dn);
        // commit returns the persisted object, and the id is read from that returned reference.
        token = (PersistentToken) token.commit();
        Assert.assertNotNull(token.getId());
    }
    
    @Test
    public void test_PersistentToken_Destroy() throws PersistenceOLException, ServiceException{
        PersistentToken token = new PersistentToken();
        String dn = "token_smartcard2";
        token.setDistinguishedName(dn);
        token = (PersistentToken) token.commit();
        String id = token.getId();
        Assert.assertNotNull(id);
        
        // Destroy
        PersistentToken site2 = 
            (PersistentToken) PersistenceManager.getPersistentObject(PersistentToken.class, id);
        // The token is fetched again by id before destroy, so the destroyed object is the one
        // loaded from the store.
        site2.destroy();
        
        // Check
        PersistentUser nullObj = (PersistentUser) PersistenceManager.
        getPersistentObject(PersistentToken.class, id);

        // Looking up the same id after destroy must yield null.
        Assert.assertNull(nullObj);
    }
    
    @Test
    public void test_PersistentToken_Update() throws ServiceException, PersistenceOLException{
        
        PersistentToken site = new PersistentToken();
        String dn = "token_smartcard2";
        site.setDistinguishedName(dn);
        site = (PersistentToken) site.commit();
        String id = site.getId();
        Assert.assertNotNull(id);

        PersistentToken siteFromDB = 
            PersistentToken.getFromDB(id);
        String newName = "updated_token3";
        siteFromDB.setDistinguishedName(newName);
        siteFromDB = (PersistentToken) siteFromDB.commit();
        // update runs after commit, and the name read back must be the new one.
        siteFromDB = (PersistentToken) siteFromDB.update();
        Assert.assertEquals(newName, siteFromDB.getDistinguishedName());
        
    }   
    
    @Test
    public void test_PersistentToken_getTokenBySmartcardId() throws Exception {
        PersistentToken token = new PersistentToken();
        token.setDistinguishedName(DN);
        token = (PersistentToken) token.commit();
        
        Assert.assertNotNull(token.getId());

        // The lookup matches the distinguished name through the named query's dn parameter.
        PersistentToken retrievedToken = PersistentToken.getTokenBySmartcardId(DN);
        Assert.assertEquals(token.getId(), retrievedToken.getId());
        
        // Try to get a non existent 
        Assert.assertNull(PersistentToken.getTokenBySmartcardId("non_existent"));
    }
}
