/*
 * Tests the persistent storage entity and its statistics queries against a real persistence layer
 * that is opened once for the class and closed after the last test. Each test builds entities
 * through setters and persists them with commit(), which returns the persisted instance; that
 * instance is then used for ids and further links. Volumes are what tie things together:
 * registerStorage attaches a volume to a storage and setPersistentVM attaches it to a template,
 * desktop, revision or sysprep master. Order matters: a desktop provider is committed before
 * templates that reference it, templates before desktops and revisions, and the VM before the
 * volume that points at it. Queries are then run on the storage, or statically across all
 * storages, and their counts are asserted.
 */
package com.sun.vda.service.persistence;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertNull;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.User;
import com.sun.vda.service.persistence.PersistentVM.State;

import java.util.HashMap;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentStorageTestImpl {

    final private static String DESKTOP_1 = "PersistentStorageTest_Desktop1";
    final private static String DESKTOP_1_IP   = "127.0.0.1";
    final private static String DESKTOP_1_UUID = "11111111";

    public PersistentStorageTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs once before any test; every commit, getFromDB and getPersistentObject call below
        // needs the persistence layer initialized first.
        com.sun.vda.service.persistence.PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Closes the entity manager factory once after all tests, so nothing in this class may
        // touch persistence after this point.
        com.sun.vda.service.persistence.PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
    	// Runs before every test method rather than once per class, so the exact counts asserted
    	// later, such as two storage entries or four registered VMs, are checked against the rows
    	// this step leaves plus what that test itself commits.
    	PersistenceTestPreparation preparation = new PersistenceTestPreparation();
    	preparation.prepareDatabase();

    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * Test of create method, of class PersistentStorage.
     * @throws ServiceException 
     */
    @Test
    public void test_PersistentStorage_Create() throws PersistenceOLException, ServiceException {

    	// Host, user, password and pool are all set before the single commit; the test only checks
    	// that an id comes back, not the stored fields.
    	PersistentStorage storage = new PersistentStorage();
    	storage.setIpOrDnsName("10.16.46.139");
    	storage.setUserName("lulu");
    	storage.setPassword("root");
    	storage.setZfsPoolName("pool");

    	// commit() returns the persisted object, and the cast plus reassignment matter because the
    	// id is read from that returned instance, not from the one built above.
    	storage = (PersistentStorage) storage.commit();

    	// A non-null id is the only sign checked that the commit wrote a row.
    	assertNotNull( storage.getId());
    }

    /*
     * test destroy
     */
    @Test
    public void test_PersistentStorage_Destroy() throws PersistenceOLException, ServiceException {
    	// Create a new storage
    	PersistentStorage storage = new PersistentStorage();
    	storage.setIpOrDnsName("10.16.46.139");
    	storage.setUserName("lulu");
    	storage.setPassword("root");
    	storage.setZfsPoolName("pool");

    	storage = (PersistentStorage) storage.commit();

    	// Check if it was created successfully

    	String storageId = storage.getId();
    	// The id is kept so the same row can be looked up by class and id, destroyed, then looked
    	// up again.
    	assertNotNull(storageId);

    	// Now destroy
    	((PersistentStorage) PersistenceManager.getPersistentObject(PersistentStorage.class, storageId)).destroy();


    	// After destroy, a lookup by the same class and id is expected to return null.
    	assertNull((PersistentStorage) PersistenceManager.getPersistentObject(PersistentStorage.class, storageId));
    }

    @Test
    public void test_PersistentStorage_Update() throws ServiceException, PersistenceOLException {

    	PersistentStorage storage = new PersistentStorage();
    	storage.setIpOrDnsName("10.16.46.139");
    	storage.setUserName("lulu");
    	storage.setPassword("root");
    	storage.setZfsPoolName("pool");

    	storage = (PersistentStorage) storage.commit();

    	// The id drives the reload below, so a null here would make the rest of the test
    	// meaningless.
    	String storageId = storage.getId();
    	assertNotNull(storageId);

    	// Loads a second, separate instance before the user name is changed, so it still holds the
    	// old name.
    	PersistentStorage taken_Ps = PersistentStorage.getFromDB(storageId);
    	storage.setUserName("Deidei");

    	// The change is committed through the first instance only; the second instance is not
    	// touched.
    	storage.commit();

    	PersistentStorage index = (PersistentStorage) taken_Ps.update();

    	assertEquals("Deidei", index.getUserName());
    }

    @Test
    public void test_PersistentStorage_getSetPassword() throws Exception {

    	PersistentStorage storage = new PersistentStorage();
    	storage.setIpOrDnsName("10.16.46.123");
    	storage.setUserName("lulu");
    	storage.setPassword("secret");
    	storage.setZfsPoolName("zfsPool1");

    	storage = (PersistentStorage) storage.commit();

    	String storageId = storage.getId();
    	assertNotNull(storageId);
    	// Checks the password on the instance returned by commit.
    	assertEquals(storage.getPassword(), "secret");


    	// Reloads by id so the password is checked again after a full round trip through the
    	// database; a value changed on the way into or out of storage would fail here.
    	storage = PersistentStorage.getFromDB(storageId);
    	assertEquals(storage.getPassword(), "secret");
    }

    @Test
    public void test_PersistentStorage_getNumberOfRegisteredDesktops() throws Exception {

    	PersistentStorage storage = new PersistentStorage();
    	storage.setIpOrDnsName("10.16.46.124");
    	storage.setUserName("lulu");
    	storage.setPassword("secret");
    	storage.setZfsPoolName("zfsPool1");

    	storage = (PersistentStorage) storage.commit();

    	String storageId = storage.getId();
    	assertNotNull(storageId);
    	// Both filters are passed as null; a freshly committed storage has no volumes, so the
    	// count is 0.
    	assertEquals(storage.getVolumeCount(null, null), 0L);


    	PersistentStorageVolume volume =  new PersistentStorageVolume();
    	volume.setName("volume1");
    	// The link is made from the volume side and only the volume is committed; the storage
    	// object in memory is not changed.
    	volume.registerStorage(storage);
    	volume = (PersistentStorageVolume) volume.commit();

    	// The storage instance was committed before the volume existed, so it is refreshed with
    	// update() before counting; the count goes from 0 to 1.
    	storage = (PersistentStorage) storage.update();
    	assertEquals(storage.getVolumeCount(null, null), 1L);
    }

    @Test
    public void test_PersistentStorage_getDesktopsStatistics() throws Exception {

    	//Create desktop providers necessary for desktop creation
    	PersistentDesktopProvider dp = new PersistentVBDesktopProvider();
    	dp.setName("dp1");
    	// The provider is committed first because each template below references it.
    	dp = (PersistentDesktopProvider) dp.commit();

        //------------------------------------------Prepare test---------------------------------------------------------------------------------//

    	//Create Storage needed for template creation
    	PersistentStorage ps = new PersistentStorage();
    	ps.setIpOrDnsName("storage1");

    	ps = (PersistentStorage) ps.commit();

    	assertNotNull(ps.getId());

    	//Create a second storage needed for non-registered desktop creation
    	PersistentStorage ps_notReg = new PersistentStorage();
    	// This second storage deliberately uses the same host name as the first; the two are
    	// separate rows told apart only by their ids.
    	ps_notReg.setIpOrDnsName("storage1");

    	ps_notReg = (PersistentStorage) ps_notReg.commit();

    	assertNotNull(ps_notReg.getId());

    	//Create 3 templates necessary for desktop creation
    	PersistentTemplate pt = new PersistentTemplate();
    	pt.setDesktopProvider(dp);
    	pt.setName("template1");
    	pt.setIpOrDns("ip1");
    	pt.setExternalId("externalid1");

    	// Each template is committed before its volume so the volume can reference the persisted
    	// template.
    	pt = (PersistentTemplate) pt.commit();

    	PersistentStorageVolume vol = new PersistentStorageVolume();
    	vol.setName("volume1");
    	// All three template volumes go on the first storage.
    	vol.registerStorage(ps);
    	vol.setPersistentVM(pt);

    	vol = (PersistentStorageVolume) vol.commit();

    	PersistentTemplate pt2 = new PersistentTemplate();
    	pt2.setDesktopProvider(dp);
    	pt2.setName("template2");
    	pt2.setIpOrDns("ip2");
    	pt2.setExternalId("externalid2");

    	pt2 = (PersistentTemplate) pt2.commit();

    	PersistentStorageVolume vol2 = new PersistentStorageVolume();
    	vol2.setName("volume2");
    	vol2.registerStorage(ps);
    	vol2.setPersistentVM(pt2);

    	vol2 = (PersistentStorageVolume) vol2.commit();

    	PersistentTemplate pt3 = new PersistentTemplate();
    	pt3.setDesktopProvider(dp);
    	pt3.setName("template3");
    	pt3.setIpOrDns("ip3");
    	pt3.setExternalId("externalid3");

    	pt3 = (PersistentTemplate) pt3.commit();

    	PersistentStorageVolume vol3 = new PersistentStorageVolume();
    	vol3.setName("volume3");
    	vol3.registerStorage(ps);
    	vol3.setPersistentVM(pt3);

    	vol3 = (PersistentStorageVolume) vol3.commit();

    	//Create 7 desktops ( 3 of them with template1, 2 with template2 and last 2 with template3)
        PersistentVBDesktop pd = new PersistentVBDesktop();
        // Desktops reference a committed template; the first three use template1.
        pd.setTemplate(pt);
        pd.setName("desktop1");
        pd.setIpOrDns("ip1");
        pd.setExternalId("1");

        pd = (PersistentVBDesktop) pd.commit();

        PersistentStorageVolume vol4 = new PersistentStorageVolume();
        vol4.setName("volume4");
        vol4.registerStorage(ps);
        // Each desktop gets its own volume, committed after the desktop itself.
        vol4.setPersistentVM(pd);


        vol4 = (PersistentStorageVolume) vol4.commit();

        PersistentVBDesktop pd2 = new PersistentVBDesktop();
        pd2.setTemplate(pt);
        pd2.setName("desktop2");
        pd2.setIpOrDns("ip2");
        pd2.setExternalId("2");

        pd2 = (PersistentVBDesktop) pd2.commit();

        PersistentStorageVolume vol5 = new PersistentStorageVolume();
        vol5.setName("volume5");
        vol5.registerStorage(ps);
        vol5.setPersistentVM(pd2);

        vol5 = (PersistentStorageVolume) vol5.commit();

        PersistentVBDesktop pd3 = new PersistentVBDesktop();
        pd3.setTemplate(pt);
        pd3.setName("desktop3");
        pd3.setIpOrDns("ip3");
        pd3.setExternalId("3");

        pd3 = (PersistentVBDesktop) pd3.commit();

        PersistentStorageVolume vol6 = new PersistentStorageVolume();
        vol6.setName("volume6");
        vol6.registerStorage(ps);
        vol6.setPersistentVM(pd3);

        vol6 = (PersistentStorageVolume) vol6.commit();

        PersistentVBDesktop pd4 = new PersistentVBDesktop();
        pd4.setTemplate(pt2);
        pd4.setName("desktop4");
        pd4.setIpOrDns("ip4");
        pd4.setExternalId("4");

        pd4 = (PersistentVBDesktop) pd4.commit();

        PersistentStorageVolume vol7 = new PersistentStorageVolume();
        vol7.setName("volume7");
        // From desktop4 on, volumes go to the second storage, so template2's two desktops both
        // live there.
        vol7.registerStorage(ps_notReg);
        vol7.setPersistentVM(pd4);

        vol7 = (PersistentStorageVolume) vol7.commit();

        PersistentVBDesktop pd5 = new PersistentVBDesktop();
        pd5.setTemplate(pt2);
        pd5.setName("desktop5");
        pd5.setIpOrDns("ip5");
        pd5.setExternalId("5");

        pd5 = (PersistentVBDesktop) pd5.commit();

        PersistentStorageVolume vol8 = new PersistentStorageVolume();
        vol8.setName("volume8");
        vol8.registerStorage(ps_notReg);
        vol8.setPersistentVM(pd5);

        vol8 = (PersistentStorageVolume) vol8.commit();

        PersistentVBDesktop pd6 = new PersistentVBDesktop();
        pd6.setTemplate(pt3);
        pd6.setName("desktop6");
        pd6.setIpOrDns("ip6");
        pd6.setExternalId("6");

        pd6 = (PersistentVBDesktop) pd6.commit();

        PersistentStorageVolume vol9 = new PersistentStorageVolume();
        vol9.setName("volume9");
        // Desktop6 (template3) is on the second storage while desktop7 below, also template3, is
        // on the first, so template3's desktops are split across both storages.
        vol9.registerStorage(ps_notReg);
        vol9.setPersistentVM(pd6);

        vol9 = (PersistentStorageVolume) vol9.commit();

        PersistentVBDesktop pd7 = new PersistentVBDesktop();
        pd7.setTemplate(pt3);
        pd7.setName("desktop7");
        pd7.setIpOrDns("ip7");
        pd7.setExternalId("7");

        pd7 = (PersistentVBDesktop) pd7.commit();

        PersistentStorageVolume vol10 = new PersistentStorageVolume();
        vol10.setName("volume10");
        // Final tally: the first storage holds 7 volumes (3 templates, desktops 1, 2, 3 and 7) and
        // the second holds 3 (desktops 4, 5 and 6).
        vol10.registerStorage(ps);
        vol10.setPersistentVM(pd7);

        vol10 = (PersistentStorageVolume) vol10.commit();

//------------------------------------------Actual test---------------------------------------------------------------------------------//
        HashMap storage_stats = PersistentStorage.getStorageStatistics();
        // The static query covers all storages; the expected size of 2 matches the two storages
        // committed here, each of which ends up with volumes.
        assertEquals(storage_stats.size(), 2);
    }

    @Test
    public void test_PersistentStorage_getTemplatesData() throws Exception {
    	//Create desktop providers necessary for template creation
    	PersistentDesktopProvider dp = new PersistentVBDesktopProvider();
    	dp.setName("dp1");
    	dp = (PersistentDesktopProvider) dp.commit();

        //------------------------------------------Prepare test---------------------------------------------------------------------------------//
    	//Create Storage needed for template volumes creation
    	PersistentStorage ps = new PersistentStorage();
    	ps.setIpOrDnsName("storage1");

    	ps = (PersistentStorage) ps.commit();

    	assertNotNull(ps.getId());

    	//Create a second storage needed for revision and volume creation
    	PersistentStorage ps_rev = new PersistentStorage();
    	// Uses the same host name as the first storage, as in the statistics test; only the id
    	// separates them.
    	ps_rev.setIpOrDnsName("storage1");

    	ps_rev = (PersistentStorage) ps_rev.commit();

    	assertNotNull(ps_rev.getId());

    	//Create 2 templates necessary for revision creation
    	PersistentTemplate pt = new PersistentTemplate();
    	pt.setDesktopProvider(dp);
    	pt.setName("template1");
    	pt.setIpOrDns("ip1");
    	pt.setExternalId("externalid1");

    	pt = (PersistentTemplate) pt.commit();

    	PersistentStorageVolume vol = new PersistentStorageVolume();
    	vol.setName("volume1");
    	vol.registerStorage(ps);
    	// Both template volumes sit on the first storage.
    	vol.setPersistentVM(pt);

    	vol = (PersistentStorageVolume) vol.commit();

    	PersistentTemplate pt2 = new PersistentTemplate();
    	pt2.setDesktopProvider(dp);
    	pt2.setName("template2");
    	pt2.setIpOrDns("ip2");
    	pt2.setExternalId("externalid2");

    	pt2 = (PersistentTemplate) pt2.commit();

    	PersistentStorageVolume vol2 = new PersistentStorageVolume();
    	vol2.setName("volume2");
    	vol2.registerStorage(ps);
    	vol2.setPersistentVM(pt2);

    	vol2 = (PersistentStorageVolume) vol2.commit();

    	//Create a revision
    	PersistentRevision rev =  new PersistentRevision();
    	rev.setExternalId("externalid3");
    	// The revision hangs off template1; template2 gets no revision.
    	rev.setTemplate(pt);

    	rev = (PersistentRevision) rev.commit();

    	PersistentStorageVolume vol3 = new PersistentStorageVolume();
    	vol3.setName("volume3");
    	// The revision's volume is put on the second storage, apart from its template's volume.
    	vol3.registerStorage(ps_rev);
    	vol3.setPersistentVM(rev);

    	vol3 = (PersistentStorageVolume) vol3.commit();

//------------------------------------------Actual test---------------------------------------------------------------------------------//
        HashMap<String, Long> tpl_stats = PersistentStorage.getTemplatesData();
        // Of the two templates only template1 has a revision, and the map is expected to hold
        // exactly one entry.
        assertEquals(tpl_stats.size(), 1);
    }
     @Test
    public void test_PersistentStorage_getDesktopStatistics() throws Exception {

    	//Create desktop providers
    	PersistentDesktopProvider dp = new PersistentVBDesktopProvider();
    	dp.setName("dp1");
    	dp = (PersistentDesktopProvider) dp.commit();

    	//Create Storage needed for desktop creation
    	PersistentStorage ps = new PersistentStorage();
    	// This storage name is reused by the next test, which rebuilds the same setup.
    	ps.setIpOrDnsName("storage_getDesktopStatistics");

    	ps = (PersistentStorage) ps.commit();

    	assertNotNull(ps.getId());

    	//Create a desktop which state is available
        PersistentVBDesktop pd_st1 = new PersistentVBDesktop();
        pd_st1.setName("getDstat1");
        pd_st1.setIpOrDns("ip1");
        pd_st1.setExternalId("dstat123");
        // This desktop has no template or client; its state alone puts it in the available count.
        pd_st1.setState(State.available);

        pd_st1 = (PersistentVBDesktop) pd_st1.commit();

        //Create a succesfully assigned desktop
        User u = new User();
        u.setDistinguishedName("dstatuser");
        u.setDescription("Test user");
        // The user is committed before its desktop client is read, and that client is then
        // attached to the second desktop.
        u.commit();

        PersistentDesktopClient pd = u.getPersistentDesktopClient();

        PersistentStorageVolume vol = new PersistentStorageVolume();
    	vol.setName("volume1");
    	vol.registerStorage(ps);
    	vol.setPersistentVM(pd_st1);

    	vol = (PersistentStorageVolume) vol.commit();


        PersistentVBDesktop pd_st2 = new PersistentVBDesktop();
        pd_st2.setName("getDstat2");
        pd_st2.setIpOrDns("ip2");
        pd_st2.setExternalId("dtsta345");
        // The assigned_idle state together with the client attached below makes this the one
        // assigned desktop.
        pd_st2.setState(State.assigned_idle);
        pd_st2.setDesktopClient(pd);

        pd_st2 = (PersistentVBDesktop) pd_st2.commit();

        PersistentStorageVolume vol2 = new PersistentStorageVolume();
    	vol2.setName("volume2");
    	vol2.registerStorage(ps);
    	vol2.setPersistentVM(pd_st2);

    	vol2 = (PersistentStorageVolume) vol2.commit();

        //Create a template for filtering
    	PersistentTemplate pt = new PersistentTemplate();
    	pt.setDesktopProvider(dp);
    	pt.setName("getDstat3");
    	pt.setIpOrDns("ip2");
    	pt.setExternalId("dtsta83948");
    	// The template sits on the same storage in system_use state; the expected desktop total of
    	// 2 shows it must not be counted as a desktop.
    	pt.setState(State.system_use);

    	pt = (PersistentTemplate) pt.commit();


    	PersistentStorageVolume vol3 = new PersistentStorageVolume();
    	vol3.setName("volume3");
    	vol3.registerStorage(ps);
    	vol3.setPersistentVM(pt);

    	vol3 = (PersistentStorageVolume) vol3.commit();

//------------------------------------------Actual test---------------------------------------------------------------------------------//
        HashMap dstat = ps.getDesktopStatistics();

        // The raw map holds Long objects that are unboxed by the casts, so a missing key yields
        // null and throws a NullPointerException here instead of failing an assertion.
        long numberOfDesktops = (Long) dstat.get("numberOfDesktops");
        long numberOfAvailableDesktops = (Long) dstat.get("numberOfAvailableDesktops");
        long numberOfAssignedDesktops = (Long) dstat.get("numberOfAssignedDesktops");
        // Two desktops in total: one available and one assigned, with the template on the same
        // storage excluded.
        assertEquals(numberOfDesktops, 2L);
        assertEquals(numberOfAvailableDesktops, 1L);
        assertEquals(numberOfAssignedDesktops, 1L);
     }

     @Test
    public void test_PersistentStorage_getRegisteredVMs() throws Exception {

    	//Create desktop providers
    	PersistentDesktopProvider dp = new PersistentVBDesktopProvider();
    	dp.setName("dp1");
    	dp = (PersistentDesktopProvider) dp.commit();

    	//Create Storage needed for desktop creation
    	PersistentStorage ps = new PersistentStorage();
    	// Rebuilds the previous test's storage, desktops, user and template with the same names
    	// and external ids, then adds a sysprep master.
    	ps.setIpOrDnsName("storage_getDesktopStatistics");

    	ps = (PersistentStorage) ps.commit();

    	assertNotNull(ps.getId());

    	//Create a desktop which state is available
        PersistentVBDesktop pd_st1 = new PersistentVBDesktop();
        pd_st1.setName("getDstat1");
        pd_st1.setIpOrDns("ip1");
        pd_st1.setExternalId("dstat123");
        pd_st1.setState(State.available);

        pd_st1 = (PersistentVBDesktop) pd_st1.commit();

        //Create a succesfully assigned desktop
        User u = new User();
        u.setDistinguishedName("dstatuser");
        u.setDescription("Test user");
        u.commit();

        PersistentDesktopClient pd = u.getPersistentDesktopClient();

        PersistentStorageVolume vol = new PersistentStorageVolume();
    	vol.setName("volume1");
    	vol.registerStorage(ps);
    	vol.setPersistentVM(pd_st1);

    	vol = (PersistentStorageVolume) vol.commit();


        PersistentVBDesktop pd_st2 = new PersistentVBDesktop();
        pd_st2.setName("getDstat2");
        pd_st2.setIpOrDns("ip2");
        pd_st2.setExternalId("dtsta345");
        pd_st2.setState(State.assigned_idle);
        pd_st2.setDesktopClient(pd);

        pd_st2 = (PersistentVBDesktop) pd_st2.commit();

        PersistentStorageVolume vol2 = new PersistentStorageVolume();
    	vol2.setName("volume2");
    	vol2.registerStorage(ps);
    	vol2.setPersistentVM(pd_st2);

    	vol2 = (PersistentStorageVolume) vol2.commit();

        //Create a template
    	PersistentTemplate pt = new PersistentTemplate();
    	pt.setDesktopProvider(dp);
    	pt.setName("getDstat3");
    	pt.setIpOrDns("ip2");
    	pt.setExternalId("dtsta83948");
    	pt.setState(State.system_use);

    	pt = (PersistentTemplate) pt.commit();


    	PersistentStorageVolume vol3 = new PersistentStorageVolume();
    	vol3.setName("volume3");
    	vol3.registerStorage(ps);
    	vol3.setPersistentVM(pt);

    	vol3 = (PersistentStorageVolume) vol3.commit();

    	//Create sysprep master
    	PersistentSysprepMaster sm = new PersistentSysprepMaster();
    	sm.setDesktopProvider(dp);
    	sm.setName("sysprep");
    	sm.setIpOrDns("sysprep");
    	sm.setExternalId("sysprep");
    	// The sysprep master shares the template's system_use state and provider; both are
    	// expected to be counted among the registered VMs.
    	sm.setState(State.system_use);

    	sm = (PersistentSysprepMaster) sm.commit();


    	PersistentStorageVolume vol4 = new PersistentStorageVolume();
    	vol4.setName("volume4");
    	vol4.registerStorage(ps);
    	vol4.setPersistentVM(sm);

    	// The storage now has four volumes: two desktops, one template and one sysprep master.
    	vol4 = (PersistentStorageVolume) vol4.commit();

//------------------------------------------Actual test---------------------------------------------------------------------------------//
        ps = (PersistentStorage) ps.update();
        // The storage was committed before any volume was linked, so update() refreshes it first;
        // all four VMs are expected whatever their type or state.
        assertEquals(ps.getRegisteredVMs().size(), 4);
     }
}
