/*
 * JUnit tests of PersistentPoolClient persistence, using PersistentGroup as the concrete client
 * type. PersistenceManager is initialized once per class and its entity manager factory is closed
 * at the end. Before each test, PersistenceTestPreparation prepares the database. Each test builds
 * entities, links them, commits, reloads them with update or getFromDB, and then asserts on the
 * reloaded state. The object returned by commit or update is reassigned and used from then on.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentPoolClientTestImpl  {

    public PersistentPoolClientTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
    	PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
    	PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
		PersistenceTestPreparation prep = new PersistenceTestPreparation();
		prep.prepareDatabase();
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * test persistent pool member creation
     */
    @Test
    public void test_PersistentPoolClient_Create()
            throws PersistenceOLException, ServiceException {
		// A PersistentGroup can stand in wherever a PersistentPoolClient is expected, so the test
		// only uses methods declared on the client type.
		PersistentPoolClient poolClient = new PersistentGroup();
		poolClient.setDistinguishedName("Group_PersistentPoolClient_Create()");
		// The client is committed before the pool is created and linked, so the link is added to
		// an already committed client.
		poolClient = (PersistentPoolClient) poolClient.commit();
		
    	PersistentPool pool = new PersistentPool();
    	pool.setName("Pool_PersistentPoolClient_Create()");
    	pool = (PersistentPool) pool.commit();
    	
    	// The link is made after both sides have been committed, and it is stored by the client's
    	// second commit.
    	poolClient.addPool(pool);
    	poolClient = (PersistentPoolClient) poolClient.commit();

    	// Both sides are reloaded before the checks, so the pool's client list is read after the
    	// client-side commit.
    	pool = (PersistentPool) pool.update();
    	poolClient = (PersistentPoolClient) poolClient.update();

		Assert.assertNotNull(poolClient.getId());
		Assert.assertNotNull(pool.getId());
		// The link must show up exactly once from each side.
		Assert.assertEquals(1, poolClient.getPools().size());
		Assert.assertEquals(1, pool.getPoolClients().size());
    }
    
    /**
	 * test persistent entity destruction.
	 */
	@Test
	public void test_PersistentPoolClient_Destroy()
        throws PersistenceOLException, ServiceException {
		PersistentPoolClient poolClient = new PersistentGroup();
		poolClient.setDistinguishedName("Group_PersistentPoolClient_Destroy()");
		poolClient = (PersistentPoolClient) poolClient.commit();
		
    	PersistentPool pool = new PersistentPool();
    	pool.setName("Pool_PersistentPoolClient_Destroy()");
    	pool = (PersistentPool) pool.commit();
    	
    	poolClient.addPool(pool);
		poolClient = (PersistentPoolClient) poolClient.commit();
    	
    	pool = (PersistentPool) pool.update();
    	poolClient = (PersistentPoolClient) poolClient.update();
		
		Assert.assertNotNull(poolClient.getId());
		Assert.assertNotNull(pool.getId());
		Assert.assertEquals(1, poolClient.getPools().size());
		Assert.assertEquals(1, pool.getPoolClients().size());
		
		// The ID is saved before destroy so the row can still be looked up afterwards.
		String id = poolClient.getId();
		poolClient.destroy();
		PersistentPoolClient remaining
		    = PersistentGroup.getFromDB(id);
		// The test expects getFromDB to return null for an ID whose row was destroyed.
		Assert.assertNull(remaining);
	}
	
	/**
     * test persistent entity update.
     */
    @Test
    public void test_PersistentPoolClient_Update()
            throws ServiceException, PersistenceOLException {
    	// Unlike the creation test, the client is not committed before addPool; it is first stored
    	// at the commit below, together with the link.
    	PersistentPoolClient poolClient = new PersistentGroup();
    	poolClient.setDistinguishedName("Group_PersistentPoolClient_Update");

    	PersistentPool pool = new PersistentPool();
    	pool.setName("Pool_PersistentPoolClient_Update");
    	pool = (PersistentPool) pool.commit();

    	poolClient.addPool(pool);
    	poolClient = (PersistentPoolClient) poolClient.commit();
    	
    	Assert.assertNotNull(poolClient.getId());
    	Assert.assertNotNull(pool.getId());

    	// The client is fetched again by ID, so the rename is made on a freshly loaded instance.
    	poolClient = PersistentGroup.getFromDB(poolClient.getId());
    	poolClient.setDistinguishedName("Group_PersistentPoolClient_Update2");
    	// The commit result is discarded; the check below calls update on the fetched instance to
    	// read the stored name.
    	poolClient.commit();
    	
    	Assert.assertEquals("Group_PersistentPoolClient_Update2",
    			((PersistentPoolClient) poolClient.update()).getDistinguishedName());
    }

    /**
     * test persistent pool client user directory registration.
     */
    @Test
    public void test_PersistentPoolClient_RegisterUserDirectory()
            throws ServiceException, PersistenceOLException {
    	PersistentUserDirectory userDirectory = new PersistentUserDirectory();
    	userDirectory.setDirectoryInfo("ldap");
    	userDirectory = (PersistentUserDirectory) userDirectory.commit();

    	PersistentPoolClient poolClient = new PersistentGroup();
    	poolClient.setDistinguishedName("Group_PersistentPoolClient_Update");
    	// The directory is registered before the client's first commit, so both the client and the
    	// registration are stored in one commit.
    	poolClient.registerUserDirectory(userDirectory);

    	poolClient = (PersistentPoolClient) poolClient.commit();
    	poolClient = PersistentPoolClient.getFromDB(poolClient.getId());
    	
    	Assert.assertNotNull(poolClient.getUserDirectory());
    	
    	// After unregistering, commit and update must both run before the check, so that it reads
    	// the stored state and not just the in-memory change.
    	poolClient.unregisterUserDirectory();
    	poolClient = (PersistentPoolClient) poolClient.commit();
    	poolClient = (PersistentPoolClient) poolClient.update();

    	Assert.assertNull(poolClient.getUserDirectory());
    }
}
