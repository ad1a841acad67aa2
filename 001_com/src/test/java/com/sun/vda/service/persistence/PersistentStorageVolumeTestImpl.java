/*
 * JUnit 4 tests for PersistentStorageVolume against a real persistence setup. PersistenceManager
 * is initialized once per class and closed afterwards, and the database is prepared again before
 * every test. One ignored test exercises setAndCommitStorageTarget. The active test builds a pool,
 * provider, storage, a system volume and a user-data volume, attaches both volumes to a desktop,
 * and checks which volume the desktop lists first.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class PersistentStorageVolumeTestImpl {

    public PersistentStorageVolumeTestImpl() {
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
        com.sun.vda.service.persistence.PersistenceTestPreparation prep = new PersistenceTestPreparation();
        // Resets the database before each test so entities such as storage1 and pool1 can be
        // recreated without clashing.
        prep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    /**
     * Ignored, so it never runs. It calls setAndCommitStorageTarget with a limit of 16384 but does
     * not check the returned boolean.
     */
    @Ignore
    @Test
    public void test_PersistentStorageVolume_SetAndCommitStorageTarget() throws PersistenceOLException, ServiceException {
        PersistentStorage s1 = new PersistentStorage();
        s1.setIpOrDnsName("storage1");
        s1.setType("ZFS");
        // commit returns the instance to use from then on, so each local variable is replaced with
        // the returned object.
        s1 = (PersistentStorage)s1.commit();
        PersistentStorageTarget t1 = new PersistentStorageTarget();
        t1.setIqn("iqn1");
        t1.registerStorage(s1);
        t1 = (PersistentStorageTarget)t1.commit();
        PersistentStorageVolume v1 = new PersistentStorageVolume();
        v1.setName("volume1");
        v1.registerStorage(s1);
        v1 = (PersistentStorageVolume)v1.commit();
        v1.setAndCommitStorageTarget(t1, 16384);

    }

    @Test
    public void test_PersistentStorageVolume_getSystemVolume() throws PersistenceOLException, ServiceException {
        PersistentPool pool = new PersistentPool();
        pool.setName("pool1");
        pool = (PersistentPool)pool.commit();
        PersistentVBDesktopProvider dp = new PersistentVBDesktopProvider();
        dp.setName("dp1");
        dp = (PersistentVBDesktopProvider)dp.commit();
        PersistentStorage s1 = new PersistentStorage();
        s1.setIpOrDnsName("storage1");
        s1.setType("ZFS");
        s1 = (PersistentStorage)s1.commit();
        PersistentStorageVolume v1 = new PersistentStorageVolume();
        v1.setName("system_volume");
        v1.registerStorage(s1);
        // The types give v1 drive order 0 and v2 drive order 1.
        v1.setVirtualDriveType(PersistentStorageVolume.VirtualDriveType.system);
        v1 = (PersistentStorageVolume)v1.commit();
        PersistentStorageVolume v2 = new PersistentStorageVolume();
        v2.setName("user_volume");
        v2.registerStorage(s1);
        v2.setVirtualDriveType(PersistentStorageVolume.VirtualDriveType.user_data);
        v2 = (PersistentStorageVolume)v2.commit();
        PersistentVBDesktop d1 = new PersistentVBDesktop();
        d1.setExternalId("desktop_id");
        d1.setPool(pool);
        d1.setDesktopProvider(dp);
        d1 = (PersistentVBDesktop)d1.commit();
        // The volumes are added only after the desktop's first commit, then committed again and
        // reloaded with update so the collection reflects the database.
        d1.addPersistentStorageVolume(v1);
        d1.addPersistentStorageVolume(v2);
        d1 = (PersistentVBDesktop)(( PersistentVBDesktop)d1.commit()).update();
        PersistentStorageVolume v = (PersistentStorageVolume)v1.update();
        // Expects the first volume in the desktop's collection to equal a freshly reloaded v1, the
        // system volume, ahead of the user-data volume v2.
        Assert.assertEquals(d1.getPersistentStorageVolumes().iterator().next(), v);

    }
}
