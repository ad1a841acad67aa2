package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These tests need a live persistence layer that is set up through PersistenceManager.
 */
public class GroupTestImpl {
    
    public GroupTestImpl() {
    }

    /**
     * The entity manager is initialized once for the whole class and closed in tearDownClass.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        // initialize entity manager
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }
    
    /**
     * The database is prepared before every test, not once per class.
     */
    @Before
    public void setUp() throws Exception {
        // prepare entity manager and database
        new PersistenceTestPreparation().prepareDatabase();
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test_Group_Create()
               throws ServiceException, PersistenceOLException {
        
        Group Group1 = new Group();
        Group1.setDistinguishedName("group_distinguishedName1");
        Group1.setDescription("description1");
        // commit to persistence layer
        Group1 = Group1.commit();
        
        // assert id has been set
        Assert.assertNotNull(Group1.getId());
        
        // recreate Group object from persistence layer
        Group Group2 = new Group(Group1.getId());

        // assert created and recreated Group values match
        Assert.assertEquals(Group1.getDistinguishedName(),
                            Group2.getDistinguishedName());
        Assert.assertEquals(Group1.getDescription(),
                            Group2.getDescription());
    } // create
    
    @Test
    public void test_Group_Create_With_DN()
               throws ServiceException {
        
        // An unknown DN still yields a wrapper with an unsaved persistent object, so this passes
        // without any commit. The null scope is ignored.
        Group Group = new Group("dn", null);

        // assert created
        Assert.assertNotNull(Group.getPersistentObject());
    }

    /**
     * The expected IllegalArgumentException comes from new Group(id) on the destroyed id.
     * assertNull therefore never completes.
     */
    @Test(expected = IllegalArgumentException.class)
    public void 
        test_Group_Destroy() throws PersistenceOLException, ServiceException {
        
        Group Group1 = new Group();
        Group1.setDistinguishedName("group_distinguishedName3");
        Group1.setDescription("description3");
        // commit to persistence layer
        Group1 = Group1.commit();
        
        String id = Group1.getId();
        
        // assert id has been set
        Assert.assertNotNull(Group1.getId());
        
        // destroy Group
        Group1.destroy();
        
        // loading a destroyed Group throws IllegalArgumentException
        Assert.assertNull(new Group(id));
    } // destroy

    @Test
    public void test_Group_Update()
               throws ServiceException, PersistenceOLException {
        
        Group Group1 = new Group();
        Group1.setDistinguishedName("group_distinguishedName3");
        Group1.setDescription("description3");
        Group1 = Group1.commit();

        String id = Group1.getId();
        
        // assert id has been set
        Assert.assertNotNull(Group1.getId());
        
        // load, modify and commit Group object
        Group Group2 = new Group(id);
        Group2.setDistinguishedName("group_distinguishedName3_updated");
        // update() in the assertion reloads from persistence, so the check reads the stored DN
        // rather than the in-memory value.
        Group2 = Group2.commit();

        // assert Group object has been updated
        Assert.assertEquals("group_distinguishedName3_updated",
                            ((Group) Group2.update()).getDistinguishedName()); 
    } // update

    @Test
    public void 
        test_Group_getAllGroupsAssignedToPool()
               throws ServiceException, PersistenceOLException {

        // create Pool
        Pool pool = new Pool();
        pool.setName("Pool1");
        // The pool is committed before any group is assigned to it.
        pool.commit();
        pool.getId();

        // create Group
        Group group1 = new Group();
        group1.setDistinguishedName("group_distinguishedName1");
        group1.setDescription("description");
        // assign pool
        group1.assignPool(pool);
        // commit object
        group1 = group1.commit();

        // create Group
        Group group2 = new Group();
        group2.setDistinguishedName("group_distinguishedName2");
        group2.setDescription("description");
        // assign pool
        group2.assignPool(pool);
        // commit object
        group2 = group2.commit();

        // create Group
        Group group3 = new Group();
        // This group is committed without a pool, so it must not be counted among the assigned
        // groups; the expected count is two.
        group3.setDistinguishedName("group_distinguishedName3");
        group3.setDescription("description");
        // commit object
        group3 = group3.commit();

        // assert number of assigned Groups is 2
        Assert.assertEquals(Group.getAllGroupsAssignedToPool().size(), 2l);
        
    } // getAllGroupsAssignedToPool
    
} // GroupTestImpl
