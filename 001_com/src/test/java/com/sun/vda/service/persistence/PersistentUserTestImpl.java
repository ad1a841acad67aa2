/*
 * JUnit tests that create, destroy, update and look up users in a database prepared once for the
 * whole class. setUpClass prepares the database and initializes PersistenceManager before any test
 * runs, and tearDownClass closes the entity manager factory after the last one, so all tests share
 * one factory and one database. Each test builds a user, usually registers a committed user
 * directory, commits the user and checks the stored result. Two tests also bind a vbox desktop to
 * a user and check the desktop's state after the commit.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.LinkedList;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentUserTestImpl {

    /**
     * Each test uses its own user name, external id and DN, because all tests write into one
     * shared database.
     */
    private static final String USER_4 = "User4";
    private static final String USER_5 = "User5";
    private static final String TEMPORARY_DESKTOP = "PersistentUserTestImpl Desktop 1";
    private static final String UUID_1 = "1111111111";
    private static final String UUID_2 = "2222222222";
    private static final String DN = "cn=James,sn=Bond";

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Preparation runs first, and only then is PersistenceManager initialized for the tests.
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Closes the factory that initialize opened, once every test in the class has run.
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * Test of Create method, of class PersistentUser.
     */
    @Test
    public void test_PersistentUser_Create() throws PersistenceOLException, ServiceException {
        PersistentUser perUser = new PersistentUser();

        String name = "user1";
        perUser.setDistinguishedName(name);
        PersistentUserDirectory perDir = new PersistentUserDirectory();
        perDir.setDirectoryInfo("");
        // commit returns the object to keep using, so its result replaces the local reference
        // before the directory is registered.
        perDir = (PersistentUserDirectory) perDir.commit();
        perUser.registerUserDirectory(perDir);
        new PersistentToken();
        perUser.setTokens(new LinkedList<PersistentToken>());
        // The user is committed with an empty token list and a registered directory, and a
        // non-null id shows that it was stored.
        perUser = (PersistentUser) perUser.commit();
        Assert.assertNotNull(perUser.getId());
    }

    /**
     * Test of Destroy method, of class PersistentUser.
     */
    @Test
    public void test_PersistentUser_Destroy() throws PersistenceOLException, ServiceException {
        PersistentUser perUser = new PersistentUser();

        String name = "user2";
        perUser.setDistinguishedName(name);
        PersistentUserDirectory perDir = new PersistentUserDirectory();
        perDir.setDirectoryInfo("");
        perDir.commit();
        perUser.registerUserDirectory(perDir);
        new PersistentToken();
        perUser.setTokens(new LinkedList<PersistentToken>());
        perUser = (PersistentUser) perUser.commit();
        // The id is kept so the user can be reloaded from the persistence layer before it is
        // destroyed.
        String uId = perUser.getId();

        Assert.assertNotNull(uId);

        perUser = (PersistentUser) PersistenceManager.getPersistentObject(PersistentUser.class, uId);
        // destroy is called on the freshly loaded instance, not on the object that commit
        // returned.
        perUser.destroy();

        Assert.assertNull((PersistentUser) PersistenceManager.getPersistentObject(PersistentStorage.class, uId));
    }

    /**
     * Test of update method, of class PersistentUser.
     */
    @Test
    public void test_PersistentUser_Update() throws ServiceException, PersistenceOLException {
        PersistentUser perUser = new PersistentUser();

        String name = "user3";
        perUser.setDistinguishedName(name);
        PersistentUserDirectory perDir = new PersistentUserDirectory();
        perDir.setDirectoryInfo("");
        perDir.commit();
        perUser.registerUserDirectory(perDir);
        new PersistentToken();
        perUser.setTokens(new LinkedList<PersistentToken>());
        perUser = (PersistentUser) perUser.commit();
        String uId = perUser.getId();
        Assert.assertNotNull(uId);

        // The stored user is reloaded before its distinguished name is changed to updated_user3.
        perUser = PersistentUser.getFromDB(uId);
        name = "updated_user3";
        perUser.setDistinguishedName(name);
        perUser = (PersistentUser) perUser.commit();
        // update returns the object again after the commit, and the assertion expects it to carry
        // updated_user3.
        perUser = (PersistentUser) perUser.update();
        Assert.assertEquals(name, perUser.getDistinguishedName());
    }

    @Test
    public void test_PersistentUser_addDesktopDoesntChangeDesktopState()
            throws ServiceException, PersistenceOLException {
        // Add desktop to the user.
        PersistentUser user4 = new PersistentUser();
        user4.setDistinguishedName(USER_4);
        PersistentUserDirectory perDir = new PersistentUserDirectory();
        perDir.setDirectoryInfo("");
        // The directory is committed first, and the committed copy is registered with the user.
        user4.registerUserDirectory((PersistentUserDirectory) perDir.commit());
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName(TEMPORARY_DESKTOP);
        desktop.setExternalId(UUID_1);
        desktop.setState(PersistentVM.State.available);
        // Binding the desktop to the user is the step whose effect on the desktop state this test
        // checks.
        desktop.setDesktopClient(user4);
        // The desktop is committed and then reloaded by id, and the stored state must still be
        // available.
        PersistentVBDesktop uDesktop = (PersistentVBDesktop) desktop.commit();
        Assert.assertEquals(PersistentVBDesktop.getFromDB(uDesktop.getId())
                .getState(),
                PersistentVM.State.available);
    }

    @Test
    public void test_PersistentUser_removeDesktopDoesntChangeDesktopState()
            throws ServiceException, PersistenceOLException {
        // Add desktop to the user.
        PersistentUser user5 = new PersistentUser();
        user5.setDistinguishedName(USER_5);
        PersistentUserDirectory perDir = new PersistentUserDirectory();
        perDir.setDirectoryInfo("");
        user5.registerUserDirectory((PersistentUserDirectory) perDir.commit());
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName(TEMPORARY_DESKTOP);
        // This test uses UUID_2 while the previous one uses UUID_1, so the two desktops differ in
        // external id although they share a name.
        desktop.setExternalId(UUID_2);
        desktop.setState(PersistentVM.State.available);
        desktop.setDesktopClient(user5);
        PersistentVBDesktop uDesktop = (PersistentVBDesktop) desktop.commit();
        Assert.assertEquals(PersistentVBDesktop.getFromDB(uDesktop.getId())
                .getState(),
                PersistentVM.State.available);
    }

    @Test
    public void test_PersistentUser_getUserByDN() throws Exception {
        PersistentUser userCreated = new PersistentUser();
        userCreated.setDistinguishedName(DN);
        // This user is committed without any user directory or token list.
        userCreated = (PersistentUser) userCreated.commit();
        Assert.assertNotNull(userCreated.getId());

        PersistentUser userFromPersistence = PersistentUser.getUserByDN(DN);

        Assert.assertEquals(userCreated.getId(), userFromPersistence.getId());

        // An unknown DN is expected to yield null rather than an exception.
        Assert.assertNull(PersistentUser.getUserByDN("non_existent"));
    }
}
