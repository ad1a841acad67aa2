/*
 * Exercises VCDesktopProvider against a database and a live VirtualCenter server. Persistence is
 * initialised once per class, the database is prepared before every test, and each test creates a
 * fresh provider through newDesktopProvider. The tests cover creating, destroying and updating the
 * stored provider. They also query compute resources, datastores, customization specifications,
 * datacenter folders and templates, either on the provider or through VCDesktopProviderAdapter by
 * provider id.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.adapter.VCDesktopProviderAdapter;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.Utils;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.util.TestConfig;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for the VCDesktopProvider entity.
 */
public class VCDesktopProviderTestImpl
{


    /**
     * @return a newly created VCDesktopProvider.
     */
    public static VCDesktopProvider newDesktopProvider()
        throws PersistenceOLException,
               ServiceException
    {
        // Utils.createVcDesktopProvider supplies the stored provider that the VCDesktopProvider
        // wraps; testCreate expects its user, password, address and port to match the TestConfig
        // items VC_USER, VC_PASSWORD, VC_SERVER and VC_PORT.
        return new VCDesktopProvider(Utils.createVcDesktopProvider());
    }


    @BeforeClass
    public static void setUpClass()
        throws Exception
    {
        // Initialised once before all tests and closed in tearDownClass, so every test shares the
        // same persistence setup.
        PersistenceManager.initialize();
    }


    @AfterClass
    public static void tearDownClass()
        throws Exception
    {
        PersistenceManager.closeEntityManagerFactory();
    }


    @Before
    public void setUp()
        throws Exception
    {
        // Prepares the database before every test, not once per class.
        new PersistenceTestPreparation().prepareDatabase();
    }


    @After
    public void tearDown()
        throws Exception
    {
    }


    @Test
    public void testCreate()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider desktopProvider = newDesktopProvider();
        Assert.assertNotNull(desktopProvider.getId());
        Assert.assertEquals(desktopProvider.getUserName(), TestConfig.getConfigItem("VC_USER"));
        Assert.assertEquals(desktopProvider.getPassword(), TestConfig.getConfigItem("VC_PASSWORD"));
        Assert.assertEquals(desktopProvider.getIpOrDnsName(), TestConfig.getConfigItem("VC_SERVER"));
        Assert.assertEquals(desktopProvider.getPort(), TestConfig.getIntegerItem("VC_PORT"));
    }


    @Test
    public void testDestroy()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider newVmProvider = newDesktopProvider();
        String id = newVmProvider.getId();
        Assert.assertNotNull(id);

        // A second object loaded by the same id is the one destroyed, so the assertion checks the
        // stored record rather than the instance that created it.
        VCDesktopProvider vmProvider = new VCDesktopProvider(id);

        vmProvider.destroy();

        Assert.assertNull(PersistentVCDesktopProvider.getFromDB(id));
    }


    @Test
    public void testUpdate()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider oldVmProvider = newDesktopProvider();
        String id = oldVmProvider.getId();
        Assert.assertNotNull(id);

        // newVmProvider is loaded before the change is committed through oldVmProvider, so update
        // must reread the stored values to return the new user name.
        VCDesktopProvider newVmProvider = new VCDesktopProvider(id);

        oldVmProvider.setUserName("Deidei");
        oldVmProvider.commit();

        Assert.assertEquals("Deidei", ((VCDesktopProvider)newVmProvider.update()).getUserName());
    }


    @Test
    public void testGetComputeResources()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider vmProvider = newDesktopProvider();
        LinkedList<Hashtable<String, Object>> computeResources;
        computeResources = new VCDesktopProviderAdapter().getComputeResources(vmProvider.getId());
        Assert.assertTrue(computeResources.size() > 0);
        for (Hashtable<String, ? extends Object> result : computeResources) {
            Assert.assertNotNull(result);
            Assert.assertEquals(result.get("type"), "ComputeResource");
            Assert.assertNotNull(result.get("id"));
            Assert.assertNotNull(result.get("name"));
            // Each entry is a Hashtable of values keyed by property path; the CPU usage value is
            // cast to Long and must be zero or more.
            Assert.assertTrue((Long)result.get("runtime.cpu.overallUsage") >= 0);
        }
    }


    @Test
    public void testGetStoragesByLocation()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider vmProvider = newDesktopProvider();
        for (VCComputeResource computeResource : vmProvider.getComputeResources()) {
            Collection<VCDatastore> datastores;
            datastores = computeResource.getDatastores(vmProvider.getConnection());
            // Every compute resource must reach at least one datastore through the provider's
            // connection.
            Assert.assertTrue(datastores.size() > 0);
            for (VCDatastore datastore : datastores) {
                Assert.assertNotNull(datastore);
            }
        }
    }


    @Test
    public void testGetCustomizationSpecs()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider vmProvider = newDesktopProvider();
        LinkedList<String> customizationSpecs;
        customizationSpecs = new VCDesktopProviderAdapter().getCustomizationSpecs(vmProvider.getId());
        Assert.assertNotNull(customizationSpecs);
        Assert.assertTrue(customizationSpecs.size() > 0);
        for (String customizationSpec : customizationSpecs) {
            Assert.assertNotNull(customizationSpec);
            // Each listed name must also resolve to a specification through getCustomisationSpec
            // on the provider.
            Assert.assertNotNull(vmProvider.getCustomisationSpec(customizationSpec));
        }
    }


    @Test
    public void testGetDatacenterFolders()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider vmProvider = newDesktopProvider();
        // Only the first datacenter returned is used, cast from the collection's element type.
        VCDatacenter dc = (VCDatacenter)vmProvider.getDatacenters().iterator().next();
        // getVMFolder and getHostFolder each traverse from the datacenter along its vmFolder or
        // hostFolder property and wrap the single folder returned.
        VCFolder vmFolder = dc.getVMFolder(vmProvider.getConnection());
        Assert.assertNotNull(vmFolder.getName());
        dc = (VCDatacenter)vmProvider.getDatacenters().iterator().next();
        VCFolder hostFolder = dc.getHostFolder(vmProvider.getConnection());
        Assert.assertNotNull(hostFolder.getName());
    }


    @Test
    public void testGetTemplates()
        throws ServiceException,
               PersistenceOLException
    {
        VCDesktopProvider vmProvider = newDesktopProvider();
        Collection<Template> templates = vmProvider.getTemplates();
        Assert.assertNotNull(templates);
        Assert.assertTrue(templates.size() > 0);
        for (Template template : templates) {
            Assert.assertNotNull(template);
        }
    }


};
