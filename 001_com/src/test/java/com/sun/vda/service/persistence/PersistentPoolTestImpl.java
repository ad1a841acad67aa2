package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Utils;

import etc.UniqueNameFactory;

import java.util.Collection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Tests of PersistentPool against the database. The persistence layer is opened once for the class
 * and the database is prepared again before each test.
 */
@SuppressWarnings({"unchecked"})
public class PersistentPoolTestImpl {

  private UniqueNameFactory mNameFactory = new UniqueNameFactory();

  @BeforeClass
  public static void setUpClass() throws Exception {
      // Opened once for all tests. tearDownClass closes the entity manager factory after the last
      // one.
      PersistenceManager.initialize();
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
      PersistenceManager.closeEntityManagerFactory();
  }

  @Before
  public void setUp() throws Exception {
      // db preparation is needed
      PersistenceTestPreparation dbPreparation = new PersistenceTestPreparation();
      // Several tests reuse the same pool names and external ids, such as Pool33, POOL_NAME_6 and
      // UniqueId66. They rely on this preparation rather than on the order the tests run in.
      dbPreparation.prepareDatabase();

      // JUnit 4 builds a new instance per test, so mNameFactory starts fresh anyway. This fixes
      // its prefix to empty unless a test sets its own.
      mNameFactory.setPrefix("");
  }

  @After
  public void tearDown() {

  }

  private static final String POOL_NAME_1 = "pool1";
  private static final String POOL_DESCRIPTION_1 = "description1";

  private static final String POOL_NAME_2 = "pool2";
  private static final String POOL_DESCRIPTION_2 = "description2";

  private static final String POOL_NAME_3 = "pool3";
  private static final String POOL_DESCRIPTION_3 = "description3";

  private static final String POOL_NAME_4 = "pool4";
  private static final String POOL_DESCRIPTION_4 = "description4";

  private static final String POOL_NAME_5 = "pool5";

  private static final String POOL_NAME_6 = "pool6";

  // This is an overload of Object.wait, not an override. It compiles only because the parameter is
  // int; changing it to long would clash with the final Object.wait(long). Any exception,
  // including an interrupt, is swallowed, so the test carries on after a shorter pause. Example:
  // wait(15) sleeps 15 * 1000 = 15000 ms.
  private void wait(int secs)
  {
    try {
      // make sure database is timed out
      Thread.sleep(secs*1000);
    }
    catch(Exception ex) {}
  }

  // Ignored because it pauses four times for 15 s, about a minute, waiting for the database
  // connection to go idle. It then checks that lookups still work. The final update loop only
  // prints, so this test never fails on the update itself.
  @Ignore
  @Test
  public void test_PersistentPool_DbReconnect() throws PersistenceOLException, ServiceException {

    // Create Pool
    PersistentPool p = new PersistentPool();
    p.setName(POOL_NAME_5);
    p.setDescription(POOL_DESCRIPTION_1);
    // commit() returns the instance to keep using, so the result is reassigned. The second commit
    // below keeps p as the instance from this first commit.
    p = (PersistentPool) p.commit();

    p.setDescription("Blah");
    p.commit();

    // Query Pool and verify that the created Pool can be found
    String poolId = p.getId();

    // first test
    System.out.println("1. begin");
    PersistentPool qryPool = PersistentPool.getFromDB(poolId);
    assertNotNull(qryPool);
    System.out.println("1. end");

    // Idle pause before repeating the same lookup.
    wait(15);

    // second test
    System.out.println("2. begin");
    qryPool = PersistentPool.getFromDB(poolId);
    assertNotNull(qryPool);
    System.out.println("2. end");

    wait(15);

    // third test
    assertNotNull( PersistenceManager.getPersistentObjects( PersistentPool.class ) );
    wait(15);

    // fourth test
    System.out.println("3. begin");
    assertNotNull(PersistentPool.getFromDB(poolId));
    System.out.println("3. end");

    wait(15);

    // Up to 12 commit attempts. The loop stops at the first success, and every failure is caught
    // and printed.
    int max = 12;
    for (int i = 0; i < max; i++) {
      try {
        qryPool.setDescription("Dummy");
        qryPool.commit();
        System.out.println("Update succeeded");
        break;
      }
      catch(Exception e) {
        System.out.println("Update failed " + i);
      }
    }
  }

  @Test
  public void test_PersistentPool_Create() throws PersistenceOLException, ServiceException {
    // create pool
    PersistentPool p = new PersistentPool();

    p.setName(POOL_NAME_1);
    p.setDescription(POOL_DESCRIPTION_1);
    // Only the instance returned by commit() is checked for an id.
    p = (PersistentPool) p.commit();

    // verify that the persistentPoolId was set
    assertNotNull(p.getId());

  }

  @Test
  public void test_PersistentPool_Update() throws PersistenceOLException,
      ServiceException {
    PersistentPool p = new PersistentPool();

    // create pool
    p.setName(POOL_NAME_2);
    p.setDescription(POOL_DESCRIPTION_2);
    PersistentPool newPool = (PersistentPool) p.commit();

    assertNotNull(newPool.getId());

    // change pool
    PersistentPool qryPool = PersistentPool.getFromDB(newPool.getId());

    qryPool.setName(POOL_NAME_3);
    qryPool.setDescription(POOL_DESCRIPTION_3);

    // verify that the newPool has the original values
    assertFalse(newPool.getName().equals(qryPool.getName()));
    assertFalse(newPool.getDescription().equals(qryPool.getDescription()));

    PersistentPool committedPool = (PersistentPool) qryPool.commit();

    // verify the new values
    assertFalse(newPool.getName().equals(committedPool.getName()));
    // newPool is not refreshed, so it still holds the original values while committedPool holds
    // pool3 and description3.
    assertFalse(newPool.getDescription().equals(committedPool.getDescription()));
  }

  // Any ServiceException in the test satisfies the expectation. The intended one is the final
  // getFromDB() for the destroyed pool, which has a desktop and a user attached.
  @Test(expected = ServiceException.class)
  public void test_PersistentPool_Destroy() throws PersistenceOLException, ServiceException {
    // create a desktop provider
    PersistentVCDesktopProvider provider =
        (PersistentVCDesktopProvider) new PersistentVCDesktopProvider();
    provider.setName("VCDesktopProvider_PersistentPool_Destroy()");
    provider = (PersistentVCDesktopProvider) provider.commit();

    // create a test pool
    PersistentPool pool = new PersistentPool();
    pool.setName(POOL_NAME_4);
    pool.setDesktopProvider(provider);
    pool = (PersistentPool) pool.commit();

    // create persistent user
    PersistentUser persistentUser = new PersistentUser();
    persistentUser
       .setDistinguishedName("givenname=Test,surname=User,userid=tu0000001");
    persistentUser = (PersistentUser) persistentUser.commit();

    // create & persist a VCDesktop for the DesktopClient
    PersistentVCDesktop vcDesktop = new PersistentVCDesktop();
    vcDesktop.setExternalId("External_Id1");
    vcDesktop.setDesktopProvider(provider);
    vcDesktop.setDesktopClient(persistentUser);
    vcDesktop.setPool(pool);
    // The desktop links the provider, the user and the pool, so the pool being destroyed is not
    // empty.
    vcDesktop = (PersistentVCDesktop) vcDesktop.commit();

    // refresh pool
    PersistentPool newPool = (PersistentPool) pool.update();
    assertNotNull(newPool.getId());

    // delete pool
    newPool.destroy();

    // pool should no longer be available
    PersistentPool qpool = PersistentPool.getFromDB(newPool.getId());
  }

  @Test // AddDesktopTest1
  public void test_PersistentPool_AddDesktop() throws PersistenceOLException,
      ServiceException {
    PersistentPool persistentPool = new PersistentPool();

    // persist the pool
    persistentPool.setName("Pool22");

    persistentPool = (PersistentPool) persistentPool.commit();

    // create desktop and add it to the pool
    PersistentVCDesktop vcDesktop = new PersistentVCDesktop();
    vcDesktop.setName("Desktop2");
    vcDesktop.setIpOrDns("Host2");

    // externalId=vmId
    vcDesktop.setExternalId("unique_id2");
    vcDesktop.setPool(persistentPool);

    vcDesktop = (PersistentVCDesktop) vcDesktop.commit();

    // verify that the desktop is linked with the pool
    String poolId = persistentPool.getId();

    // The pool instance held here comes from commit() before the desktop existed. It is reloaded
    // below before getDesktops() is called, for the reason shown by the IllegalStateException test
    // further down.
    assertNotNull(poolId);

    // =====================================================================
    // POOL TEST
    // =====================================================================

    // reload the pool from DB
    PersistentPool lclPool = (PersistentPool) persistentPool.update();

    // verify that pool has 1 desktop
    Collection desktops = lclPool.getDesktops();
    assertEquals(desktops.size(), 1);

    // verify that number of desktops is consistent
    long desktopCount1 = lclPool.getNumberOfDesktopsInPool();
    // The count excludes templates. In test_PersistentPool_GetNumberOfDesktops one desktop plus
    // one template yields 1, while getDesktops().size() here is 1 with no template.
    assertEquals(desktops.size(), desktopCount1);

    // =====================================================================
    // NEW POOL TEST
    // =====================================================================

    // create a new instance of the pool
    PersistentPool newPool = PersistentPool.getFromDB(poolId);

    // verify that this pool has desktop
    desktops = newPool.getDesktops();
    assertEquals(desktops.size(), 1);

    // verify the name of the desktop
    PersistentDesktop desktop = (PersistentDesktop) desktops.iterator().next();
    // Read from a fresh getFromDB() instance. The desktop named Desktop2 must come back through
    // the pool.
    assertEquals(desktop.getName(), "Desktop2");

  }

  @Test
  public void test_PersistentPool_AddDesktops() throws PersistenceOLException,
      ServiceException {
    
    // Returns only the provider id. The persistent provider is obtained through CoreFactory below.
    String providerId = Utils.createVcDesktopProvider();

    PersistentPool persistentPool = new PersistentPool();

    // persist the pool
    persistentPool.setName("Pool33");
    persistentPool = (PersistentPool) persistentPool.commit();

    // associate with desktop provider
    PersistentDesktopProvider persistentVCDesktopProvider =
        CoreFactory.newDesktopProvider( providerId ).getPersistentDesktopProvider();
    persistentPool.setDesktopProvider(persistentVCDesktopProvider);
    // Commits the provider link and then reloads with update(), so the instance attached to both
    // desktops reflects the stored pool.
    persistentPool = (PersistentPool) persistentPool.commit();
    persistentPool = (PersistentPool) persistentPool.update();

    String poolId = persistentPool.getId();
    assertNotNull(poolId);

    // create first desktop
    PersistentVCDesktop persistentVcDesktop1 = new PersistentVCDesktop();
    persistentVcDesktop1.setName("D1");
    persistentVcDesktop1.setIpOrDns("Host2");
    persistentVcDesktop1.setExternalId("unique_id1");
    persistentVcDesktop1.setState( PersistentDesktop.State.available );
    persistentVcDesktop1.setDesktopProvider(persistentVCDesktopProvider);
    persistentVcDesktop1.setPool(persistentPool);
    persistentVcDesktop1 = (PersistentVCDesktop) persistentVcDesktop1.commit();

    // create second desktop
    // TBD The name, ip, and external id must all be different.
    // Address the need for database integrity checking
    PersistentVCDesktop persistentVcDesktop2 = new PersistentVCDesktop();
    // Same name and host as the first desktop. Only the external id differs, and the pool still
    // ends up with 2 desktops.
    persistentVcDesktop2.setName("D1");
    persistentVcDesktop2.setIpOrDns("Host2");
    persistentVcDesktop2.setExternalId("unique_id2");
    persistentVcDesktop2.setState( PersistentDesktop.State.available );
    persistentVcDesktop2.setDesktopProvider(persistentVCDesktopProvider);
    persistentVcDesktop2.setPool(persistentPool);
    persistentVcDesktop2 = (PersistentVCDesktop) persistentVcDesktop2.commit();

    // reload the pool from DB
    PersistentPool reloadedPool = PersistentPool.getFromDB(poolId);
    // getFromDB() must return a new instance, not the one held in persistentPool. That way the
    // counts below are read back rather than taken from the local object.
    assertNotSame( persistentPool, reloadedPool );

    // verify that pool has 2 desktops
    Collection desktops = reloadedPool.getDesktops();
    assertEquals(desktops.size(), 2);

    // verify that number of desktops is consistent
    long desktopCount = reloadedPool.getNumberOfDesktopsInPool();
    assertEquals(desktops.size(), desktopCount);

  }

  @Test // RemoveDesktopTest1
  public void test_PersistentPool_RemoveDesktop() throws PersistenceOLException,
      ServiceException {
    PersistentPool persistentPool = new PersistentPool();

    // persist the pool
    persistentPool.setName("Pool33");
    persistentPool = (PersistentPool) persistentPool.commit();

    // create desktop
    PersistentDesktop desktop1 = new PersistentVCDesktop();
    desktop1.setName("Desktop3");
    desktop1.setIpOrDns("Host3");
    desktop1.setExternalId("UniqueId33");
    desktop1.setPool(persistentPool);

    desktop1 = (PersistentDesktop) desktop1.commit();

    String poolId = persistentPool.getId();

    PersistentPool newPool = PersistentPool.getFromDB(poolId);
    assertNotNull(newPool);

    Collection desktops = newPool.getDesktops();

    // The pool holds exactly desktop1 here. With no desktops, next() would throw
    // NoSuchElementException.
    PersistentDesktop delDesktop = (PersistentDesktop) desktops.iterator().next();
    delDesktop.destroy();

    // verify that the desktop.delDesktop has been removed
    newPool = PersistentPool.getFromDB(poolId);
    desktops = newPool.getDesktops();

    // verify that the pool does not have any desktops
    assertEquals((long) desktops.size(), 0);
  }

  // Ignored. The pool is never committed on its own; its id is only set if committing desktop1
  // also persists the pool.
  @Ignore
  @Test // An attempt to reproduce a problem involving EntityManager state
  public void test_PersistentPool_AccidentialReinsertOfDeletedDesktopsNotHappening()
      throws PersistenceOLException, ServiceException {

    PersistentPool persistentPool = new PersistentPool();

    // the pool is not committed; it is persisted along with the desktop below
    persistentPool.setName(POOL_NAME_6);

    // create desktop
    PersistentDesktop desktop1 = new PersistentVCDesktop();
    desktop1.setName("Desktop6");
    desktop1.setIpOrDns("Host3");
    desktop1.setExternalId("UniqueId66");
    desktop1.setPool(persistentPool);

    desktop1 = (PersistentDesktop) desktop1.commit();

    String poolId = persistentPool.getId();
    assertNotNull(poolId);

    PersistentPool poolA = PersistentPool.getFromDB(poolId);
    assertNotNull(poolA);
    assertNotSame(persistentPool, poolA);

    Collection desktops = persistentPool.getDesktops();
    assertEquals((long) desktops.size(), 1);
    desktop1 = (PersistentDesktop)desktops.iterator().next();
    assertEquals(desktop1.getName(), "Desktop6");

    desktops = poolA.getDesktops();
    assertEquals((long) desktops.size(), 1);

    // DELETE 1
    desktop1.destroy();

    // expect desktop1 to have been deleted
    desktops = persistentPool.getDesktops();
    assertEquals((long) desktops.size(), 0);
    // Attempt to trigger an insertion of the deleted desktop
    PersistentDesktop desktop2 = new PersistentVCDesktop();
    desktop2.setName("Desktop7");
    desktop2.setIpOrDns("Host3");
    desktop2.setExternalId("UniqueId77");
    desktop2.setPool(poolA);

    desktop2 = (PersistentDesktop) desktop2.commit();

    desktops = poolA.getDesktops();
    // poolA was loaded before desktop1 was deleted. The test expects its held collection to show 2
    // entries after desktop2 is committed, and only 1, Desktop7, after update().
    assertEquals((long) desktops.size(), 2);

    poolA = (PersistentPool) poolA.update();
    
    desktops = poolA.getDesktops();
    assertEquals((long) desktops.size(), 1);
    desktop1 = (PersistentDesktop)desktops.iterator().next();
    assertEquals(desktop1.getName(), "Desktop7");

  }

  // The method does not declare PersistenceOLException, so it is either unchecked or a subtype of
  // ServiceException. The test passes if any step throws it, and it expects the final commit of
  // the destroyed desktop1 to do so.
  @Test(expected=PersistenceOLException.class) // An attempt to reproduce a problem involving EntityManager state
  public void test_PersistentPool_OleIsEnforced()
      throws ServiceException {

    PersistentPool persistentPool = new PersistentPool();

    // persist the pool
    persistentPool.setName(POOL_NAME_6);
    persistentPool = (PersistentPool) persistentPool.commit();

    // create desktop
    PersistentDesktop desktop1 = new PersistentVCDesktop();
    desktop1.setName("Desktop6");
    desktop1.setIpOrDns("Host3");
    desktop1.setExternalId("UniqueId66");
    desktop1.setPool(persistentPool);

    desktop1 = (PersistentDesktop) desktop1.commit();

    String poolId = persistentPool.getId();
    assertNotNull(poolId);

    PersistentPool persistentPoolA = (PersistentPool) persistentPool.update();

    Collection desktops = persistentPoolA.getDesktops();
    assertEquals((long) desktops.size(), 1);

    desktop1 = (PersistentDesktop) desktops.iterator().next();
    assertEquals(desktop1.getName(), "Desktop6");

    // DELETE 1
    desktop1.destroy();

    // I expect this getDesktops call to return an empty list
    desktops = ( (PersistentPool) persistentPoolA.update()).getDesktops();
    // Reloading with update() after destroy() must show 0 desktops. Committing the deleted
    // instance afterwards is the step expected to throw.
    assertEquals((long) desktops.size(), 0);

    // Attempt to trigger an insertion of the deleted desktop
    desktop1.commit();

  }

  @Test // UpdateDesktopTest1
  public void test_PersistentPool_GetDesktopsAndGetTemplates() throws Exception {
    // Pool and desktop names and external ids in this test come from mNameFactory rather than
    // fixed strings.
    mNameFactory.setPrefix("test_Create");

    PersistentPool persistentPool = new PersistentPool();

    // create pool
    persistentPool.setName(mNameFactory.newPoolName());
    persistentPool = (PersistentPool) persistentPool.commit();

    String poolId = persistentPool.getId();
    assertNotNull(poolId);

    // create desktop & associate with pool
    PersistentDesktop persistentVcDesktop1 = new PersistentVCDesktop();
    persistentVcDesktop1.setName(mNameFactory.newDesktopName());
    persistentVcDesktop1.setIpOrDns("Host");
    persistentVcDesktop1.setExternalId(mNameFactory.newUUID());
    persistentVcDesktop1.setPool(persistentPool);
    persistentVcDesktop1 = (PersistentDesktop) persistentVcDesktop1
        .commit();

    // update pool object to include new desktop
    persistentPool = (PersistentPool) persistentPool.update();

    // create template & associate with pool
    PersistentTemplate persistentVcDesktop2 = new PersistentTemplate();
    persistentVcDesktop2.setName(mNameFactory.newDesktopName());
    persistentVcDesktop2.setIpOrDns("Host");
    persistentVcDesktop2.setExternalId(mNameFactory.newUUID());
    persistentVcDesktop2.setPool(persistentPool);
    persistentVcDesktop2.setDesktopProvider(persistentPool.getDesktopProvider());
    persistentVcDesktop2 = (PersistentTemplate) persistentVcDesktop2.commit();

    // After this reload the pool holds one desktop and one template. getDesktops() returns only
    // the desktop and getTemplates() only the template, 1 each.
    persistentPool = (PersistentPool) persistentPool.update();

    PersistentPool pp = PersistentPool.getFromDB(poolId);

    // update pool object to include new template
    persistentPool = ((PersistentPool) persistentPool.update());

    // verify that the persistentPool returns the desktop & template

    // validate desktops
    assertEquals(persistentPool.getDesktops().size(), 1);

    // validate templates
    assertEquals(persistentPool.getTemplates().size(), 1);

  }

  // ======================================================================

  @Test(expected=IllegalStateException.class) // UpdateDesktopTest1
  public void test_PersistentPool_addDesktopFollowedByGetDesktopsWithoutUpdateThrows() throws Exception {

    // Passes only if IllegalStateException is thrown. The pool instance returned by commit() is
    // not refreshed after the desktop that points at it is committed, and the test expects
    // getDesktops() on that instance to throw. The other tests call update(), getFromDB() or
    // commit() on the pool before reading its desktops.
    PersistentPool pool = new PersistentPool();

    // Create pool
    pool.setName("Pool_addDesktopFollowedByGetDesktopsWithoutUpdateThrows");
    pool = (PersistentPool)pool.commit();

    // Add desktops to the Pool.
    PersistentDesktop desktop = new PersistentVCDesktop();
    desktop.setName("Desktop_GetDesktops_Test");
    desktop.setIpOrDns("Host");
    desktop.setExternalId("UniqueId_GetDesktops_Test");
    desktop.setPool(pool);
    desktop = (PersistentDesktop)desktop.commit();

    // the pool is intentionally not updated after adding the desktop

    // This line throwing IllegalStateException
    Collection<PersistentDesktop> desktop_coll = pool.getDesktops();

  }

  @Test // UpdateDesktopTest1
  public void test_PersistentPool_addDesktopFollowedByPoolCommitGetDesktops() throws Exception {

    PersistentPool pool = new PersistentPool();

    // Create pool
    pool.setName("Pool_addDesktopFollowedByPoolCommitGetDesktops");
    pool = (PersistentPool)pool.commit();

    // Add desktops to the Pool.
    PersistentDesktop desktop = new PersistentVCDesktop();
    desktop.setName("Desktop1");
    desktop.setIpOrDns("Host");
    desktop.setExternalId("UniqueId76545");
    desktop.setPool(pool);
    desktop = (PersistentDesktop)desktop.commit();

    // commit the pool after adding the desktop
    pool.setDescription("Test");
    // Committing the pool again, here with a changed description, is the alternative to update().
    // The returned instance then lists the desktop committed above, so getDesktops() does not
    // throw.
    pool = (PersistentPool)pool.commit();

    // Verify that the desktop is linked with the newly created pool.
    assertEquals(pool.getDesktops().size(), 1);

  }

  @Test // UpdateDesktopTest1
  public void test_PersistentPool_GetNumberOfDesktops() throws PersistenceOLException, ServiceException {

    PersistentPool pool = new PersistentPool();

    // Create pool
    pool.setName("Pool_GetNumberOfDesktops_Test");
    pool = (PersistentPool)pool.commit();

    // Add desktops to the Pool.
    PersistentDesktop desktop = new PersistentVCDesktop();
    desktop.setName("Desktop_GetNumberOfDesktops_Test");
    desktop.setIpOrDns("Host");
    desktop.setExternalId("UniqueId_GetNumberOfDesktops_Test");
    desktop.setPool(pool);
    desktop = (PersistentDesktop)desktop.commit();

    // update pool object
    pool = (PersistentPool)pool.update();

    // create template & associate with pool
    PersistentTemplate template = new PersistentTemplate();
    template.setName("Desktop_GetNumberOfDesktops_Test");
    template.setIpOrDns("Host");
    template.setExternalId("UniqueId_GetNumberOfDesktopsDesktops_Test2");
    template.setPool(pool);
    template.setDesktopProvider(pool.getDesktopProvider());
    template = (PersistentTemplate) template.commit();

    // Verify that the persistent pool returns the correct number of desktop components.

    // update pool object
    pool = (PersistentPool)pool.update();
    assertEquals(pool.getNumberOfDesktopsInPool(), 1);

  }

  @Test
  public void test_PersistentPool_setTemplate() throws PersistenceOLException, ServiceException {

    PersistentDesktopProvider persistentDesktopProvider = new PersistentVBDesktopProvider();
    persistentDesktopProvider.setName("dp1");
    persistentDesktopProvider = (PersistentDesktopProvider) persistentDesktopProvider.commit();

    PersistentPool pool = new PersistentPool();

    // Create Pool
    pool.setName("Pool_SetTemplate_Test");

    PersistentTemplate template = new PersistentTemplate();
    template.setName("Desktop_SetTemplate_Test");
    template.setIpOrDns("Host");
    template.setExternalId("UniqueId_SetTemplate_Test");
    template.setDesktopProvider(persistentDesktopProvider);
    template = (PersistentTemplate) template.commit();

    pool.setTemplate(template);
    // The commit result is dropped. The check reads the template back with getFromDB(), so it does
    // not depend on either local instance.
    pool.commit();

    // Verify that the Template has been associated with the Pool.
    PersistentTemplate localTemplate = PersistentTemplate.getFromDB(template.getId());
    Collection<PersistentPool> poolColl =
            localTemplate.getPoolsAssignedToTemplate();
    // Exactly one pool, this one, is assigned to the template.
    assertEquals(poolColl.size(), 1);

  }

  // This test looks to test that the Timestamp names can be found
  @Test
  public void test_PersistentPool_GetDesktopsByFilter() throws PersistenceOLException, ServiceException
  {

    // create persistentStorage
    PersistentStorage persistentStorage1 = new PersistentStorage();
    persistentStorage1.setIpOrDnsName("storage1");
    persistentStorage1.setType("ZFS");
    persistentStorage1 = (PersistentStorage) persistentStorage1.commit();

    // create persistentpool
    PersistentPool pp = new PersistentPool();

    pp.setName("Pool_SetTemplate_Test");
    pp = (PersistentPool)pp.commit();

    PersistentStorageVolume persistentSv;
    PersistentDesktop persistentVBDesktop;

    // create a node/persistentVBDesktop & timestamp t1
    persistentVBDesktop = new PersistentVBDesktop();
    persistentVBDesktop.setName("Timestamp_Test1");
    persistentVBDesktop.setExternalId("Timestamp_Test1");
    persistentVBDesktop.setPool(pp);
    persistentVBDesktop = (PersistentDesktop) persistentVBDesktop.commit();
    PersistentDesktop firstVBDesktop = persistentVBDesktop;

    // create sv and associate with storage & persistentVBDesktop
    persistentSv = new PersistentStorageVolume();
    persistentSv.setName("volume1");
    persistentSv.registerStorage(persistentStorage1);
    persistentSv.setPersistentVM(persistentVBDesktop);
    persistentSv = (PersistentStorageVolume) persistentSv.commit();

    // create a node/persistentVBDesktop & timestamp t2
    persistentVBDesktop = new PersistentVBDesktop();
    persistentVBDesktop.setName("Timestamp_Test2");
    persistentVBDesktop.setExternalId("Timestamp_Test2");
    persistentVBDesktop.setPool(pp);
    persistentVBDesktop = (PersistentDesktop) persistentVBDesktop.commit();

    // create sv and associate with storage & persistentVBDesktop
    persistentSv = new PersistentStorageVolume();
    persistentSv.setName("volume2");
    persistentSv.registerStorage(persistentStorage1);
    persistentSv.setPersistentVM(persistentVBDesktop);
    persistentSv = (PersistentStorageVolume) persistentSv.commit();

    // create User
    PersistentUser persistentUser1 = new PersistentUser();
    persistentUser1.setDistinguishedName("firstname1_lastname1");
    persistentUser1 = (PersistentUser) persistentUser1.commit();

    // assign user to the first persistentVBDesktop
    persistentVBDesktop = (PersistentDesktop) firstVBDesktop.update();
    persistentVBDesktop.setDesktopClient(persistentUser1);
    persistentVBDesktop = (PersistentDesktop) persistentVBDesktop.commit();

    // Both desktop names contain "Timestamp", giving 2 matches.
    assertEquals(pp.getDesktopsByFilterString("Timestamp").size(), 2);

    // TBD add filter in the case of user
    assertEquals(pp.getDesktopsByFilterString("first last").size(), 1);

  }

  @Test
  public void test_PersistentPool_isInUse() throws PersistenceOLException, ServiceException {

    PersistentDesktopProvider persistentDesktopProvider = new PersistentVBDesktopProvider();
    persistentDesktopProvider.setName("dp1");
    persistentDesktopProvider = (PersistentDesktopProvider) persistentDesktopProvider.commit();

    PersistentPool pool = new PersistentPool();

    // create pool
    pool.setName("Pool_SetTemplate_Test");
    pool = (PersistentPool)pool.commit();

    PersistentTemplate persistentTemplate;
    PersistentDesktop persistentDesktop;

    // create template
    persistentTemplate = new PersistentTemplate();
    persistentTemplate.setName("Timestamp_Test1");
    persistentTemplate.setExternalId("Timestamp_Test1");
    persistentTemplate.setDesktopProvider(persistentDesktopProvider);
    persistentTemplate.setPool(pool);
    persistentTemplate = (PersistentTemplate) persistentTemplate.commit();

    // create a node/persistentVBDesktop & timestamp t2
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Timestamp_Test2");
    persistentDesktop.setExternalId("Timestamp_Test2");
    persistentDesktop.setState( PersistentDesktop.State.assigned_idle );
    persistentDesktop.setPool(pool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // associate template to pool
    pool.setTemplate(persistentTemplate);
    pool = (PersistentPool)pool.commit();
    // isInUse() is expected to be false even with a template set and one desktop in state
    // assigned_idle.
    assertEquals(pool.isInUse(), false);

  }

  /**
   * test fetching available desktop ids in a pool
   * @throws Exception
   */
  @Test
  public void test_PersistentPool_getAvailableDesktopIds() throws Exception {

    // create pool
    PersistentPool persistentPool = new PersistentPool();
    persistentPool.setName("Pool_getAvailableDesktopIds");
    persistentPool = (PersistentPool) persistentPool.commit();

    String poolId = persistentPool.getId();

    // verify that pool exists
    assertNotNull(poolId);

    PersistentDesktop persistentDesktop;

    // create desktop & associate with pool
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Desktop_getAvailableDesktopIds_1");
    persistentDesktop.setExternalId("11111111");
    persistentDesktop.setState( PersistentDesktop.State.available );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // create another desktop & associate with pool
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Desktop_getAvailableDesktopIds_2");
    persistentDesktop.setExternalId("22222222");
    persistentDesktop.setState( PersistentDesktop.State.available );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // fetch all available desktopIds
    Collection<String> ids = persistentPool.getAvailableDesktopIds();

    // verify that ids is not empty & correct
    assertTrue(ids.size() == 2);
    // Only checks that each id is non-empty. It does not compare the ids with the desktops created
    // above.
    for (String id : ids) {
      assertTrue(id.length() > 0);
    }
  }

  /**
   * test fetching recycling eligible desktops in a pool
   * @throws Exception
   */
  @Test
  public void test_PersistentPool_getRecyclingEligibleDesktops() throws Exception {

    // create an empty Desktop provider
    PersistentDesktopProvider persistentDesktopProvider = new PersistentHVDesktopProvider();
    persistentDesktopProvider.setName("dp1");
    persistentDesktopProvider = (PersistentDesktopProvider) persistentDesktopProvider.commit();

    // create pool
    PersistentPool persistentPool = new PersistentPool();
    persistentPool.setName("Pool_getRecyclingEligibleDesktops");
    persistentPool = (PersistentPool) persistentPool.commit();

    String poolId = persistentPool.getId();

    // verify that pool exists
    assertNotNull(poolId);

    // verify that the pool has no desktops in it to recycle
    Collection<PersistentDesktop> poolCollection = persistentPool
               .getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 0);

    PersistentTemplate template;
    PersistentDesktop persistentDesktop;

    // create template & associate with pool
    template = new PersistentTemplate();
    template.setName("Desktop_getRecyclingEligibleDesktops_1");
    template.setExternalId("eligible1");
    template.setDesktopProvider(persistentDesktopProvider);

    template.setState( PersistentDesktop.State.system_use );
    template.setPool(persistentPool);

    template = (PersistentTemplate) template.commit();

    // verify that pool has no desktops / templates that are eligible to recycle.
    assertEquals(persistentPool.getNumberOfDesktopsInPool(), 0);
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 0);

    // create desktop & associate with pool
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Desktop_getRecyclingEligibleDesktops_2");
    persistentDesktop.setExternalId("eligible2");
    persistentDesktop.setState( PersistentDesktop.State.available );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // verify that pool does not have any assigned desktops to recycle.
    assertEquals(persistentPool.getNumberOfDesktopsInPool(), 1);
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 0);

    // create assigned & idle desktop & associate with pool
    PersistentDesktop persistentDesktop3 = new PersistentVCDesktop();
    persistentDesktop3.setName("Desktop_getRecyclingEligibleDesktops_3");
    persistentDesktop3.setExternalId("eligible3");
    persistentDesktop3.setState( PersistentDesktop.State.assigned_idle );
    persistentDesktop3.setPool(persistentPool);
    persistentDesktop3 = (PersistentDesktop) persistentDesktop3.commit();

    // verify that the desktopCollection contains the assigned_idle desktop
    assertEquals(persistentPool.getNumberOfDesktopsInPool(), 2);
    // Adding an assigned_idle desktop gives 2 desktops and 1 candidate.
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 1);

    // create persistentDesktop4 & associate with pool
    PersistentDesktop persistentDesktop4 = new PersistentVCDesktop();
    persistentDesktop4.setName("Desktop_getRecyclingEligibleDesktops_4");
    persistentDesktop4.setExternalId("eligible4");
    persistentDesktop4.setState( PersistentDesktop.State.assigned_used );
    persistentDesktop4.setPool(persistentPool);
    persistentDesktop4 = (PersistentDesktop) persistentDesktop4.commit();

    // verify that the desktopCollection contains persistentDesktop3 & this desktop
    assertEquals(persistentPool.getNumberOfDesktopsInPool(), 3);
    // Adding an assigned_used desktop gives 3 desktops and 2 candidates, so both assigned states
    // are eligible.
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 2);

    // create persistentUser & associate with persistentDesktop3
    PersistentUser persistentUser1 = new PersistentUser();
    persistentUser1.setDistinguishedName("firstname1_lastname1");
    persistentUser1 = (PersistentUser) persistentUser1.commit();

    // associate persistentUser with persistentDesktop3
    persistentDesktop3.setDesktopClient(persistentUser1);
    persistentDesktop3 = (PersistentDesktop) persistentDesktop3.commit();

    // get pool collection again - verify that the desktopCollection still
    // contains both assigned desktops.
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 2);

    // associate persistentUser with persistentDesktop4
    persistentDesktop4.setDesktopClient((PersistentUser) persistentUser1.update());
    persistentDesktop4 = (PersistentDesktop) persistentDesktop4.commit();

    // get pool collection again - verify that the desktopCollection still
    // contains both assigned desktops.
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 2);

    // create defective desktop & associate with pool - this desktop is recyclable
    persistentDesktop = new PersistentVCDesktop();

    persistentDesktop.setName("Desktop_getRecyclingEligibleDesktops_5");
    persistentDesktop.setExternalId("eligible5");
    persistentDesktop.setState( PersistentDesktop.State.defective );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // get pool collection again - verify that the desktopCollection contains
    // the defective desktop as well.
    assertEquals(persistentPool.getNumberOfDesktopsInPool(), 4);
    // A defective desktop is eligible as well. That gives 4 desktops and 3 candidates:
    // assigned_idle, assigned_used and defective.
    poolCollection = persistentPool.getRecyclingEligibleDesktops();
    assertEquals(poolCollection.size(), 3);

  }

  /**
   * test fetching desktop names in a pool
   * @throws Exception
   */
  @Test
  public void test_PersistentPool_getDesktopNames() throws Exception {

    // create pool
    PersistentPool persistentPool = new PersistentPool();
    persistentPool.setName("Pool_getDesktopNames");
    persistentPool = (PersistentPool) persistentPool.commit();

    String poolId = persistentPool.getId();

    // verify that pool exists
    assertNotNull(poolId);

    PersistentDesktop persistentDesktop;

    // create desktop & associate with pool
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Desktop_getDesktopNames_1");
    persistentDesktop.setExternalId("8473646735");

    persistentDesktop.setState( PersistentDesktop.State.available );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // create another desktop & associate with pool
    persistentDesktop = new PersistentVCDesktop();
    persistentDesktop.setName("Desktop_getDesktopNames_2");
    persistentDesktop.setExternalId("899478325");
    persistentDesktop.setState( PersistentDesktop.State.available );
    persistentDesktop.setPool(persistentPool);
    persistentDesktop = (PersistentDesktop) persistentDesktop.commit();

    // fetch all desktopNames
    Collection<String> names = persistentPool.getDesktopNames();

    // verify that names is not empty & correct
    assertTrue(names.size() == 2);
    for (String name : names) {
      // Either name is accepted, so the order of the returned collection does not matter.
      assertTrue((name.equals("Desktop_getDesktopNames_1")
                       || name.equals("Desktop_getDesktopNames_2")));
    }
  }

}
