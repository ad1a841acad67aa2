/*
 * Tests the two DesktopHelper operations against a prepared database: removing a desktop client
 * and changing a desktop state. Persistence is initialized once for the class, and its entity
 * manager factory is closed after all tests. The database is prepared again before each test.
 * createDesktop gives each test a committed PersistentVBDesktop registered with a committed host,
 * loaded back as a core Desktop.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentVBDesktop;
import com.sun.vda.service.persistence.PersistentVBHost;
import com.sun.vda.service.persistence.PersistentVM;

import etc.UniqueNameFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DesktopHelperTest
{
    private UniqueNameFactory mNameFactory = new UniqueNameFactory();

    @BeforeClass
    public static void setUpClass()
            throws Exception
    {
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
        new PersistenceTestPreparation()
                .prepareDatabase();
    }

    @After
    public void tearDown()
            throws Exception
    {
    }

    /**
     * The host is committed first so that the desktop registers the stored host; the core Desktop
     * is then loaded by the committed desktop's id.
     */
    private Desktop createDesktop()
            throws ServiceException
    {
        PersistentVBHost host = new PersistentVBHost();
        host.setIpOrDnsName("IP1");
        host.setPort(2222);
        host.setUserName("user1");
        host.setPassword("password");
        host = (PersistentVBHost) host.commit();

        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName(mNameFactory.newDesktopName());
        desktop.setExternalId(mNameFactory.newUUID());
        desktop.registerHost(host);
        desktop = (PersistentVBDesktop) desktop.commit();
        return CoreFactory.newDesktop(desktop.getId());
    }

    /**
     * The IllegalArgumentException is expected from reconstructing the user by its id after the
     * helper has destroyed the client that the user stood for.
     */
    @Test(expected = IllegalArgumentException.class)
    public void test_unassignDesktopClient()
            throws ServiceException
    {
        mNameFactory.setPrefix("test_unassignDesktopClient");
        Desktop desktop = createDesktop();
        Assert.assertNotNull(desktop.getId());

        User user = new User(mNameFactory.newUUID(), null);
        user = (User) user.commit();
        // The id is kept so the user can be looked up again once the desktop client has been
        // unassigned.
        String userId = user.getId();
        Assert.assertNotNull(userId);

        desktop.assignDesktopClient(user);
        desktop = (Desktop) desktop.commit();
        Assert.assertNotNull(desktop.getId());

        DesktopClient desktopClient = desktop.getAssignedDesktopClient();
        desktopClient.getId();
        Assert.assertNotNull(desktopClient);

        // The helper returns the committed desktop, so the variable is replaced before checking
        // that no client remains assigned.
        desktop = DesktopHelper.unassignDesktopClient(desktop);
        Assert.assertNull(desktop.getAssignedDesktopClient());

        // The assigned desktop client should have been deleted.
        new User(userId);
    }

    @Test
    public void test_setDesktopState()
            throws ServiceException
    {
        mNameFactory.setPrefix("test_setDesktopState");
        Desktop desktop = createDesktop();
        PersistentVM.State availableState = PersistentVM.State.available;
        // Committing available first makes it the state the helper reads as its baseline; the
        // helper then sets system_use, and the desktop it returns must carry that state.
        desktop.setState(availableState);
        desktop = (Desktop) desktop.commit();
        Assert.assertNotNull(desktop.getId());
        Assert.assertEquals(desktop.getState(), availableState);
        PersistentVM.State systemUseState = PersistentVM.State.system_use;
        Assert.assertEquals(DesktopHelper.setDesktopState(desktop,
                  systemUseState).getState(),
                systemUseState);
    }
}
