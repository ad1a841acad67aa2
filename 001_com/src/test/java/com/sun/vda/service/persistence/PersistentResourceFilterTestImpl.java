/*
 * JUnit tests that add PersistentVCResourceFilter entries to a PersistentPool and remove them
 * again. The lifecycle is the same as in the other persistence tests: PersistenceManager is
 * initialized once per class, its factory is closed at the end, and the database is prepared
 * before each test. Each test also commits a PersistentVCHost first. After that, the pool's filter
 * count is checked after a commit.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the PersistentResourceFilter class.
 */
public class PersistentResourceFilterTestImpl {

    public PersistentResourceFilterTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        prep.prepareDatabase();
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * test persistent resource filter addition
     */
    @Test
    public void test_PersistentResourceFilter_AddResourceFilter() throws PersistenceOLException, ServiceException {
        PersistentHost host = new PersistentVCHost();
        host.setIpOrDnsName("IP");
        host.setPassword("PASSWORD");
        host.setPort(2222);
        host.commit();
        
        host.getId();

        // The two filters share a resource name and differ only in resource ID, so the expected
        // count of 2 shows they are kept apart by more than their name.
        PersistentVCResourceFilter rFilter = new PersistentVCResourceFilter();
        rFilter.setResourceName("Datasource1");
        rFilter.setResourceId("<kdsajfldasjf:asdfdasfljs>");
        rFilter.setResourceType(PersistentVCResourceFilter.ResourceType.storage);

        PersistentVCResourceFilter rFilter2 = new PersistentVCResourceFilter();
        rFilter2.setResourceName("Datasource1");
        rFilter2.setResourceId("<kdsajasDSAdasjf:asdfdASDFDSAsfljs>");
        rFilter2.setResourceType(PersistentVCResourceFilter.ResourceType.storage);
        
        PersistentPool pool = new PersistentPool();
        pool.setName("Pool1");
        pool.addResourceFilter(rFilter);
        pool.addResourceFilter(rFilter2);
        // Here the filters are never committed on their own. They first reach the database through
        // this single pool commit.
        pool.commit();
        
        // The commit result is not reassigned, so the count is read from the local pool instance.
        Assert.assertEquals(pool.getResourceFilters().size(), 2);
        
    }

    /**
     * test persistent resource filter removal
     */
    @Test
    public void test_PersistentResourceFilter_RemoveResourceFilter() throws PersistenceOLException, ServiceException {
        PersistentHost host = new PersistentVCHost();
        host.setIpOrDnsName("IP");
        host.setPassword("PASSWORD");
        host.setPort(2222);
        host.commit();
        
        host.getId();

        PersistentVCResourceFilter rFilter = new PersistentVCResourceFilter();
        rFilter.setResourceName("Datasource1");
        rFilter.setResourceId("<kdsajfldasjf:asdfdasfljs>");
        rFilter.setResourceType(PersistentVCResourceFilter.ResourceType.storage);
        // Here, unlike the addition test, each filter is committed and reassigned before it is
        // added to the pool.
        rFilter = (PersistentVCResourceFilter) rFilter.commit();
        
        PersistentVCResourceFilter rFilter2 = new PersistentVCResourceFilter();
        rFilter2.setResourceName("Datasource1");
        rFilter2.setResourceId("<kdsajasDSAdasjf:asdfdASDFDSAsfljs>");
        rFilter2.setResourceType(PersistentVCResourceFilter.ResourceType.storage);
        rFilter2 = (PersistentVCResourceFilter) rFilter2.commit();

        PersistentPool pool = new PersistentPool();
        pool.setName("Pool1");
        pool.addResourceFilter(rFilter);
        pool.addResourceFilter(rFilter2);
        pool = (PersistentPool) pool.commit();
        
        
        String rId = rFilter.getId();
        // The filter is reloaded by its ID through PersistenceManager, so the instance passed to
        // removeResourceFilter is the one loaded from the database.
        rFilter = (PersistentVCResourceFilter) PersistenceManager.getPersistentObject(PersistentVCResourceFilter.class, rId);
        
        Assert.assertEquals(pool.getResourceFilters().size(), 2);
        pool.removeResourceFilter(rFilter);
        // The pool is committed and then fetched again by ID, so the count must drop from 2 to 1
        // in the stored state and not only in memory.
        pool = (PersistentPool) pool.commit();
        
        pool = (PersistentPool) PersistenceManager.getPersistentObject(PersistentPool.class, pool.getId());
        Assert.assertEquals(pool.getResourceFilters().size(), 1);
        
        
    }

}
