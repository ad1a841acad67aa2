/*
 * Checks that DesktopProvider.getManagedDesktops, called through a VBDesktopProvider, counts the
 * provider's stored desktops and leaves out those whose pool is locked down. Before each test the
 * database is prepared, and a new persistent provider is committed and kept in a static field.
 * Each test builds its core provider from that field's id. Desktops are created directly as
 * persistent entities linked to that provider, and each gets a distinct name and external id from
 * the constants.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.vbox.VBDesktopProvider;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DesktopProviderTest
{
    final private static String DESKTOP_PROVIDER_NAME = "DesktopProviderTest";
    final private static String DESKTOP_1 = "Desktop1";
    final private static String DESKTOP_2 = "Desktop2";
    final private static String DESKTOP_3 = "Desktop3";
    final private static String POOL_DESCRIPTION = "Test Pool";
    final private static String POOL_1 = "Pool1";
    final private static String POOL_2 = "Pool2";
    final private static String UUID_1 = "111111111";
    final private static String UUID_2 = "222222222";
    final private static String UUID_3 = "333333333";

    /**
     * Replaced by the committed instance in every setUp, so each test works with the provider row
     * created just for it.
     */
    private static PersistentVBDesktopProvider sPersistentVBDesktopProvider = null;

    @BeforeClass
    public static void setUpClass()
            throws Exception
    {
        PersistenceManager.initialize();
    }

    @Before
    public void setUp()
            throws Exception
    {
        new PersistenceTestPreparation()
                .prepareDatabase();

        sPersistentVBDesktopProvider = new PersistentVBDesktopProvider();
        sPersistentVBDesktopProvider.setName(DESKTOP_PROVIDER_NAME);
        sPersistentVBDesktopProvider = (PersistentVBDesktopProvider) sPersistentVBDesktopProvider.commit();
    }

    @After
    public void tearDown()
    {
    }

    @AfterClass
    public static void tearDownClass()
            throws Exception
    {
        PersistenceManager.uninitialize();
    }

    @Test
    public void test_DesktopProvider_getManagedDesktops()
            throws Exception
    {
        // The core provider is built from the id of the provider committed in setUp.
        DesktopProvider desktopProvider = new VBDesktopProvider(sPersistentVBDesktopProvider.getId());
        Assert.assertNotNull(desktopProvider.getId());

        PersistentVBDesktop persistentDesktop = new PersistentVBDesktop();
        persistentDesktop.setName(DESKTOP_1);
        persistentDesktop.setExternalId(UUID_1);
        persistentDesktop.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
        persistentDesktop.commit();

        // The provider is updated after the desktop is committed; the desktop has no pool, and
        // getManagedDesktops keeps desktops whose pool is null, so the count is 1.
        Assert.assertEquals(((DesktopProvider) desktopProvider.update()).getManagedDesktops().size(), 1);
    }

    @Test
    public void test_DesktopProvider_getManagedDesktopsIgnoresLockedDownPools()
            throws Exception
    {
        DesktopProvider desktopProvider = new VBDesktopProvider(sPersistentVBDesktopProvider.getId());
        Assert.assertNotNull(desktopProvider.getId());

        // Both pools are attached to the same provider and committed, so desktops can reference
        // their persistent pools.
        Pool pool1 = createPool(POOL_1);
        pool1.setDesktopProvider(desktopProvider);
        pool1 = (Pool) pool1.commit();

        Pool pool2 = createPool(POOL_2);
        pool2.setDesktopProvider(desktopProvider);
        pool2 = (Pool) pool2.commit();

        PersistentVBDesktop persistentDesktop1 = new PersistentVBDesktop();
        persistentDesktop1.setName(DESKTOP_2);
        persistentDesktop1.setExternalId(UUID_2);
        persistentDesktop1.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
        // DESKTOP_2 gets its pool before its first commit, while DESKTOP_3 below is first stored
        // without a pool and gets one in a second commit; the count of 2 that follows covers both
        // paths.
        persistentDesktop1.setPool(pool1.getPersistentPool());
        persistentDesktop1 = (PersistentVBDesktop) persistentDesktop1.commit();

        PersistentVBDesktop persistentDesktop2 = new PersistentVBDesktop();
        persistentDesktop2.setName(DESKTOP_3);
        persistentDesktop2.setExternalId(UUID_3);
        persistentDesktop2.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
        persistentDesktop2 = (PersistentVBDesktop) persistentDesktop2.commit();
        persistentDesktop2.setPool(pool2.getPersistentPool());
        persistentDesktop2 = (PersistentVBDesktop) persistentDesktop2.commit();

        // A new provider built from the id reads both desktops, giving 2 managed desktops while
        // neither pool is locked.
        DesktopProvider desktopProvider2 = new VBDesktopProvider(desktopProvider.getId());
        Assert.assertEquals(desktopProvider2.getManagedDesktops().size(), 2);

        // Once pool2 is locked and the provider updated, getManagedDesktops skips DESKTOP_3
        // because its pool is locked down, leaving 2 - 1 = 1.
        pool2.lockDownPool();
        desktopProvider2 = (DesktopProvider) desktopProvider2.update();
        Assert.assertEquals((desktopProvider2).getManagedDesktops().size(), 1);
    }

    private Pool createPool(String name)
            throws Exception
    {
        Pool pool = new Pool(name, POOL_DESCRIPTION);
        // The value returned by commit is not kept; the assertion checks that the id was set on
        // this pool object, which the callers then commit again.
        pool.commit();
        Assert.assertNotNull(pool.getId());
        return pool;
    }
}
