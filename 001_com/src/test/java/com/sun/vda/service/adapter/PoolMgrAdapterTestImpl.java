package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.jobs.DestroyPoolJob;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentTSDesktopProvider;
import com.sun.vda.service.persistence.PersistentTSHost;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCHost;

import java.util.Hashtable;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Implements tests for the PoolMgrAdapter class.
 *
 */
public class PoolMgrAdapterTestImpl {
    // ========== Class Data ==========

    private static final String POOL_1 = "Pool1";
    /**
     * Several tests reuse these names and other literal names. That works only because setUp
     * resets the database before each test.
     */
    private static final String DP_1 = "VCDesktopProvider";
    private static final String HOST_1 = "Host_1";
    private static final String DESCR_1 = "Pool created by PoolMgrAdapterTestImpl";

    // ========== Setup ==========

    /**
     * @throws Exception if an error occurs.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        // Preparation runs before PersistenceManager.initialize. setUp repeats the preparation
        // before every test.
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    /**
     * @throws Exception if an error occurs.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
        // The factory is closed once, after all tests in the class.
        PersistenceManager.closeEntityManagerFactory();
    }

    /**
     * Setup for the test.
     * @throws Exception if an error occurs.
     */
    @Before
    public void setUp() throws Exception {
        // This per-test reset lets cases reuse provider and pool names and count pools exactly.
        new PersistenceTestPreparation().prepareDatabase();
    }

    /**
     * Tears down the test.
     */
    @After
    public void tearDown() {
    }

    // ========== Test adapter methods ==========

    /**
     * Creates a desktop provider with a single host.
     *
     * @param  dpName   The desktop provider name.
     * @param  hostName The host name.
     * @return The Id for the desktop provider.
     * @throws PersistenceOLException if an error occurs.
     * @throws ServiceException       if an error occurs.
     */
    private String createVCDesktopProviderWithHost(
        String dpName, String hostName) throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider dp = new PersistentVCDesktopProvider();
        dp.setName(dpName);
        dp.setDescription("created by PoolMgrAdapterTestImpl");

        // The host is committed on its own first, and the committed instance is attached before
        // the provider is committed.
        PersistentVCHost newHost = new PersistentVCHost();
        newHost.setIpOrDnsName(hostName);
        newHost = (PersistentVCHost) newHost.commit();
        dp.addHost(newHost);

        // The committed copy supplies the returned id.
        dp = (PersistentVCDesktopProvider) dp.commit();
        return dp.getId();
    }

    /**
     * Creates a desktop provider with a single host.
     *
     * @param  dpName   The desktop provider name.
     * @param  hostName The host name.
     * @return The Id for the desktop provider.
     * @throws PersistenceOLException if an error occurs.
     * @throws ServiceException       if an error occurs.
     */
    private String createTSDesktopProviderWithHost(
        String dpName, String hostName) throws PersistenceOLException, ServiceException {
        PersistentTSDesktopProvider dp = new PersistentTSDesktopProvider();
        dp.setName(dpName);
        dp.setDescription("created by PoolMgrAdapterTestImpl");

        PersistentTSHost newHost = new PersistentTSHost();
        newHost.setIpOrDnsName(hostName);
        // TS hosts get a "HostClusterIpOrDns" optional before commit. The map is read, extended
        // and set back, and the VC helper sets none.
        Hashtable<String, Object> optionals = newHost.getOptionals();
        optionals.put("HostClusterIpOrDns", "TsCluster");
        newHost.setOptionals(optionals);

        newHost = (PersistentTSHost) newHost.commit();
        dp.addHost(newHost);

        dp.commit();
        return dp.getId();
    }

    // ========== Test cases ==========

    /**
     * Verify normal pool creation works.
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test
    public void test_PoolMgrAdapter_createPool() throws ServiceException, PersistenceOLException {
        String poolName = "Pool_1";
        String dpId = createVCDesktopProviderWithHost(DP_1, HOST_1);
        Assert.assertNotNull(dpId);

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // Success only requires a non-null id.
        String poolId = adapter.createPool(poolName, "Pool created by " + "PoolMgrAdapter", dpId);
        Assert.assertNotNull(poolId);
    }

    /**
     * Verify that null pool name causes exception.
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createPoolWithNullName() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost(DP_1, HOST_1);
        Assert.assertNotNull(dpId);
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // A null name must be rejected by the argument check before any persistence work.
        String name = null;
        adapter.createPool(name, DESCR_1, dpId);
    }

    /**
     * Verify that empty pool name causes exception.
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createPoolWithEmptyName() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost(DP_1, HOST_1);
        Assert.assertNotNull(dpId);
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // new String() gives a zero-length name, which the same check rejects.
        String name = new String();
        adapter.createPool(name, DESCR_1, dpId);
    }

    /**
     * Verify that null desktop provider id causes exception.
     * @throws ServiceException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createPoolWithNullDesktopProviderId() throws ServiceException {
        String poolName = "Pool1";
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // No provider is created because the id check throws before any lookup.
        String dpId = null;
        adapter.createPool(poolName, DESCR_1, dpId);
    }

    /**
     * Verify that empty desktop provider id causes exception.
     * @throws ServiceException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createPoolWithEmptyDesktopProviderId() throws ServiceException {
        String poolName = "Pool1";
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        String dpId = new String();
        adapter.createPool(poolName, DESCR_1, dpId);
    }

    /**
     * Verify that desktop provider id that refers to an invalid desktop
     * provider causes exception.
     * @throws ServiceException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createPoolWithNonExistingDesktopProviderId() throws ServiceException {
        String poolName = "Pool1";
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // "100" is taken as an id that no provider holds in the freshly prepared database, so
        // createPool is expected to throw.
        String dpId = new String("100");
        String poolId = adapter.createPool(poolName, DESCR_1, dpId);
    }

    /**
     * Verify that pool names must be unique.
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_duplicatePoolNameException() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost("DesktopProviderName3", "Host3");
        PoolMgrAdapter adapter = new PoolMgrAdapter();
        String id = adapter.createPool("Pool_3", "Test pool", dpId);
        Assert.assertNotNull(id);

        // The second create with the same name on the same provider is the call expected to throw.
        adapter.createPool("Pool_3", "Test pool", dpId);
    }

    /**
     * Should not be able to have multiple pools for a single desktop
     * provider, if the desktop provider does not support that.
     *
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createMultiplePoolsForSinglePoolDesktopProvider()
        throws ServiceException, PersistenceOLException {
        String dpId = createTSDesktopProviderWithHost("DesktopProviderName4", "Host4");

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // The first pool on a fresh TS provider is allowed.
        String id = adapter.createPool("Pool_6", "TS Test pool 1", dpId);
        Assert.assertNotNull(id);

        // This second pool is expected to be refused by the one-pool-per-provider check, which
        // requires the TS provider not to be multi-pool.
        id = adapter.createPool("Pool_7", "TS Test pool 2", dpId);
    }

    /**
     * Should not be able to have multiple pools for a host-less desktop
     * provider in 'single-pool' mode.
     *
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test(expected = ServiceException.class)
    public void test_PoolMgrAdapter_createMultiplePoolsForHostlessSinglePoolDesktopProvider()
        throws ServiceException, PersistenceOLException {
        PersistentTSDesktopProvider dp = new PersistentTSDesktopProvider();
        dp.setName("DesktopProviderName5");
        dp.setDescription("created by PoolMgrAdapterTestImpl");
        // The provider is committed without any host. The single-pool rule in createPool does not
        // look at hosts.
        dp.commit();

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        String id = adapter.createPool("Pool_8", "TS Test pool 3", dp.getId());
        Assert.assertNotNull(id);

        // This is expected to throw just as it does when a host is present.
        id = adapter.createPool("Pool_9", "TS Test pool 4", dp.getId());
    }

    /**
     * Test destroying a pool.
     */
    public void test_PoolMgrAdapter_destroyPool() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost("DesktopProviderName2", "Host2");

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        String poolId = adapter.createPool("Pool_2", "Pool created by " + "PoolMgrAdapter", dpId);
        Assert.assertNotNull(poolId);

        DestroyPoolJob job = new DestroyPoolJob(new Pool(poolId), false);
        // The job is run directly instead of going through PoolMgrAdapter.destroyPool and JobMgr.
        job.runJob();

        new Pool(poolId);
    }

    /**
     * Test getting list of pools.
     * @throws ServiceException       if an error occurs.
     * @throws PersistenceOLException if an error occurs.
     */
    @Test
    public void test_PoolMgrAdapter_getPools() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost("DesktopProviderName2", "Host2");

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        // All three pools share one VC provider, so this passes only if that provider is
        // multi-pool.
        adapter.createPool("Pool_3", "Pool created by " + "PoolMgrAdapter", dpId);
        adapter.createPool("Pool_4", "Pool created by " + "PoolMgrAdapter", dpId);
        adapter.createPool("Pool_5", "Pool created by " + "PoolMgrAdapter", dpId);

        // Exactly 3 relies on setUp having cleared pools created by earlier tests.
        Assert.assertEquals(adapter.getPools().size(), 3);
    }

    /**
     * Test creating a pool with a name of a pool that has been destroyed.
     */
    @Test
    public void test_PoolMgrAdapter_createPoolReuseNameOfDestroyedPool() throws ServiceException, PersistenceOLException {
        String dpId = createVCDesktopProviderWithHost("DesktopProvider1", "Host1");
        Assert.assertNotNull(dpId);

        PoolMgrAdapter adapter = new PoolMgrAdapter();
        String poolId = adapter.createPool("Pool_1", "Pool created by " + "PoolMgrAdapter", dpId);
        Assert.assertNotNull(poolId);

        DestroyPoolJob job = new DestroyPoolJob(new Pool(poolId), false);
        // The destroy job is run directly, as in the destroy test.
        job.runJob();

        // This passes if reusing the destroyed pool's name does not throw. The returned id is not
        // checked.
        poolId = adapter.createPool("Pool_1", "Pool created by " + "PoolMgrAdapter", dpId);
    }
}
