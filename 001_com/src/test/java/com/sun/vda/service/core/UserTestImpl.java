/*
 * Integration tests for User against a real persistence store, which is prepared once for the
 * whole class and then shared by every test. Each test builds its data through the persistence
 * layer: storage, pools with a "temporary" or "permanent" assignment type, desktops with a state
 * and an external id, and users. It then assigns pools to users and checks pool listings, desktop
 * acquisition and assigned-desktop counts. Most objects must be committed before they are linked,
 * and refreshed with update() after another object changes shared state, such as a pool lockdown
 * or an assignment. Nothing is cleared between tests, so every test relies on its own names and
 * ids.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVM;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserTestImpl {

    // -----------------------------------------------------------
    //                      Constants
    // -----------------------------------------------------------
    private static final String USER_DN_1 = "cn=james,sn=bond,o=mi6";
    /**
     * Each DN constant belongs to a single test because rows persist for the whole class run. For
     * example, USER_DN_8, USER_DN_9 and USER_DN_10 are the three users of
     * test_User_acquireDesktop. Reusing one would give a later test a user that already has pools,
     * and its assertEquals(0, getPools().size()) checks would fail.
     */
    private static final String USER_DN_2 = "cn=q,sn=unknown,o=mi6";
    private static final String USER_DN_3 = "cn=m,sn=unknown,o=mi6";
    private static final String USER_DN_4 = "cn=dr,sn=no,o=evilorg";
    private static final String USER_DN_5 = "cn=martin,sn=riggs,o=badcop";
    private static final String USER_DN_6 = "cn=roger,sn=murtaugh,o=goodcop";
    private static final String USER_DN_7 = "cn=bertil,sn=fox,o=battleofthebulk";
    private static final String USER_DN_8 = "cn=lee,sn=haney,o=battleofthebulk";
    private static final String USER_DN_9 = "cn=dorian,sn=yates,o=battleofthebulk";
    private static final String USER_DN_10 = "cn=Shawn,sn=ray,o=battleofthebulk";
    private static final String USER_DN_11 = "cn=ralf,sn=moeller,o=battleofthebulk";
    private static final String USER_DN_12 = "cn=lou,sn=ferringo,o=battleofthebulk";
    /**
     * Pool names follow the same one-test-only rule as the user DNs. POOL_9 and POOL_10 belong to
     * test_User_acquireDesktop and POOL_13 to the available-state test. A new test should take a
     * name no other test uses.
     */
    private static final String POOL_1 = "Pool1";
    private static final String POOL_2 = "Pool2";
    private static final String POOL_3 = "Pool3";
    private static final String POOL_4 = "Pool4";
    private static final String POOL_5 = "Pool5";
    private static final String POOL_6 = "Pool6";
    private static final String POOL_7 = "Pool7";
    private static final String POOL_8 = "Pool8";
    private static final String POOL_9 = "Pool9";
    private static final String POOL_10 = "Pool10";
    private static final String POOL_11 = "Pool11";
    private static final String POOL_12 = "Pool12";
    private static final String POOL_13 = "Pool13";
    private static final String POOL_14 = "Pool14";
    private static final String CLUSTER_DP_IP = "10.16.24.187";
    private static final String POOL_DESCRIPTION = "Description";
    private static final String USER_DESCRIPTION = "Test user";
    /**
     * Desktop names are shared freely: up to five desktops in one pool carry TEMPORARY_DESKTOP.
     * The UUID constants are what tell the desktops apart.
     */
    private static final String TEMPORARY_DESKTOP = "TempDesk";
    private static final String PERMANENT_DESKTOP = "PermDesk";
    /**
     * External desktop ids, each given to exactly one desktop across all tests. For example,
     * UUID_9 through UUID_13 are the five non-available desktops of the available-state test. New
     * desktops need fresh values.
     */
    private static final String UUID_1 = "67427846";
    private static final String UUID_2 = "41280546";
    private static final String UUID_3 = "674352367";
    private static final String UUID_4 = "41290475746";
    private static final String UUID_5 = "97663532332";
    private static final String UUID_6 = "11111111111";
    private static final String UUID_7 = "22222222222";
    private static final String UUID_8 = "33333333333";
    private static final String UUID_9 = "44444444444";
    private static final String UUID_10 = "55555555555";
    private static final String UUID_11 = "66666666666";
    private static final String UUID_12 = "77777777777";
    private static final String UUID_13 = "88888888888";

    // -----------------------------------------------------------
    //                      Test Cases
    // -----------------------------------------------------------

    // ------------------------------------
    //                     CRUDL
    // ------------------------------------
    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs once before any test. The database is prepared first and the persistence layer is
        // initialized on top of it, so every test works against one shared, already-initialized
        // store.
        PersistenceTestPreparation readyForPersistence =
                                   new PersistenceTestPreparation();
        readyForPersistence.prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Pairs with the initialize call above and runs once after the last test.
        PersistenceManager.uninitialize();
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test_User_Create()
            throws ServiceException, PersistenceOLException {
        // A User built with the no-argument constructor has no id until commit. The assertion
        // after commit checks that persisting assigned one.
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_1);
        testMe.setDescription(USER_DESCRIPTION);
        // commit() writes the DN and description, so the getId() check and the reload by id below
        // both see the stored row.
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());
        
        // retrieve user from persistence
        User testMeAgain = new User(testMe.getId());
        // The instance is reloaded through the id constructor, so matching DN and description show
        // that both fields survived the round trip through the store, not just the in-memory
        // object.
        Assert.assertEquals(testMe.getDistinguishedName(),
                            testMeAgain.getDistinguishedName());
        Assert.assertEquals(testMe.getDescription(), testMeAgain.getDescription());
    }
    @Test
    public void test_User_CreateWithDN()
            throws ServiceException, PersistenceOLException {
        // Only the DN is supplied, with no prior commit. The assertion checks that the
        // two-argument constructor still produces a backing persistent object.
        User testMe =  new User(USER_DN_2, null);
        Assert.assertNotNull(testMe.getPersistentObject());
    }
    @Test(expected = IllegalArgumentException.class)
    public void test_User_Destroy() throws PersistenceOLException,
                                                ServiceException  {
        // The DN here is used by no other test, so the user created, destroyed and then looked up
        // is this test's own row.
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_3);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        String id = testMe.getId();
        // The id is kept in a local because the lookup after destroy() needs the value of the row
        // that is about to be removed.
        Assert.assertNotNull(id);
        // A constructor expression never evaluates to null, so the assertNull below can only end
        // this test by throwing. With expected = IllegalArgumentException, the test passes when
        // some call throws that exception, for example the lookup of the deleted id; any other
        // outcome fails it.
        testMe.destroy();
        // user must be deleted now
        Assert.assertNull(new User(id));
    }

    @Test
    public void test_User_getAllApplicableDesktops()
            throws ServiceException, PersistenceOLException {
    }

    @Test
    public void test_User_acquireDesktop()
            throws ServiceException, PersistenceOLException {
        // preparation
        // Storage
        PersistentStorage ps = new PersistentStorage();
        // Desktops in this test get a storage volume, and a volume must be registered with
        // committed storage. So storage is created and committed before any pool or desktop.
        ps.setIpOrDnsName("storage1");
        ps.setType("ZFS");
        // The object returned by commit() replaces the local reference. The later registerStorage
        // calls then work with the committed instance.
        ps = (PersistentStorage) ps.commit();
        // Pool 1
        Pool poolOne = new Pool(POOL_9, POOL_DESCRIPTION);
        // The assignment type is set before the first commit, so the pool is stored as temporary
        // from the start. The later getPoolsWithTemporaryAssignment and
        // getPoolsWithPermanentAssignment counts depend on this string.
        poolOne.setAssignmentType("temporary");
        poolOne.commit();
        Assert.assertNotNull(poolOne.getId());
        // Each pool gets exactly one desktop in state available, linked to the committed pool's
        // persistent object. This single available desktop per pool is what the pool-difference
        // assertion at the end relies on.
        PersistentVBDesktop pvdOne = new PersistentVBDesktop();
        pvdOne.setName(TEMPORARY_DESKTOP);
        pvdOne.setExternalId(UUID_5);
        pvdOne.setState(PersistentVM.State.available);
        pvdOne.setPool(poolOne.getPersistentPool());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        PersistentStorageVolume volume1 = new PersistentStorageVolume();
        volume1.setName("volume1");
        volume1.registerStorage(ps);
        // The volume is committed before it is attached, and the desktop is committed again on the
        // next line so that the link to the volume is stored as well.
        pvdOne.addPersistentStorageVolume((PersistentStorageVolume) volume1.commit());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        // Pool 2
        Pool poolTwo = new Pool(POOL_10, POOL_DESCRIPTION);
        poolTwo.setAssignmentType("permanent");
        poolTwo.commit();
        Assert.assertNotNull(poolTwo.getId());
        PersistentVBDesktop pvdTwo = new PersistentVBDesktop();
        pvdTwo.setName(PERMANENT_DESKTOP);
        pvdTwo.setExternalId(UUID_6);
        pvdTwo.setState(PersistentVM.State.available);
        pvdTwo.setPool(poolTwo.getPersistentPool());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        PersistentStorageVolume volume2 = new PersistentStorageVolume();
        volume2.setName("volume2");
        volume2.registerStorage(ps);
        pvdTwo.addPersistentStorageVolume((PersistentStorageVolume) volume2.commit());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();

        // assignments
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_8);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());

        // The new user must start with no pools. A leftover assignment under this DN would skew
        // every count that follows.
        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(poolOne);
        testMe.assignPool(poolTwo);
        // One commit stores both pool assignments. Before it, acquireDesktop would find no pools
        // for this user.
        testMe.commit();

        User testMeToo = new User();
        testMeToo.setDistinguishedName(USER_DN_9);
        testMeToo.setDescription(USER_DESCRIPTION);
        testMeToo.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMeToo.getId());

        Assert.assertEquals(0, testMeToo.getPools().size());
        testMeToo.assignPool(poolOne);
        testMeToo.assignPool(poolTwo);
        testMeToo.commit();

        User testMeThree = new User();
        testMeThree.setDistinguishedName(USER_DN_10);
        testMeThree.setDescription(USER_DESCRIPTION);
        testMeThree.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMeThree.getId());
        // testMeThree is committed but never assigned a pool. It is the negative case for the
        // final acquireDesktop call.
        Assert.assertEquals(0, testMeThree.getPools().size());

        // The pool objects were created before the users were assigned to them, so both are
        // refreshed from the store here. Otherwise the pools' view of their users would predate
        // the assignments made above.
        poolTwo.update();
        poolOne.update();
       
        // reservations
        RdpConnectable descr =  testMe.acquireDesktop();
        Assert.assertNotNull(descr);
        RdpConnectable descrToo =  testMeToo.acquireDesktop();
        Assert.assertNotNull(descrToo);
        // Worked case: two pools, each with one available desktop. Whichever pool serves testMe,
        // its only desktop is taken, so testMeToo can only be served from the other pool and the
        // two pool ids must differ.
        Assert.assertFalse(descr.getPool().getId().equals(descrToo.getPool().getId()));
        // With zero assigned pools there is nothing to acquire from, so acquireDesktop returns
        // null rather than throwing.
        Assert.assertNull(testMeThree.acquireDesktop());
    }

    @Test
    public void test_User_acquireDesktopIgnoresAllButAvailableDesktops()
            throws ServiceException, PersistenceOLException {
        // preparation
       // Pool
        Pool poolFive = new Pool(POOL_13, POOL_DESCRIPTION);
        poolFive.setAssignmentType("temporary");
        poolFive.commit();
        Assert.assertNotNull(poolFive.getId());
        // Five desktops are created, one for each non-available state: assigned_idle,
        // assigned_preparation, assigned_used, defective and system_use. Together they cover every
        // state the test expects acquisition to skip.
        PersistentVBDesktop pvdOne = new PersistentVBDesktop();
        pvdOne.setName(TEMPORARY_DESKTOP);
        pvdOne.setExternalId(UUID_9);
        pvdOne.setState(PersistentVM.State.assigned_idle);
        // Each desktop is committed once without a pool and linked to the pool in the second block
        // below. No storage volume is attached here, unlike the other acquisition tests.
        pvdOne.commit();
        PersistentVBDesktop pvdTwo = new PersistentVBDesktop();
        pvdTwo.setName(TEMPORARY_DESKTOP);
        pvdTwo.setExternalId(UUID_10);
        pvdTwo.setState(PersistentVM.State.assigned_preparation);
        pvdTwo.commit();
        PersistentVBDesktop pvdThree = new PersistentVBDesktop();
        pvdThree.setName(TEMPORARY_DESKTOP);
        pvdThree.setExternalId(UUID_11);
        pvdThree.setState(PersistentVM.State.assigned_used);
        pvdThree.commit();
        PersistentVBDesktop pvdFour = new PersistentVBDesktop();
        pvdFour.setName(TEMPORARY_DESKTOP);
        pvdFour.setExternalId(UUID_12);
        pvdFour.setState(PersistentVM.State.defective);
        pvdFour.commit();
        PersistentVBDesktop pvdFive = new PersistentVBDesktop();
        pvdFive.setName(TEMPORARY_DESKTOP);
        pvdFive.setExternalId(UUID_13);
        pvdFive.setState(PersistentVM.State.system_use);
        pvdFive.commit();
        // The pool is linked only now, after all five desktops exist. Each commit's return value
        // replaces the local reference.
        pvdOne.setPool(poolFive.getPersistentPool());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        pvdTwo.setPool(poolFive.getPersistentPool());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        pvdThree.setPool(poolFive.getPersistentPool());
        pvdThree = (PersistentVBDesktop) pvdThree.commit();
        pvdFour.setPool(poolFive.getPersistentPool());
        pvdFour = (PersistentVBDesktop) pvdFour.commit();
        pvdFive.setPool(poolFive.getPersistentPool());
        pvdFive = (PersistentVBDesktop) pvdFive.commit();

        // assignments
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_12);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());

        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(poolFive);
        // After this commit the user's only pool holds five desktops, none of them available.
        testMe.commit();
        
        // reservations
        RdpConnectable descr =  testMe.acquireDesktop();
        // A null result shows that acquisition found no eligible desktop: the pool is assigned and
        // non-empty, but no desktop is in state available.
        Assert.assertNull(descr);
    }

    @Test
    public void test_User_acquireDesktopOmitLockedPools()
            throws ServiceException, PersistenceOLException {
        // preparation
        // Storage
        PersistentStorage ps = new PersistentStorage();
        ps.setIpOrDnsName("storage1");
        ps.setType("ZFS");
        ps = (PersistentStorage) ps.commit();
        // Pool 1
        Pool poolOne = new Pool(POOL_11, POOL_DESCRIPTION);
        poolOne.setAssignmentType("temporary");
        poolOne.commit();
        // The setup matches test_User_acquireDesktop: one temporary and one permanent pool, each
        // with exactly one available desktop and a storage volume. Only the lockdown step below
        // differs.
        Assert.assertNotNull(poolOne.getId());
        PersistentVBDesktop pvdOne = new PersistentVBDesktop();
        pvdOne.setName(TEMPORARY_DESKTOP);
        pvdOne.setExternalId(UUID_7);
        pvdOne.setState(PersistentVM.State.available);
        pvdOne.setPool(poolOne.getPersistentPool());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        PersistentStorageVolume volume1 = new PersistentStorageVolume();
        volume1.setName("volume1");
        volume1.registerStorage(ps);
        pvdOne.addPersistentStorageVolume((PersistentStorageVolume) volume1.commit());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        // Pool 2
        Pool poolTwo = new Pool(POOL_12, POOL_DESCRIPTION);
        poolTwo.setAssignmentType("permanent");
        poolTwo.commit();
        Assert.assertNotNull(poolTwo.getId());
        PersistentVBDesktop pvdTwo = new PersistentVBDesktop();
        pvdTwo.setName(PERMANENT_DESKTOP);
        pvdTwo.setExternalId(UUID_8);
        pvdTwo.setState(PersistentVM.State.available);
        pvdTwo.setPool(poolTwo.getPersistentPool());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        PersistentStorageVolume volume2 = new PersistentStorageVolume();
        volume2.setName("volume2");
        volume2.registerStorage(ps);
        pvdTwo.addPersistentStorageVolume((PersistentStorageVolume) volume2.commit());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();

        // assignments
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_11);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());

        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(poolOne);
        testMe.assignPool(poolTwo);
        testMe.commit();

        // The lock comes after the user's assignments are committed, so the user is still assigned
        // to poolOne when acquisition runs.
        poolOne.lockDownPool();
        RdpConnectable descr =  testMe.acquireDesktop();
        // Worked case: poolOne is locked and poolTwo is open, each with one available desktop. A
        // non-null result must therefore come from poolTwo, and the assertion checks that pool id.
        Assert.assertTrue(null != descr && descr.getPool().getId().equals(poolTwo.getId()));
        // Even when asked for the locked pool by name, acquisition returns null, although
        // poolOne's single desktop is still available. It was never taken, because the call above
        // was served by poolTwo.
        Assert.assertNull(testMe.acquireDesktop(poolOne));
    }

    @Test
    public void test_PoolClient_getPools()
            throws PersistenceOLException, ServiceException {
        // No desktops or storage are created, because these checks count pools only.
        Pool tmpPool = new Pool(POOL_1, POOL_DESCRIPTION);
        tmpPool.setAssignmentType("temporary");
        tmpPool.commit();
        Assert.assertNotNull(tmpPool.getId());
        Pool permPool = new Pool(POOL_2, POOL_DESCRIPTION);
        permPool.setAssignmentType("permanent");
        permPool.commit();
        Assert.assertNotNull(permPool.getId());
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_4);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());
        
        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(tmpPool);
        testMe.assignPool(permPool);
        // Before this commit the user has zero pools, as asserted above. After it the counts below
        // are 2 in total, split 1 temporary and 1 permanent by the assignment-type strings.
        testMe.commit();

        // # pools
        Assert.assertEquals(2, testMe.getPools().size());
        // temporary pools
        Assert.assertEquals(1, testMe.getPoolsWithTemporaryAssignment().size());
        // permanent pools
        Assert.assertEquals(1, testMe.getPoolsWithPermanentAssignment().size());
    }
    @Test
    public void test_PoolClient_getPoolsOmitLockedDownPools()
            throws PersistenceOLException, ServiceException {
        // Pool 1
        Pool tmpPool = new Pool(POOL_3, POOL_DESCRIPTION);
        tmpPool.setAssignmentType("temporary");
        tmpPool.commit();
        Assert.assertNotNull(tmpPool.getId());
        // Pool 2
        Pool permPool = new Pool(POOL_4, POOL_DESCRIPTION);
        permPool.setAssignmentType("permanent");
        permPool.commit();
        Assert.assertNotNull(permPool.getId());
        // assignments
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_5);
        testMe.setDescription(USER_DESCRIPTION);
        testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());
        
        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(tmpPool);
        testMe.assignPool(permPool);
        testMe.commit();
        // # pools
        Assert.assertEquals(2, testMe.getPools().size());
        // lock down temporary pool
        tmpPool.lockDownPool();
        // After the reload, the locked temporary pool drops out of every listing. The total goes
        // from 2 to 1 and the temporary count from 1 to 0, while the permanent pool is unaffected.
        testMe.update();
        
        // # pools
        Assert.assertEquals(1, testMe.getPools().size());
        // temporary pools
        Assert.assertEquals(0, testMe.getPoolsWithTemporaryAssignment().size());
        // permanent pools
        Assert.assertEquals(1, testMe.getPoolsWithPermanentAssignment().size());
    }
    @Test
    public void test_DesktopClient_getAssignedDesktops()
            throws PersistenceOLException, ServiceException {
        // preparation
        // Storage
        PersistentStorage ps = new PersistentStorage();
        ps.setIpOrDnsName("storage1");
        ps.setType("ZFS");
        ps = (PersistentStorage) ps.commit();
        // Pool 1
        Pool tmpPool = new Pool(POOL_5, POOL_DESCRIPTION);
        tmpPool.setAssignmentType("temporary");
        // Here the result of commit() is cast back to Pool and kept. assignDesktop is later called
        // on these committed instances.
        tmpPool = (Pool) tmpPool.commit();
        Assert.assertNotNull(tmpPool.getId());
        PersistentVBDesktop pvdOne = new PersistentVBDesktop();
        pvdOne.setName(TEMPORARY_DESKTOP);
        pvdOne.setExternalId(UUID_1);
        pvdOne.setState(PersistentVM.State.available);
        // Each pool gets one available desktop, so each assignDesktop call below has exactly one
        // candidate.
        pvdOne.setPool(tmpPool.getPersistentPool());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        PersistentStorageVolume volume1 = new PersistentStorageVolume();
        volume1.setName("volume1");
        volume1.registerStorage(ps);
        pvdOne.addPersistentStorageVolume((PersistentStorageVolume) volume1.commit());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        // Pool 2
        Pool permPool = new Pool(POOL_6, POOL_DESCRIPTION);
        permPool.setAssignmentType("permanent");
        permPool = (Pool) permPool.commit();
        Assert.assertNotNull(permPool.getId());
        PersistentVBDesktop pvdTwo = new PersistentVBDesktop();
        pvdTwo.setName(PERMANENT_DESKTOP);
        pvdTwo.setExternalId(UUID_2);
        pvdTwo.setState(PersistentVM.State.available);
        pvdTwo.setPool(permPool.getPersistentPool());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        PersistentStorageVolume volume2 = new PersistentStorageVolume();
        volume2.setName("volume2");
        volume2.registerStorage(ps);
        pvdTwo.addPersistentStorageVolume((PersistentStorageVolume) volume2.commit());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        // person
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_6);
        testMe.setDescription(USER_DESCRIPTION);
        // The committed copy replaces the local user before any pool is assigned.
        testMe = (User) testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());

        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(tmpPool);
        testMe.assignPool(permPool);
        // problems arise retrieving assigned Desktops with
        // obsolete User object --> thus commit returns
        // the new copy of User
        testMe = (User) testMe.commit();
        // # pools
        Assert.assertEquals(2, testMe.getPools().size());
        // desktops
        Assert.assertEquals(0, testMe.getAssignedDesktops().size());

        // -------------------
        // reserve desktops
        // -------------------
        // NOTE: yes it works but we have to use Pool_DC and not User_DC
        //          we cannot use User_DC because it uses a version of the
        //          associated Pool_DC, that was created 'earlier' so when
        //          accessed is not consistent with the current local snapshot
        //          --> thus the reservation will not take place
        // permanent pool
        User localUser = new User(USER_DN_6, null);
        // The user passed in is loaded fresh by DN, after all of the user's pool assignments were
        // committed, so the pool sees the current assignments. A non-null result means the
        // permanent pool's only desktop was assigned.
        Assert.assertNotNull(permPool.assignDesktop(localUser));
        // The user is refreshed between the two assignments, so the temporary pool gets a user
        // that already reflects the permanent assignment.
        localUser = (User) localUser.update();
        // temporary pool
        Assert.assertNotNull(tmpPool.assignDesktop(localUser));
        // -------------------
        // END NOTE
        // -------------------

        // -------------------
        // New Approach -- Desktops
        Assert.assertEquals(2, localUser.getAssignedDesktops().size());
        // One desktop came from each pool, so the split by assignment type is 1 temporary and 1
        // permanent, 2 in total.
        Assert.assertEquals(1, localUser.getTemporaryAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getPermanentAssignedDesktops().size());
        // -------------------
        // OR
        // (should work cause we test updates now)
        // -------------------
        localUser = new User(USER_DN_6, null);
        // A second user object, loaded by DN with no local history, gives the same 2/1/1 counts.
        // This shows that the assignments are stored, not just cached on the earlier instance.
        Assert.assertEquals(2, localUser.getAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getTemporaryAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getPermanentAssignedDesktops().size());
    }
    
    @Test
    public void test_DesktopClient_getAssignedDesktopsOmitDesktopsFromLockedPools()
            throws PersistenceOLException, ServiceException {
        // preparation
        // Storage
        PersistentStorage ps = new PersistentStorage();
        ps.setIpOrDnsName("storage1");
        ps.setType("ZFS");
        ps = (PersistentStorage) ps.commit();
        // Pool 1
        Pool tmpPool = new Pool(POOL_7, POOL_DESCRIPTION);
        // The setup repeats test_DesktopClient_getAssignedDesktops with its own pool names, user
        // DN and desktop ids. It then adds a lockdown of the temporary pool after both desktops
        // are assigned.
        tmpPool.setAssignmentType("temporary");
        tmpPool = (Pool) tmpPool.commit();
        Assert.assertNotNull(tmpPool.getId());
        PersistentVBDesktop pvdOne = new PersistentVBDesktop();
        pvdOne.setName(TEMPORARY_DESKTOP);
        pvdOne.setExternalId(UUID_3);
        pvdOne.setState(PersistentVM.State.available);
        pvdOne.setPool(tmpPool.getPersistentPool());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        PersistentStorageVolume volume1 = new PersistentStorageVolume();
        volume1.setName("volume1");
        volume1.registerStorage(ps);
        pvdOne.addPersistentStorageVolume((PersistentStorageVolume) volume1.commit());
        pvdOne = (PersistentVBDesktop) pvdOne.commit();
        // Pool 2
        Pool permPool = new Pool(POOL_8, POOL_DESCRIPTION);
        permPool.setAssignmentType("permanent");
        permPool = (Pool) permPool.commit();
        Assert.assertNotNull(permPool.getId());
        PersistentVBDesktop pvdTwo = new PersistentVBDesktop();
        pvdTwo.setName(PERMANENT_DESKTOP);
        pvdTwo.setExternalId(UUID_4);
        pvdTwo.setState(PersistentVM.State.available);
        pvdTwo.setPool(permPool.getPersistentPool());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        PersistentStorageVolume volume2 = new PersistentStorageVolume();
        volume2.setName("volume2");
        volume2.registerStorage(ps);
        pvdTwo.addPersistentStorageVolume((PersistentStorageVolume) volume2.commit());
        pvdTwo = (PersistentVBDesktop) pvdTwo.commit();
        // person
        User testMe = new User();
        testMe.setDistinguishedName(USER_DN_7);
        testMe.setDescription(USER_DESCRIPTION);
        testMe = (User) testMe.commit();
        // test, that user was persisted
        Assert.assertNotNull(testMe.getId());
        Assert.assertEquals(0, testMe.getPools().size());
        testMe.assignPool(tmpPool);
        testMe.assignPool(permPool);
        // problems arise retrieving assigned Desktops with
        // obsolete User object --> thus commit returns
        // the new copy of User
        testMe = (User) testMe.commit();

        // -------------------
        // reserve desktops
        // -------------------
        // NOTE: yes it works but we have to use Pool_DC and not User_DC
        //          we cannot use User_DC because it uses a version of the
        //          associated Pool_DC, that was created 'earlier' so when
        //          accessed is not consistent with the current local snapshot
        //          --> thus the reservation will not take place
        // permanent pool
        User localUser = new User(USER_DN_7, null);
        // As in the previous test, a fresh user loaded by DN is handed to the pool. The permanent
        // assignment comes first and the user is refreshed before the temporary one.
        Assert.assertNotNull(permPool.assignDesktop(localUser));
        
        // temporary pool
        localUser = (User) localUser.update();
        Assert.assertNotNull(tmpPool.assignDesktop(localUser));
        // -------------------
        // END NOTE
        // -------------------

        // -------------------
        // New Approach -- Desktops
        Assert.assertEquals(2, localUser.getAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getTemporaryAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getPermanentAssignedDesktops().size());
        // Locking happens after the temporary desktop is assigned, so the desktop stays assigned,
        // but the user's listings are expected to hide it.
        tmpPool.lockDownPool();
        // update() returns the refreshed user, which must replace the local reference. The stale
        // instance would still report 2 desktops.
        localUser = (User) localUser.update();
        // Worked case: before the lock the counts are 2 total, 1 temporary, 1 permanent. With the
        // temporary pool locked, only the permanent desktop remains visible, giving 1, 0, 1.
        Assert.assertEquals(1, localUser.getAssignedDesktops().size());
        Assert.assertEquals(0, localUser.getTemporaryAssignedDesktops().size());
        Assert.assertEquals(1, localUser.getPermanentAssignedDesktops().size());
       }
}
