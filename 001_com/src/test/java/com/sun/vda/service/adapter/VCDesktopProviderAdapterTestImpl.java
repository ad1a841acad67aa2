/*
 * Integration tests for VCDesktopProviderAdapter, used together with PoolMgrAdapter and
 * PoolAdapter over the persistence layer. The persistence manager is initialized once per class,
 * and the database is prepared again before every test. Most tests create a provider through
 * Utils, optionally create a pool for it, and then read data back through the adapters. The
 * adapters return LinkedLists of Hashtables whose keys are the requested attribute names. One test
 * builds persistent entities directly with commit and update so it can check exact desktop counts.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Utils;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentUser;
import com.sun.vda.service.persistence.PersistentVCDesktop;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCHost;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.TestConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class VCDesktopProviderAdapterTestImpl{


    /**
     * Static, so the pool id that test_VCDesktopProviderAdapter_getDesktops stores outlives the
     * test instance; JUnit creates a new instance for each test method.
     */
    private static String poolid = "";


    public VCDesktopProviderAdapterTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs once before any test; tearDownClass closes the entity manager factory only after
        // all tests have finished.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state PersistenceTestPreparation
        // builds rather than from data left by earlier tests.
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        prep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    /**
     * Returns the id of the newly created provider, which every adapter call below takes as its
     * key.
     */
    private String createVCDesktopProviderWithHost() throws ServiceException {
        return Utils.createVcDesktopProvider();
    }


    @Test
    public void test_VCDesktopProviderAdapter_addDesktops() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter providerAdapter = new VCDesktopProviderAdapter();
        LinkedList desktops = providerAdapter.getUnmanagedDesktops(providerId);
        // The iterator is taken before addDesktops and used after it, so the test needs
        // addDesktops to leave the list structure unchanged. A LinkedList iterator would otherwise
        // throw ConcurrentModificationException on its next call.
        Iterator it = desktops.iterator();
        PoolMgrAdapter pma = new PoolMgrAdapter();

        String poolId = pma.createPool("VCPool", "created by VCDesktopProviderAdapterTestImpl.class", providerId);
        PoolAdapter pa = new PoolAdapter();
        pa.addDesktops(poolId, desktops);

        System.out.println("Adding unmanaged desktops: ");
        while(it.hasNext()) System.out.println(((Hashtable) it.next()).toString());
    }
    
    @Test
    public void test_VCDesktopProviderAdapter_getDesktops() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter providerAdapter = new VCDesktopProviderAdapter();
        LinkedList desktops = providerAdapter.getUnmanagedDesktops(providerId);
        Iterator it = desktops.iterator();
        PoolMgrAdapter pma = new PoolMgrAdapter();

        poolid = pma.createPool("VCPool", "created by VCDesktopProviderAdapterTestImpl.class", providerId);
        PoolAdapter pa = new PoolAdapter();
        pa.addDesktops(poolid, desktops);
        
        // The attribute list selects which keys each returned desktop Hashtable carries; here only
        // "name" is requested, so only that key is printed.
        LinkedList attributes = new LinkedList();
        attributes.add("name");
        LinkedList addedDesktops = pa.getDesktops(poolid, attributes);
        it = addedDesktops.iterator();
        while(it.hasNext()){
            Hashtable desktop = (Hashtable)it.next();
            System.out.println(desktop.get("name"));
        }

    }

    @Test
    public void test_VCDesktopProviderAdapter_getTemplates() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();
        // Each template Hashtable must contain all three requested keys. If the provider has no
        // templates, the loop never runs and the test passes.
        LinkedList attributes = new LinkedList();
        attributes.add("name");
        attributes.add("vmTemplatePath");
        attributes.add("externalId");
        VCDesktopProviderAdapter providerAdapter = new VCDesktopProviderAdapter();
        LinkedList templates = providerAdapter.getTemplates(providerId, attributes);
        Iterator it = templates.iterator();

        while (it.hasNext()) {
            Hashtable h = (Hashtable) it.next();
            Assert.assertTrue(h.containsKey("name"));
            Assert.assertTrue(h.containsKey("vmTemplatePath"));
            Assert.assertTrue(h.containsKey("externalId"));
        }
    }

    @Test
    public void test_VCDesktopProviderAdapter_getPools() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();
        VCDesktopProviderAdapter providerAdapter = new VCDesktopProviderAdapter();

        // A freshly created provider has no pools. After one createPool call there must be exactly
        // one, whose id equals the id createPool returned and whose name is the one passed in.
        Assert.assertTrue(providerAdapter.getPools(providerId).size() == 0);

        PoolMgrAdapter pma = new PoolMgrAdapter();
        String poolId = pma.createPool("TestPool", "Pool created by PoolMgrAdapter", providerId);

        LinkedList pools = providerAdapter.getPools(providerId);
        Assert.assertTrue(pools.size() == 1);
        Hashtable pool = (Hashtable) pools.get(0);
        Assert.assertEquals(pool.get("id"), poolId);
        Assert.assertEquals(pool.get("name"), "TestPool");
    }

    @Test
    public void test_VCDesktopProviderAdapter_setVCTemplate() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();

        PoolMgrAdapter pma = new PoolMgrAdapter();
        String poolId = pma.createPool("Pool1", "created by test_VCDesktopProviderAdapter_setVCTemplate()", providerId);
        // A template is passed as a Hashtable of name and externalId. setTemplate binds it to the
        // pool, and getTemplate returns the requested attributes of the bound template.
        Hashtable vmTemplate = new Hashtable();
        vmTemplate.put("name", "VCTemplate");
        vmTemplate.put("externalId", "ExternalID1");

        PoolAdapter pa = new PoolAdapter();
        pa.setTemplate(poolId, vmTemplate);

        LinkedList attributes = new LinkedList();
        attributes.add("name");
        attributes.add("externalId");
        Hashtable vtm = pa.getTemplate(poolId, attributes);

        Assert.assertEquals(vtm.get("name"), "VCTemplate");
        Assert.assertEquals(vtm.get("externalId"), "ExternalID1");
    }

    @Test
    public void test_VCDesktopProviderAdapter_setVCTemplateIfAlreadySet() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();

        PoolMgrAdapter pma = new PoolMgrAdapter();
        String poolId = pma.createPool("Pool1", "created by test_VCDesktopProviderAdapter_setVCTemplate()", providerId);
        Hashtable vmTemplate = new Hashtable();
        vmTemplate.put("name", "VCTemplate");
        vmTemplate.put("externalId", "ExternalID1");

        PoolAdapter pa = new PoolAdapter();
        pa.setTemplate(poolId, vmTemplate);

        LinkedList attributes = new LinkedList();
        attributes.add("name");
        attributes.add("externalId");
        Hashtable vtm = pa.getTemplate(poolId, attributes);

        Assert.assertEquals(vtm.get("name"), "VCTemplate");
        Assert.assertEquals(vtm.get("externalId"), "ExternalID1");

        // A second setTemplate on the same pool must replace the first, so reading back returns
        // VCTemplate2/ExternalID2 and not the earlier values.
        Hashtable newTemplate = new Hashtable();
        newTemplate.put("name", "VCTemplate2");
        newTemplate.put("externalId", "ExternalID2");
        pa.setTemplate(poolId, newTemplate);
        attributes = new LinkedList();
        attributes.add("name");
        attributes.add("externalId");
        vtm = pa.getTemplate(poolId, attributes);

        Assert.assertEquals(vtm.get("name"), "VCTemplate2");
        Assert.assertEquals(vtm.get("externalId"), "ExternalID2");
    }

    @Test
    public void test_VCDesktopProviderAdapter_setVCTemplateToNone() throws ServiceException {
        String providerId = createVCDesktopProviderWithHost();

        PoolMgrAdapter pma = new PoolMgrAdapter();
        String poolId = pma.createPool("Pool1", "created by test_VCDesktopProviderAdapter_setVCTemplate()", providerId);
        Hashtable vmTemplate = new Hashtable();
        vmTemplate.put("name", "VCTemplate");
        vmTemplate.put("externalId", "ExternalID1");
        PoolAdapter pa = new PoolAdapter();
        pa.setTemplate(poolId, vmTemplate);

        LinkedList attributes = new LinkedList();
        attributes.add("name");
        attributes.add("externalId");
        Hashtable vtm = pa.getTemplate(poolId, attributes);

        Assert.assertEquals(vtm.get("name"), "VCTemplate");
        Assert.assertEquals(vtm.get("externalId"), "ExternalID1");

        // Passing null clears the pool's template. getTemplate then returns null, not an empty
        // Hashtable.
        pa.setTemplate(poolId, null);
        attributes = new LinkedList();
        attributes.add("name");
        attributes.add("externalId");
        vtm = pa.getTemplate(poolId, attributes);

        Assert.assertNull(vtm);
    }

    @Test
    public void test_VCDesktopProviderAdapter_getDesktopsInfoForProvider() throws ServiceException, PersistenceOLException {
        // Every commit and update returns the instance the test keeps working with, so the result
        // is always reassigned before the next change.
        PersistentVCDesktopProvider dp = new PersistentVCDesktopProvider();
        dp.setName("vcdp1");
        dp = (PersistentVCDesktopProvider) dp.commit();

        PersistentPool pool = new PersistentPool();
        pool.setName("TestPool");
        pool.setDesktopProvider(dp);
        pool = (PersistentPool) pool.commit();

        PersistentVCHost h = new PersistentVCHost();
        h.setIpOrDnsName("host");
        h = (PersistentVCHost) h.commit();

        // The provider is refreshed and committed again so that the new host is attached to the
        // stored provider before any desktops reference it.
        dp = (PersistentVCDesktopProvider) dp.update();
        dp.addHost(h);
        dp = (PersistentVCDesktopProvider) dp.commit();

        pool = (PersistentPool) pool.update();

        // Three batches of 10 desktops go into one pool: first with no state set, then available,
        // then assigned_used with a client. The assertions expect 30 in total, 10 available and 10
        // assigned, so the first batch counts only toward the total.
        for (int i = 0; i < 10; i++) {
            PersistentDesktop d = new PersistentVCDesktop();
            d.setExternalId("desktop_total" + i);
            d.setName("desktop_total" + i);
            d.setDesktopProvider(dp);
            d.setPool(pool);
            d = (PersistentDesktop) d.commit();
        }

        for (int i = 0; i < 10; i++) {
            PersistentDesktop d = new PersistentVCDesktop();
            d.setExternalId("desktop_available" + i);
            d.setName("desktop_available" + i);
            d.setDesktopProvider(dp);
            d.setState(PersistentVM.State.available);
            d.setPool(pool);
            d = (PersistentDesktop) d.commit();
        }

        PersistentDesktopClient client = new PersistentUser();
        client.setDistinguishedName("poolClient");
        client = (PersistentDesktopClient) client.commit();

        // Pool and client are refreshed on each pass, because every committed desktop adds another
        // reference to them.
        for (int i = 0; i < 10; i++) {
            pool = (PersistentPool) pool.update();
            client = (PersistentDesktopClient) client.update();

            PersistentDesktop d = new PersistentVCDesktop();
            d.setExternalId("desktop_assigned" + i);
            d.setName("desktop_assigned" + i);
            d.setDesktopProvider(dp);
            d.setState(PersistentVM.State.assigned_used);
            d.setPool(pool);
            d.setDesktopClient(client);
            d = (PersistentDesktop) d.commit();
        }

        VCDesktopProviderAdapter adapter = new VCDesktopProviderAdapter();
        // The expected values are autoboxed to Integer, and assertEquals(Object, Object) compares
        // with equals. The statistics must therefore hold Integer values; a Long 30 would not
        // match.
        Hashtable statistics = adapter.getDesktopsInfo(dp.getId());

        Assert.assertEquals(statistics.get("numberOfDesktops"), 30);
        Assert.assertEquals(statistics.get("numberOfAvailableDesktops"), 10);
        Assert.assertEquals(statistics.get("numberOfAssignedDesktops"), 10);
    }
    
    @Test
    public void test_getInfo() throws Exception{
        VCDesktopProviderAdapter adapter = new VCDesktopProviderAdapter();
        String providerId = createVCDesktopProviderWithHost();
        // getInfo must echo the provider id and report the server, port and user configured in
        // TestConfig. The reachability status may be either ok or unresponsive, so the test passes
        // whether or not the server answers.
        Hashtable vcProviderInfo = adapter.getInfo(providerId);
        Assert.assertEquals(((String) vcProviderInfo.get("id")), providerId);
        Assert.assertNotNull(((String) vcProviderInfo.get("name")));
        Assert.assertEquals(((String) vcProviderInfo.get("ipOrDns")), TestConfig.getConfigItem("VC_SERVER"));
        // The port is read as an Integer; any other stored type fails here with a
        // ClassCastException.
        Assert.assertEquals(((Integer) vcProviderInfo.get("port")).intValue(), TestConfig.getIntegerItem("VC_PORT"));
        Assert.assertEquals(((String) vcProviderInfo.get("userName")), TestConfig.getConfigItem("VC_USER"));
        String status = (String) vcProviderInfo.get("vcProviderStatus");   
        Assert.assertTrue("vcProviderStatusOk".equals(status) || "vcProviderStatusUnresponsive".equals(status));

    }


    @Test
    public void test_getDatastores() throws ServiceException, PersistenceOLException {
        String providerId = Utils.createVcDesktopProvider();
        VCDesktopProviderAdapter adapter = new VCDesktopProviderAdapter();
        // Every entry in the returned list is checked by checkDatastore; an empty list passes this
        // test.
        LinkedList datastores = adapter.getStoragesInfo(providerId);
        Assert.assertNotNull(datastores);

        
        Iterator it = datastores.iterator();
        while(it.hasNext()){
            Hashtable h = (Hashtable)it.next();
            checkDatastore(h);
        }
        
        
    }

    /**
     * The casts fix the value types: size and free space must be Long, the VM count Integer and
     * the read-only flag Boolean, or a ClassCastException ends the test. Sizes must satisfy 0 <=
     * free <= capacity with capacity > 0; for example, capacity 1000 with free 1200 fails.
     * Read-only datastores are rejected.
     */
    private void checkDatastore(Hashtable h) {
        Assert.assertNotNull(h);
        Assert.assertEquals(h.get("type"), "Datastore");
        String id = (String) h.get("id");
        String name = (String) h.get("name");
        Long capacityMbl = (Long) h.get("datastoreSize");
        Long freeSpaceMbl = (Long) h.get("datastoreFreeSpace");
        Boolean readOnly = (Boolean) h.get("datastoreReadOnly");
        Integer numVms = (Integer) h.get("datastoreNumVms");
        Assert.assertNotNull(id);
        Assert.assertNotNull(name);
        Assert.assertNotNull(capacityMbl);
        Assert.assertNotNull(freeSpaceMbl);
        Assert.assertNotNull(readOnly);
        Assert.assertNotNull(numVms);
        Assert.assertTrue(capacityMbl > 0);
        Assert.assertTrue(freeSpaceMbl <= capacityMbl && freeSpaceMbl >= 0);
        Assert.assertTrue(numVms >= 0);
        Assert.assertTrue(!readOnly);
    }


    @Test
    public void test_getDatastoresByLocation() throws ServiceException {
        String providerId = Utils.createVcDesktopProvider();
        VCDesktopProviderAdapter adapter = new VCDesktopProviderAdapter();
        LinkedList datastores = adapter.getStoragesInfo(providerId);
        adapter.getDatacenters(providerId);
        LinkedList datacenters = adapter.getDatacenters(providerId);
        // The map from datacenter externalId to its type is the location filter that the
        // two-argument getStoragesInfo takes.
        HashMap datacentersHashMap = new HashMap();
        Iterator it = datacenters.iterator();
        
        while(it.hasNext()){
            Hashtable h = (Hashtable) it.next();
            datacentersHashMap.put((String)h.get("externalId"), (String)h.get("type"));
        }
        
        LinkedList datastoresByLocation = adapter.getStoragesInfo(datacentersHashMap, providerId);
        Assert.assertNotNull(datastoresByLocation);
        
        it = datastoresByLocation.iterator();
        while(it.hasNext()){
            Hashtable h = (Hashtable)it.next();
            checkDatastore(h);
        }
        // At least one datastore must exist. LinkedList.equals compares element by element in
        // order, so the filtered list must hold equal Hashtables in the same order as the full
        // list.
        Assert.assertTrue(datastores.size() > 0);
        Assert.assertEquals(datastores, datastoresByLocation);
    }

}
