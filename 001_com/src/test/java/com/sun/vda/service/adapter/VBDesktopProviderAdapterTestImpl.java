/*
 * Tests the adapter layer against a persisted fixture. Each test builds entities such as a desktop
 * provider, pools, templates, revisions, desktops, hosts, storage and users through commit and
 * update. It then calls VBDesktopProviderAdapter, PoolAdapter or TemplateAdapter and checks the
 * returned hashtables of properties or counts. The JobMgr singleton and PersistenceManager are
 * started once per class, and the database is prepared again before every test. The three copy and
 * convert tests are ignored; the copy tests hand work to JobMgr and block on the resulting job.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentDesktopClient;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentRevision;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentUser;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.persistence.PersistentVM;

import java.util.Hashtable;
import java.util.LinkedList;

import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Holds no per-test state in instance fields: every test keeps its entities in locals and reads
 * ids from the objects returned by commit, so tests do not depend on each other's run order.
 */
public class VBDesktopProviderAdapterTestImpl {

    private static String poolid = "";
    /**
     * These five values are passed positionally, in declaration order, to JobMgr.start in
     * setUpClass, so reordering them here or in that call changes which setting each value feeds.
     */
    private static final long CLEANUP_INTERVAL_IN_SEC = 600;
    private static final long MAX_AGE_IN_SEC = 600;
    private static final long KEEP_ALIVE_INTERVAL_IN_SEC = 10;
    private static final long KEEP_ALIVE_TIMEOUT_IN_SEC = 30;
    private static final long JOB_GRABBER_INTERVAL_IN_SEC = 10;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Starts the shared job manager before persistence is initialized; the copy tests look up
        // jobs by id and wait on them through this same singleton, so it must be running before
        // any test executes.
        JobMgr.getInstance().start(CLEANUP_INTERVAL_IN_SEC, MAX_AGE_IN_SEC,
                KEEP_ALIVE_INTERVAL_IN_SEC, KEEP_ALIVE_TIMEOUT_IN_SEC,
                JOB_GRABBER_INTERVAL_IN_SEC);
        // Persistence is initialized once for the class, not per test, because the entity manager
        // factory is closed only in tearDownClass.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Stops the job manager first and then closes the entity manager factory, the reverse of
        // how setUpClass brought them up.
        JobMgr.getInstance().shutdown();
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        // A fresh PersistenceTestPreparation runs before every test. The exact counts the tests
        // assert, such as one template or thirty desktops, are measured against the state
        // prepareDatabase leaves.
        PersistenceTestPreparation pTestPreparation = new PersistenceTestPreparation();
        pTestPreparation.prepareDatabase();
    }

    /**
     * Does nothing; the starting state of each test comes from setUp alone.
     */
    @After
    public void tearDown() {

    }

    /**
     * Test of getTemplates method, of class VBDesktopProviderAdapter.
     */
    @Test
    public void test_VBDesktopProviderAdapter_getTemplates()
            throws ServiceException, PersistenceOLException {
        // Create the DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        // commit returns the persisted entity, which is cast back and replaces the local reference
        // so later steps use the object that carries the assigned id.
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        // Linking the pool to the provider is what lets the adapter reach this pool and its
        // templates from the provider id.
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        // Create the Template
        PersistentTemplate template = new PersistentTemplate();
        template.setName("template1");
        template.setExternalId("template1");
        // The template is tied to both the pool and the provider before it is committed, so one
        // commit stores both relations.
        template.setPool(pool1);
        template.setDesktopProvider(vbDP);

        template = (PersistentTemplate) template.commit();

        // Both references are replaced with the results of update after the template commit,
        // before their ids and names are compared with the adapter output.
        pool1 = (PersistentPool) pool1.update();
        template = (PersistentTemplate) template.update();

        // call the adapter.
        VBDesktopProviderAdapter adapter = new VBDesktopProviderAdapter();
        // The helper supplies id and name, and three more keys are appended, so five properties
        // are requested. The asserts below expect each requested name to come back as a key of the
        // template hashtable.
        LinkedList<String> templatePNames = getTemplatePropertyNames();
        templatePNames.add("poolId");
        templatePNames.add("poolName");
        templatePNames.add("externalId");
        LinkedList<Hashtable<String, Object>> templates = adapter.getTemplates(
                vbDP.getId(), templatePNames);

        // Exactly one template is expected, because this test commits only one template for the
        // provider.
        assertEquals(templates.size(), 1);
        Hashtable<String, Object> expectedTemplate = templates.get(0);
        assertEquals(template.getName(), expectedTemplate.get("name"));
        assertEquals(template.getId(), expectedTemplate.get("id"));
        // poolId and poolName are expected to resolve to the pool the template was attached to.
        assertEquals(pool1.getId(), expectedTemplate.get("poolId"));
        assertEquals(pool1.getName(), expectedTemplate.get("poolName"));
        assertEquals(template.getExternalId(),
                expectedTemplate.get("externalId"));
    }

    @Test
    public void test_VBDesktopProviderAdapter_setTemplate()
            throws ServiceException, PersistenceOLException {
        // Builds a provider, a pool with two desktops, and two templates. The second template is
        // given a master revision before one of them is assigned to the pool.
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        // Create 2 desktop
        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("desktop1");
        desktop1.setExternalId("desktop1");
        desktop1.setPool(pool1);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        // The pool reference is refreshed through update after each child commit, before it is
        // handed to the next entity.
        pool1 = (PersistentPool) pool1.update();
        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("desktop2");
        desktop2.setExternalId("desktop2");
        desktop2.setPool(pool1);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template1 = new PersistentTemplate();
        template1.setDesktopProvider(vbDP);
        template1.setName("template1");
        template1.setExternalId("template1");
        template1.setPool(pool1);
        template1 = (PersistentTemplate) template1.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template2 = new PersistentTemplate();
        template2.setDesktopProvider(vbDP);
        template2.setName("template2");
        template2.setExternalId("template2");
        template2.setPool(pool1);
        template2 = (PersistentTemplate) template2.commit();

        // The revision points at template2 and the provider; template2 is then pointed back at the
        // revision and committed a second time, so the link runs both ways.
        PersistentRevision revision1 = new PersistentRevision();
        revision1.setName("revision1");
        revision1.setExternalId("revision_external_id");
        revision1.setDesktopProvider(vbDP);
        revision1.setTemplate(template2);
        revision1 = (PersistentRevision) revision1.commit();
        template2.setMasterRevision(revision1);
        template2 = (PersistentTemplate) template2.commit();

        pool1 = (PersistentPool) pool1.update();

        // setTemplate reads the template to assign from the id key of the property table; here
        // that is template2, the one with a master revision.
        Hashtable<String, Object> poolProperties = new Hashtable<String, Object>();
        poolProperties.put("id", template2.getId());
        PoolAdapter pAdapter = new PoolAdapter();
        pAdapter.setTemplate(pool1.getId(), poolProperties);
        LinkedList<String> requestedProperties = new LinkedList<String>();
        requestedProperties.add("id");
        // Only the id property is requested, and the test asserts just that a table comes back,
        // not which template it describes.
        Hashtable<String, Object> templateProperties = pAdapter.getTemplate(pool1.getId(), requestedProperties);
        assertNotNull(templateProperties);
    }

    /**
     * Ignored, so it does not run. It is declared to expect a ServiceException, while its body
     * also waits for the copy job to complete.
     */
    @Ignore
    @Test(expected = ServiceException.class)
    public void test_VBDesktopProviderAdapter_copyTemplateToDesktop_TemplateAssignedToPool()
            throws ServiceException, PersistenceOLException {
        // Create the DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        // Create 2 desktop
        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("desktop1");
        desktop1.setExternalId("desktop1");
        desktop1.setPool(pool1);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("desktop2");
        desktop2.setExternalId("desktop2");
        desktop2.setPool(pool1);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template1 = new PersistentTemplate();
        template1.setDesktopProvider(vbDP);
        template1.setName("template1");
        template1.setExternalId("template1");
        template1.setPool(pool1);
        template1 = (PersistentTemplate) template1.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template2 = new PersistentTemplate();
        template2.setDesktopProvider(vbDP);
        template2.setName("template2");
        template2.setExternalId("template2");
        template2.setPool(pool1);
        template2 = (PersistentTemplate) template2.commit();

        pool1 = (PersistentPool) pool1.update();

        // Assign the template to the pool. This should not allow us 
        // to make it become a desktop
        Hashtable<String, Object> poolProperties = new Hashtable<String, Object>();
        // template1 is assigned to the pool before the copy, unlike the sibling test, which copies
        // an unassigned template.
        poolProperties.put("id", template1.getId());
        PoolAdapter pAdapter = new PoolAdapter();
        pAdapter.setTemplate(pool1.getId(), poolProperties);
        // call the adapter.
        TemplateAdapter adapter = new TemplateAdapter();
        // The string "template" tells the adapter that the id is a template rather than a
        // revision; the third argument is passed as null. The call returns a job id, not the new
        // desktop.
        String jobId = adapter.copyTemplateOrRevisionToDesktop(template1.getId(), "template", null);
        // The job is looked up by id in the same JobMgr singleton started in setUpClass.
        Job job = JobMgr.getInstance().getJob(jobId);

        // waitForCompletion blocks until the job ends and returns its final status, which must be
        // COMPLETED.
        assertEquals(JobMgr.getInstance().waitForCompletion(job), Job.Status.COMPLETED);
        // call the adapter.
        VBDesktopProviderAdapter vbDPAdapter = new VBDesktopProviderAdapter();
        LinkedList<Hashtable<String, Object>> templates = new LinkedList<Hashtable<String, Object>>();
        templates = vbDPAdapter.getTemplates(vbDP.getId(),
                getTemplatePropertyNames());
        // The copy must not add a template: the two committed templates remain.
        assertEquals(templates.size(), 2);

        PoolAdapter poolAdapter = new PoolAdapter();
        LinkedList<Hashtable<String, Object>> desktops = new LinkedList<Hashtable<String, Object>>();
        desktops = poolAdapter.getDesktops(vbDP.getId(),
                getTemplatePropertyNames());

        // Expects two committed desktops plus one made by the copy, giving three.
        assertEquals(desktops.size(), 3);

    }

    /**
     * Ignored. It repeats the previous scenario without assigning a template to the pool first,
     * and expects the copy job to complete normally.
     */
    @Ignore
    @Test
    public void test_VBDesktopProviderAdapter_copyTemplateToDesktop()
            throws ServiceException, PersistenceOLException {
        // Create the DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        // Create 2 desktop
        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("desktop1");
        desktop1.setExternalId("desktop1");
        desktop1.setPool(pool1);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("desktop2");
        desktop2.setExternalId("desktop2");
        desktop2.setPool(pool1);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template1 = new PersistentTemplate();
        template1.setDesktopProvider(vbDP);
        template1.setName("template1");
        template1.setExternalId("template1");
        template1.setPool(pool1);
        template1 = (PersistentTemplate) template1.commit();

        pool1 = (PersistentPool) pool1.update();
        PersistentTemplate template2 = new PersistentTemplate();
        template2.setDesktopProvider(vbDP);
        template2.setName("template2");
        template2.setExternalId("template2");
        template2.setPool(pool1);
        template2 = (PersistentTemplate) template2.commit();

        pool1 = (PersistentPool) pool1.update();

        // call the adapter.
        TemplateAdapter adapter = new TemplateAdapter();
        // Same call as above: template1's id, the "template" type string and a null third
        // argument, returning a job id.
        String jobId = adapter.copyTemplateOrRevisionToDesktop(template1.getId(), "template", null);
        Job job = JobMgr.getInstance().getJob(jobId);

        // The assertions below run only after the job has reached COMPLETED, so they see the
        // copy's result.
        assertEquals(JobMgr.getInstance().waitForCompletion(job), Job.Status.COMPLETED);

        // call the adapter.
        VBDesktopProviderAdapter vbDPAdapter = new VBDesktopProviderAdapter();
        LinkedList<Hashtable<String, Object>> templates = new LinkedList<Hashtable<String, Object>>();
        templates = vbDPAdapter.getTemplates(vbDP.getId(),
                getTemplatePropertyNames());
        // Template count stays at two after copying.
        assertEquals(templates.size(), 2);

        PoolAdapter poolAdapter = new PoolAdapter();
        LinkedList<Hashtable<String, Object>> desktops = new LinkedList<Hashtable<String, Object>>();
        desktops = poolAdapter.getDesktops(vbDP.getId(),
                getTemplatePropertyNames());

        // Two committed desktops plus the copied one give three.
        assertEquals(desktops.size(), 3);
    }

    /**
     * Ignored. Converting a desktop is expected to raise the provider's template count.
     */
    @Ignore
    @Test
    public void test_VBDesktopProviderAdapter_convertDesktopToTemplate()
            throws ServiceException, PersistenceOLException {
        // Create DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        // The provider is named but not committed here.
        vbDP.setName("vbdp1");

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("Pool1");
        // This pool is committed without a desktop provider link.
        pool1 = (PersistentPool) pool1.commit();

        // Create the Desktop
        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("desktop1");
        desktop1.setExternalId("desktop1");
        desktop1.setPool(pool1);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        // Create the second Desktop
        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("desktop2");
        desktop2.setExternalId("desktop2");
        desktop2.setPool(pool1);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        // Create the first Template
        PersistentTemplate template1 = new PersistentTemplate();
        template1.setDesktopProvider(vbDP);
        template1.setName("template1");
        template1.setExternalId("template1");
        template1.setPool(pool1);
        template1 = (PersistentTemplate) template1.commit();

        // Create the second Template
        PersistentTemplate template2 = new PersistentTemplate();
        template2.setDesktopProvider(vbDP);
        template2.setName("template2");
        template2.setExternalId("template2");
        template2.setPool(pool1);
        template2 = (PersistentTemplate) template2.commit();

        // call the adapter.
        PoolAdapter adapter = new PoolAdapter();
        // Turns desktop1 into a template through the pool adapter, given only the desktop id.
        adapter.convertDesktopToTemplate(desktop1.getId());

        // call the adapter.
        VBDesktopProviderAdapter vbDPAdapter = new VBDesktopProviderAdapter();
        LinkedList<Hashtable<String, Object>> templates = new LinkedList<Hashtable<String, Object>>();
        templates = vbDPAdapter.getTemplates(vbDP.getId(),
                getTemplatePropertyNames());
        // Two committed templates plus the converted desktop give three.
        assertEquals(templates.size(), 3);
    }

    /**
     * One pool is linked to the provider, and getPools must return exactly that pool with matching
     * id and name.
     */
    @Test
    public void test_VBDesktopProviderAdapter_getPools()
            throws ServiceException, PersistenceOLException {
        // Create DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("TestPool");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        VBDesktopProviderAdapter adapter = new VBDesktopProviderAdapter();
        // Returns one hashtable per pool, keyed by property name.
        LinkedList<Hashtable<String, Object>> pools = adapter.getPools(vbDP.getId());
        assertTrue(pools.size() == 1);
        Hashtable<String, Object> poolHash = pools.get(0);
        // The id and name keys must match the committed pool.
        assertEquals(poolHash.get("id"), pool1.getId());
        assertEquals(poolHash.get("name"), "TestPool");
    }

    /**
     * Commits thirty desktops in one pool in three groups of ten: default state, available, and
     * assigned_used with a user client. It then checks the counts that getDesktopsInfo reports for
     * the provider.
     */
    @Test
    public void test_VBDesktopProviderAdapter_getDesktopsInfoForProvider()
            throws ServiceException, PersistenceOLException {
        // Create DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("TestPool");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();
        pool1 = (PersistentPool) pool1.update();

        //desktops
        for (int i = 0; i < 10; i++) {
            // Declared as PersistentDesktop but built as PersistentVBDesktop. The "desktop_total"
            // group sets no state, so it counts only toward the total.
            PersistentDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_total" + i);
            lDesktop.setName("desktop_total" + i);
            lDesktop.setDesktopProvider(vbDP);
            lDesktop.setPool(pool1);
            lDesktop = (PersistentDesktop) lDesktop.commit();
        }

        for (int i = 0; i < 10; i++) {
            PersistentDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_available" + i);
            lDesktop.setName("desktop_available" + i);
            lDesktop.setDesktopProvider(vbDP);
            // This group is the one the available count must match.
            lDesktop.setState(PersistentVM.State.available);
            lDesktop.setPool(pool1);
            lDesktop = (PersistentDesktop) lDesktop.commit();
        }

        // A PersistentUser serves as the desktop client that each assigned desktop is tied to.
        PersistentDesktopClient client1 = new PersistentUser();
        client1.setDistinguishedName("poolClient");
        client1 = (PersistentDesktopClient) client1.commit();

        for (int i = 0; i < 10; i++) {
            // The pool and client are refreshed through update at the start of every pass, before
            // each new desktop links to them.
            pool1 = (PersistentPool) pool1.update();
            client1 = (PersistentDesktopClient) client1.update();
            PersistentDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_assigned" + i);
            lDesktop.setName("desktop_assigned" + i);
            lDesktop.setDesktopProvider(vbDP);
            // Assigned desktops carry both the assigned_used state and a client.
            lDesktop.setState(PersistentVM.State.assigned_used);
            lDesktop.setPool(pool1);
            lDesktop.setDesktopClient(client1);
            lDesktop = (PersistentDesktop) lDesktop.commit();
        }
        VBDesktopProviderAdapter adapter = new VBDesktopProviderAdapter(); 
        // The first argument names the kind of resource the id refers to; here it is the
        // provider's id.
        Hashtable<String, Object> desktopInfos = adapter.getDesktopsInfo("resourceTypeDesktopProvider", vbDP.getId());
        
        // The total is 10 + 10 + 10 = 30. The available and assigned counts are 10 each, so the
        // default-state group adds to neither.
        assertEquals(desktopInfos.get("numberOfDesktops"), 30);
        assertEquals(desktopInfos.get("numberOfAvailableDesktops"), 10);
        assertEquals(desktopInfos.get("numberOfAssignedDesktops"), 10);
       
    }

    /**
     * Builds the same three groups of ten desktops, but also registers each one on one host and
     * gives it a storage volume on one storage. The counts are then checked per host and per
     * storage.
     */
    @Test
    public void test_VBDesktopProviderAdapter_getDesktopsInfoForHostAndStorage()
            throws ServiceException, PersistenceOLException {
        // Create DesktopProvider
        PersistentVBDesktopProvider vbDP = new PersistentVBDesktopProvider();
        vbDP.setName("vbdp1");
        vbDP = (PersistentVBDesktopProvider) vbDP.commit();

        // Create the Pool
        PersistentPool pool1 = new PersistentPool();
        pool1.setName("TestPool");
        pool1.setDesktopProvider(vbDP);
        pool1 = (PersistentPool) pool1.commit();

        // The storage needs an address and a type before it is committed.
        PersistentStorage storage1 = new PersistentStorage();
        storage1.setIpOrDnsName("storage");
        storage1.setType("AMBER");
        storage1 = (PersistentStorage) storage1.commit();

        PersistentVBHost host1 = new PersistentVBHost();
        host1.setIpOrDnsName("host");
        host1 = (PersistentVBHost) host1.commit();

        pool1 = (PersistentPool) pool1.update();
        //desktops
        for (int i = 0; i < 10; i++) {
            // The pool, storage and host are refreshed through update at the start of each pass,
            // before the new desktop and volume refer to them.
            pool1 = (PersistentPool) pool1.update();
            storage1 = (PersistentStorage) storage1.update();
            host1 = (PersistentVBHost) host1.update();
            PersistentVBDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_total" + i);
            lDesktop.setName("desktop_total" + i);
            lDesktop.setDesktopProvider(vbDP);
            lDesktop.setPool(pool1);
            // The host is registered before the first commit in this group.
            lDesktop.registerHost(host1);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
            // Each desktop gets its own volume on storage1. The volume is committed first, then
            // added to the desktop, and the desktop is committed again so the link is stored.
            PersistentStorageVolume volume = new PersistentStorageVolume();
            volume.setName("desktop_total_volume " + i);
            volume.registerStorage(storage1);
            volume = (PersistentStorageVolume) volume.commit();
            lDesktop.addPersistentStorageVolume(volume);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
        }

        for (int i = 0; i < 10; i++) {
            pool1 = (PersistentPool) pool1.update();
            storage1 = (PersistentStorage) storage1.update();
            host1 = (PersistentVBHost) host1.update();
            PersistentVBDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_available" + i);
            lDesktop.setName("desktop_available" + i);
            lDesktop.setDesktopProvider(vbDP);
            lDesktop.setState(PersistentVM.State.available);
            lDesktop.setPool(pool1);
            lDesktop.registerHost(host1);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
            PersistentStorageVolume volume = new PersistentStorageVolume();
            volume.setName("desktop_available_volume " + i);
            volume.registerStorage(storage1);
            volume = (PersistentStorageVolume) volume.commit();
            lDesktop.addPersistentStorageVolume(volume);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
        }

        PersistentDesktopClient client1 = new PersistentUser();
        client1.setDistinguishedName("poolClient");
        client1 = (PersistentDesktopClient) client1.commit();

        for (int i = 0; i < 10; i++) {
            pool1 = (PersistentPool) pool1.update();
            storage1 = (PersistentStorage) storage1.update();
            host1 = (PersistentVBHost) host1.update();
            client1 = (PersistentDesktopClient) client1.update();

            PersistentVBDesktop lDesktop = new PersistentVBDesktop();
            lDesktop.setExternalId("desktop_assigned" + i);
            lDesktop.setName("desktop_assigned" + i);
            lDesktop.setDesktopProvider(vbDP);
            lDesktop.setState(PersistentVM.State.assigned_used);
            lDesktop.setPool(pool1);
            lDesktop.setDesktopClient(client1);
            // In this group the desktop is committed before registerHost and then committed again,
            // so the host link is stored by the second commit.
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
            lDesktop.registerHost(host1);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
            PersistentStorageVolume volume = new PersistentStorageVolume();
            volume.setName("desktop_assigned_volume " + i);
            volume.registerStorage(storage1);
            volume = (PersistentStorageVolume) volume.commit();
            // As in the other groups, the committed volume is attached and the desktop is
            // committed a final time.
            lDesktop.addPersistentStorageVolume(volume);
            lDesktop = (PersistentVBDesktop) lDesktop.commit();
        }

        VBDesktopProviderAdapter adapter = new VBDesktopProviderAdapter();
        // Counts by host id. All thirty desktops are registered on host1, so the totals match the
        // provider case: 30, 10 and 10.
        Hashtable<String, Object> desktopInfos = adapter.getDesktopsInfo("resourceTypeHost", host1.getId());

        assertEquals(desktopInfos.get("numberOfDesktops"), 30);
        assertEquals(desktopInfos.get("numberOfAvailableDesktops"), 10);
        assertEquals(desktopInfos.get("numberOfAssignedDesktops"), 10);

        // Counts by storage id. Every desktop has a volume on storage1, so the same 30, 10 and 10
        // are expected.
        Hashtable<String, Object> desktopInfos2 = adapter.getDesktopsInfo("resourceTypeStorage", storage1.getId());
        assertEquals(desktopInfos2.get("numberOfDesktops"), 30);
        assertEquals(desktopInfos2.get("numberOfAvailableDesktops"), 10);
        assertEquals(desktopInfos2.get("numberOfAssignedDesktops"), 10);

    }

    /**
     * Builds a new list holding id and name on every call. Callers may append to the result, as
     * the getTemplates test does, without affecting other callers.
     */
    private static LinkedList<String> getTemplatePropertyNames() {
        LinkedList<String> oList = new LinkedList<String>();
        oList.add("id");
        oList.add("name");

        return oList;
    }
}
