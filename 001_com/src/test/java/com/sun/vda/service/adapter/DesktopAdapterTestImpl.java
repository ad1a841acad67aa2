/*
 * Checks DesktopAdapter getInfo and setInfo against a database prepared before each test.
 * Persistence is initialized once per class and closed after all tests. Each test creates pool
 * POOL_1 with desktops through Utils, takes the first desktop's id through PoolAdapter, and then
 * reads or writes desktop properties with the class string "desktop".
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Utils;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DesktopAdapter JUnit tests
 */
public class DesktopAdapterTestImpl {
    private final static String POOL_1 = "Pool1";
    private final static String DESCR_1 = "Pool created by PoolDesktopClientAdapterTest";
    private static final String NEW_DESKTOP_NAME = "desktop_2";
    
    /**
     * Get a desktop from a pool
     */
    private String getDesktopFromPool(String poolId, int index) throws ServiceException {
        // Requests only the id property. The index must be within the returned list, or get throws
        // IndexOutOfBoundsException.
        PoolAdapter adapter = new PoolAdapter();
        LinkedList<String> propertyList = new LinkedList<String>();
        propertyList.add("id");
        LinkedList<Hashtable<String, Object>> desktops = adapter.getDesktops(poolId, propertyList);
        Hashtable<String, Object> desktop = desktops.get(index);
        return (String)desktop.get("id");
    }
    
    /**
     * Initialize persistence
     */
    @BeforeClass
    static public void setUpClass() throws Exception {
        PersistenceManager.initialize();
    }

    /**
     * DB Cleanup
     */
    @AfterClass
    static public void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation persTestPrep = new PersistenceTestPreparation();
        // Runs before every test, so each test creates POOL_1 again on a newly prepared database.
        persTestPrep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }


    /**
     * Test case for DesktopAdapter.getInfo()
     */
    @Test
    public void test_DesktopAdapter_getInfo() throws ServiceException {
        // The returned pool id is used to fetch desktops, and index 0 assumes the pool was created
        // with at least one desktop.
        String poolId = Utils.createVcPoolWithDesktops(POOL_1, DESCR_1);
        String desktopId = this.getDesktopFromPool(poolId, 0);
        DesktopAdapter desktopAdapter = new DesktopAdapter();
        LinkedList<String> propertyList = new LinkedList<String>();
        propertyList.add("name");
        propertyList.add("poolId");
        Hashtable<String, Object> desktopInfo = desktopAdapter.getInfo(desktopId, "desktop", propertyList);
        Assert.assertNotNull(desktopInfo.get("name"));
        Assert.assertNotNull(desktopInfo.get("poolId"));
    }

    /**
     * Test case for DesktopAdapter.setInfo()
     */
    @Test
    public void test_DesktopAdapter_setInfo() throws ServiceException {
        String poolId = Utils.createVcPoolWithDesktops(POOL_1, DESCR_1);
        String desktopId = this.getDesktopFromPool(poolId, 0);
        DesktopAdapter desktopAdapter = new DesktopAdapter();
        LinkedList<String> propertyList = new LinkedList<String>();
        propertyList.add("name");
        Hashtable<String, Object> desktopInfo = desktopAdapter.getInfo(desktopId, "desktop", propertyList);
        Assert.assertNotNull(desktopInfo.get("name"));
        Hashtable<String, Object> newDesktopInfo = new Hashtable<String, Object>();
        newDesktopInfo.put("name", NEW_DESKTOP_NAME);
        // The name is read back after setInfo, which commits, so the assertion checks the stored
        // value and not just the in-memory change.
        desktopAdapter.setInfo(desktopId, "desktop", newDesktopInfo);
        desktopInfo = desktopAdapter.getInfo(desktopId, "desktop", propertyList);
        Assert.assertEquals((String) desktopInfo.get("name"), NEW_DESKTOP_NAME);
    }    
}
