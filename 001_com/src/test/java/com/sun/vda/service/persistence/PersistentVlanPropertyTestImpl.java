/*
 * Checks the persistence round trip of PersistentVLanProperty: create, destroy, rename and lookup
 * by subnet. The persistence layer is initialized once before the class and its entity manager
 * factory closed after it, while the database is prepared again before every test through
 * PersistenceTestPreparation. Each test builds a property with the same subnet and name, commits
 * it and then checks the result.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentVlanPropertyTestImpl {

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Must run before any test commits, since commit and getFromDB go through the persistence
        // layer.
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation prep = new PersistenceTestPreparation();
        // Runs before each test, so every test starts from the prepared database.
        prep.prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test_PersistentVlanProperty_Create() throws PersistenceOLException, ServiceException {
        PersistentVLanProperty VlanProperty = new PersistentVLanProperty();
        VlanProperty.setSubnet("255.255.255.0");
        VlanProperty.setName("default");

        // commit returns the stored instance; a non-null id shows the row was written.
        PersistentVLanProperty stored = (PersistentVLanProperty) VlanProperty.commit();
        Assert.assertNotNull(stored.getId());
    }

    @Test
    public void test_PersistentVlanProperty_Destroy() throws PersistenceOLException, ServiceException {
        PersistentVLanProperty property = new PersistentVLanProperty();
        property.setSubnet("255.255.255.0");
        property.setName("default");

        PersistentVLanProperty stored = (PersistentVLanProperty) property.commit();
        String id = stored.getId();
        Assert.assertNotNull(id);
        PersistentVLanProperty reloaded = PersistentVLanProperty.getFromDB(id);
        // destroy the property
        reloaded.destroy();
        // the property must not exist anymore
        PersistentVLanProperty foo = PersistentVLanProperty.getFromDB(id);
        // After destroy, getFromDB for the same id must return null.
        Assert.assertNull(foo);
    }

    @Test
    public void test_PersistentVlanProperty_Update() throws ServiceException, PersistenceOLException {
        PersistentVLanProperty property = new PersistentVLanProperty();
        property.setSubnet("255.255.255.0");
        property.setName("default");

        PersistentVLanProperty stored = (PersistentVLanProperty) property.commit();
        String id = stored.getId();
        Assert.assertNotNull(id);
        PersistentVLanProperty reloaded = PersistentVLanProperty.getFromDB(id);
        reloaded.setName("special");
        // The name is changed on a reloaded copy, committed, and then read back through update
        // before the assertion.
        PersistentVLanProperty updated = (PersistentVLanProperty) reloaded.commit();
        updated = (PersistentVLanProperty) updated.update();
        Assert.assertEquals("special", updated.getName());
    }

    @Test
    public void test_PersistentVlanProperty_GetPropertyByKey() throws ServiceException, PersistenceOLException {
        PersistentVLanProperty property = new PersistentVLanProperty();
        property.setSubnet("255.255.255.0");
        property.setName("default");

        PersistentVLanProperty stored = (PersistentVLanProperty) property.commit();
        String subnet = stored.getSubnet();
        Assert.assertNotNull(subnet);
        // Looks up by the subnet read back from the stored instance, here 255.255.255.0.
        PersistentVLanProperty reloaded = PersistentVLanProperty.getBySubnet(subnet);
        Assert.assertNotNull(reloaded);
    }
}
