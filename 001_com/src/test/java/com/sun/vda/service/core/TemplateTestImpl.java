/*
 * Integration tests for Template and Revision that run against a prepared test database through
 * PersistenceManager. Each test commits a PersistentVBDesktopProvider, then a PersistentTemplate
 * that references it. It then reloads the template by id through CoreFactory.newTemplate and
 * checks what came back. The revision tests cast that result to LocallyManagedTemplate and build
 * chains of committed Revisions. They then read the revisions back from the template after
 * refreshing it.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentDesktopProvider;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVM;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test suite to test the class Template. 
 */
public class TemplateTestImpl {
	
    private static final String TEMPLATE_NAME_1 = "template1";
    private static final String TEMPLATE_DESCRIPTION_1 = "description1";
    private static final String TEMPLATE_UUID_1 = "uuid1";
    private static final String TEMPLATE_NAME_2 = "template2";
    private static final String TEMPLATE_DESCRIPTION_2 = "description2";
    private static final String TEMPLATE_UUID_2 = "uuid2";
	
    public TemplateTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The database has to be prepared before PersistenceManager.initialize, which opens the
        // entity manager factory used by all tests; tearDownClass closes it after the last test.
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {  
        // prepareDatabase runs again before each test, so every test starts from the state it sets
        // up and not from rows left by an earlier test.
        new PersistenceTestPreparation().prepareDatabase();
    }

    @After
    public void tearDown() {
    }
    
    /**
     * Test of create method of class PersistentTemplate.
     */
    @Test
    public void test_Template_Create() throws Exception {
        PersistentDesktopProvider pdpv = new PersistentVBDesktopProvider();
        pdpv.setName("dp1");
        // The provider is committed first so the template can reference a stored provider; the
        // committed copy returned by commit is the one that is linked.
        PersistentDesktopProvider pdp = pdpv.commit();
        PersistentTemplate pvm = new PersistentTemplate();
        pvm.setExternalId(TEMPLATE_UUID_1);
        pvm.setName(TEMPLATE_NAME_1);
        pvm.setDesktopProvider(pdp);
        PersistentTemplate pvm3 = pvm.commit();
        // Reloading by id through CoreFactory shows that the external id was actually persisted,
        // not just set on the in-memory object.
        Template vm2 = CoreFactory.newTemplate(pvm3.getId());
        Assert.assertEquals(vm2.getExternalId(), TEMPLATE_UUID_1);
    }
   
    /**
     * Test of update method of class PersistentTemplate.
     */
    @Test
    public void test_Template_Update() throws Exception {
        PersistentDesktopProvider pdpv = new PersistentVBDesktopProvider();
        pdpv.setName("dp1");
        PersistentDesktopProvider pdp = pdpv.commit();
        PersistentTemplate pvm = new PersistentTemplate();
        pvm.setDesktopProvider(pdp);
        pvm.setExternalId(TEMPLATE_UUID_1);
        pvm.setName(TEMPLATE_NAME_1);
        PersistentTemplate pvm3 = pvm.commit();
        Template vm = CoreFactory.newTemplate(pvm3.getId());
        Assert.assertEquals(vm.getExternalId(), TEMPLATE_UUID_1);
        // A newly committed template is expected to start in system_use, so the later assignment
        // to assigned_idle is a real change.
        Assert.assertEquals(vm.getState(), PersistentVM.State.system_use);
        vm.setState(PersistentVM.State.assigned_idle);
        // Commits the state change, then loads a fresh Template by the committed id, so the
        // assertion reads the stored state and not the in-memory one.
        Assert.assertEquals(CoreFactory.newTemplate(((Template) vm.commit()).getId()).getState(), PersistentVM.State.assigned_idle);
    }
   
    /**
     * Test of destroy method of class PersistentTemplate.
     */
    @Test(expected=IllegalArgumentException.class)
    public void test_Template_Destroy() throws Exception {
        PersistentDesktopProvider pdpv = new PersistentVBDesktopProvider();
        pdpv.setName("dp1");
        PersistentDesktopProvider pdp = pdpv.commit();
        PersistentTemplate pvm = new PersistentTemplate();
        pvm.setDesktopProvider(pdp);
        pvm.setExternalId(TEMPLATE_UUID_1);
        pvm.setName(TEMPLATE_NAME_1);
        PersistentTemplate pvm3 = pvm.commit();
        Template vm = CoreFactory.newTemplate(pvm3.getId());
        Assert.assertEquals(vm.getExternalId(), TEMPLATE_UUID_1);
        vm.destroy();
        // After destroy, loading the same id is expected to throw IllegalArgumentException, which
        // is the outcome this test declares.
        CoreFactory.newTemplate(vm.getId());
    }
    
    /**
     * Test of create method of class Revision.
     */
    @Test
    public void test_Revision_Create() throws Exception {
        PersistentVBDesktopProvider pdp = new PersistentVBDesktopProvider();
        pdp.setName("desktopProvider");
        PersistentVBDesktopProvider pdp2 = pdp.commit();
        PersistentTemplate pt = new PersistentTemplate();
        pt.setExternalId(TEMPLATE_UUID_1);
        pt.setName(TEMPLATE_NAME_1);
        pt.setDesktopProvider(pdp2);
        PersistentTemplate pt2 = pt.commit();
        // The test relies on CoreFactory returning a LocallyManagedTemplate for a template backed
        // by a VirtualBox provider; any other type makes the cast fail.
        LocallyManagedTemplate t = (LocallyManagedTemplate) CoreFactory.newTemplate(pt2.getId());
        Assert.assertEquals(t.getExternalId(), TEMPLATE_UUID_1);
        Revision r = Revision.makeInitialRevision(t, t.getName() + "_Revision 1");
        Revision r2 = r.commit();
        Revision r3 = new Revision(r2.getId());
        Assert.assertEquals(r3.getId(), r2.getId());
        // Derives a second revision from a reloaded one and checks that it round-trips by id as
        // well, covering both the initial-revision and follow-up paths.
        Revision r4 = r3.makeNewRevision(r3.getName() + "_Copy");
        Revision r5 = r4.commit();
        Revision r6 = new Revision(r5.getId());
        Assert.assertEquals(r6.getId(), r5.getId()); 
    }
    
    /**
     * Test of getRevisions method of class Template.
     */
    @Test
    public void test_Template_getRevisions() throws Exception {
        PersistentVBDesktopProvider pdp = new PersistentVBDesktopProvider();
        pdp.setName("desktopProvider");
        PersistentVBDesktopProvider pdp2 = pdp.commit();
        PersistentTemplate pt = new PersistentTemplate();
        pt.setExternalId(TEMPLATE_UUID_1);
        pt.setName(TEMPLATE_NAME_1);
        pt.setDesktopProvider(pdp2);
        PersistentTemplate pt2 = pt.commit();
        LocallyManagedTemplate t = (LocallyManagedTemplate) CoreFactory.newTemplate(pt2.getId());
        Assert.assertEquals(t.getExternalId(), TEMPLATE_UUID_1);
        Revision r = Revision.makeInitialRevision(t, t.getName() + "_Revision 1");
        Revision r2 = r.commit();
        // update refreshes the template from persistence, so the revision committed separately
        // shows up in getRevisions.
        t = (LocallyManagedTemplate) t.update();
        Assert.assertEquals(t.getRevisions().size(), 1);
    }   
    
    /**
     * Test of isLastRevision method of class Template.
     */
    @Test
    public void test_Template_isLastRevision() throws Exception {
        PersistentVBDesktopProvider pdp = new PersistentVBDesktopProvider();
        pdp.setName("desktopProvider");
        PersistentVBDesktopProvider pdp2 = pdp.commit();
        PersistentTemplate pt = new PersistentTemplate();
        pt.setExternalId(TEMPLATE_UUID_1);
        pt.setName(TEMPLATE_NAME_1);
        pt.setDesktopProvider(pdp2);
        PersistentTemplate pt2 = pt.commit();
        LocallyManagedTemplate t = (LocallyManagedTemplate) CoreFactory.newTemplate(pt2.getId());
        Assert.assertEquals(t.getExternalId(), TEMPLATE_UUID_1);
        Revision r = Revision.makeInitialRevision(t, t.getName() + "_Revision 1");
        Revision r2 = r.commit();
        Revision r3 = r2.makeNewRevision(t.getName() + "_Revision 2");
        Revision r4 = r3.commit();
        // After two chained commits and a refresh, the template holds two revisions, and only the
        // newest one, r4, counts as the last revision.
        t = (LocallyManagedTemplate) t.update();
        Assert.assertEquals(t.getRevisions().size(), 2);
        Assert.assertFalse(t.isLastRevision(r2));
        Assert.assertTrue(t.isLastRevision(r4));
    }   
    
}
