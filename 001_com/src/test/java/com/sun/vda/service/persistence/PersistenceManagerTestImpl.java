/*
 * JUnit test that commits desktops and reads each one back through
 * PersistenceManager.getPersistentObject by the PersistentDesktop class and the committed id. It
 * makes no assertions, so it passes when the commits and lookups throw nothing and each result can
 * be cast and its id read. The database is prepared once before the class runs, and the entity
 * manager factory is closed after it.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistenceManagerTestImpl {
	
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
     * Test of getPersistentObjects method, of class PersistenceManager.
     */
    @Test
    public void test_PersistenceManager_getPersistentObjects() 
    	throws PersistenceOLException, ServiceException {
		
		PersistentVBDesktop desktop = new PersistentVBDesktop();
	    desktop.setName("Pool" +
	    		"_PersistenceManager_getPersistentObjects()");
	    desktop.setExternalId ("External_ID" +
	    		"_getPersistentObjects()");
	    // Reassigned because commit returns the merged instance, and that instance carries the id.
	    desktop = (PersistentVBDesktop)desktop.commit();
	    
	    String id = desktop.getId();
	    // The lookup uses PersistentDesktop.class rather than the concrete class; a null result
	    // would fail the test at the getId call that follows.
	    PersistentDesktop desktopGetDesktopObject =
	    	(PersistentDesktop)
	    	PersistenceManager.getPersistentObject(PersistentDesktop.class,
                id);
	    id = desktopGetDesktopObject.getId();
	    
	    // The second desktop reuses the name but gets its own external id.
	    PersistentVBDesktop desktop2 = new PersistentVBDesktop();
	    desktop2.setName("Pool" +
	    		"_PersistenceManager_getPersistentObjects()");
	    desktop2.setExternalId ("External_ID" +
	    		"_getPersistentObjects2()");
	    desktop2 = (PersistentVBDesktop)desktop2.commit();
	    
	    String id2 = desktop2.getId();
	    PersistentDesktop desktopGetDesktopObject2 =
	    	(PersistentDesktop)
	    	PersistenceManager.getPersistentObject(PersistentDesktop.class,
                id2);
	    // The result is read but never compared, so a wrong id would not fail the test.
	    id2 = desktopGetDesktopObject2.getId();
    }
} //end of PersistenceManagerTestImpl
