/*
 * JUnit tests that persist desktops and templates and check creating, updating, destroying, host
 * and storage registration, optimistic-lock failure, retryDestroy, template clone counts and
 * adding volumes. PersistenceManager is initialized once for the class and its factory closed
 * after the last test. PersistenceTestPreparation.prepareDatabase runs before every test. Each
 * commit returns the persisted object, and the tests carry on with that returned reference.
 * Dependent objects such as providers, pools, hosts and storages are committed first, and volumes
 * are linked after their desktop is committed.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.Collection;
import java.util.Hashtable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class PersistentDesktopTestImpl {

    /**
     * Fixed test data. UNIQUE_ID99, DESKTOP_NAME_1 and similar values are reused by several tests,
     * each of which runs after setUp has prepared the database again.
     */
    private static final String DESKTOP_NAME_1 = "desktop1";
    private static final String DESKTOP_DESCRIPTION_1 = "description1";
    private static final String DESKTOP_UUID_1 = "uuid1";
    private static final String DESKTOP_NAME_2 = "desktop2";
    private static final String DESKTOP_DESCRIPTION_2 = "description2";
    private static final String DESKTOP_UUID_2 = "uuid2";
    private static final String DESKTOP_NAME_3 = "desktop3";
    private static final String DESKTOP_DESCRIPTION_3 = "description3";
    private static final String DESKTOP_UUID_3 = "uuid3";

    private static final String UNIQUE_ID55 = "UniqueId55";
    private static final String UNIQUE_ID99 = "UniqueId99";

    public PersistentDesktopTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs once, before any test, so every test shares one persistence setup.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
    
       // Runs before each test, so every test starts from whatever state prepareDatabase sets up.
       new PersistenceTestPreparation().prepareDatabase();
    
    }

    @After
    public void tearDown() {
    }

    /**
     * Test of PersistentDesktop.commit method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_Create() throws PersistenceOLException, ServiceException {
        // A template carrying only a name, a description, an external id and an address; a
        // non-null id on the returned object shows the row was written.
        PersistentTemplate pD = new PersistentTemplate();
        pD.setName(DESKTOP_NAME_1);
        pD.setDescription(DESKTOP_DESCRIPTION_1);
        pD.setExternalId(DESKTOP_UUID_1);
        pD.setIpOrDns(DESKTOP_NAME_1);
        // The template is committed through its PersistentVM type, so the commit tested here
        // is the one reached from the base type.
        PersistentVM desktop = pD;
        PersistentTemplate result = (PersistentTemplate) desktop.commit();
        assertNotNull(result.getId());
    }

    /**
     * Test of PersistentDesktop.commit (update) method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_Update() throws PersistenceOLException, ServiceException {
        
        // The provider is committed before the template references it, and the committed copy
        // returned here is the one the template gets.
        PersistentDesktopProvider dp = new PersistentVBDesktopProvider();
        dp.setName("dp1");
        dp = (PersistentDesktopProvider) dp.commit();
        
        final PersistentTemplate template = new PersistentTemplate();
        
        template.setName(DESKTOP_NAME_1);
        template.setDescription(DESKTOP_DESCRIPTION_1);
        template.setIpOrDns(DESKTOP_NAME_1);
        template.setExternalId(UNIQUE_ID55);
        template.setDesktopProvider(dp);
        
        final PersistentTemplate template1 = (PersistentTemplate) template.commit();
        final String desktopID = template1.getId();
        assertNotNull(desktopID);

        // Loads a second, separate instance for the same id, so renaming it leaves template1's
        // fields unchanged, as the next asserts require.
        final PersistentTemplate template2 = PersistentTemplate.getFromDB(desktopID);
        template2.setName(DESKTOP_NAME_2);
        template2.setDescription(DESKTOP_DESCRIPTION_2);

        assertFalse(template1.getName().equals(template2.getName()));
        assertFalse(template1.getDescription().equals(template2.getDescription()));

        template2.commit();

        // Even after template2's commit, template1 must still hold the old name and description:
        // committing one instance does not change other in-memory copies.
        assertFalse(template1.getName().equals(template2.getName()));
        assertFalse(template1.getDescription().equals(template2.getDescription()));
    }

    /**
     * Test of PersistentDesktop.destroy method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_Destroy() throws PersistenceOLException, ServiceException {
        // A desktop committed without a provider, pool or host; after destroy, looking up its id
        // must give null.
        PersistentVCDesktop desktop = new PersistentVCDesktop();
                desktop.setName(DESKTOP_NAME_1);
                desktop.setIpOrDns(DESKTOP_NAME_1);
                desktop.setExternalId(UNIQUE_ID99);

        PersistentDesktop d = (PersistentDesktop) desktop.commit();
        final String desktopID = d.getId();
        assertNotNull(desktopID);
        d.destroy();
        assertNull(PersistentVCDesktop.getFromDB(desktopID));
    }

    /**
     * Test of PersistentDesktop.destroy method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentVBDesktop_Destroy() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider dp = new PersistentVBDesktopProvider();
        dp.setName("DesktopProvider_Desktop_Destroy()");
        dp = (PersistentVBDesktopProvider) dp.commit();
        
        PersistentPool p = new PersistentPool();
        p.setName("Pool_Desktop_Destroy()");
        p = (PersistentPool) p.commit();
        
        PersistentVBDesktop desktop = new PersistentVBDesktop();
                desktop.setName(DESKTOP_NAME_1);
                desktop.setIpOrDns(DESKTOP_NAME_1);
                desktop.setExternalId(UNIQUE_ID99);
                desktop.setPool(p);
                desktop.setDesktopProvider(dp);
                
        // The host is committed before registerHost, so the desktop refers to a host that is
        // already persisted when the desktop itself is committed.
        PersistentVBHost h = new PersistentVBHost();
        h.setIpOrDnsName("host_persistentvbdesktop_destroy");
        h.setPort(9999);
        h = (PersistentVBHost) h.commit();
        desktop.registerHost(h);
        desktop = (PersistentVBDesktop) desktop.commit();
        
        PersistentStorage s = new PersistentStorage();
        s.setIpOrDnsName("storage_persistentvbdesktop_destroy");
        s.setPort(9999);
        s = (PersistentStorage) s.commit();
        // The volume is created after the desktop commit so that it points at the committed
        // desktop, and it is tied to the committed storage.
        PersistentStorageVolume v = new PersistentStorageVolume();
        v.setName("volume1");
        v.registerStorage(s);
        v.setPersistentVM(desktop);
        v = (PersistentStorageVolume) v.commit();
        
        final String desktopID = desktop.getId();
        final String hostID = desktop.getRegisteredHost().getId();
        final String storageID = v.getStorage().getId();
        assertNotNull(desktopID);
        assertNotNull(hostID);
        assertNotNull(storageID);

        ((PersistentVBDesktop) desktop.update()).destroy();
        assertNull(PersistentVCDesktop.getFromDB(desktopID));
        
        // Storage and host are fetched again after the destroy: both must show zero registered
        // volumes and desktops, so destroying the desktop also removed the volume and the host
        // registration.
        PersistentStorage compS = (PersistentStorage) s.update();
        PersistentVBHost compH = (PersistentVBHost) h.update();
        assertEquals(0l, compS.getRegisteredVolumes().size());
        assertEquals(0l, ((Collection) compH.getRegisteredDesktops()).size());
    }

    /**
     * Test of PersistentDesktop.registerHost and PersistentDesktop.registerStorage method,  
     * of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_RegisterHostAndStorage() throws PersistenceOLException, ServiceException {
        PersistentVBDesktop desktop = new PersistentVBDesktop();
                desktop.setName(DESKTOP_NAME_1);
                desktop.setIpOrDns(DESKTOP_NAME_1);
                desktop.setExternalId(UNIQUE_ID99);
        
        PersistentVBHost h = new PersistentVBHost();
        h.setIpOrDnsName("host_RegisterHost");
        h = (PersistentVBHost) h.commit();
        PersistentStorage s = new PersistentStorage();
        s.setIpOrDnsName("storage_RegisterStorage");
        s = (PersistentStorage) s.commit();
        
        // The host is registered before the desktop's first commit, and the volume is added only
        // afterwards through the volume's own commit.
        desktop.registerHost(h);
        desktop = (PersistentVBDesktop) desktop.commit();
        
        PersistentStorageVolume v = new PersistentStorageVolume();
        v.setName("volume2");
        v.registerStorage(s);
        v.setPersistentVM(desktop);
        v = (PersistentStorageVolume) v.commit();
        
        final String desktopID = desktop.getId();
        assertNotNull(desktopID);
        PersistentVBDesktop result = PersistentVBDesktop.getFromDB(desktopID);
        assertNotNull(result.getRegisteredHost());
        assertNotNull(result.getPersistentStorageVolumes());
    }
    
    /**
     * Test of PersistentDesktop.registerHost and PersistentDesktop.registerStorage method,  
     * of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_RegisterHostAndStorage2() throws PersistenceOLException, ServiceException {
        PersistentVBHost h = new PersistentVBHost();
        h.setIpOrDnsName("host_RegisterHost");
        h = (PersistentVBHost) h.commit();
        PersistentStorage s = new PersistentStorage();
        s.setIpOrDnsName("storage_RegisterStorage");
        s = (PersistentStorage) s.commit();

        PersistentVBDesktop desktop = new PersistentVBDesktop();
                desktop.setName(DESKTOP_NAME_1);
                desktop.setIpOrDns(DESKTOP_NAME_1);
                desktop.setExternalId(UNIQUE_ID99);
                
        desktop.registerHost(h);
        desktop = (PersistentVBDesktop) desktop.commit();
        
        PersistentStorageVolume v = new PersistentStorageVolume();
        v.setName("volume1");
        v.registerStorage(s);
        v.setPersistentVM(desktop);
        v = (PersistentStorageVolume) v.commit();
        
        final String desktopID = desktop.getId();
        assertNotNull(desktopID);
        PersistentVBDesktop result = PersistentVBDesktop.getFromDB(desktopID);
        assertNotNull(result.getRegisteredHost());
        assertNotNull(result.getPersistentStorageVolumes());
        
        PersistentVBHost h2 = new PersistentVBHost();
        h2.setIpOrDnsName("host_RegisterHost2");
        h2 = (PersistentVBHost) h2.commit();
        PersistentStorage s2 = new PersistentStorage();
        s2.setIpOrDnsName("storage_RegisterStorage2");
        s2 = (PersistentStorage) s2.commit();
        
        // Registering h2 on the already stored desktop replaces its host, which the final asserts
        // check against "host_RegisterHost2".
        result.registerHost(h2);
        result = (PersistentVBDesktop) result.commit();
        
        // Destroying the old volumes through the desktop's collection leaves v3 as the only
        // volume, so iterator().next() in the asserts below reaches v3 and its storage s2.
        for (PersistentStorageVolume v2 : result.getPersistentStorageVolumes())
        {
            v2.destroy();
        }
        // Fetches the desktop again after the volume destroys, so v3 is attached to its current
        // stored state.
        result = (PersistentVBDesktop) result.update();
        PersistentStorageVolume v3 = new PersistentStorageVolume();
        v3.setName("volume1Cpy");
        v3.registerStorage(s2);
        v3.setPersistentVM(result);
        v3 = (PersistentStorageVolume) v3.commit();
        
        result = PersistentVBDesktop.getFromDB(desktopID);
        assertNotNull(result.getRegisteredHost());
        assertNotNull(result.getPersistentStorageVolumes().iterator().next().getStorage());
        assertEquals(result.getRegisteredHost().getIpOrDnsName(), "host_RegisterHost2");
        assertEquals(result.getPersistentStorageVolumes().iterator().next().getStorage().getIpOrDnsName(),
                    "storage_RegisterStorage2");
    }
    
    @Test
    public void test_PersistentDesktop_inUse() throws PersistenceOLException, ServiceException {
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setIpOrDns(DESKTOP_NAME_1);
        desktop.setExternalId("external1");
        // With state assigned_idle and nothing else set, the committed desktop is expected to
        // report isInUse as false.
        desktop.setState(PersistentVM.State.assigned_idle);
        assertFalse(((PersistentVBDesktop) desktop.commit()).isInUse());
    }
    
    @Test(expected = PersistenceOLException.class)
    public void test_PersistentDesktop_CheckIfOleOccursAsExpected() throws PersistenceOLException, ServiceException, Exception {
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        
        desktop.setIpOrDns(DESKTOP_NAME_1);
        desktop.setExternalId("external1");
        desktop.setState(PersistentVM.State.assigned_idle);
        
        PersistentVBDesktop tmp = (PersistentVBDesktop) desktop.commit();
        final String id = tmp.getId();
        
        // tmp2 and tmp3 are two separate loads of the same row. After tmp2 deletes it, committing
        // the stale tmp3 must throw PersistenceOLException, and the test fails if it does not.
        PersistentVBDesktop tmp2 = PersistentVBDesktop.getFromDB(id);
        PersistentVBDesktop tmp3 = PersistentVBDesktop.getFromDB(id);
        
        tmp2.destroy();
        tmp = (PersistentVBDesktop) tmp3.commit();
    }
    
    @Test
    public void test_PersistentDesktop_retryDestroy() throws PersistenceOLException, ServiceException {
        PersistentPool pool = new PersistentPool();
        pool.setName("pool");
        pool = (PersistentPool) pool.commit();
        
        PersistentVBDesktopProvider provider = new PersistentVBDesktopProvider();
        provider.setName("provider");
        provider = (PersistentVBDesktopProvider) provider.commit();
        
        PersistentStorage storage = new PersistentStorage();
        storage.setIpOrDnsName("storage");
        storage = (PersistentStorage) storage.commit();
        
        PersistentVBHost host = new PersistentVBHost();
        host.setIpOrDnsName("storage");
        host = (PersistentVBHost) host.commit();
        
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setIpOrDns(DESKTOP_NAME_1);
        desktop.setExternalId("external1");
        desktop.setState(PersistentVM.State.assigned_idle);
        desktop.setDesktopProvider(provider);
        desktop.registerHost(host);
        desktop.setPool(pool);
        
        // The desktop is committed together with its provider, host, pool and state before the
        // volume is linked, so destroying it has to deal with all of them.
        desktop = (PersistentVBDesktop) desktop.commit();
        
        PersistentStorageVolume vm = new PersistentStorageVolume();
        vm.setName("volume1");
        vm.registerStorage(storage);
        vm.setPersistentVM(desktop);
        
        PersistentStorageVolume vm2 = (PersistentStorageVolume) vm.commit();
        
        // Fetches the desktop again so it includes the volume vm2 before retryDestroy runs with
        // its message.
        desktop = (PersistentVBDesktop) desktop.update();
        desktop.retryDestroy("Error destroying desktop!");
        
        // update() on a desktop that has been destroyed returns null, and the assertion relies on
        // that.
        desktop = (PersistentVBDesktop) desktop.update();
        assertNull(desktop);
    }

    /**
     * Test of PersistentLocallyManagedDesktop.getDesktopsClonedFromTemplate of class PersistentLocallyManagedDesktop.
     */
    @Test
    public void test_PersistentDesktop_getDesktopsClonedFromTemplate() throws PersistenceOLException, ServiceException {
       PersistentPool pool = new PersistentPool ();
       pool.setName("pool1");
       pool = (PersistentPool) pool.commit();

       PersistentTemplate template = new PersistentTemplate ();
       template.setName("template");
       template.setExternalId("uuid_template");
       template.setDesktopProvider(pool.getDesktopProvider());
       template.setPool(pool);
       
       template = (PersistentTemplate) template.commit();
       
       PersistentVBDesktop desktop = new PersistentVBDesktop();
                    desktop.setName("desktop1");
                    desktop.setExternalId("uuid_desktop1");
                    desktop.setTemplate(template);
                    desktop.setPool(pool);
                    desktop = (PersistentVBDesktop) desktop.commit();
       
       // A second desktop with the same name, external id, template and pool, so the template has
       // two clones.
       PersistentVBDesktop desktop1 = new PersistentVBDesktop();
                    desktop1.setName("desktop1");
                    desktop1.setExternalId("uuid_desktop1");
                    desktop1.setTemplate(template);
                    desktop1.setPool(pool);
                    desktop1 = (PersistentVBDesktop) desktop1.commit();
       
       Collection desktopInfos =
            PersistentLocallyManagedDesktop.getDesktopsClonedFromTemplate(template.getId());
       
       // Expects one Hashtable entry whose "numberOfDesktops" value is the String "2", so the
       // count comes back as text, not a number.
       assertEquals(desktopInfos.size(),1);
       assertEquals(((Hashtable) desktopInfos.iterator().next()).get("numberOfDesktops"),"2");
    }

    /**
     * Test of PersistentDesktop.getTemplate method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_getTemplate() throws PersistenceOLException, ServiceException {
       PersistentPool pool = new PersistentPool ();
       pool.setName("pool1");
       pool = (PersistentPool) pool.commit();
       
       PersistentTemplate template = new PersistentTemplate ();
       template.setName("template");
       template.setExternalId("uuid_template");
       template.setDesktopProvider(pool.getDesktopProvider());
       template.setPool(pool);
       
       template = (PersistentTemplate) template.commit();

       PersistentVBDesktop desktop = new PersistentVBDesktop();
                    desktop.setName("desktop1");
                    desktop.setExternalId("uuid_desktop1");
                    desktop.setTemplate(template);
                    desktop.setPool(pool);
       desktop = (PersistentVBDesktop) desktop.commit();
       
       // The template link must survive the round trip: the fetched copy still returns a non-null
       // template.
       final PersistentVBDesktop desktop1 = (PersistentVBDesktop) desktop.update();
       assertNotNull(desktop1.getTemplate());
    }

    /**
     * Test of PersistentDesktop.addPersistentStorageVolume method, of class PersistentDesktop.
     */
    @Test
    public void test_PersistentDesktop_addVolume() throws PersistenceOLException, ServiceException {
       PersistentStorage storage = new PersistentStorage ();
       storage.setIpOrDnsName("storage1");
       storage.setType("ZFS");
       storage = (PersistentStorage) storage.commit();

       PersistentPool pool = new PersistentPool ();
       pool.setName("pool1");
       pool = (PersistentPool) pool.commit();
       
       // The volume is committed on its own storage first and only then added to the desktop. The
       // test has no asserts and passes as long as the desktop commit throws nothing.
       PersistentStorageVolume v = new PersistentStorageVolume();
                                 v.setName("volume1");
                                 v.registerStorage(storage);
                                 v = (PersistentStorageVolume) v.commit();
       
       PersistentVBDesktop desktop = new PersistentVBDesktop();
                    desktop.setName("desktop1");
                    desktop.setExternalId("uuid_desktop1");
                    desktop.setPool(pool);
                    desktop.addPersistentStorageVolume(v);
       desktop = (PersistentVBDesktop) desktop.commit();
    }
}
