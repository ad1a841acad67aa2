/*
 * Tests PoolDesktopClientAdapter against a test directory and a persistence store. The areas
 * covered are desktop assignment and unassignment, pool assignment, binding tokens to users,
 * getting and setting info, registered groups, and default and personal desktops. The directory
 * and persistence manager start once for the whole class, but the database is prepared again
 * before each test. Because of that, each test builds its own pool through
 * Utils.createVcPoolWithDesktops and reads desktop ids back through PoolAdapter. A typical test
 * changes state through the adapter and then checks it, either through the adapter's getters or
 * from persistent entities read directly. Results come back as LinkedLists of Hashtables keyed by
 * attribute names.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.Group;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.PoolClient;
import com.sun.vda.service.core.Token;
import com.sun.vda.service.core.User;
import com.sun.vda.service.core.Utils;
import com.sun.vda.service.ldap.TestDirectory;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentToken;
import com.sun.vda.service.persistence.PersistentVCDesktop;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.util.TestConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * This is the class which tests "PoolDesktopClientAdapter"
 * 
 */
public class PoolDesktopClientAdapterTestImpl {
	/**
	 * Client identifier given in DN form; several tests pass it straight to assignDesktop and
	 * getAssignedDesktops without creating a User first, so the adapter is expected to accept an
	 * unregistered DN.
	 */
	private final static String DN_1 = "sn=surname,gn=given_name"; 
    /**
     * Token identifier used in place of a DN in the token assignment tests, showing that
     * assignDesktop and getAssignedDesktops accept a token id as the client key.
     */
    private final static String SMARTCARD_ID = "1234567";
    
	/**
	 * Name and description for the pool that every desktop test creates; since the database is
	 * prepared before each test, reusing the same name across tests does not collide.
	 */
	private final static String POOL_1 = "Pool1";
	private final static String DESCR_1 = "Pool created by PoolDesktopClientAdapterTest";

	
	public PoolDesktopClientAdapterTestImpl() {
	}

	/**
	 * Runs once before any test: the test directory must be up and the persistence layer
	 * initialized before any adapter or entity call, because every test reads or writes through
	 * both.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
	    TestDirectory.start();
	    PersistenceManager.initialize();
	}

	/**
	 * Closes the entity manager factory once after all tests, pairing with
	 * PersistenceManager.initialize in setUpClass.
	 */
	@AfterClass
	public static void tearDownClass() throws Exception {
	    PersistenceManager.closeEntityManagerFactory();
	}
	
	/**
	 * Prepares the database before every test, so each test starts from the same stored state; for
	 * example getRegisteredGroups asserts an empty list before it registers one group, and setInfo
	 * reads the search filter group at index 0 as the one it just created.
	 */
	@Before
	public void setUp() throws Exception {
	    PersistenceTestPreparation pre = new PersistenceTestPreparation();
	    pre.prepareDatabase();
	}

	@After
	public void tearDown() throws Exception {
	}
	
	/**
	 * Creates the shared test pool with its desktops and returns the new pool's id, which tests
	 * pass to PoolAdapter and PoolDesktopClientAdapter calls.
	 */
	private String createPoolWithDesktops() throws ServiceException {
		return Utils.createVcPoolWithDesktops(POOL_1,  DESCR_1);
	}
	
	/**
	 * Returns the id of the desktop at position num in the pool's desktop list; only the "id"
	 * attribute is requested, so each returned Hashtable carries just that key. An index past the
	 * list size makes LinkedList.get throw IndexOutOfBoundsException.
	 */
	private String getDesktopFromPool(String poolId, int num) 
			throws ServiceException {
		// Get list of desktops in the created pool.
		PoolAdapter poolAdapter = new PoolAdapter();
		// Create list of attributes to be fetched for desktops. 
		LinkedList attribute_list1 = new LinkedList();
		// getDesktops returns only the attributes named in this list, one Hashtable per desktop.
		attribute_list1.add("id");
		LinkedList desktops_list = poolAdapter.getDesktops(poolId, attribute_list1);		
		// For num 0 this takes the first desktop's Hashtable and reads its "id" entry; the casts
		// are needed because the lists are raw types.
		return (String)((Hashtable)desktops_list.get(num)).get("id");
	}

	/**
	 * Assigns the first desktop to DN_1, then reads it back through getAssignedDesktops and checks
	 * the id, that an assignmentType is present, and that the state is desktopStateAssignedIdle.
	 */
	@Test
	public void test_PoolDesktopClientAdapter_assignDesktop() 
			throws ServiceException {
		String poolId = createPoolWithDesktops();
		String desktopId = getDesktopFromPool(poolId, 0);

		// Assign Desktop
		PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
		// assignDesktop reports success as a boolean; a false here fails the test before any
		// read-back.
		assertTrue(poolDesktopClientAdapter.assignDesktop(DN_1, desktopId));

		// Check if Desktop is assigned
        LinkedList desktops = poolDesktopClientAdapter.getAssignedDesktops(DN_1);

		String id = (String) ((Hashtable) desktops.get(0)).get("id");
		String assignmentType = (String) ((Hashtable) desktops.get(0))
				.get("assignmentType");
		// The desktop is assigned but not in use, so its state string is expected to be
		// desktopStateAssignedIdle.
		String desktopState = (String) ((Hashtable) desktops.get(0)).get("desktopState");        

		assertEquals(id, desktopId);
		assertNotNull(assignmentType);
                assertEquals(desktopState, "desktopStateAssignedIdle");	
	}

    /**
     * Checks that a personal desktop in use can be unassigned: after the assignment, the test
     * moves the stored desktop into the assigned_used state and expects DN_1 to end up with no
     * assigned desktops.
     */
    @Test
    public void test_PoolDesktopClientAdapter_unassignPersonalDesktop() 
    		throws ServiceException, PersistenceOLException {
		String poolId = createPoolWithDesktops();
		String desktopId = getDesktopFromPool(poolId, 0);

		// Assign Desktop
		PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
		assertTrue(poolDesktopClientAdapter.assignDesktop(DN_1, desktopId));
		LinkedList desktops = poolDesktopClientAdapter.getAssignedDesktops(DN_1);
		String id = (String) ((Hashtable) desktops.get(0)).get("id");
		assertEquals(id, desktopId);

                // Change state of the desktop to 'assigned_used'
                PersistentVCDesktop pDesktop = PersistentVCDesktop.getFromDB(id);
                // The state is set directly on the persistent desktop, so unassignDesktop is
                // exercised on a desktop that is in use rather than idle.
                pDesktop.setState(PersistentVM.State.assigned_used);
                // commit returns the stored entity, which is cast back to PersistentVCDesktop and
                // kept as the current instance.
                pDesktop = (PersistentVCDesktop)pDesktop.commit();

		// Unassign Desktop
		poolDesktopClientAdapter.unassignDesktop(desktopId);
		desktops = poolDesktopClientAdapter.getAssignedDesktops(DN_1);

		// After unassignDesktop, DN_1 was holding only this one desktop, so an empty list shows
		// the assignment was removed.
		assertEquals(desktops.size(), 0);
    }

	/**
	 * Same flow as the DN assignment test, but the client key is the token id SMARTCARD_ID; the
	 * desktop state is not checked here.
	 */
	@Test
	public void test_PoolDesktopClientAdapter_assignTokenToDesktop() 
			throws ServiceException {
		String poolId = createPoolWithDesktops();
		String desktopId = getDesktopFromPool(poolId, 0);

		// Assign Pool Desktop to Token
		PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
		// The token id goes through the same assignDesktop call as a DN.
		assertTrue(poolDesktopClientAdapter.assignDesktop(SMARTCARD_ID, desktopId));

		// Check if Desktop is assigned
        LinkedList desktops = poolDesktopClientAdapter.getAssignedDesktops(SMARTCARD_ID);

		String id = (String) ((Hashtable) desktops.get(0)).get("id");
		String assignmentType = (String) ((Hashtable) desktops.get(0))
				.get("assignmentType");

		assertEquals(id, desktopId);
		assertNotNull(assignmentType);
	}

        @Ignore
        @Test
	public void test_PoolDesktopClientAdapter_unassignTokenFromDesktop() throws
                ServiceException {
                String poolId = createPoolWithDesktops();
                String desktopId = getDesktopFromPool(poolId, 0);
                PoolDesktopClientAdapter poolDesktopClientAdapter = new
                        PoolDesktopClientAdapter();
                assertTrue(poolDesktopClientAdapter.assignDesktop(SMARTCARD_ID,
                        desktopId));
                LinkedList desktops = poolDesktopClientAdapter.
                        getAssignedDesktops(SMARTCARD_ID);
                String id = (String) ((Hashtable) desktops.get(0)).get("id");
                assertEquals(id, desktopId);
                poolDesktopClientAdapter.unassignDesktop(desktopId);
                desktops = poolDesktopClientAdapter.getAssignedDesktops(SMARTCARD_ID);
                assertEquals(desktops.size(), 0);
	}
        /**
         * Unassigning a desktop that was never assigned must not throw, and DN_1 must still report
         * no assigned desktops afterwards.
         */
        @Test
        public void test_PoolDesktopClientAdapter_unassignFreeDesktop() throws
                ServiceException {
                // Unassign free Desktop.
                String poolId = createPoolWithDesktops();
                String desktopId = getDesktopFromPool(poolId, 0);
                PoolDesktopClientAdapter poolDesktopClientAdapter = new
                        PoolDesktopClientAdapter();
                // The desktop is free at this point; only a ServiceException would end the test,
                // since the method declares it.
                poolDesktopClientAdapter.unassignDesktop(desktopId);
                // Check if Desktop is assigned.
                LinkedList desktops = poolDesktopClientAdapter.
                        getAssignedDesktops(DN_1);
                // DN_1 never received a desktop in this test, so zero is the only expected count.
                assertEquals(desktops.size(), 0);
        }

        @Ignore("needs three unmanaged desktops on the virtualization manager; the stand-in inventory has two")
        @Test
        public void test_PoolDesktopClientAdapter_getAssignedDesktops()
                throws ServiceException {
                // Assigns one desktop and then lists the pool's desktops with "id" and
                // "assignmentStatus", checking for the first three entries that the status is true
                // exactly when the entry is the assigned desktop.
                String poolId = createPoolWithDesktops();
                String desktopId = getDesktopFromPool(poolId, 0);
                //create PoolDesktopClientAdapter instance
                PoolDesktopClientAdapter poolDesktopClientAdapter = new
                        PoolDesktopClientAdapter();
                // Assign Desktop
                assertTrue(poolDesktopClientAdapter.assignDesktop(DN_1,
                        desktopId));
                //create PoolAdapter instance
                PoolAdapter poolAdapter = new PoolAdapter();
                //create list of attributes to be fetched for desktops
                LinkedList attributes1 = new LinkedList();
                attributes1.add("id");
                attributes1.add("assignmentStatus");
                //list obtaining
                LinkedList desktops_list2 = poolAdapter.getDesktops(poolId,
                        attributes1);
                // Guards the three fixed indexes read below; fewer than three desktops fails here
                // rather than with an IndexOutOfBoundsException.
                assertTrue(desktops_list2.size() >= 3);
                String res1 = (String) ((Hashtable) desktops_list2.get(0)).
                        get("id");
                // assignmentStatus arrives as a String and is parsed with Boolean.parseBoolean,
                // which yields false for null or for any value other than "true" ignoring case.
                Boolean assignedStatus = Boolean.parseBoolean((String)
                        ((Hashtable) desktops_list2.get(0)).get("assignmentStatus"));
                // Example: if entry 0 is the assigned desktop and its status is "true", the first
                // clause holds; if entry 0 is another desktop with status "false", the second
                // clause holds. A mismatch in either direction fails.
                assertTrue((desktopId.equals(res1) && assignedStatus) ||
                        (!desktopId.equals(res1) && !assignedStatus));
                String res2 = (String) ((Hashtable) desktops_list2.get(1)).
                        get("id");
                assignedStatus = Boolean.parseBoolean((String)
                        ((Hashtable) desktops_list2.get(1)).get("assignmentStatus"));
                assertTrue((desktopId.equals(res2) && assignedStatus) ||
                        (!desktopId.equals(res2) && !assignedStatus));
                String res3 = (String) ((Hashtable) desktops_list2.get(2)).
                        get("id");
                assignedStatus = Boolean.parseBoolean((String)
                        ((Hashtable) desktops_list2.get(2)).get("assignmentStatus"));
                assertTrue((desktopId.equals(res3) && assignedStatus) ||
                        (!desktopId.equals(res3) && !assignedStatus));
        }

        /**
         * Registers a User under a made-up DN, assigns it to the new pool and checks that each
         * pool returned by getAssignedPools has the new pool's id.
         */
        @Test
        public void test_PoolDesktopClientAdapter_assignPool()
                throws ServiceException, PersistenceOLException {
            String poolId = createPoolWithDesktops();

            // create "user" entity
            String userDn = "poolclient_assignPool()";
            // The client is committed before the assignment, so assignPool works on a pool client
            // that already exists in the store.
            PoolClient pc = new User();
            pc.setDistinguishedName(userDn);
            pc.commit();

            // Assign PoolClient to Pool
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            assertTrue(poolDesktopClientAdapter.assignPool(userDn, poolId));

            // retrieving of list of assigned pools
            LinkedList pools_list = poolDesktopClientAdapter.getAssignedPools(userDn);
            // loop by Pools
            for (Iterator pool_iter = pools_list.iterator(); pool_iter.hasNext();) {
                // Each returned pool entry is a Hashtable whose "id" must equal the pool created
                // in this test; the fresh database means no other pool can be assigned to this DN.
                assertEquals(poolId, ((Hashtable) pool_iter.next()).get("id"));
            }
        }

        /**
         * Same setup as the assignPool test, then calls unassignPool and expects the DN to have no
         * assigned pools left.
         */
        @Test
        public void test_PoolDesktopClientAdapter_unassignPool()
                throws ServiceException, PersistenceOLException {
            String poolId = createPoolWithDesktops();

            // create "user" entity
            String userDn = "poolclient_unassignPool()";
            PoolClient pc = new User();
            pc.setDistinguishedName(userDn);
            pc.commit();

            // Assign PoolClient to Pool
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            // The assignment must succeed first so that the later zero count reflects
            // unassignPool, not a failed assignment.
            assertTrue(poolDesktopClientAdapter.assignPool(userDn, poolId));

            // retrieving of list of assigned pools
            LinkedList pools_list = poolDesktopClientAdapter.getAssignedPools(userDn);
            // loop by Pools
            for (Iterator pool_iter = pools_list.iterator(); pool_iter.hasNext();) {
                assertEquals(poolId, ((Hashtable) pool_iter.next()).get("id"));
            }

            // unassign Pool from PoolClient
            poolDesktopClientAdapter.unassignPool(userDn, poolId);

            // check that number of assigned pools is ZERO
            assertEquals(0, poolDesktopClientAdapter.getAssignedPools(userDn).size());
        }
        
        /**
         * getAssignedPools for a DN with no pool client is expected to return an empty list rather
         * than throw or return null.
         */
        @Test
	public void test_PoolDesktopClientAdapter_getAssignedPoolsIfDnNotExists() throws ServiceException {
            String wrongDn = "poolclient_dn_which_doesn't_exists";
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            // res.size() below would throw NullPointerException if a null list came back, so the
            // test also shows the result is non-null.
            LinkedList res = poolDesktopClientAdapter.getAssignedPools(wrongDn);
            // res shouldn't contain any elements
            assertEquals(0, res.size());
        }

        /**
         * Assigns a pool to a user DN from the test configuration that has no pool client yet, and
         * expects assignPool to create one of class User on the fly.
         */
        @Test
        public void test_PoolDesktopClientAdapter_assignUserToPoolIfDnNotExists() throws ServiceException {
            String poolId = createPoolWithDesktops();

            UserDirMgrAdapter userMgrAdapter = new UserDirMgrAdapter();
            // Registers a user directory of type "Simple" using credentials from TestConfig, so
            // the adapter can look up the configured DN when it has to create a pool client.
            userMgrAdapter.createUserDir("Simple", TestConfig.getConfigItem("AD_INFO"), TestConfig.getConfigItem("AD_USER"), TestConfig.getCharArray("AD_PASSWORD"));
            // Adds the directory host and port from TestConfig; the port string must parse as an
            // int or Integer.parseInt throws NumberFormatException.
            userMgrAdapter.addUserDirHost(TestConfig.getConfigItem("AD_HOST"), Integer.parseInt(TestConfig.getConfigItem("AD_PORT")), null, 0);
            
            // DN of the user from the test configuration
            String userDn = TestConfig.getConfigItem("AD_USER_DN");

            // Assign PoolClient to Pool
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            
            // Before the call there must be no pool client for this DN; assertNull on the id
            // confirms the assignment path that creates one is taken.
            String pc_id = PoolClient.getPoolClientIdByDN(userDn);
            
            assertNull(pc_id);
            boolean res = poolDesktopClientAdapter.assignPool(userDn, poolId);

            // The id is looked up again after assignPool, and CoreFactory builds the matching
            // PoolClient subtype from it.
            PoolClient pc = CoreFactory.newPoolClient(PoolClient.getPoolClientIdByDN(userDn));
            assertNotNull(pc);
            // The DN names a user, so the client created from it must be the User subtype,
            // compared by simple class name.
            assertEquals("User", pc.getClass().getSimpleName());
            assertTrue(res);

            // retrieving of list of assigned pools
            LinkedList pools_list = poolDesktopClientAdapter.getAssignedPools(userDn);
            // loop by Pools
            for (Iterator pool_iter = pools_list.iterator(); pool_iter.hasNext();) {
                assertEquals(poolId, ((Hashtable) pool_iter.next()).get("id"));
            }
        }
        
        /**
         * Same as the user case, but the configured DN names a group, so the pool client created
         * by assignPool must be of class Group.
         */
        @Test
        public void test_PoolDesktopClientAdapter_assignGroupToPoolIfDnNotExists() throws ServiceException {
            String poolId = createPoolWithDesktops();

            UserDirMgrAdapter userMgrAdapter = new UserDirMgrAdapter();
            userMgrAdapter.createUserDir("Simple", TestConfig.getConfigItem("AD_INFO"), TestConfig.getConfigItem("AD_USER"), TestConfig.getCharArray("AD_PASSWORD"));
            userMgrAdapter.addUserDirHost(TestConfig.getConfigItem("AD_HOST"), Integer.parseInt(TestConfig.getConfigItem("AD_PORT")), null, 0);
            
            // DN of the group from the test configuration
            String userDn = TestConfig.getConfigItem("AD_GROUP_DN");

            // Assign PoolClient to Pool
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            
            String pc_id = PoolClient.getPoolClientIdByDN(userDn);
            
            // No pool client exists for the group DN before the assignment.
            assertNull(pc_id);
            boolean res = poolDesktopClientAdapter.assignPool(userDn, poolId);

            PoolClient pc = CoreFactory.newPoolClient(PoolClient.getPoolClientIdByDN(userDn));
            assertNotNull(pc);
            // The directory entry is a group, so the created client's class must be Group rather
            // than User.
            assertEquals("Group", pc.getClass().getSimpleName());
            assertTrue(res);

            // retrieving of list of assigned pools
            LinkedList pools_list = poolDesktopClientAdapter.getAssignedPools(userDn);
            // loop by Pools
            for (Iterator pool_iter = pools_list.iterator(); pool_iter.hasNext();) {
                assertEquals(poolId, ((Hashtable) pool_iter.next()).get("id"));
            }
        }
    
        // to assign token (any "smartcard id") to user
        @Test
        public void test_PoolDesktopClientAdapter_assignTokenToUser() throws ServiceException, PersistenceOLException {
            // Registers a token from the configured smartcard id, commits a User with the
            // configured DN, binds the token through the adapter and expects the user to hold one
            // token.
            TokenMgrAdapter tokenMgrAdapter = new TokenMgrAdapter();
            // registerToken returns the new token's id, which the adapter calls below take instead
            // of the smartcard string.
            String tokenId = tokenMgrAdapter.registerToken(TestConfig.getConfigItem("TOKEN_SMARTCARD_ID"), "smartcard for user a");

            User user = new User();
            user.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));
            user.commit();
            
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            poolDesktopClientAdapter.assignTokenToUser(tokenId, user.getDistinguishedName());
            
            // The local User object was built before the adapter changed the store, and update is
            // called on it before its token list is counted.
            user.update();
            // Exactly one token, because the database was prepared before this test and only one
            // token is registered here.
            assertEquals(1, user.getTokens().size());
        }

        // to assign token (the same "smartcard id") to user, but without use of "user.commit" method
        @Test
        public void test_PoolDesktopClientAdapter_assignTokenToUser2() throws ServiceException, PersistenceOLException {
            // Unlike the previous test, the User is never committed; assignTokenToUser gets only
            // the DN and must resolve or create the user on its own.
            TokenMgrAdapter tokenMgrAdapter = new TokenMgrAdapter();
            String tokenId = tokenMgrAdapter.registerToken(TestConfig.getConfigItem("TOKEN_SMARTCARD_ID"), "smartcard for user a");

            User user = new User();
            user.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));

            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            // Only the DN is passed, so nothing from the uncommitted local User object reaches the
            // adapter.
            poolDesktopClientAdapter.assignTokenToUser(tokenId, user.getDistinguishedName());
            
            // A fresh User is built from the DN with the two-argument constructor; its single
            // token must come from what assignTokenToUser stored.
            user = new User(user.getDistinguishedName(), null);
            assertEquals(1, user.getTokens().size());
        }

        /**
         * Binds a token to a committed user, checks the count is one, then unbinds it and expects
         * the stored token to remain with no user.
         */
        @Test
        public void test_PoolDesktopClientAdapter_unassignTokenToUser() throws ServiceException, PersistenceOLException {
            TokenMgrAdapter tokenMgrAdapter = new TokenMgrAdapter();
            String tokenId = tokenMgrAdapter.registerToken(TestConfig.getConfigItem("TOKEN_SMARTCARD_ID"), "smartcard for user a");

            User user = new User();
            user.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));
            user.commit();
            
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            poolDesktopClientAdapter.assignTokenToUser(tokenId, user.getDistinguishedName());
            
            user.update();
            assertEquals(1, user.getTokens().size());
            
            // unassignTokenFromUser takes the same token id and DN pair that was used for the
            // binding.
            poolDesktopClientAdapter.unassignTokenFromUser(tokenId, user.getDistinguishedName());
            PersistentToken pt = PersistentToken.getFromDB(tokenId);
            assertNotNull(pt);
            // The token record must survive the unbinding (non-null), with only its user reference
            // cleared.
            assertNull(pt.getUser());
        }

        /**
         * After one token is bound to the user, getAssignedTokens for that DN must return exactly
         * one entry.
         */
        @Test
        public void test_PoolDesktopClientAdapter_getAssignedTokens() throws ServiceException, PersistenceOLException {
            TokenMgrAdapter tokenMgrAdapter = new TokenMgrAdapter();
            String tokenId = tokenMgrAdapter.registerToken(TestConfig.getConfigItem("TOKEN_SMARTCARD_ID"), "smartcard for user a");

            User user = new User();
            user.setDistinguishedName(TestConfig.getConfigItem("AD_USER_DN"));
            user.commit();
            
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            poolDesktopClientAdapter.assignTokenToUser(tokenId, user.getDistinguishedName());
            
            assertEquals(1, poolDesktopClientAdapter.getAssignedTokens(user.getDistinguishedName()).size());
        }
        
        
        /**
         * Checks setInfo on two kinds of target: first a pool client's description, found by its
         * DN "poolClient1", then a search filter group, found by its current name, whose name,
         * description and filter string are all changed.
         */
        @Test
        public void test_PoolDesktopClientAdapter_setInfo() throws ServiceException, PersistenceOLException {
        	PoolClient poolClient = new User();
        	poolClient.setDistinguishedName("poolClient1");
        	poolClient.commit();
        	// -- set Info to 'description'-attribute of poolClient
        	Hashtable <String,Object>infoItems = new Hashtable <String, Object>();
        	String valueDescription = "description1";
        	infoItems.put("description", valueDescription);
        	PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
        	// The pool client is addressed by its DN string, and the "description" key is written
        	// to the stored client.
        	poolDesktopClientAdapter.setInfo("poolClient1", infoItems);
        	// -- check that 'description'-attribute of poolClient is set to correct value
        	PoolClient poolClientUpdated = CoreFactory.newPoolClient(poolClient.getId());
        	assertEquals(poolClientUpdated.getDescription(), valueDescription);
        	
        	// -- Create a new searchfiltergroup
        	UserDirAdapter userDirAdapter = new UserDirAdapter();
        	String valueSearchFilterGroupName = "filterGroup1";
        	String valueSearchFilterGroupDescription = "description";
        	// valueDescription is reused here as the search filter string of the new group, not as
        	// a description.
        	valueDescription = "dn1, dn2, dn3";
        	String valueEditorSpecification = "AdvancedSearchFilterEditor";
        	// Creates the group with name, description, filter string and editor specification, in
        	// that order of arguments.
        	userDirAdapter.createSearchFilterGroup(
        			valueSearchFilterGroupName, valueSearchFilterGroupDescription, valueDescription, valueEditorSpecification);
        	
        	// -- check that searchFilterGroup was created
        	LinkedList searchFilterGroups = userDirAdapter.getSearchFilterGroups();
        	// Index 0 is the new group, because the database was prepared before this test and
        	// only one group is created.
        	Hashtable searchFilterGroup = (Hashtable)searchFilterGroups.get(0);
        	assertEquals(searchFilterGroup.get("name"), valueSearchFilterGroupName);
        	assertEquals(searchFilterGroup.get("description"), valueSearchFilterGroupDescription);
        	assertEquals(searchFilterGroup.get("SearchFilterString"), valueDescription);
        	
        	// --- update filtergroup and check properties
        	String SearchFilterGroupId = valueSearchFilterGroupName;
        	// Keys of this raw Hashtable match the attribute names that getSearchFilterGroups
        	// reports: "name", "description" and "SearchFilterString".
        	Hashtable SearchFilterGroupInfoItems = new Hashtable(); 
        	valueSearchFilterGroupName = "filterGroup2";
        	SearchFilterGroupInfoItems.put("name", valueSearchFilterGroupName);
        	valueSearchFilterGroupDescription = "description2";
        	SearchFilterGroupInfoItems.put("description", valueSearchFilterGroupDescription);
        	String valueSearchFilterString = "dn3, dn2, dn1";
        	SearchFilterGroupInfoItems.put("SearchFilterString", valueSearchFilterString);
        	
        	// -- update filtergroup
        	poolDesktopClientAdapter.setInfo(SearchFilterGroupId, SearchFilterGroupInfoItems);
        	// -- check that filtergroup are updated
        	searchFilterGroups = userDirAdapter.getSearchFilterGroups();
        	// Still one group, now renamed: setInfo with the old name "filterGroup1" must change
        	// it to "filterGroup2" along with the other two values.
        	searchFilterGroup = (Hashtable)searchFilterGroups.get(0);
        	assertEquals(searchFilterGroup.get("name"), valueSearchFilterGroupName);
        	assertEquals(searchFilterGroup.get("description"), valueSearchFilterGroupDescription);
        	assertEquals(searchFilterGroup.get("SearchFilterString"), valueSearchFilterString);
        	
        }

        /**
         * Writes a description through setInfo, then reads "id" and "description" back through
         * getInfo, expecting a non-null id and the written description.
         */
        @Test
        public void test_PoolDesktopClientAdapter_getInfo() throws ServiceException, PersistenceOLException {
        	PoolClient poolClient = new User();
        	poolClient.setDistinguishedName("poolClient1");
        	poolClient.commit();
        	// -- set 'description' to 'description1'
        	Hashtable <String,Object>infoItems = new Hashtable <String, Object>();
        	String valueDescription = "description1";
        	infoItems.put("description", valueDescription);        	
       		PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
       		poolDesktopClientAdapter.setInfo("poolClient1", infoItems);
       		
        	// -- check 'id'- and 'description'-attributes
        	LinkedList attributes = new LinkedList(); 
        	attributes.add("id");
        	attributes.add("description");
        	// getInfo returns a Hashtable holding the requested attribute names as keys; a new
        	// adapter instance is used, so the value must come from the store.
        	Hashtable poolClientInfoItems = new PoolDesktopClientAdapter().getInfo("poolClient1", attributes);
        	
        	assertNotNull(poolClientInfoItems.get("id"));
        	assertEquals(poolClientInfoItems.get("description"), valueDescription);
        }

        /**
         * Expects no registered groups at the start, commits one Group with the configured DN,
         * then expects one entry with an id, type "LDAPGroup", the DN, and the configured group
         * name.
         */
        @Test
        public void test_PoolDesktopClientAdapter_getRegisteredGroups() throws ServiceException, PersistenceOLException {
        	
        	PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
        	
        	LinkedList lstRegisteredGroups = poolDesktopClientAdapter.getRegisteredGroups();
        	// Zero relies on the database prepared in setUp holding no groups.
        	assertTrue(lstRegisteredGroups.size() == 0);
        	
        	Group group = new Group();
        	group.setDistinguishedName(TestConfig.getConfigItem("AD_GROUP_DN"));
        	group.commit();
        	lstRegisteredGroups = poolDesktopClientAdapter.getRegisteredGroups();
        	assertTrue(lstRegisteredGroups.size() == 1);
        	Hashtable registeredGroup = (Hashtable)lstRegisteredGroups.get(0);
        	assertNotNull(registeredGroup.get("id"));
        	// Registered groups report their type under "PoolClientType" as "LDAPGroup".
        	assertEquals(registeredGroup.get("PoolClientType"), "LDAPGroup");
        	assertEquals(registeredGroup.get("DN"), TestConfig.getConfigItem("AD_GROUP_DN"));
        	// The name is not set by the test; it must match AD_GROUP_NAME from TestConfig, as
        	// resolved for the committed group.
        	assertEquals(registeredGroup.get("name"), TestConfig.getConfigItem("AD_GROUP_NAME"));
        }
        
        /**
         * Assigns the pool's first desktop to a token-style id, marks it as default, and checks
         * that this desktop's entry in getAssignedDesktops has isDefaultDesktop true.
         */
        @Test
        public void test_PoolDesktopClientAdapter_setDefaultDesktop() throws ServiceException, PersistenceOLException {
        	String poolId = createPoolWithDesktops();
        	Pool pool = new Pool(poolId);
        	// Takes the first desktop from the pool object's collection instead of going through
        	// PoolAdapter.
        	Desktop desktop = (Desktop)pool.getDesktops().iterator().next();

            String tokenDn = "Payflex.02341434";

            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
            poolDesktopClientAdapter.assignDesktop(tokenDn, desktop.getId());
            // setDefaultDesktop is called after assignDesktop, so the desktop is already assigned
            // to this client when it becomes the default.
            poolDesktopClientAdapter.setDefaultDesktop(tokenDn, desktop.getId());
			LinkedList assignedDesktops = poolDesktopClientAdapter.getAssignedDesktops(tokenDn);
			Iterator assignedDesktops_iter = assignedDesktops.iterator();
			while(assignedDesktops_iter.hasNext()) {
				Hashtable assignedDesktop = (Hashtable)assignedDesktops_iter.next();
				// Only the entry matching the chosen desktop is checked; isDefaultDesktop is read
				// as a Boolean object, so a missing key would throw NullPointerException when
				// unboxed.
				if(((String)assignedDesktop.get("id")).equals(desktop.getId())) {
					assertTrue((Boolean)assignedDesktop.get("isDefaultDesktop"));
				}
			}
        }
        
        /**
         * For a committed Token with no desktops, getDefaultDesktop must return null; after one
         * desktop is assigned and set as default, it must return that desktop's id.
         */
        @Test
        public void test_PoolDesktopClientAdapter_getDefaultDesktop() throws ServiceException, PersistenceOLException {
            
        	String tokenDn = "Payflex.02341434";
        	Token token = (Token)(new Token());
        	token.setDistinguishedName(tokenDn);
        	token.commit();
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();

            // Null, not an exception, is the expected result when the token has no default
            // desktop.
            assertNull(poolDesktopClientAdapter.getDefaultDesktop(tokenDn));
            
            String poolId = createPoolWithDesktops();
        	Pool pool = new Pool(poolId);
        	Desktop desktop = (Desktop)pool.getDesktops().iterator().next();

            poolDesktopClientAdapter.assignDesktop(tokenDn, desktop.getId());
            poolDesktopClientAdapter.setDefaultDesktop(tokenDn, desktop.getId());
            
            assertNotNull(poolDesktopClientAdapter.getDefaultDesktop(tokenDn));
            
			LinkedList assignedDesktops = poolDesktopClientAdapter.getAssignedDesktops(tokenDn);
			Iterator assignedDesktops_iter = assignedDesktops.iterator();
			while(assignedDesktops_iter.hasNext()) {
				Hashtable assignedDesktop = (Hashtable)assignedDesktops_iter.next();
				if(((String)assignedDesktop.get("id")).equals(desktop.getId())) {
					// getDefaultDesktop returns the desktop id as a value comparable to
					// desktop.getId().
					assertEquals(desktop.getId(), poolDesktopClientAdapter.getDefaultDesktop(tokenDn));
				}
			}
        	
        }
        
        /**
         * clearDefaultDesktop must not throw either when no default is set or when one is set, and
         * getDefaultDesktop must return null after it clears one.
         */
        @Test
        public void test_PoolDesktopClientAdapter_clearDefaultDesktop() throws ServiceException, PersistenceOLException {
            
        	String tokenDn = "Payflex.02341434";
        	Token token = (Token)(new Token());
        	token.setDistinguishedName(tokenDn);
        	token.commit();
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();

            // Clearing with no default desktop set must succeed; any exception is turned into a
            // test failure with its message.
            try {
            	poolDesktopClientAdapter.clearDefaultDesktop(tokenDn);
            } catch(Exception exception) {
            	fail("Unexpected exception: " + exception);
            }
            
            
            String poolId = createPoolWithDesktops();
        	Pool pool = new Pool(poolId);
        	Desktop desktop = (Desktop)pool.getDesktops().iterator().next();

            poolDesktopClientAdapter.assignDesktop(tokenDn, desktop.getId());
            poolDesktopClientAdapter.setDefaultDesktop(tokenDn, desktop.getId());
            
            assertNotNull(poolDesktopClientAdapter.getDefaultDesktop(tokenDn));
            
            try {
            	poolDesktopClientAdapter.clearDefaultDesktop(tokenDn);
            } catch(Exception exception) {
            	fail("Unexpected exception: " + exception);
            }
            
            // Once cleared, the token reports no default desktop again.
            assertNull(poolDesktopClientAdapter.getDefaultDesktop(tokenDn));
        }
        
        /**
         * Assigns a desktop, forces its assignmentType to "temporary" through the Desktop object,
         * then calls makeDesktopPersonal and expects the assigned entry to report "permanent".
         */
        @Test
        public void test_PoolDesktopClientAdapter_makeDesktopPersonal() throws ServiceException, PersistenceOLException {
          	String poolId = createPoolWithDesktops();
        	Pool pool = new Pool(poolId);
        	Desktop desktop = (Desktop)pool.getDesktops().iterator().next();

            String tokenDn = "Payflex.02341434";

            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
			// assign desktop to token
            poolDesktopClientAdapter.assignDesktop(tokenDn, desktop.getId());

            // set the assignment type to temporary
			desktop.update();
			// The desktop is updated, changed and committed in that order, so the "temporary"
			// value is stored before makeDesktopPersonal reads it.
			desktop.setAssignmentType("temporary");
			desktop.commit();
			// make desktop permanent			
			poolDesktopClientAdapter.makeDesktopPersonal(desktop.getId());
			// check that assigned desktop is permanent. 
			LinkedList assignedDesktops = poolDesktopClientAdapter.getAssignedDesktops(tokenDn);
			Iterator assignedDesktops_iter = assignedDesktops.iterator();
			while(assignedDesktops_iter.hasNext()) {
				Hashtable assignedDesktop = (Hashtable)assignedDesktops_iter.next();
				// find assigned desktop.
				if(((String)assignedDesktop.get("id")).equals(desktop.getId())) {
					// makeDesktopPersonal must turn the temporary assignment into the "permanent"
					// assignmentType.
					assertEquals((String)assignedDesktop.get("assignmentType"), "permanent");
				}
			}
        }
        
        /**
         * Assigns a desktop to DN_1, sets it as default, moves it into the assigned_used state and
         * unassigns it. The test then expects no assigned desktops and no preferred desktop left
         * on the user.
         */
        @Test
        public void test_PoolDesktopClientAdapter_unassignPreferredDesktop() 
    		throws ServiceException, PersistenceOLException {
        	String poolId = createPoolWithDesktops();
        	String desktopId = getDesktopFromPool(poolId, 0);

        	// Assign Desktop
        	PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();
        	assertTrue(poolDesktopClientAdapter.assignDesktop(DN_1, desktopId));
        	
        	// -- set the assigned desktop as a preferred desktop 
        	poolDesktopClientAdapter.setDefaultDesktop(DN_1, desktopId);
        	LinkedList desktops = poolDesktopClientAdapter.getAssignedDesktops(DN_1);
        	
        	String id = (String) ((Hashtable) desktops.get(0)).get("id");
        	assertEquals(id, desktopId);

                // Change state of the desktop to 'assigned_used'
                PersistentVCDesktop pDesktop = PersistentVCDesktop.getFromDB(id);
                // The desktop is put into the in-use state directly in the store before
                // unassignDesktop is called.
                pDesktop.setState(PersistentVM.State.assigned_used);
                pDesktop = (PersistentVCDesktop)pDesktop.commit();

        	// Unassign Desktop
        	poolDesktopClientAdapter.unassignDesktop(desktopId);
        	desktops = poolDesktopClientAdapter.getAssignedDesktops(DN_1);
        	
        	assertEquals(desktops.size(), 0);
        	// -- get user
        	User user = new User(DN_1, null);
        	// The User is rebuilt from DN_1, so a null preferred desktop shows that
        	// unassignDesktop also removed the default desktop setting.
        	assertNull(user.getPreferredDesktop());
        }
        
        // check that PoolDesktopClientAdapter.getApplicableAssignedDesktops
        // can be called for a registered token
        @Test
        public void test_PoolDesktopClientAdapter_getApplicableAssignedDesktops() throws ServiceException, PersistenceOLException {
        	// Commits a Token under this id, so getApplicableAssignedDesktops runs for a
        	// registered token.
        	String tokenDn = "Payflex.02341434";
        	Token token = (Token)(new Token());
        	token.setDistinguishedName(tokenDn);
        	token.commit();
            PoolDesktopClientAdapter poolDesktopClientAdapter = new PoolDesktopClientAdapter();

        	// The result is not checked; the test passes if the call completes without throwing.
        	poolDesktopClientAdapter.getApplicableAssignedDesktops(tokenDn);
        }

}
