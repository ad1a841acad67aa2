/*
 * JUnit tests for the VB host entity against the real persistence layer. Each test builds hosts,
 * desktops, templates or users in memory, commits them and keeps the object commit() returns. It
 * then checks ids, deletion, round-tripped fields, registered desktops or per-host desktop counts.
 * The persistence manager is initialized once for the class and closed after all tests, while
 * prepareDatabase runs again before every test.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.User;

import java.util.Collection;
import java.util.HashMap;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentVBHostTestImpl {

    public PersistentVBHostTestImpl() {
    }

    /**
     * Runs once before any test, so every commit and lookup below has an initialized
     * PersistenceManager.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceManager.initialize();
    }

    /**
     * Closes the entity manager factory once, after all tests in the class have run.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        // Builds a new PersistenceTestPreparation before every test, unlike the provider tests,
        // which prepare the database only once per class.
        PersistenceTestPreparation pTestPreparation = new PersistenceTestPreparation();
        pTestPreparation.prepareDatabase();
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * Test of commit method, of class Host.
     */
    @Test
    public void test_PersistentVBHost_Create() throws PersistenceOLException, ServiceException {
        PersistentVBHost vbHost_to_persist = new PersistentVBHost();
        vbHost_to_persist.setIpOrDnsName("VBoxHost1");
        vbHost_to_persist.setCertificate(null);
        vbHost_to_persist.setUserName("user1");
        vbHost_to_persist.setPassword("password1");
        // Keeps the object returned by commit(), whose id must then be set.
        vbHost_to_persist = (PersistentVBHost) vbHost_to_persist.commit();
        String id = vbHost_to_persist.getId();
        Assert.assertNotNull(id);
    }

    /**
     * Test of destroy method, of class Host.
     */
    @Test
    public void test_PersistentVBHost_Destroy() throws PersistenceOLException, ServiceException {
        PersistentVBHost vbHost_to_persist = new PersistentVBHost();
        vbHost_to_persist.setIpOrDnsName("10.16.46.139");
        vbHost_to_persist.setUserName("testuser");
        vbHost_to_persist.setPassword("root");
        vbHost_to_persist = (PersistentVBHost) vbHost_to_persist.commit();
        String id = vbHost_to_persist.getId();
        Assert.assertNotNull(id);
        // Reloads by id so destroy() works on a database-backed instance; the second getFromDB
        // must then return null, which is how a missing row is reported here.
        vbHost_to_persist = PersistentVBHost.getFromDB(id);
        vbHost_to_persist.destroy();
        vbHost_to_persist = PersistentVBHost.getFromDB(id);
        Assert.assertNull(vbHost_to_persist);
    }

    /**
     * Test of update method, of class Host.
     */
    @Test
    public void test_PersistentVBHost_Update() throws ServiceException, PersistenceOLException {
        PersistentVBHost vbHost_to_persist = new PersistentVBHost();
        vbHost_to_persist.setIpOrDnsName("10.16.46.139");
        vbHost_to_persist.setUserName("testuser");
        vbHost_to_persist.setPassword("root");
        vbHost_to_persist = (PersistentVBHost) vbHost_to_persist.commit();
        String id = vbHost_to_persist.getId();
        Assert.assertNotNull(id);
        // Only this second host is checked: it is committed, refreshed with update(), and its user
        // name must survive the round trip.
        PersistentVBHost vbHost2 = new PersistentVBHost();
        vbHost2.setUserName("user1");
        vbHost2.setIpOrDnsName("VBoxHost2");
        vbHost2 = (PersistentVBHost) vbHost2.commit();
        vbHost2 = (PersistentVBHost) vbHost2.update();
        Assert.assertEquals("user1", vbHost2.getUserName());
    }

    /**
     * Test of getRegisteredDesktops method, of class Host.
     */
    @Test
    public void test_PersistentHost_GetRegisteredDesktops() throws ServiceException, PersistenceOLException {
        PersistentVBHost vbHost_to_persist = new PersistentVBHost();
        vbHost_to_persist.setIpOrDnsName("10.16.46.139");
        vbHost_to_persist.setUserName("testuser");
        vbHost_to_persist.setPassword("root");
        vbHost_to_persist = (PersistentVBHost) vbHost_to_persist.commit();
        Assert.assertNotNull(vbHost_to_persist.getId());

        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName("desktop1");
        desktop.setExternalId("external1");
        // The link is made from the desktop side and stored by the desktop's commit, so the host
        // is refreshed with update() before its registered desktops are read.
        desktop.registerHost(vbHost_to_persist);
        PersistentVBDesktop dt_to_persist = (PersistentVBDesktop) desktop.commit();

        vbHost_to_persist = (PersistentVBHost) vbHost_to_persist.update();
        // The double cast through raw Collection lets the returned collection be iterated as VB
        // desktops; each element must carry the external id set above.
        for (PersistentVBDesktop desktop_to_test : (Collection<PersistentVBDesktop>) (Collection) vbHost_to_persist
                .getRegisteredDesktops()) {
            Assert.assertNotNull(desktop_to_test.getExternalId());
        }
    }

    @Test
    public void test_PersistentVBHost_getSetPassword() throws Exception {
        PersistentVBHost newHost = new PersistentVBHost();
        String ipAddress = "127.0.0.1";
        String userName = "testuser";
        String password = "secret";
        newHost.setIpOrDnsName(ipAddress);
        newHost.setUserName(userName);
        newHost.setPassword(password);
        PersistentVBHost persistedHost = (PersistentVBHost) newHost.commit();
        String id = persistedHost.getId();
        Assert.assertNotNull(id);

        // Reads the host back by id to show the password set before commit comes back unchanged
        // from storage.
        PersistentVBHost retrievedHost = PersistentVBHost.getFromDB(id);
        Assert.assertEquals(retrievedHost.getPassword(), password);
    }

    @Test
    public void test_PersistentVBHost_getDesktopStatistics() throws Exception {
        // The provider is committed first because the template below is attached to it.
        PersistentDesktopProvider desktopProvider = new PersistentVBDesktopProvider();
        String providerName = "dp1";
        desktopProvider.setName(providerName);
        desktopProvider = (PersistentDesktopProvider) desktopProvider.commit();

        PersistentVBHost newHost = new PersistentVBHost();
        String ipAddress = "127.0.0.1";
        String userName = "testuser";
        String password = "secret";
        newHost.setIpOrDnsName(ipAddress);
        newHost.setUserName(userName);
        newHost.setPassword(password);
        PersistentVBHost persistedHost = (PersistentVBHost) newHost.commit();
        String id = persistedHost.getId();
        Assert.assertNotNull(id);

        PersistentVBDesktop desktop1 = new PersistentVBDesktop();
        desktop1.setName("getDstat1");
        desktop1.setIpOrDns("ip1");
        desktop1.setExternalId("dstat123");
        desktop1.registerHost(persistedHost);
        // The states are chosen to feed each counter: desktop1 is available, desktop2 is
        // assigned_idle with a user's desktop client, and the template is in system_use.
        desktop1.setState(PersistentVM.State.available);
        desktop1 = (PersistentVBDesktop) desktop1.commit();

        // The user is committed before desktop2 so its desktop client exists when desktop2 is
        // bound to it.
        User u1 = new User();
        u1.setDistinguishedName("dstatuser");
        u1.setDescription("Test user");
        u1 = (User) u1.commit();
        PersistentDesktopClient desktopClient = u1.getPersistentDesktopClient();

        PersistentVBDesktop desktop2 = new PersistentVBDesktop();
        desktop2.setName("getDstat2");
        desktop2.setIpOrDns("ip2");
        desktop2.setExternalId("dtsta345");
        desktop2.registerHost(persistedHost);
        desktop2.setState(PersistentVM.State.assigned_idle);
        desktop2.setDesktopClient(desktopClient);
        desktop2 = (PersistentVBDesktop) desktop2.commit();

        PersistentTemplate template1 = new PersistentTemplate();
        template1.setDesktopProvider(desktopProvider);
        template1.setName("getDstat3");
        template1.setIpOrDns("ip2");
        template1.setExternalId("dtsta83948");
        template1.registerHost(persistedHost);
        template1.setState(PersistentVM.State.system_use);
        template1 = (PersistentTemplate) template1.commit();

        // Expected counts trace as follows: two desktops in total, since the template is not
        // counted, one available from desktop1, and one assigned from desktop2. Each value is
        // unboxed from Long, so a missing key would fail with NullPointerException.
        HashMap desktopStat = persistedHost.getDesktopStatistics();
        long available = (Long) desktopStat.get("numberOfAvailableDesktops");
        long assigned = (Long) desktopStat.get("numberOfAssignedDesktops");
        long total = (Long) desktopStat.get("numberOfDesktops");
        Assert.assertEquals(total, 2L);
        Assert.assertEquals(available, 1L);
        Assert.assertEquals(assigned, 1L);
    }

}
