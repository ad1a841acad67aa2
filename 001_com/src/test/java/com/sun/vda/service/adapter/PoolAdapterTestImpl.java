/*
 * Tests pool operations of PoolAdapter against the persistence layer. Most tests build a provider
 * and pool first, either through the adapters or by committing persistent entities directly. They
 * then call PoolAdapter and check the result, either through the adapter's Hashtable getters or by
 * reading the rows back with getFromDB. The database is prepared once before the class and again
 * before every test, and PersistenceManager stays initialized from setUpClass until tearDownClass.
 * Tests built on createVCDesktopProviderWithHost need the VC server named in TestConfig to be
 * reachable, because the provider is created against that live host.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Utils;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentRevision;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCResourceFilter;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.TestConfig;
import com.sun.vda.service.util.X509CertificateFetcher;
import com.sun.vda.service.vmware.VCDatacenter;
import com.sun.vda.service.vmware.VCDesktopProvider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;
import static junit.framework.Assert.fail;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit 4 test class with no instance fields, so each test builds its own provider, pool and
 * desktops and shares nothing with other tests except the database.
 */
public class PoolAdapterTestImpl {

    /**
     * Name, id and type strings that addResourcesToPool writes as one preferred-resource entry and
     * that the resource tests compare against what is read back.
     */
    private static final String RESOURCE_NAME = "Storage1";

    private static final String RESOURCE_ID = "1";

    private static final String RESOURCE_TYPE = "storage";

    /**
     * The enum value the persisted filter is expected to hold for the string "storage" in
     * RESOURCE_TYPE; if one of the two changes, the other must change with it or
     * test_PoolAdapter_setPreferredResources fails.
     */
    private static final PersistentVCResourceFilter.ResourceType PERSISTENT_RESOURCE_TYPE = PersistentVCResourceFilter.ResourceType.storage;

    /**
     * Identifiers of a storage resource that the test pool's provider does not have, so
     * getStatusOfResources should put this entry in its missing list.
     */
    private static final String MISSING_RESOURCE_ID = "missing-123";

    private static final String MISSING_RESOURCE_NAME = "missingResource";

    public PoolAdapterTestImpl() {
    }

    /**
     * Runs once before any test: the database is prepared first and only then is
     * PersistenceManager initialized on it.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    /**
     * Closes the entity manager factory opened by PersistenceManager.initialize after all tests
     * have run.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        // Prepares the database again before every test, not just once per class; several tests
        // reuse pool names such as Pool_10 and Pool_20.
        new PersistenceTestPreparation().prepareDatabase();
    }

    /**
     * Does nothing; no per-test cleanup happens here, and the next setUp prepares the database
     * again.
     */
    @After
    public void tearDown() {
    }

    //-------------------------------------------- private utility functions -------------------------------------------------
    private String createVCDesktopProviderWithHost()
            throws ServiceException {
        // Creates a VC desktop provider against the live server and returns its id. Host and port
        // come from the VC_SERVER and VC_PORT configuration items, and the user and password from
        // VC_USER and VC_PASSWORD.
        String vcHost;
        int vcPort;
        vcHost = TestConfig.getConfigItem("VC_SERVER");
        vcPort = TestConfig.getIntegerItem("VC_PORT");

        String desktopProviderID = null;
        // The host certificate is fetched from the same host and port just before the call and
        // passed with the credentials, so the provider is created against the server's current
        // certificate. A connection or certificate failure surfaces here, before any pool is made.
        desktopProviderID = new DesktopProviderMgrAdapter().createVCDesktopProvider(
                "VCDesktopProvider",
                "created by PoolAdapterTestImpl.class",
                vcHost,
                vcPort,
                TestConfig.getConfigItem("VC_USER"),
                TestConfig.getConfigItem("VC_PASSWORD"),
                new X509CertificateFetcher().getHostCertificate(vcHost, vcPort));
        return desktopProviderID;
    }

    /**
     * Creates a VB desktop provider, then adds storage on storage-host.example to it. The SSH
     * certificate must be fetched first so that it can be attached to the root credentials that
     * addStorage receives.
     */
    private String createVBDesktopProviderWithStorage()
            throws ServiceException {
        String desktopProviderID = null;
        desktopProviderID = new DesktopProviderMgrAdapter().createVBDesktopProvider("VBDesktopProvider", "created by PoolAdapterTestImpl.class");
        VBDesktopProviderAdapter dpa = new VBDesktopProviderAdapter();
        // The SSH certificate is read from port 22 of the storage host, and the same host name is
        // then passed to addStorage.
        SshCertificate cert = dpa.getSshCertificate("storage-host.example", 22);
        Credentials credentials = new Credentials("root", "PASSWORD_PLACEHOLDER");
        credentials.setSSHCertificate(cert);
        dpa.addStorage(desktopProviderID, "storage-host.example", credentials, "pool");

        return desktopProviderID;
    }

    //-------------------------------------------------- test cases -----------------------------------------------------------
    @Test
    public void test_PoolAdapter_setInfo() throws ServiceException {
        // Creates the provider first, because createPool needs an existing provider id. Every
        // VC-based test starts this way.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        // create pool of any type to set other values
        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String id = poolMgr.createPool("Pool_10", "Pool created by PoolMgrAdapter", desktopProviderID);
        assertNotNull(id);

        // Keys are the property names that setInfo accepts. The counts, timeout and max age are
        // passed as strings such as "10", while the three flags and poolMaxCloneJobs are passed as
        // Boolean and Integer objects, so setInfo receives both string and typed values.
        Hashtable updatedPoolInfo_VC = new Hashtable();
        updatedPoolInfo_VC.put("name", "Pool_11");
        updatedPoolInfo_VC.put("description", "Pool modified by PoolAdapter");
        updatedPoolInfo_VC.put("assignmentType", "temporary");
        updatedPoolInfo_VC.put("poolMinDesktops", "10");
        updatedPoolInfo_VC.put("poolMaxDesktops", "20");
        updatedPoolInfo_VC.put("poolPrefDesktops", "15");
        updatedPoolInfo_VC.put("poolRecyclePolicy", "destroy");
        updatedPoolInfo_VC.put("poolIdleTimeout", "10");
        updatedPoolInfo_VC.put("poolMaxAge", "10");
        updatedPoolInfo_VC.put("poolCustomSpec", "customspec");
        updatedPoolInfo_VC.put("poolVmPrefix", "prefix");
        updatedPoolInfo_VC.put("poolDesktopPowerState", "suspended");
        updatedPoolInfo_VC.put("poolApplySysprep", false);
        updatedPoolInfo_VC.put("poolEnableAutoCloning", false);
        updatedPoolInfo_VC.put("poolDisableAssignments", true);
        updatedPoolInfo_VC.put("poolMaxCloneJobs", 100);

        PoolAdapter poola_VC = new PoolAdapter();
        poola_VC.setInfo(id, updatedPoolInfo_VC);

        // Reads the pool straight from persistence instead of through getInfo, so this test checks
        // what setInfo stored independently of the adapter's read path.
        PersistentPool persistentPool = PersistentPool.getFromDB(id);
        assertEquals(persistentPool.getName(), "Pool_11");
        assertEquals(persistentPool.getDescription(), "Pool modified by PoolAdapter");
        // The string "10" put under poolMinDesktops must come back as the int 10, so setInfo
        // parses the numeric strings; the same holds for poolMaxDesktops, poolPrefDesktops and
        // poolIdleTimeout.
        assertEquals(persistentPool.getMinDesktopsCount(), 10);
        assertEquals(persistentPool.getMaxDesktopsCount(), 20);
        assertEquals(persistentPool.getPreferredDesktopsCount(), 15);
        assertEquals(persistentPool.getRecyclePolicy().toString(), "destroy");
        assertEquals(persistentPool.getIdleTimeout(), 10);
        // Unlike idle timeout, max age is compared with the string "10", so the pool keeps that
        // value as a string.
        assertEquals(persistentPool.getMaxAge(), "10");
        assertEquals(persistentPool.getCustomSpec(), "customspec");
        assertEquals(persistentPool.getVMNamePrefix(), "prefix");
        // Enum-valued settings such as recycle policy and power state are compared through
        // toString, so the strings "destroy" and "suspended" given to setInfo must match the enum
        // constant names.
        assertEquals(persistentPool.getDesktopPowerState().toString(), "suspended");
        assertEquals(persistentPool.getApplySysprepState().booleanValue(), false);
        assertEquals(persistentPool.getEnableAutomaticCloning().booleanValue(), false);
        assertEquals(persistentPool.getDisableAssignments().booleanValue(), true);
        assertEquals(persistentPool.getMaxCloneJobs(), 100);
    }

    /*
     * Verifying created pool is existing in the database
     */
    @Test
    public void test_PoolAdapter_getInfo() throws ServiceException {
        // Creates the pool with only a name and description, then sets everything else through
        // setInfo. getInfo must therefore report values from both calls.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String poolId = poolMgr.createPool("Pool_20", "Pool created by PoolMgrAdapter", desktopProviderID);

        // setting other values
        Hashtable updatedPoolInfo_VC = new Hashtable();
        updatedPoolInfo_VC.put("assignmentType", "temporary");
        updatedPoolInfo_VC.put("poolMinDesktops", "10");
        updatedPoolInfo_VC.put("poolMaxDesktops", "20");
        updatedPoolInfo_VC.put("poolPrefDesktops", "15");
        updatedPoolInfo_VC.put("poolRecyclePolicy", "destroy");
        updatedPoolInfo_VC.put("poolIdleTimeout", "10");
        updatedPoolInfo_VC.put("poolMaxAge", "10");
        updatedPoolInfo_VC.put("poolCustomSpec", "customspec");
        updatedPoolInfo_VC.put("poolVmPrefix", "prefix");
        // Uses powered_off and true flags, where the setInfo test uses suspended and false, so the
        // two tests together cover both sets of values.
        updatedPoolInfo_VC.put("poolDesktopPowerState", "powered_off");
        updatedPoolInfo_VC.put("poolApplySysprep", true);
        updatedPoolInfo_VC.put("poolEnableAutoCloning", true);
        updatedPoolInfo_VC.put("poolDisableAssignments", true);
        updatedPoolInfo_VC.put("poolMaxCloneJobs", 200);

        PoolAdapter poola_VC = new PoolAdapter();
        poola_VC.setInfo(poolId, updatedPoolInfo_VC);

        // The list of property names decides which keys getInfo fills in the returned Hashtable;
        // every key asserted below is requested here.
        LinkedList propNames = new LinkedList();
        propNames.add("id");
        propNames.add("name");
        propNames.add("description");
        propNames.add("desktopProviderId");
        propNames.add("numberOfDesktops");
        propNames.add("type");
        propNames.add("desktopProviderName");
        propNames.add("assignmentType");
        propNames.add("poolMinDesktops");
        propNames.add("poolMaxDesktops");
        propNames.add("poolPrefDesktops");
        propNames.add("poolRecyclePolicy");
        propNames.add("poolIdleTimeout");
        propNames.add("poolMaxAge");
        propNames.add("poolCustomSpec");
        propNames.add("poolVmPrefix");
        propNames.add("poolDesktopPowerState");
        propNames.add("poolApplySysprep");
        propNames.add("poolEnableAutoCloning");
        propNames.add("poolDisableAssignments");
        propNames.add("poolMaxCloneJobs");

        Hashtable info = new PoolAdapter().getInfo(poolId, propNames);

        assertNotNull(info.get("id"));
        assertEquals(info.get("name"), "Pool_20");
        assertEquals(info.get("description"), "Pool created by PoolMgrAdapter");
        assertEquals(info.get("desktopProviderId"), desktopProviderID);
        // No desktops were added, so numberOfDesktops is 0. The assertion compares against an
        // Integer, so the count comes back as an Integer object.
        assertEquals(info.get("numberOfDesktops"), 0);
        // The helper named the provider "VCDesktopProvider", and both the type and the
        // desktopProviderName entries are expected to equal that string.
        assertEquals(info.get("type"), "VCDesktopProvider");
        assertEquals(info.get("desktopProviderName"), "VCDesktopProvider");
        assertEquals(info.get("assignmentType"), "temporary");
        // The strings "10", "20" and "15" given to setInfo come back as Integer objects.
        // assertEquals(Object, Object) here boxes 10 to Integer, so a String "10" would not match.
        assertEquals(info.get("poolMinDesktops"), 10);
        assertEquals(info.get("poolMaxDesktops"), 20);
        assertEquals(info.get("poolPrefDesktops"), 15);
        assertEquals(info.get("poolRecyclePolicy"), "destroy");
        assertEquals(info.get("poolIdleTimeout"), 10);
        // poolMaxAge comes back as the String "10", matching how it is stored in the setInfo test.
        assertEquals(info.get("poolMaxAge"), "10");
        assertEquals(info.get("poolCustomSpec"), "customspec");
        assertEquals(info.get("poolVmPrefix"), "prefix");
        assertEquals(info.get("poolDesktopPowerState"), "powered_off");
        assertEquals(info.get("poolApplySysprep"), true);
        assertEquals(info.get("poolEnableAutoCloning"), true);
        assertEquals(info.get("poolDisableAssignments"), true);
        assertEquals(info.get("poolMaxCloneJobs"), 200);
    }

    /* 
     * Change name to already existing pool name
     */
    @Ignore
    @Test(expected = ServiceException.class)
    public void test_PoolAdapter_setAlreadyExistingName() throws ServiceException {
        // Skipped by JUnit because of @Ignore. When run, it passes only if setInfo throws
        // ServiceException on renaming Pool_30 to Pool_40, a name already held by another pool.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String pool30 = poolMgr.createPool("Pool_30", "Pool created by PoolMgrAdapter", desktopProviderID);

        // The second pool's id is not kept; the pool exists only to occupy the name Pool_40.
        poolMgr.createPool("Pool_40", "Pool created by PoolMgrAdapter", desktopProviderID);

        Hashtable updatedPoolInfo_VC = new Hashtable();
        updatedPoolInfo_VC.put("name", "Pool_40");

        PoolAdapter poola_VC = new PoolAdapter();
        poola_VC.setInfo(pool30, updatedPoolInfo_VC);
    }

    /*
     * Change name of a pool to its own name
     */
    @Ignore
    @Test(expected = ServiceException.class)
    public void test_PoolAdapter_setSameNameToSelf() throws ServiceException {
        // Skipped by JUnit because of @Ignore. When run, it expects setInfo to throw
        // ServiceException when a pool is given the name it already has.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String pool40 = poolMgr.createPool("Pool_40", "Pool created by PoolMgrAdapter", desktopProviderID);

        Hashtable updatedPoolInfo_VC = new Hashtable();
        updatedPoolInfo_VC.put("name", "Pool_40"); // changing name to same name

        PoolAdapter poola_VC = new PoolAdapter();
        poola_VC.setInfo(pool40, updatedPoolInfo_VC);
    }

    @Test
    public void test_PoolAdapter_removeDesktop() throws ServiceException {
        // The list from getUnmanagedDesktops is passed unchanged to addDesktops, so the pool
        // receives every desktop the provider reports.
        String id = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter vca = new VCDesktopProviderAdapter();
        LinkedList vms = vca.getUnmanagedDesktops(id);
        Iterator itr = vms.iterator();

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_PoolAdapter_removeDesktop", "created by PoolAdapterTestImpl.class", id);

        PoolAdapter poola = new PoolAdapter();
        poola.addDesktops(newPoolID, vms);

        LinkedList propNames = new LinkedList();
        propNames.add("id");
        int originalDesktops = 0;
        // getDesktops is asked only for the "id" property, with "", false and 0 as the other
        // arguments. A null result leaves the count at 0.
        if (poola.getDesktops(newPoolID, "", false, 0, propNames) != null) {
            originalDesktops = poola.getDesktops(newPoolID, "", false, 0, propNames).size();
        }

        // If the provider reports no unmanaged desktops, nothing is removed and nothing is
        // asserted, so the test passes without checking removal.
        if (originalDesktops > 0) {
            LinkedList existingDesktops = poola.getDesktops(newPoolID, "", false, 0, propNames);

            itr = existingDesktops.iterator();
            LinkedList listOfIDs = new LinkedList();

            // Each element is a Hashtable of the requested properties; only its "id" value is
            // collected for removeDesktops.
            while (itr.hasNext()) {
                Hashtable desktopInfo = (Hashtable) itr.next();
                listOfIDs.add((String) desktopInfo.get("id"));
            }

            poola.removeDesktops(newPoolID, listOfIDs, false);

            // After removeDesktops with every id, a new getDesktops call must return an empty
            // list, not null, or size() would throw.
            assertEquals(0, poola.getDesktops(newPoolID, "", false, 0, propNames).size());
        }
    }

    /* 
     * Listing all desktops in the pool
     */
    @Test
    public void test_PoolAdapter_getAllDesktops() throws ServiceException {
        // Uses the same setup as the remove test, including the same pool name, which is possible
        // because the database is prepared again before each test.
        String id = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter vca = new VCDesktopProviderAdapter();
        LinkedList vms = vca.getUnmanagedDesktops(id);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_PoolAdapter_removeDesktop", "created by PoolAdapterTestImpl.class", id);

        PoolAdapter poola = new PoolAdapter();
        poola.addDesktops(newPoolID, vms);

        LinkedList propNames = new LinkedList();
        propNames.add("id");
        propNames.add("name");
        propNames.add("assignmentStatus");
        propNames.add("assignedUser");
        propNames.add("assignedUserName");
        propNames.add("desktopType");
        propNames.add("desktopState");
        propNames.add("desktopPowerState");

        LinkedList originalDesktops = poola.getDesktops(newPoolID, "", false, 0, propNames);

        // Each VM passed to addDesktops must appear as exactly one desktop in the pool, so the two
        // list sizes are equal.
        assertEquals(vms.size(), originalDesktops.size());

        for (Iterator itr = originalDesktops.iterator(); itr.hasNext();) {
            Hashtable desktop = (Hashtable) itr.next();

            // Six of the eight requested properties must be non-null for every desktop;
            // assignedUser and assignedUserName are requested but not checked.
            assertNotNull(desktop.get("id"));
            assertNotNull(desktop.get("name"));
            assertNotNull(desktop.get("assignmentStatus"));
            assertNotNull(desktop.get("desktopType"));
            assertNotNull(desktop.get("desktopState"));
            assertNotNull(desktop.get("desktopPowerState"));
        }
    }

    /*
     * Create a pool on VB provider and creating desktops on that pool
     */
    @Ignore
    @Test
    public void test_PoolAdapter_createDesktops() throws ServiceException {
        // Skipped by JUnit because of @Ignore. It needs the storage host used by
        // createVBDesktopProviderWithStorage.
        String id = createVBDesktopProviderWithStorage();
        VBDesktopProviderAdapter vba = new VBDesktopProviderAdapter();

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_VB_CreateDesktops_Test", "created by PoolAdapterTestImpl.class", id);

        Hashtable newDesktop = new Hashtable();
        newDesktop.put("name", "Test");
        // Sizes are in bytes: 512 * 1024 * 1024 = 536,870,912. The disk size 10 * 1024^3 =
        // 10,737,418,240 exceeds the int maximum of 2,147,483,647, so the L suffix keeps the
        // arithmetic in long and avoids overflow.
        newDesktop.put("memorySize", 512L * 1024 * 1024);
        newDesktop.put("diskSize", 10L * 1024 * 1024 * 1024);

        LinkedList list = new LinkedList();
        list.add(newDesktop);

        PoolAdapter poola = new PoolAdapter();
        // createDesktops takes a list of desktop specifications, here one, and returns a list of
        // ids, each of which must be non-null.
        LinkedList listOfIDs = poola.createDesktops(newPoolID, list);

        for (Iterator itr = listOfIDs.iterator(); itr.hasNext();) {
            String returnedID = (String) itr.next();
            assertNotNull(returnedID);
        }
    }

    /*
     * Create a pool on VB provider
     */
    @Ignore
    @Test
    public void test_PoolAdapter_addDesktops() throws ServiceException {
        // Skipped by JUnit because of @Ignore. It sets up a VB provider with storage and a pool on
        // it.
        String id = createVBDesktopProviderWithStorage();
        VBDesktopProviderAdapter vba = new VBDesktopProviderAdapter();

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_VB_AddDesktops_Test", "created by PoolAdapterTestImpl.class", id);
    }

    @Test
    public void test_PoolAdapter_activateDefectiveDesktop() throws ServiceException {
        final PoolAdapter poolAdapter = new PoolAdapter();
        // The provider is committed directly through persistence, so this test needs no remote
        // host.
        PersistentVBDesktopProvider desktopProvider = new PersistentVBDesktopProvider();
        desktopProvider.setName("vbdp1");
        // commit returns the persisted instance, which replaces the local variable; later objects
        // link to that returned instance.
        desktopProvider = (PersistentVBDesktopProvider) desktopProvider.commit();

        // A null id, an empty id and an unknown id must each throw. Because catch takes any
        // Exception, the thrown type is not checked. fail throws an Error, which that catch does
        // not swallow, so a missing exception still fails the test.
        try {
            poolAdapter.activateDefectiveDesktop(null);
            fail("No exception thrown!");
        } catch (Exception e) {
            // Expected
        }
        try {
            poolAdapter.activateDefectiveDesktop("");
            fail("No exception thrown!");
        } catch (Exception e) {
            // Expected
        }
        try {
            poolAdapter.activateDefectiveDesktop("gibberish");
            fail("No exception thrown!");
        } catch (Exception e) {
            // Expected
        }

        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(desktopProvider);
        pool1 = (PersistentPool) pool1.commit();

        // Desktop1 gets no state and no provider, so it stays in whatever state a new
        // PersistentVBDesktop has. Activating it must throw.
        PersistentVBDesktop vbDesktop1 = new PersistentVBDesktop();
        vbDesktop1.setName("desktop1");
        vbDesktop1.setExternalId("desktop1");
        vbDesktop1.setPool(pool1);
        vbDesktop1 = (PersistentVBDesktop) vbDesktop1.commit();
        try {
            poolAdapter.activateDefectiveDesktop(vbDesktop1.getId());
            fail("No exception thrown!");
        } catch (Exception e) {
            // Expected;
        }

        // A defective desktop with assignment type "permanent" must end up assigned_idle after
        // activation, read back fresh from the database.
        PersistentVBDesktop vbDesktop2 = new PersistentVBDesktop();
        vbDesktop2.setName("desktop2");
        vbDesktop2.setExternalId("desktop2");
        vbDesktop2.setPool(pool1);
        vbDesktop2.setState(PersistentVM.State.defective);
        vbDesktop2.setAssignmentType("permanent");
        vbDesktop2.setDesktopProvider(desktopProvider);
        vbDesktop2 = (PersistentVBDesktop) vbDesktop2.commit();
        try {
            poolAdapter.activateDefectiveDesktop(vbDesktop2.getId());
        } catch (Exception e) {
            fail("Unexpected exception thrown! " + e);
        }
        assertEquals(PersistentVBDesktop.getFromDB(vbDesktop2.getId()).getState(), PersistentVM.State.assigned_idle);

        // The same setup with assignment type "temporary" must end up available instead, so the
        // result state depends on the assignment type.
        PersistentVBDesktop vbDesktop3 = new PersistentVBDesktop();
        vbDesktop3.setName("desktop3");
        vbDesktop3.setExternalId("desktop3");
        vbDesktop3.setPool(pool1);
        vbDesktop3.setState(PersistentVM.State.defective);
        vbDesktop3.setAssignmentType("temporary");
        vbDesktop3.setDesktopProvider(desktopProvider);
        vbDesktop3 = (PersistentVBDesktop) vbDesktop3.commit();
        try {
            poolAdapter.activateDefectiveDesktop(vbDesktop3.getId());
        } catch (Exception e) {
            fail("Unexpected exception thrown! " + e);
        }
        assertEquals(PersistentVBDesktop.getFromDB(vbDesktop3.getId()).getState(), PersistentVM.State.available);
    }

    @Test
    public void test_PoolAdapter_getTemplate() throws ServiceException, PersistenceOLException {
        // All entities are committed directly, so getTemplate is tested without any remote
        // provider.
        PersistentVBDesktopProvider desktopProvider = new PersistentVBDesktopProvider();
        desktopProvider.setName("vbdp1");
        desktopProvider = (PersistentVBDesktopProvider) desktopProvider.commit();

        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(desktopProvider);
        pool1 = (PersistentPool) pool1.commit();

        // Add desktops and templates and revisions to the pool before attaching
        // a template to it.

        PersistentVBDesktop vbDesktop1 = new PersistentVBDesktop();
        vbDesktop1.setName("desktop1");
        vbDesktop1.setExternalId("desktop1");
        vbDesktop1.setPool(pool1);
        vbDesktop1 = (PersistentVBDesktop) vbDesktop1.commit();

        // After each commit that points a child at the pool, pool1 is replaced by the result of
        // update() before the next child is attached.
        pool1 = (PersistentPool) pool1.update();

        PersistentVBDesktop vbDesktop2 = new PersistentVBDesktop();
        vbDesktop2.setName("desktop2");
        vbDesktop2.setExternalId("desktop2");
        vbDesktop2.setPool(pool1);
        vbDesktop2 = (PersistentVBDesktop) vbDesktop2.commit();

        pool1 = (PersistentPool) pool1.update();

        // Template1 is committed without a master revision; template2 gets revision1 as master
        // below.
        PersistentTemplate templateWithMasterRevision1 = new PersistentTemplate();
        templateWithMasterRevision1.setDesktopProvider(desktopProvider);
        templateWithMasterRevision1.setName("template1");
        templateWithMasterRevision1.setExternalId("template1");
        templateWithMasterRevision1.setPool(pool1);
        templateWithMasterRevision1 = (PersistentTemplate) templateWithMasterRevision1.commit();

        pool1 = (PersistentPool) pool1.update();

        PersistentTemplate templateWithNullMasterRevision1 = new PersistentTemplate();
        templateWithNullMasterRevision1.setDesktopProvider(desktopProvider);
        templateWithNullMasterRevision1.setName("template2");
        templateWithNullMasterRevision1.setExternalId("template2");
        templateWithNullMasterRevision1.setPool(pool1);
        templateWithNullMasterRevision1 = (PersistentTemplate) templateWithNullMasterRevision1.commit();

        // The revision is committed before it becomes the template's master, and the template is
        // committed again afterwards, so the template links to a persisted revision.
        PersistentRevision revision1 = new PersistentRevision();
        revision1.setName("revision1");
        revision1.setExternalId("revision_external_id");
        revision1.setDesktopProvider(desktopProvider);

        revision1.setTemplate(templateWithNullMasterRevision1);
        revision1 = (PersistentRevision) revision1.commit();
        templateWithNullMasterRevision1.setMasterRevision(revision1);
        templateWithNullMasterRevision1 = (PersistentTemplate) templateWithNullMasterRevision1.commit();

        pool1 = (PersistentPool) pool1.update();
        // Of the two templates that belong to the pool, only template2 is set as the pool's
        // template, so getTemplate must report "template2" and not "template1".
        pool1.setTemplate(templateWithNullMasterRevision1);
        pool1 = (PersistentPool) pool1.commit();

        PoolAdapter adapter = new PoolAdapter();
        LinkedList propNames = new LinkedList();
        propNames.add("id");
        propNames.add("name");

        Hashtable info = adapter.getTemplate(pool1.getId(), propNames);
        assertEquals(info.get("name"), "template2");
    }

    @Ignore
    @Test
    public void test_PoolAdapter_setVBTemplate() throws ServiceException, PersistenceOLException {
        // Skipped by JUnit because of @Ignore. setTemplate is given a Hashtable holding only the
        // id of an existing template.
        PersistentVBDesktopProvider desktopProvider = new PersistentVBDesktopProvider();
        desktopProvider.setName("vbdp1");
        desktopProvider = (PersistentVBDesktopProvider) desktopProvider.commit();

        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(desktopProvider);
        pool1 = (PersistentPool) pool1.commit();

        // Add desktops and templates to the pool before attaching
        // a template to it.

        PersistentVBDesktop vbDesktop1 = new PersistentVBDesktop();
        vbDesktop1.setName("desktop1");
        vbDesktop1.setExternalId("desktop1");
        vbDesktop1.setPool(pool1);
        vbDesktop1 = (PersistentVBDesktop) vbDesktop1.commit();

        PersistentVBDesktop vbDesktop2 = new PersistentVBDesktop();
        vbDesktop2.setName("desktop2");
        vbDesktop2.setExternalId("desktop2");
        vbDesktop2.setPool(pool1);
        vbDesktop2 = (PersistentVBDesktop) vbDesktop2.commit();

        PersistentTemplate pt1 = new PersistentTemplate();
        pt1.setDesktopProvider(desktopProvider);
        pt1.setName("template1");
        pt1.setExternalId("template1");
        pt1.setPool(pool1);
        pt1 = (PersistentTemplate) pt1.commit();

        PersistentTemplate pt2 = new PersistentTemplate();
        pt2.setDesktopProvider(desktopProvider);
        pt2.setName("template2");
        pt2.setExternalId("template2");
        pt2.setPool(pool1);
        pt2 = (PersistentTemplate) pt2.commit();

        PoolAdapter adapter = new PoolAdapter();

        Hashtable tplInfo = new Hashtable();
        tplInfo.put("id", pt1.getId());
        adapter.setTemplate(pool1.getId(), tplInfo);

        LinkedList propNames = new LinkedList();
        propNames.add("id");
        propNames.add("name");

        Hashtable info = adapter.getTemplate(pool1.getId(), propNames);
        assertEquals(info.get("name"), "template2");
    }

    @Ignore
    @Test
    public void test_PoolAdapter_setVCTemplate() throws ServiceException, PersistenceOLException {
        // Skipped by JUnit because of @Ignore. It sets up a VC provider and pool directly in
        // persistence.
        PersistentVCDesktopProvider desktopProvider = new PersistentVCDesktopProvider();
        desktopProvider.setName("vbdp1");
        desktopProvider = (PersistentVCDesktopProvider) desktopProvider.commit();

        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(desktopProvider);
        pool1 = (PersistentPool) pool1.commit();

        // Add desktops and templates to the pool before attaching
        // a template to it.

        PersistentVBDesktop vbDesktop1 = new PersistentVBDesktop();
        vbDesktop1.setName("desktop1");
        vbDesktop1.setExternalId("desktop1");
        vbDesktop1.setPool(pool1);
        vbDesktop1 = (PersistentVBDesktop) vbDesktop1.commit();

        PersistentVBDesktop vbDesktop2 = new PersistentVBDesktop();
        vbDesktop2.setName("desktop2");
        vbDesktop2.setExternalId("desktop2");
        vbDesktop2.setPool(pool1);
        vbDesktop2 = (PersistentVBDesktop) vbDesktop2.commit();

        PersistentTemplate pt1 = new PersistentTemplate();
        pt1.setDesktopProvider(desktopProvider);
        pt1.setName("template1");
        pt1.setExternalId("template1");
        pt1.setPool(pool1);
        pt1 = (PersistentTemplate) pt1.commit();

        PersistentTemplate pt2 = new PersistentTemplate();
        pt2.setDesktopProvider(desktopProvider);
        pt2.setName("template2");
        pt2.setExternalId("template2");
        pt2.setPool(pool1);
        pt2 = (PersistentTemplate) pt2.commit();

        PoolAdapter adapter = new PoolAdapter();

        // The template is identified by name and externalId instead of an existing id, and
        // getTemplate is then expected to report the name "VCTemplate".
        Hashtable tplInfo = new Hashtable();
        tplInfo.put("name", "VCTemplate");
        tplInfo.put("externalId", "VCTemplate_UUID");
        adapter.setTemplate(pool1.getId(), tplInfo);

        LinkedList propNames = new LinkedList();
        propNames.add("id");
        propNames.add("name");

        Hashtable info = adapter.getTemplate(pool1.getId(), propNames);
        assertEquals(info.get("name"), "VCTemplate");
    }

    //------------------------------  Methods related to getPoolClients method ------------------------------------------------
    /*
     * Assigning a LDAPUser to pool, then getting pool clients of the pool
     */
    @Ignore
    @Test
    public void test_PoolAdapterTestImpl_getPoolClients() throws ServiceException {
        // Skipped by JUnit because of @Ignore. It needs both the VC server and the directory host
        // given by the AD_* configuration items.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String poolId = poolMgr.createPool("Pool_60", "Pool created by PoolMgrAdapter", desktopProviderID);
        assertNotNull(poolId);

        UserDirMgrAdapter udm = new UserDirMgrAdapter();
        // The user directory is registered with the password as a char array, and its host with
        // the port parsed from the AD_PORT string; an unparsable value throws
        // NumberFormatException here.
        udm.createUserDir("Simple", TestConfig.getConfigItem("AD_INFO"), TestConfig.getConfigItem("AD_USER"), TestConfig.getCharArray("AD_PASSWORD"));
        udm.addUserDirHost(TestConfig.getConfigItem("AD_HOST"), Integer.parseInt(TestConfig.getConfigItem("AD_PORT")), null, 0);

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();

        // assignPool returns true on success; the user's DN is then expected to come back as the
        // pool's only client.
        assertTrue(pdca.assignPool(TestConfig.getConfigItem("AD_USER_DN"), poolId));

        PoolAdapter poola = new PoolAdapter();
        LinkedList list = poola.getPoolClients(poolId);
        assertTrue(list.size() == 1);

        Hashtable poolClientInfo = (Hashtable) list.getFirst();
        // Each client entry carries its name, its PoolClientType ("LDAPUser" for a directory user)
        // and its DN.
        assertEquals(poolClientInfo.get("name"), TestConfig.getConfigItem("AD_USER_NAME"));
        assertEquals(poolClientInfo.get("PoolClientType"), "LDAPUser");
        assertEquals(poolClientInfo.get("DN"), TestConfig.getConfigItem("AD_USER_DN"));
    }

    /*
     * Assigning a LDAPUser to pool, then removing the assignment and after than getting pool clients
     */
    @Ignore
    @Test
    public void test_PoolAdapterTestImpl_getPoolClientsAfterUnassignmentFromPool() throws ServiceException {
        // Skipped by JUnit because of @Ignore. It assigns two DNs, expects two clients, unassigns
        // one and expects one left.
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String poolId = poolMgr.createPool("Pool_70", "Pool created by PoolMgrAdapter", desktopProviderID);
        assertNotNull(poolId);

        UserDirMgrAdapter udm = new UserDirMgrAdapter();
        udm.createUserDir("Simple", TestConfig.getConfigItem("AD_INFO"), TestConfig.getConfigItem("AD_USER"), TestConfig.getCharArray("AD_PASSWORD"));
        udm.addUserDirHost(TestConfig.getConfigItem("AD_HOST"), Integer.parseInt(TestConfig.getConfigItem("AD_PORT")), null, 0);

        PoolDesktopClientAdapter pdca = new PoolDesktopClientAdapter();

        boolean result = pdca.assignPool(TestConfig.getConfigItem("AD_USER_DN"), poolId);
        assertTrue(result);

        result = pdca.assignPool(TestConfig.getConfigItem("AD_GROUP_USER_DN"), poolId);
        assertTrue(result);

        PoolAdapter poola = new PoolAdapter();
        LinkedList list = poola.getPoolClients(poolId);
        assertTrue(list.size() == 2);

        // Only the user DN is unassigned, so the entry for AD_GROUP_USER_DN must remain and the
        // list shrinks from 2 to 1.
        pdca.unassignPool(TestConfig.getConfigItem("AD_USER_DN"), poolId);
        list = poola.getPoolClients(poolId);
        assertTrue(list.size() == 1);
    }

    /**
     * Builds one resource entry from the three constants and sets it as the pool's only preferred
     * resource. The empty-list test expects a later call to replace the pool's filters, not add to
     * them.
     */
    private void addResourcesToPool(String id) throws ServiceException {
        Hashtable table = new Hashtable();
        table.put("poolResourceName", RESOURCE_NAME);
        table.put("poolResourceId", RESOURCE_ID);
        table.put("poolResourceType", RESOURCE_TYPE);

        LinkedList resources = new LinkedList();
        resources.add(table);
        new PoolAdapter().setPreferredResources(id, resources);
    }

    /**
     * Create a pool. Add resources and get preferred resources. Check if only resources added are present in pool.
     */
    @Test
    public void test_PoolAdapter_setPreferredResources() throws ServiceException {
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String id = poolMgr.createPool("Pool_10", "Pool created by PoolMgrAdapter", desktopProviderID);
        assertNotNull(id);

        addResourcesToPool(id);

        // The pool's first resource filter is cast to the VC filter type, which holds because the
        // pool sits on a VC provider.
        PersistentVCResourceFilter fetchedResourceFilter = (PersistentVCResourceFilter) PersistentPool.getFromDB(id).
            getResourceFilters().iterator().next();

        assertEquals(fetchedResourceFilter.getResourceName(), RESOURCE_NAME);
        assertEquals(fetchedResourceFilter.getResourceId(), RESOURCE_ID);
        // The string "storage" passed in poolResourceType is stored as the enum
        // ResourceType.storage.
        assertEquals(fetchedResourceFilter.getResourceType(), PERSISTENT_RESOURCE_TYPE);
    }

    /**
     * Set resources to a pool, then set an empty list to the same pool. The original resources must be removed.
     */
    @Test
    public void test_PoolAdapter_setPreferredResources_EmptyList() throws ServiceException {
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String id = poolMgr.createPool("Pool_10", "Pool created by PoolMgrAdapter", desktopProviderID);
        assertNotNull(id);

        addResourcesToPool(id);
        // Exactly one filter exists after addResourcesToPool, so the later count of 0 shows that
        // the empty list removed it.
        assertEquals(PersistentPool.getFromDB(id).getResourceFilters().size(), 1);

        new PoolAdapter().setPreferredResources(id, new LinkedList());

        assertEquals(PersistentPool.getFromDB(id).getResourceFilters().size(), 0);
    }

    /**
     * Get preferred resources of an pool and test that they are as set.
     */
    @Test
    public void test_PoolAdapter_getPreferredResources() throws ServiceException {
        String desktopProviderID = createVCDesktopProviderWithHost();
        assertNotNull(desktopProviderID);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String id = poolMgr.createPool("Pool_20", "Pool created by PoolMgrAdapter", desktopProviderID);
        addResourcesToPool(id);

        LinkedList propertyNames = new LinkedList();
        propertyNames.add("poolResourceName");
        propertyNames.add("poolResourceId");
        propertyNames.add("poolResourceType");
        propertyNames.add("poolId");

        // Only the first entry is examined, since exactly one resource was set on this pool.
        Iterator itr = new PoolAdapter().getPreferredResources(id, propertyNames).iterator();
        Hashtable fetchedResource = (Hashtable) itr.next();

        assertNotNull(fetchedResource.get("poolId"));
        assertEquals(fetchedResource.get("poolResourceName"), RESOURCE_NAME);
        assertEquals(fetchedResource.get("poolResourceId"), RESOURCE_ID);
        // The type comes back as the string "storage", not as the enum, so the adapter converts
        // the stored enum back to its name.
        assertEquals(fetchedResource.get("poolResourceType"), RESOURCE_TYPE);
    }

    /**
     * Create a pool and associate a datacenter and a missing storage to it. One of the resources will be present
     * and the other will be missing. Test whether they get categorized correctly.
     */
    @Test
    public void test_PoolAdapter_getResourceStatus() throws ServiceException, PersistenceOLException {
        PoolAdapter poolAdapter = new PoolAdapter();
        // Utils.createVcPoolWithDesktops returns a persistent pool id; wrapping it in a core Pool
        // gives access to the live provider and its datacenters.
        String persistentPoolId = Utils.createVcPoolWithDesktops("pool", "Created by PoolAdapterTestImpl");
        Pool pool = new Pool(persistentPoolId);
        VCDesktopProvider provider = (VCDesktopProvider) pool.getDesktopProvider();
        // The provider's first datacenter is a resource that exists, so its entry should be
        // classed as available.
        VCDatacenter datacenter = (VCDatacenter) provider.getDatacenters().iterator().next();

        Hashtable table = new Hashtable();
        table.put("poolResourceName", datacenter.getName());
        table.put("poolResourceId", datacenter.getExternalId());
        table.put("poolResourceType", "datacenter");

        Hashtable missingResourceTable = new Hashtable();
        missingResourceTable.put("poolResourceName", MISSING_RESOURCE_NAME);
        missingResourceTable.put("poolResourceId", MISSING_RESOURCE_ID);
        missingResourceTable.put("poolResourceType", "storage");

        LinkedList setResources = new LinkedList();
        setResources.add(table);
        setResources.add(missingResourceTable);
        // Both entries are set in one call: the real datacenter and the storage with
        // MISSING_RESOURCE_ID.
        poolAdapter.setPreferredResources(persistentPoolId, setResources);

        // The result maps three keys to lists: available, missing and unresponsive resources. All
        // three lists must be present even when one is empty.
        Hashtable hashtable = poolAdapter.getStatusOfResources(persistentPoolId);
        assertNotNull(hashtable);
        LinkedList availableResources = (LinkedList) hashtable.get("poolAvailableResources");
        LinkedList missingResources = (LinkedList) hashtable.get("poolMissingResources");
        LinkedList unresponsiveResources = (LinkedList) hashtable.get("poolUnresponsiveResources");

        assertNotNull(availableResources);
        assertNotNull(missingResources);
        assertNotNull(unresponsiveResources);

        // Every set resource must land in exactly one list: here 1 + 1 + 0 = 2 entries set.
        assertEquals(availableResources.size() + missingResources.size() + unresponsiveResources.size(),
            setResources.size());
        assertEquals(availableResources.size(), 1);
        assertEquals(missingResources.size(), 1);
        assertEquals(unresponsiveResources.size(), 0);

        Hashtable fetchedAvailableResource = (Hashtable) availableResources.iterator().next();
        Hashtable fechedMisingResource = (Hashtable) missingResources.iterator().next();

        assertEquals(fetchedAvailableResource.get("poolResourceId"), datacenter.getExternalId());
        assertEquals(fetchedAvailableResource.get("poolResourceName"), datacenter.getName());
        assertEquals(fetchedAvailableResource.get("poolResourceType"), "datacenter");
        // Entries in the status lists carry the pool's id under poolId, in addition to the name,
        // id and type that were set.
        assertEquals(fetchedAvailableResource.get("poolId"), persistentPoolId);

        assertEquals(fechedMisingResource.get("poolResourceId"), MISSING_RESOURCE_ID);
        assertEquals(fechedMisingResource.get("poolResourceName"), MISSING_RESOURCE_NAME);
        assertEquals(fechedMisingResource.get("poolResourceType"), "storage");
        assertEquals(fechedMisingResource.get("poolId"), persistentPoolId);
    }
    
   
    @Test
    public void test_PoolAdapter_getDesktopStates() throws ServiceException {
        // Adds the provider's unmanaged desktops to a new pool, then checks that each desktop
        // reports both a state and a power state.
        String id = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter vca = new VCDesktopProviderAdapter();
        LinkedList vms = vca.getUnmanagedDesktops(id);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_PoolAdapter_removeDesktop", "created by PoolAdapterTestImpl.class", id);

        PoolAdapter poola = new PoolAdapter();
        poola.addDesktops(newPoolID, vms);

        LinkedList propNames = new LinkedList();
        propNames.add("id");

        propNames.add("desktopState");
        propNames.add("desktopPowerState");
        LinkedList originalDesktops = poola.getDesktops(newPoolID, "", false, 0, propNames);

        for (Iterator itr = originalDesktops.iterator(); itr.hasNext();) {
            Hashtable desktop = (Hashtable) itr.next();

            // Both values are cast to String, so a non-String value would throw
            // ClassCastException; an empty desktop list passes without checks.
            String state = (String) desktop.get("desktopState");
            String powerState = (String) desktop.get("desktopPowerState");
            assertNotNull(state);
            assertNotNull(powerState);
        }
        
    }

    @Test
    public void test_PoolAdapter_getOneDesktopState() throws ServiceException {
        // Checks the single-desktop lookup by fetching one desktop through getDesktop with the id
        // taken from the pool's desktop list.
        String id = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter vca = new VCDesktopProviderAdapter();
        LinkedList vms = vca.getUnmanagedDesktops(id);

        PoolMgrAdapter poolMgr = new PoolMgrAdapter();
        String newPoolID = poolMgr.createPool("Pool_PoolAdapter_removeDesktop", "created by PoolAdapterTestImpl.class", id);

        PoolAdapter poola = new PoolAdapter();
        poola.addDesktops(newPoolID, vms);

        LinkedList propNames = new LinkedList();
        propNames.add("id");
         propNames.add("desktopState");
        propNames.add("desktopPowerState");
       
        LinkedList desktops = poola.getDesktops(newPoolID, "", false, 0, propNames);
        
        // With no desktops in the pool nothing is asserted; otherwise the first desktop's id is
        // passed to getDesktop with the same property names.
        if (desktops.size()>0) {
            Hashtable desktopId = (Hashtable)desktops.get(0);
            Hashtable desktop = poola.getDesktop(newPoolID,(String)desktopId.get("id"), propNames);
                        
            String state = (String) desktop.get("desktopState");
            String powerState = (String) desktop.get("desktopPowerState");
            assertNotNull(state);
            assertNotNull(powerState);
        }
        
    }

    /**
     * Runs one test outside a JUnit runner, calling setUpClass and then setUp first, as JUnit
     * would before a test.
     */
    public static void main(String[] args) throws PersistenceOLException, ServiceException, Exception {
        PoolAdapterTestImpl adpTest = new PoolAdapterTestImpl();
        
        setUpClass();
        adpTest.setUp();
        adpTest.test_PoolAdapter_getResourceStatus();
    }
}
