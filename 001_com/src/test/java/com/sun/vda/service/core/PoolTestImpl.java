/*
 * Exercises Pool against one database that setUpClass prepares once per class, after which it
 * commits one VB and one VC desktop provider record that every test reuses through the static
 * fields. Most tests call createPoolWithDesktopProvider to get a committed pool bound to one of
 * those providers. They then commit templates, desktops or users that point at the pool's
 * PersistentPool and check what Pool derives from them: isInUse, lockDownPool, clone-template
 * lookups and desktop counts. Each test sets its own prefix on the name factory, so names
 * generated in different tests differ even though all rows go to the same store.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCDesktop;
import com.sun.vda.service.persistence.PersistentVCDesktopProvider;
import com.sun.vda.service.persistence.PersistentVCHost;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.vbox.VBDesktopProvider;
import com.sun.vda.service.vmware.VCDesktopProvider;

import etc.UniqueNameFactory;

import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PoolTestImpl {

    /**
     * The two descriptions must differ, because test_Pool_Update checks that changing one pool's
     * description to the second value leaves the first instance unequal.
     */
    public final static String POOL_DESCRIPTION = "A test pool";
    public final static String POOL_DESCRIPTION_2 = "Another pool description";

    /**
     * Distinguished name of the only user, committed in test_Pool_getNumberOfAssignedDesktops.
     */
    private final static String USER_DN_1 = "cn=james,sn=bond,o=mi6";

    /**
     * Names given to the two provider records committed in setUpClass.
     */
    private final static String VB_DESKTOP_PROVIDER = "VBDesktopProvider";
    private final static String VC_DESKTOP_PROVIDER = "VCDesktopProvider";
    /**
     * Null until setUpClass assigns the committed instance; createPoolWithDesktopProvider reads
     * its id, so no test may run before setUpClass.
     */
    private static PersistentVBDesktopProvider sPersistentVBDesktopProvider = null;
    private static PersistentVCDesktopProvider sPersistentVCDesktopProvider = null;
    /**
     * Connection settings stored on the single PersistentVCHost that the VC provider references.
     */
    private final static String IP_VC_HOST = "10.16.46.0";
    private final static int VC_PORT = 443;
    private final static String USER = "admin";
    private final static String PWD = "pwd";

    /**
     * JUnit 4 creates a new instance of the class for each test method, so each test starts with a
     * fresh factory and only the prefix set in setUp or in the test applies.
     */
    private UniqueNameFactory mNameFactory = new UniqueNameFactory();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The database is prepared before PersistenceManager.initialize, and both happen before
        // any commit, since every later commit goes through that store.
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();

        sPersistentVBDesktopProvider = new PersistentVBDesktopProvider();
        sPersistentVBDesktopProvider.setName(VB_DESKTOP_PROVIDER);
        // commit returns the stored instance; the field is reassigned so later getId calls read
        // the id the store gave the provider.
        sPersistentVBDesktopProvider = (PersistentVBDesktopProvider)
                sPersistentVBDesktopProvider.commit();

        PersistentVCHost pvcHost = new PersistentVCHost();
        pvcHost.setIpOrDnsName(IP_VC_HOST);
        pvcHost.setPort(VC_PORT);
        pvcHost.setUserName(USER);
        pvcHost.setPassword(PWD);

        // The host is committed and reassigned before addHost, so the VC provider is committed
        // with a reference to the stored host record.
        pvcHost = (PersistentVCHost) pvcHost.commit();

        sPersistentVCDesktopProvider = new PersistentVCDesktopProvider();
        sPersistentVCDesktopProvider.setName(VC_DESKTOP_PROVIDER);
        sPersistentVCDesktopProvider.addHost(pvcHost);
        sPersistentVCDesktopProvider = (PersistentVCDesktopProvider)
                sPersistentVCDesktopProvider.commit();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Runs once after all tests; the class deletes nothing it committed, apart from the
        // destroy calls inside individual tests.
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception
    {
        // Resets the prefix before each test; a test that never sets its own prefix, such as
        // test_Pool_getPoolsWithCloneTemplate, generates names with this empty prefix.
        mNameFactory.setPrefix("");
    }

    /**
     * Returns a pool committed twice: first with only name, description and the "temporary"
     * assignment type, and then again with a desktop provider built from the id of one of the two
     * shared provider records. vb=true selects the VB record and false the VC record.
     */
    private Pool createPoolWithDesktopProvider(boolean vb, String poolName)
            throws Exception {

        Pool poolforVBox = new Pool(poolName,
                POOL_DESCRIPTION);
        poolforVBox.setAssignmentType("temporary");

        // The first commit must yield an id, which is asserted before the provider is attached.
        poolforVBox = (Pool) poolforVBox.commit();
        assertNotNull(poolforVBox.getId());

        // The provider objects are built from the stored provider ids rather than from the
        // persistent records themselves.
        poolforVBox.setDesktopProvider(
                    vb ? new VBDesktopProvider(sPersistentVBDesktopProvider.getId()) :
                         new VCDesktopProvider(sPersistentVCDesktopProvider.getId()));

        // Callers often commit the returned pool again before using it, so a second commit with no
        // changes has to be accepted.
        return  (Pool) poolforVBox.commit();
    }

    @Test
    public void test_Pool_Create() throws ServiceException, PersistenceOLException {
        mNameFactory.setPrefix("test_Create");
        // Checks that a pool built from an id loads the name and description that were committed.
        Pool expResult = new Pool(mNameFactory.newPoolName(),
                    POOL_DESCRIPTION);

        // commit the new pool
        expResult.commit();
        // The return value of commit is ignored here, so this assertion requires commit to fill
        // the id on the same object.
        assertNotNull(expResult.getId());

        // retrieve the pool by its id
        Pool result = new Pool(expResult.getId());
        // The Pool(id) constructor reads the stored pool, so equal fields show that the committed
        // values came back from the store.
        assertEquals(expResult.getName(), result.getName());
        assertEquals(expResult.getDescription(), result.getDescription());
    }

    /**
     * Commits a pool, destroys it through the same instance that holds the id, then builds a Pool
     * from that id; nothing is asserted afterwards.
     */
    public void test_Pool_Destroy() throws PersistenceOLException, ServiceException {
        mNameFactory.setPrefix("test_Destroy");
        Pool expResult = new Pool(mNameFactory.newPoolName(),
                    POOL_DESCRIPTION);

        expResult.commit();
        assertNotNull(expResult.getId());

        expResult.destroy();

        Pool result = new Pool(expResult.getId());
    }

    @Test
    public void test_Pool_Update() throws ServiceException, PersistenceOLException {
        mNameFactory.setPrefix("test_Update");
        // Shows that a pool loaded by id is a separate object from the one that was committed.
        Pool expResult = new Pool(mNameFactory.newPoolName(),
                POOL_DESCRIPTION);

        // commit the new pool
        expResult.commit();
        assertNotNull(expResult.getId());

        // retrieve the pool by its id
        Pool result = new Pool(expResult.getId());

        // modify the description field of the pool
        result.setDescription(POOL_DESCRIPTION_2);
        // Only result was changed, so expResult still holds POOL_DESCRIPTION and the two
        // descriptions differ.
        assertFalse(expResult.getDescription().equals(result.getDescription()));

        // commit the change
        result.commit();
        // the original pool keeps its description after the commit
        assertFalse(expResult.getDescription().equals(result.getDescription()));
    }

    @Test
    public void test_Pool_isInUse() throws Exception {
        mNameFactory.setPrefix("test_isInUse");
        // Traces isInUse through five states: a new pool (false), a template owned by the pool
        // (false), that template set as the pool's own template (false), the template also set as
        // vpool2's template (true), that link removed (false), and a desktop in vpool2 cloned from
        // the template (true).
        Pool vpool = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool.commit();
        assertNotNull(vpool.getId());

        // A pool with no templates or desktops is not in use.
        assertFalse(vpool.isInUse());
        //  check if the template is in use, when the template is not used
        PersistentTemplate ptemp = new PersistentTemplate();
        // The template belongs to vpool through setPool; ownership alone does not make the pool in
        // use.
        ptemp.setDesktopProvider(vpool.getDesktopProvider().
                getPersistentDesktopProvider());
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool.getPersistentPool());

        ptemp = (PersistentTemplate) ptemp.commit();
        assertFalse(vpool.isInUse());

        // check if the template is in use, where the template is the
        // pool template but not assigned to any desktops.
        PersistentTemplate poolTemplate = PersistentTemplate.getFromDB(ptemp.getId());
        // The template is reloaded by id before it is linked as vpool's template; a template
        // referenced only by its own pool still leaves isInUse false.
        vpool.getPersistentPool().setTemplate(poolTemplate);
        vpool.commit();
        assertFalse(vpool.isInUse());

        // check if the template is in use, where the template is also
        // the pool template of another pool.
        poolTemplate = PersistentTemplate.getFromDB(ptemp.getId());
        // A second VB pool that will reference the template owned by vpool.
        Pool vpool2 = createPoolWithDesktopProvider(true,
                mNameFactory.newPoolName());
        vpool2.commit();
        assertNotNull(vpool2.getId());
        vpool2.getPersistentPool().setTemplate(poolTemplate);
        vpool2.commit();
        // isInUse is asked of vpool, not vpool2: a template of vpool that another pool names as
        // its template puts vpool in use.
        assertTrue(vpool.isInUse());

        // Removing and committing the link from vpool2 returns vpool to not in use, so the result
        // is computed from current references rather than kept as a flag.
        vpool2.getPersistentPool().removeTemplate();
        vpool2.commit();
        assertFalse(vpool.isInUse());

        // check if the template is in use, where the template is
        // assigned to a desktop in another pool.
        PersistentVBDesktop pvmdesk = new PersistentVBDesktop();
        // This desktop links to the template only through setTemplate and sits in vpool2, while
        // vpool2 has no pool template; that reference alone makes vpool in use again.
        pvmdesk.setName(mNameFactory.newDesktopName());
        pvmdesk.setExternalId(mNameFactory.newUUID());
        pvmdesk.setTemplate(ptemp);
        pvmdesk.setPool(vpool2.getPersistentPool());
        pvmdesk = (PersistentVBDesktop) pvmdesk.commit();
        assertTrue(vpool.isInUse());
    }

    @Test
    public void test_Pool_lockEmptyVBPool() throws Exception {
        mNameFactory.setPrefix("test_lockEmptyVBPool");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());
        // lock down an empty pool
        vpool1.lockDownPool();
        // A successful lockDownPool sets all three observed flags: locked down, assignments
        // disabled and automatic cloning off.
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
    }

    /**
     * JUnit accepts a ServiceException thrown by any call in the body; the sequence locks the pool
     * once, checks the three flags, and then locks the same pool again.
     */
    @Test(expected=ServiceException.class)
    public void test_Pool_lockVBPoolThatIsLockedAlready() throws Exception {
        mNameFactory.setPrefix("test_lockVBPoolThatIsLockedAlready");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());
        // lock down an empty pool
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
        vpool1.lockDownPool();
    }

    /**
     * The template is owned by vpool1 and set as vpool2's template. Locking vpool2, which only
     * references the template, succeeds; locking vpool1, which owns a template another pool uses,
     * is the call expected to throw.
     */
    @Test(expected=ServiceException.class)
    public void test_Pool_lockVBPoolWithCrossReferencedTemplate() throws Exception {
        mNameFactory.setPrefix("test_lockVBPoolWithCrossReferencedTemplate");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        // The template is committed and then read back by id, so the instance handed to
        // setTemplate is the stored one.
        ptemp = PersistentTemplate.getFromDB(((PersistentTemplate) ptemp.commit()).getId());

        Pool vpool2 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool2.commit();
        assertNotNull(vpool2.getId());
        vpool2.getPersistentPool().setTemplate(ptemp);
        vpool2.commit();
        // vpool2 must lock without error, or the ServiceException would come from here and still
        // satisfy the expected exception.
        vpool2.lockDownPool();
        assertTrue(vpool2.isLockedDown());
        assertTrue(vpool2.getDisableAssignments());
        assertFalse(vpool2.getEnableAutomaticCloning());
        vpool1.lockDownPool();
   }

    /**
     * Same set-up as the cross-referenced case, but the pool's own template is the one it owns, so
     * locking succeeds and no exception is expected.
     */
    @Test
    public void test_Pool_lockVBPoolWithSelfReferencedTemplate() throws Exception {
        mNameFactory.setPrefix("test_lockVBPoolWithSelfReferencedTemplate");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = PersistentTemplate.getFromDB(((PersistentTemplate) ptemp.commit()).getId());

        vpool1.getPersistentPool().setTemplate(ptemp);
        vpool1.commit();
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
   }

    /**
     * A pool that owns one template and one desktop (with no template link) can still be locked.
     */
    @Test
    public void test_Pool_lockVBPoolWithDesktops() throws Exception {
        mNameFactory.setPrefix("test_lockVBPoolWithDesktops");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        // create a template first
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = (PersistentTemplate) ptemp.commit();

        // create a desktop in the pool
        PersistentVBDesktop pdesk = new PersistentVBDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk = (PersistentVBDesktop) pdesk.commit();

        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
   }

    /**
     * Traces a lock that first fails and then succeeds. The template lives in pool1 and a desktop
     * in pool2 uses it, so pool2 locks but pool1 throws. After the desktop and pool2 are
     * destroyed, pool1 locks.
     */
    @Test
    public void test_Pool_lockVBPoolWithTemplateDerivedChildsExistInOtherPools() throws Exception {
        mNameFactory.setPrefix("test_lockVBPoolWithTemplateDerivedChildsExistInOtherPools");
        Pool vpool1 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        // create a template first - this will be in pool1
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = (PersistentTemplate) ptemp.commit();

        // create a second pool - pool2
        Pool vpool2 = new Pool(mNameFactory.newPoolName(), POOL_DESCRIPTION);
        vpool2.setDesktopProvider(vpool1.getDesktopProvider());
        vpool2 = (Pool) vpool2.commit();
        assertNotNull(vpool2.getId());

        // create a desktop and assign the template (located in pool1)
        // to be its template in pool2
        PersistentVBDesktop pdesk = new PersistentVBDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setDesktopProvider(vpool2.getPersistentPool().getDesktopProvider());

        // The desktop references a template owned by pool1 while belonging to pool2, which is the
        // cross-pool link that blocks locking pool1.
        pdesk.setTemplate(ptemp);
        pdesk.setPool(vpool2.getPersistentPool());

        pdesk = (PersistentVBDesktop) pdesk.commit();

        // lock pool2
        vpool2.lockDownPool(); // success
        assertTrue(vpool2.isLockedDown());
        assertTrue(vpool2.getDisableAssignments());
        assertFalse(vpool2.getEnableAutomaticCloning());

        // lock pool1 -- must fail
        boolean exceptionThrown = false;

        // A try/catch is used instead of an expected exception because the test has to continue
        // after this failure and lock pool1 again.
        try {
            vpool1.lockDownPool();
        }
        catch(ServiceException ses) {
            exceptionThrown = true;
        }

        assertTrue(exceptionThrown);

        // destroy the desktop and pool2 and retry again
        pdesk = PersistentVBDesktop.getFromDB(pdesk.getId());
        pdesk.destroy();
        vpool2.destroy();

        // With the reference gone the same call succeeds and sets the three flags.
        vpool1.lockDownPool(); // success

        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
    }

    @Test
    public void test_Pool_lockEmptyVCPool() throws Exception {
        mNameFactory.setPrefix("test_lockEmptyVCPool");
        // Same as the empty VB case, but with the pool bound to the VC provider record.
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());
        // lock down an empty pool
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
    }

    /**
     * As in the VB variant, a ServiceException from any call satisfies the test; the pool is
     * locked twice in a row.
     */
    @Test(expected=ServiceException.class)
    public void test_Pool_lockVCPoolThatIsLockedAlready() throws Exception {
        mNameFactory.setPrefix("test_lockVCPoolThatIsLockedAlready");
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());
        // lock down an empty pool
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
        vpool1.lockDownPool();
    }

    /**
     * vpool1 is a VC pool that owns the template, while vpool2 is created with the VB provider
     * (true) and takes that template as its pool template. Here both lockDownPool calls must
     * succeed and no exception is expected.
     */
    @Test
    public void test_Pool_lockVCPoolWithCrossReferencedTemplate() throws Exception {
        mNameFactory.setPrefix("test_lockVCPoolWithCrossReferencedTemplate");
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = PersistentTemplate.getFromDB(((PersistentTemplate) ptemp.commit()).getId());

        Pool vpool2 = createPoolWithDesktopProvider(true, mNameFactory.newPoolName());

        vpool2.commit();
        assertNotNull(vpool2.getId());
        vpool2.getPersistentPool().setTemplate(ptemp);
        vpool2.commit();
        vpool2.lockDownPool();
        assertTrue(vpool2.isLockedDown());
        assertTrue(vpool2.getDisableAssignments());
        assertFalse(vpool2.getEnableAutomaticCloning());
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
   }

    @Test
    public void test_Pool_lockVCPoolWithSelfReferencedTemplate() throws Exception {
        mNameFactory.setPrefix("test_lockVCPoolWithSelfReferencedTemplate");
        // The VC pool owns the template and also names it as its own template, and locking
        // succeeds.
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = PersistentTemplate.getFromDB(((PersistentTemplate) ptemp.commit()).getId());

        vpool1.getPersistentPool().setTemplate(ptemp);
        vpool1.commit();
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
   }

    /**
     * Two templates are committed into the pool and no desktop records are created; the commit
     * results are discarded because neither template is used afterwards.
     */
    @Test
    public void test_Pool_lockVCPoolWithDesktops() throws Exception {
        mNameFactory.setPrefix("test_lockVCPoolWithDesktops");
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        vpool1.commit();
        assertNotNull(vpool1.getId());

        // create a template
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp.commit();

        // create a template
        ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp.commit();

        // Locking succeeds with more than one owned template.
        vpool1.lockDownPool();
        assertTrue(vpool1.isLockedDown());
        assertTrue(vpool1.getDisableAssignments());
        assertFalse(vpool1.getEnableAutomaticCloning());
    }

    /**
     * One template and two desktops in states system_use and available are committed. After the
     * reload, the pool reports 2 desktops and 1 template, and only the available desktop counts as
     * available.
     */
    @Test
    public void test_Pool_getAvailableDesktops() throws Exception {
        mNameFactory.setPrefix("test_getAvailableDesktops");
        // The helper's return is used without another commit; its id comes from the helper's
        // commits.
        Pool vpool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());

        assertNotNull(vpool1.getId());

        // create a template
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = (PersistentTemplate) ptemp.commit();

        // The desktops get no provider, only a pool and a state.
        PersistentVCDesktop pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk.setState(PersistentVM.State.system_use);
        pdesk = (PersistentVCDesktop) pdesk.commit();

        // create another desktop that is available
        pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk.setState(PersistentVM.State.available);
        pdesk = (PersistentVCDesktop) pdesk.commit();

        // update returns a reloaded pool; without it, vpool1 could still hold the collections from
        // before the three commits above.
        vpool1 = (Pool) vpool1.update();

        // Templates are counted by getTemplates and not by getDesktops, so the single template
        // does not raise the desktop count above 2.
        assertEquals(vpool1.getDesktops().size(), 2);
        assertEquals(vpool1.getTemplates().size(), 1);

        // Make sure there is 1 available desktop exists
        assertEquals(vpool1.getAvailableDesktops().size(), 1);
    }

    @Test
    public void test_Pool_getAvailableDesktopsOnEmptyPool() throws Exception {
        mNameFactory.setPrefix("test_getAvailableDesktopsOnEmptyPool");

        // Create empty pool
        Pool vpool1 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();
        assertNotNull(vpool1.getId());

        assertEquals(vpool1.getAvailableDesktops().size(), 0);
    }

    @Test
    public void test_Pool_getPoolsWithCloneTemplate() throws Exception {
        // No prefix is set here, so these pool names use the empty prefix from setUp.
        Pool expResult = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();
        Pool expResult2 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();
        Pool expResult3 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();

        // create a template
        PersistentTemplate ptemp1 = new PersistentTemplate();
        // This template has a fixed external id and name and is not owned by any pool (setPool is
        // not called).
        ptemp1.setExternalId("template_uuid1");
        ptemp1.setName("Template");
        ptemp1.setDesktopProvider(expResult.getDesktopProvider().getPersistentDesktopProvider());
        ptemp1 = (PersistentTemplate) ptemp1.commit();

        // CoreFactory wraps the committed persistent template in the Template type that
        // setCloneTemplate takes.
        Template template1 = CoreFactory.newTemplate(ptemp1);

        expResult.setCloneTemplate(template1);
        expResult = (Pool) expResult.commit();

        expResult2.setCloneTemplate(template1);
        expResult2 = (Pool) expResult2.commit();

        // Only expResult and expResult2 were given the clone template, so the lookup returns 2;
        // expResult3 shares the provider but has none.
        assertEquals(Pool.getPoolsWithCloneTemplate(template1).size(), 2);
    }

    @Test
    public void test_Pool_getNumberOfAvailableDesktops() throws Exception {
        mNameFactory.setPrefix("test_getNumberOfAvailableDesktops");
        // Two desktops are committed, one available and one assigned_idle. The count is expected
        // to be 1, so getNumberOfAvailableDesktops filters by state.
        Pool vpool1 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();

        assertNotNull(vpool1.getId());

        // create a template
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = (PersistentTemplate) ptemp.commit();

        // Create desktop that is available.
        PersistentVCDesktop pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        // The state is set before commit, so the stored row already carries it.
        pdesk.setState(PersistentVM.State.available);
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk = (PersistentVCDesktop) pdesk.commit();

        // Create desktop that is in use, not available.
        pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        // assigned_idle is a state that must not count as available.
        pdesk.setState(PersistentVM.State.assigned_idle);
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk = (PersistentVCDesktop)pdesk.commit();

        // Make sure there is 1 available desktop exists
        assertEquals(vpool1.getNumberOfAvailableDesktops(), 1);
    }

    @Test
    public void test_Pool_emptyPoolGetNumberOfAvailableDesktops() throws Exception {
        mNameFactory.setPrefix("test_emptyPoolGetNumberOfAvailableDesktops");

        // Create empty pool
        Pool vpool1 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();
        assertNotNull(vpool1.getId());

        assertEquals(vpool1.getNumberOfAvailableDesktops(), 0);
    }

    @Test
    public void test_Pool_getNumberOfAssignedDesktops() throws Exception {
        mNameFactory.setPrefix("test_getNumberOfAssignedDesktops");
        // Two available desktops are committed. A user assigned to the pool acquires one, and the
        // assigned count must then be 1, which shows that only the acquired desktop is counted.
        Pool vpool1 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();

        assertNotNull(vpool1.getId());

        // create a template
        PersistentTemplate ptemp = new PersistentTemplate();
        ptemp.setName(mNameFactory.newDesktopName());
        ptemp.setDesktopProvider(vpool1.getPersistentPool().getDesktopProvider());
        ptemp.setExternalId(mNameFactory.newUUID());
        ptemp.setPool(vpool1.getPersistentPool());
        ptemp = (PersistentTemplate) ptemp.commit();

        // Create desktop that is available.
        PersistentVCDesktop pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setState(PersistentVM.State.available);
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk = (PersistentVCDesktop)pdesk.commit();

        // Create desktop that is available.
        pdesk = new PersistentVCDesktop();
        pdesk.setName(mNameFactory.newDesktopName());
        pdesk.setState(PersistentVM.State.available);
        pdesk.setExternalId(mNameFactory.newUUID());
        pdesk.setPool(vpool1.getPersistentPool());
        pdesk = (PersistentVCDesktop)pdesk.commit();

        // The user is committed before and after assignPool, so the pool assignment is stored
        // before acquireDesktop runs.
        User user = new User(USER_DN_1, null);
        user = (User) user.commit();
        user.assignPool(vpool1);
        user = (User) user.commit();
        // A non-null result means the user received a desktop from vpool1, the only pool assigned
        // to it.
        assertNotNull(user.acquireDesktop());

        // Make sure there is 1 desktop is assigned
        assertEquals(vpool1.getNumberOfAssignedDesktops(), 1);
    }

    @Test
    public void test_Pool_emptyPoolGetNumberOfAssignedDesktops() throws Exception {
        mNameFactory.setPrefix("test_emptyPoolGetNumberOfAssignedDesktops");

        // Create empty pool
        Pool vpool1 = (Pool) createPoolWithDesktopProvider(false, mNameFactory.newPoolName()).commit();
        assertNotNull(vpool1.getId());

        assertEquals(vpool1.getNumberOfAssignedDesktops(), 0);
    }

    @Test
    public void test_Pool_equals() throws Exception{
        mNameFactory.setPrefix("test_equals");
        // Checks identity by stored id. Two PersistentPool instances are loaded separately for the
        // same id and each is wrapped in a new Pool.
        Pool pool1 = createPoolWithDesktopProvider(false, mNameFactory.newPoolName());
        HashSet<Object> set = new HashSet<>();
        // Loaded twice on purpose, so the two Pool objects do not wrap the same reference.
        PersistentPool ppool1 = PersistentPool.getFromDB(pool1.getId());
        PersistentPool ppool2 = PersistentPool.getFromDB(pool1.getId());
        set.add(new Pool(ppool1));
        set.add(new Pool(ppool2));

        // A HashSet holds one element only if the two Pools are equal and have equal hash codes,
        // so Pool equality follows the stored pool and not the object reference.
        assertEquals(set.size(), 1);
    }

}
