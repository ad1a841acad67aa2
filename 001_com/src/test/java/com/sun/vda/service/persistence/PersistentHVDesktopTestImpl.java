/*
 * Tests creating, updating and destroying templates and HV desktops, and linking an HV desktop to
 * a host and to a storage volume. Before each test the database is prepared again, and each test
 * first commits a new HV desktop provider named dp1, so the repeated name never meets a row left
 * by an earlier test. Objects that refer to others are always given the instance that commit
 * returned, not the unsaved local object. Most tests check that commit assigns an id.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.Collection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentHVDesktopTestImpl {

    public PersistentHVDesktopTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs once per class; tearDownClass closes the factory it sets up.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, which is why each test can commit a provider with the same name
        // dp1.
        new PersistenceTestPreparation().prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    /**
     * Test creation of a VM.
     * 
     * @throws PersistenceOLException
     * @throws ServiceException
     */
    @Test
    public void test_PersistentDesktop_Create()
            throws PersistenceOLException, ServiceException {

        PersistentDesktopProvider mProvider = new PersistentHVDesktopProvider();
        mProvider.setName("dp1");
        // The provider is reassigned to the result of commit, so the template below refers to the
        // saved provider.
        mProvider = (PersistentDesktopProvider) mProvider.commit();

        // create an object
        PersistentTemplate mPersDeskt = new PersistentTemplate();
        mPersDeskt.setName("PersistentHVDesktop_Create");
        mPersDeskt.setDescription("PersistentHVDesktop_Create");
        mPersDeskt.setExternalId("uuid1");
        mPersDeskt.setIpOrDns("PersistentHVDesktop_Create");
        // The provider id set here is the column that the getAllHVTemplates native query filters
        // and joins on.
        mPersDeskt.setDesktopProvider(mProvider);

        PersistentTemplate mPersistentObject = (PersistentTemplate) mPersDeskt
                .commit();

        // A non-null id shows that commit saved the template.
        Assert.assertNotNull(mPersistentObject.getId());
    }

    /**
     * Test updating of a VM.
     * 
     * @throws ServiceException
     * @throws PersistenceOLException
     */
    @Test
    public void test_PersistentDesktop_Update()
            throws PersistenceOLException, ServiceException {

        PersistentDesktopProvider mProvider = new PersistentHVDesktopProvider();
        mProvider.setName("dp1");
        mProvider = (PersistentDesktopProvider) mProvider.commit();

        // create an object
        PersistentTemplate mPersDeskt = new PersistentTemplate();
        mPersDeskt.setName("PersistentHVDesktop");
        mPersDeskt.setDescription("PersistentHVDesktop");
        mPersDeskt.setExternalId("uuid1");
        mPersDeskt.setIpOrDns("PersistentHVDesktop");
        mPersDeskt.setDesktopProvider(mProvider);

        PersistentTemplate lPersistentObject = (PersistentTemplate) mPersDeskt
                .commit();
        String lPersistentObjId = lPersistentObject.getId();

        Assert.assertNotNull(lPersistentObjId);

        // change the name and description of the object
        PersistentTemplate mPersDesktDb = (PersistentTemplate) PersistentTemplate.getFromDB(lPersistentObjId);
        mPersDesktDb.setName("PersistentHVDesktop_Update");
        mPersDesktDb.setDescription("PersistentHVDesktop_Update");

        // The reloaded copy has already changed, while lPersistentObject still holds the old name
        // and description, so the two are separate instances.
        Assert.assertFalse(lPersistentObject.getName().equals(
                mPersDesktDb.getName()));
        Assert.assertFalse(lPersistentObject.getDescription().equals(
                mPersDesktDb.getDescription()));

        PersistentTemplate mPersistentObject = (PersistentTemplate) mPersDesktDb
                .commit();

        // After commit the returned object carries the new values, and the earlier object still
        // holds the old ones.
        Assert.assertFalse(lPersistentObject.getName().equals(
                mPersistentObject.getName()));
        Assert.assertFalse(lPersistentObject.getDescription().equals(
                mPersistentObject.getDescription()));
    }

    /**
     * Test deletion of a VM.
     * 
     * @throws PersistenceOLException
     * @throws ServiceException
     */
    @Test
    public void test_PersistentDesktop_Destroy()
            throws PersistenceOLException, ServiceException {

        PersistentDesktopProvider mProvider = new PersistentHVDesktopProvider();
        mProvider.setName("dp1");
        mProvider = (PersistentDesktopProvider) mProvider.commit();

        // create an object
        PersistentHVDesktop mPersDeskt = new PersistentHVDesktop();
        mPersDeskt.setName("PersistentHVDesktop_Destroy");
        mPersDeskt.setDescription("PersistentHVDesktop_Destroy");
        mPersDeskt.setExternalId("uuid1");
        // Unlike the other tests, this desktop is committed without a desktop provider.
        mPersDeskt.setIpOrDns("PersistentHVDesktop_Destroy");

        PersistentHVDesktop lPersistentObject = (PersistentHVDesktop) mPersDeskt
                .commit();
        String lPersistentObjId = lPersistentObject.getId();

        // Once the id is known, the desktop is destroyed and getFromDB is expected to return null
        // for it.
        Assert.assertNotNull(lPersistentObjId);

        // delete the object
        lPersistentObject.destroy();

        // check return is null
        Assert.assertNull(PersistentHVDesktop.getFromDB(lPersistentObjId));
    }

    /**
     * Test add HV host and storage to HV desktop.
     * 
     * @throws PersistenceOLException
     * @throws ServiceException
     */
    @Test
    public void test_PersistentDesktop_AddHostAndStorage()
            throws PersistenceOLException, ServiceException {

        PersistentDesktopProvider mProvider = new PersistentHVDesktopProvider();
        mProvider.setName("dp1");
        mProvider = (PersistentDesktopProvider) mProvider.commit();

        // create a host
        PersistentHost mLocalHost = new PersistentHVHost();
        mLocalHost.setIpOrDnsName("PersistentDesktop_AddHostAndStorage");
        // Port 0 is stored as given; the test only needs a committed host to link.
        mLocalHost.setPort(0);

        PersistentHost mHost = (PersistentHost) mLocalHost.commit();

        // create a storage
        PersistentStorage mStorage = new PersistentStorage();
        mStorage.setIpOrDnsName("PersistentDesktop_AddHostAndStorage");
        mStorage.setPort(0);
        // The storage is committed before it is registered on a volume, so the volume refers to
        // the saved instance.
        mStorage = (PersistentStorage) mStorage.commit();

        // create a hv desktop
        PersistentHVDesktop mPersDeskt = new PersistentHVDesktop();
        mPersDeskt.setName("PersistentHVDesktop_Destroy");
        mPersDeskt.setDescription("PersistentHVDesktop_Destroy");
        mPersDeskt.setExternalId("uuid1");
        mPersDeskt.setIpOrDns("PersistentHVDesktop_Destroy");
        mPersDeskt.setDesktopProvider(mProvider);
        // The host is registered before the desktop is committed, so the link is saved together
        // with the desktop.
        mPersDeskt.registerHost(mHost);

        mPersDeskt = (PersistentHVDesktop) mPersDeskt.commit();

        // create a storage volume and register storage
        PersistentStorageVolume mVolume = new PersistentStorageVolume();
        mVolume.setName("volume1");
        mVolume.registerStorage(mStorage);
        // The volume points at the committed desktop; it is committed only after the desktop has
        // an id.
        mVolume.setPersistentVM(mPersDeskt);
        mVolume = (PersistentStorageVolume) mVolume.commit();

        // The desktop is updated after the volume is committed, so that its storage volume
        // collection can include the new volume when it is checked below.
        mPersDeskt = (PersistentHVDesktop) mPersDeskt.update();
        Assert.assertNotNull(mPersDeskt.getId());

        // Host and storage are updated so that their registered desktops reflect the links made
        // above; the test then expects exactly one desktop on the host.
        mHost = (PersistentHost) mHost.update();
        mStorage = (PersistentStorage) mStorage.update();

        // verify that the desktop has been registered at the host
        Assert.assertEquals(((Collection) mHost.getRegisteredDesktops()).size(), 1L);

        // verify that hv storage has been added
        Assert.assertNotNull(((PersistentStorageVolume) mPersDeskt.getPersistentStorageVolumes().iterator().next())
                .getStorage());

    }
}
