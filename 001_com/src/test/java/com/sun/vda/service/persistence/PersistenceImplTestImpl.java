/*
 * JUnit tests of PersistenceImpl's identity rules: equals and hashCode go by class and id when ids
 * are present, and otherwise fall back to Object identity and the default hash. The database is
 * prepared and the persistence manager initialized once before the class runs, and the entity
 * manager factory is closed after it. Commits in these tests therefore write to a real database.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Persistence unit test class
 */
public class PersistenceImplTestImpl {
	
    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceTestPreparation persTest = new PersistenceTestPreparation();
        persTest.prepareDatabase();
        
	    PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        
    	PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }
    
    /**
     * Test of equals method, of class PersistenceImpl.
     */
    @Test
    public void test_PersistenceImpl_equals() 
    	throws PersistenceOLException, ServiceException {
        
        PersistentVBDesktop o1 = null, o2 = null;
        
        // Equality.
        o1 = new PersistentVBDesktop();
        // Reflexive equality holds through the identity fallback even when no id is set.
        Assert.assertEquals(o1, o1);
        
        // Inequality.
        o2 = new PersistentVBDesktop();
        // Two fresh instances are unequal, so equals must not find matching ids for them.
        Assert.assertFalse(o1.equals(o2));
        
        // Inequality.
        Assert.assertFalse(o1.equals(null));
        
        // Equality.
        o1.setExternalId("external id");
        // commit returns the merged copy rather than this instance, so the reference is replaced
        // before its id is read.
        o1 = (PersistentVBDesktop)o1.commit();
        // A separately loaded instance equals the committed one because both have the same class
        // and id.
        Assert.assertEquals(o1, PersistentVBDesktop.getFromDB(
				o1.getId()));
        
        // Inequality.
        Assert.assertFalse(o2.equals(new PersistentVCDesktop()));
        
        // Inequality.
        Assert.assertFalse(o1.equals(new Dummy()));
    }

    /**
     * Test of hashCode method, of class PersistenceImpl.
     */
    @Test
    public void test_PersistenceImpl_hashCode()
    	throws PersistenceOLException, ServiceException {
        PersistentVBDesktop o1 = new PersistentVBDesktop();
        Assert.assertFalse(o1.hashCode() == 0);
        
        // Before commit the hash comes from the default, which must stay stable across calls.
        int hashCode = o1.hashCode();
        Assert.assertEquals(hashCode, o1.hashCode());
        
        // Commit.
        o1.setExternalId("external id 2");
        o1 = (PersistentVBDesktop)o1.commit();
        // The hash is taken after commit because the committed copy's hash comes from its id.
        hashCode = o1.hashCode();

        // Get from db.
		PersistentVBDesktop o2 = PersistentVBDesktop.
			getFromDB(o1.getId());
		// Both hashes match because only the id is hashed, whichever instance holds it.
		Assert.assertEquals(hashCode, o2.hashCode());
    }
} //end of PersistenceImplTestImpl
