/*
 * JUnit test of PersistentStorageInitiator.destroy against a database that is prepared freshly
 * before each test. It commits two storages, a volume on the first, and an initiator linked to
 * both storages that the volume points to. It then destroys the initiator and expects the volume
 * and both storages to be free of it. The @Ignore on the only test means JUnit skips it.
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

public class PersistentStorageInitiatorTestImpl {

    public PersistentStorageInitiatorTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The persistence setup is opened once for the class and closed in tearDownClass.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation preparation =
                new PersistenceTestPreparation();

        // Rebuilds the database content before each test so ids and links from earlier runs do not
        // leak in.
        preparation.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    @Ignore
    @Test
    public void test_PersistentStorageInitiator_Destroy() throws
            PersistenceOLException, ServiceException {
        PersistentStorage myStorage1 = new PersistentStorage();
        myStorage1.setIpOrDnsName("storage1");
        myStorage1.setType("ZFS");

        // Later steps use the object returned by commit(), not the one built above.
        myStorage1 = (PersistentStorage) myStorage1.commit();

        PersistentStorage myStorage2 = new PersistentStorage();
        myStorage2.setIpOrDnsName("storage2");
        myStorage2.setType("ZFS");

        myStorage2 = (PersistentStorage) myStorage2.commit();

        //prepare volume
        PersistentStorageVolume volume = new PersistentStorageVolume();
        volume.setName("volume1");
        volume.registerStorage(myStorage1);

        volume = (PersistentStorageVolume) volume.commit();

        PersistentStorageInitiator initiator =
                new PersistentStorageInitiator();
        initiator.setIqn("initiator");
        initiator.addStorage(myStorage1);
        initiator.addStorage(myStorage2);

        initiator = (PersistentStorageInitiator) initiator.commit();

        // The volume owns the initiator link, so it is set on the volume and committed from there.
        volume.setPersistentStorageInitiator(initiator);

        volume = (PersistentStorageVolume) volume.commit();

        // The initiator is taken from update() after the volume commit, and that copy is the one
        // destroyed.
        initiator = (PersistentStorageInitiator) initiator.update();
        initiator.destroy();

        volume = (PersistentStorageVolume) volume.update();
        myStorage1 = (PersistentStorage) myStorage1.update();
        myStorage2 = (PersistentStorage) myStorage2.update();

        // The volume must have lost its initiator, and both storages must report no initiators
        // after the delete.
        Assert.assertNull(volume.getPersistentStorageInitiator());
        Assert.assertEquals(0, myStorage1.getStorageInitiators().size());
        Assert.assertEquals(0, myStorage2.getStorageInitiators().size());
    }
}
