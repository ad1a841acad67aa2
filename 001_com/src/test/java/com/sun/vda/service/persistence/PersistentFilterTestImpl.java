/*
 * JUnit tests for PersistentFilter: create, destroy, update, and the pool-assignment query. Unlike
 * the desktop tests, the database is prepared once in setUpClass, before
 * PersistenceManager.initialize, so all tests in this class share one database state. That is why
 * each test uses its own distinguished name.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * this class tests the functions of a PersistentFilter object 
 */
public class PersistentFilterTestImpl {
        
    @BeforeClass
    public static void setUpClass() throws Exception {
       new PersistenceTestPreparation().prepareDatabase();
       PersistenceManager.initialize();
    }

    // ================================================================================
    @AfterClass
    public static void tearDownClass() throws Exception {
       PersistenceManager.closeEntityManagerFactory();
    }

    // ================================================================================
    @Before
    public void setUp() throws Exception {
    }

    // ================================================================================
    @After
    public void tearDown() throws Exception {
    }

    // ================================================================================
    /**
     * Test of PersistentFilter.commit method, of class PersistentFilter.
     */
    @Test
    public void test_PersistentFilter_Create() throws PersistenceOLException, ServiceException {
        PersistentFilter f = new PersistentFilter();
        f.setDistinguishedName("filter_dn_1");
        PersistentFilter f1 = (PersistentFilter) f.commit();
        assertNotNull(f1.getId());
    }

    // ================================================================================
    /**
     * Test of PersistentFilter.destroy method, of class PersistentFilter.
     */
    @Test
    public void test_PersistentFilter_Destroy() throws PersistenceOLException, ServiceException {
        PersistentFilter f = new PersistentFilter();
        f.setDistinguishedName("filter_dn_2");
        f = (PersistentFilter) f.commit();
        final String FilterID = f.getId();
        assertNotNull(FilterID);
        // Fetches directly through PersistenceManager, which is the same call getFromDB wraps.
        PersistentFilter f1 = (PersistentFilter) PersistenceManager.getPersistentObject(PersistentFilter.class, FilterID);
        f1.destroy();
        assertNull((PersistentFilter) PersistenceManager.getPersistentObject(PersistentFilter.class, FilterID));
    }
    
    // ================================================================================
    /**
     * Test of PersistentFilter.update method, of class PersistentFilter.
     */
    @Test
    public void test_PersistentFilter_Update() throws ServiceException, PersistenceOLException {
        PersistentFilter f = new PersistentFilter();
        f.setDistinguishedName("filter_dn_3");
        f = (PersistentFilter) f.commit();
        final String id = f.getId();
        assertNotNull(id);
        PersistentFilter f1 = (PersistentFilter) PersistentFilter.getFromDB(id);
        f1.setDistinguishedName("updated_filter3");
        f1 = (PersistentFilter) f1.commit();
        // update() returns the stored state, so the new name is read back from the database, not
        // from f1's field.
        assertEquals("updated_filter3", ((PersistentFilter) f1.update()).getDistinguishedName());
    }
    
    // ================================================================================
    /**
     * Test of PersistentFilter.getAllFiltersAssignedToPool(), of class PersistentFilter.
     */
    @Test
    public void test_PersistentFilter_getAllFiltersAssignedToAPool() throws ServiceException, PersistenceOLException {
        PersistentPool p = new PersistentPool();
        p.setName("pool");
        p = (PersistentPool) p.commit();
        
        PersistentFilter f = new PersistentFilter();
        f.setDistinguishedName("filter");
        // Assigning the pool before commit is what makes this filter match the native query. The
        // other tests here commit filters with no pool, which the query leaves out, so exactly one
        // match is expected from the shared database.
        f.addPool(p);
        f = (PersistentFilter) f.commit();
        
        assertEquals((PersistentFilter.getAllFiltersAssignedToPool()).size(), 1);
    }
}
