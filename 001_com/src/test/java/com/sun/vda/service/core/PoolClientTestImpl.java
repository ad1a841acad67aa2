package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.util.Collection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *
 * @abstract This test class provides test environment and various test cases
 * for PoolClient Implementations Classes
 *
 */
public class PoolClientTestImpl
{
    /**
     * Prepares the test database and initializes the persistence layer.
     *
     * @throws Exception if the database can not be prepared or persistence can not be initialized.
     */
    @BeforeClass
    public static void setUpClass() throws Exception
    {
        // Runs once for the whole class, so all tests share one database. The database is prepared
        // before the persistence layer is initialized on it.
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    /**
     * Shuts down the persistence layer.
     *
     * @throws Exception
     */
    @AfterClass
    public static void tearDownClass() throws Exception
    {
        // Runs once after every test in the class has finished.
        PersistenceManager.uninitialize();
    }

    /**
     * Initialization for every test
     */
    @Before
    public void setUp()
    {
    }

    /**
     * Cleanup after every test
     */
    @After
    public void tearDown()
    {
    }

    /**
     * Creates a PoolClient and compares it with the PoolClient retrieved from the database.
     */
    @Test
    public void test_PoolClient_Create() throws ServiceException, PersistenceOLException
    {
        // User is the concrete PoolClient used throughout these tests.
        PoolClient poolClient = new User();
        poolClient.setDistinguishedName("PoolClient_Create()_1");
        poolClient.setDescription("description1");
        // The id is only asserted after commit, so the checks below work on a stored record.
        poolClient.commit();
        Assert.assertNotNull(poolClient.getId());
        // Building a User from an id loads it again, so the comparisons check what was stored
        // rather than the object in memory.
        PoolClient poolClient1 = new User(poolClient.getId());
        Assert.assertEquals(poolClient.getDistinguishedName(), poolClient1.getDistinguishedName());
        Assert.assertEquals(poolClient.getDescription(), poolClient1.getDescription());
    }

    /**
     * Destroys a User; loading it afterwards is expected to fail.
     */
    @Test(expected= IllegalArgumentException.class)
    public void test_User_Destroy() throws PersistenceOLException, ServiceException
    {
        PoolClient poolClient = new User();
        poolClient.setDistinguishedName("PoolClient_Destroy()_1");
        poolClient.setDescription("description1");
        poolClient.commit();
        String poolClientID = poolClient.getId();
        Assert.assertNotNull(poolClientID);
        /* Destroy the Model object */
        poolClient.destroy();

        // The test passes only if constructing a User from the destroyed id throws
        // IllegalArgumentException. When it does, this assertion is never evaluated.
        Assert.assertNull(new User(poolClientID) );

    }

    /**
     * Assigns a Pool to a PoolClient and checks that the retrieved PoolClient contains the assigned Pool.
     *
     */
    @Test
    public void test_PoolClient_assignPool() throws ServiceException, PersistenceOLException
    {

        PoolClient poolClient = new User();
        poolClient.setDistinguishedName("PoolClient_AssignPool()_1");
        poolClient.setDescription("description1");
        Pool pool = new Pool();
        pool.setName("Pool_PoolClient_assignPool()");
        // The pool is committed before it is assigned, so it already has an id when the client is
        // committed.
        pool.commit();
        String poolID = pool.getId();
        poolClient.assignPool(pool);
        poolClient.commit();
        Assert.assertNotNull(poolClient.getId());
        Assert.assertNotNull(poolID);

        // Reloaded by id, so the size check counts the stored pool relation.
        PoolClient pro = new User(poolClient.getId());
        Assert.assertNotNull(pro);
        Assert.assertEquals(1, pro.getPools().size() );
    }

    /**
     * PoolClient unassignPool succeeded
     * In this test one Pool will be assigned to a given User. Then this Pool will be unassigned.
     * At the end the Database should not contain a Relation between the User and the Pool.
     */
    @Test
    public void test_PoolClient_unassignPool() throws ServiceException, PersistenceOLException
    {
        PoolClient poolClient = new User();
        poolClient.setDistinguishedName("PoolClient_UnassignPool()_1");
        poolClient.setDescription("description1");
        Pool pool = new Pool();
        pool.setName("Pool_PoolClient_UnassignPool()");
        pool.commit();
        String poolID = pool.getId();
        poolClient.assignPool(pool);
        poolClient.commit();
        String poolClientID = poolClient.getId();
        Assert.assertNotNull(poolClientID);
        Assert.assertNotNull(poolID);

        PoolClient retrievedPoolClient = new User(poolClient.getId());

        Assert.assertNotNull(retrievedPoolClient);
        Assert.assertEquals(1, retrievedPoolClient.getPools().size());
        // A new Pool built from the stored id is passed here, not the pool object that was
        // assigned.
        retrievedPoolClient.unassignPool(new Pool(poolID));
        retrievedPoolClient.commit();

        // Loaded again after commit, so the empty result reflects the database and not the object
        // that was modified.
        PoolClient poChecked = new User(poolClientID);
        Assert.assertNotNull(poChecked);
        Assert.assertEquals(0, poChecked.getPools().size());

    }

    /**
     * Searches PoolClients by a filter string.
     */

    @Test
    public void test_PoolClient_getPoolClientByFilterString() throws ServiceException
    {
        PoolClient pro1 = new User();
        pro1.setDistinguishedName("Luise");
        pro1.setDescription("description1");
        pro1.commit();
        Assert.assertNotNull(pro1.getId());

        PoolClient pro2 = new User();
        pro2.setDistinguishedName("Luisa");
        pro2.setDescription("description1");
        pro2.commit();
        Assert.assertNotNull(pro2.getId());

        // The two names differ in one letter. Exactly one result is expected, so the filter must
        // not match the near duplicate. Distinguished names are unique across tests because the
        // database is shared.
        Collection<PoolClient> pros = PoolClient.getPoolClientByFilterString("Luise");
        Assert.assertEquals(pros.size(), 1);
        Assert.assertEquals(pros.iterator().next().getName(), "Luise");
    }
}
