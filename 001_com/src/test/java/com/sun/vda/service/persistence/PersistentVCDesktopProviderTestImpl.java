/*
 * JUnit tests for the vc desktop provider entity. They create, rename and destroy providers and
 * link them to pools, desktops and hosts. Results are checked both on the in-memory copy after
 * update() or commit() and on a fresh copy from getFromDB. The database is prepared once before
 * the persistence manager starts, and each test uses its own provider name and external ids. The
 * last test pins down a rule: after a desktop is committed against a provider, that provider
 * instance throws on getDesktops until it is refreshed.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentVCDesktopProviderTestImpl {

    public PersistentVCDesktopProviderTestImpl() {
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        // Runs prepareDatabase once, before initialize(); nothing in this class clears rows
        // between tests.
        PersistenceTestPreparation pTestPreparation = new PersistenceTestPreparation();
        pTestPreparation.prepareDatabase();
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() {
    }

    @After
    public void tearDown() {
    }

    @Test
    public void test_PersistentVCDesktopProvider_Create() throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_Create()");
        // Keeps the committed copy because the id is read from it.
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();
        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);
    }

    @Test
    public void test_PersistentVCDesktopProvider_Destroy() throws PersistenceOLException, ServiceException {
        PersistentVCHost host = new PersistentVCHost();
        host.setIpOrDnsName("VCDesktopProvider_Destroy()");
        host.setPort(2345);
        // The host is committed on its own before being linked; the copy commit() returns is
        // discarded and the original instance is added.
        host.commit();

        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_Destroy()");
        vcDstProvider_to_persist.addHost(host);
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();
        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);
        // The provider has a host but no pools, so destroy() passes the pool guard; reloading by
        // id must then give null.
        PersistentVCDesktopProvider.getFromDB(id).destroy();
        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        Assert.assertNull(vcDstProvider);
    }

    @Test
    public void test_PersistentVCDesktopProvider_Update()
            throws ServiceException, PersistenceOLException {

        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_Update()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();
        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);

        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        // Renames a freshly loaded copy, commits it, then refreshes with update(); the name must
        // read back as VCDesktopProvider.
        vcDstProvider.setName("VCDesktopProvider");
        vcDstProvider = (PersistentVCDesktopProvider) vcDstProvider.commit();
        vcDstProvider = (PersistentVCDesktopProvider) vcDstProvider.update();
        Assert.assertEquals("VCDesktopProvider", vcDstProvider.getName());
    }

    @Test
    public void test_PersistentVCDesktopProvider_AddPool() throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_AddPool()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        PersistentPool pool = new PersistentPool();
        pool.setName("Pool10");
        // The pool points at the provider from its own side, so the provider needs update() before
        // getPools reports one pool. This provider now owns a pool, so destroy() on it would raise
        // ServiceException.
        pool.setDesktopProvider(vcDstProvider_to_persist);
        pool = (PersistentPool) pool.commit();

        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);

        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.update();
        Assert.assertEquals(vcDstProvider_to_persist.getPools().size(), 1);

        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        Collection pools = vcDstProvider.getPools();
        Assert.assertEquals(pools.size(), 1);
        Iterator iterator = pools.iterator();
        PersistentPool poolPersistent = (PersistentPool) iterator.next();
        Assert.assertEquals(poolPersistent.getName(), "Pool10");
    }

    @Test
    public void test_PersistentVCDesktopProvider_AddDesktop() throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_AddDesktop()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        PersistentVCDesktop desktop = new PersistentVCDesktop();
        desktop.setName("Desktop1");
        desktop.setIpOrDns("Host1");
        desktop.setExternalId("UniqueID1");
        // Again the link is set on the desktop, so the provider is refreshed with update() before
        // getDesktops counts one; the last test shows the exception raised without that refresh.
        desktop.setDesktopProvider(vcDstProvider_to_persist);
        desktop = (PersistentVCDesktop) desktop.commit();

        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);

        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.update();
        Assert.assertEquals(vcDstProvider_to_persist.getDesktops().size(), 1);

        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        Collection desktops = vcDstProvider.getDesktops();
        System.out.println(desktops.size());
        Assert.assertEquals(desktops.size(), 1);
        Iterator iterator = desktops.iterator();
        PersistentDesktop desktopPersistent = (PersistentDesktop) iterator.next();
        Assert.assertEquals(desktopPersistent.getName(), "Desktop1");
    }

    @Test
    public void test_PersistentVCDesktopProvider_AddHost()
            throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_AddHost()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        PersistentVCHost host = new PersistentVCHost();
        host.setIpOrDnsName("Host1");
        host = (PersistentVCHost) host.commit();
        // Here the link is made on the provider side, so committing the provider again stores it,
        // and the committed copy already reports one host without update().
        vcDstProvider_to_persist.addHost(host);
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        String id = vcDstProvider_to_persist.getId();
        Assert.assertNotNull(id);
        // getHosts is cast to a raw Collection to take its size and iterate; the element read back
        // must be the vc host named Host1.
        Assert.assertEquals(((Collection) vcDstProvider_to_persist.getHosts()).size(), 1);

        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        Collection hosts = (Collection) vcDstProvider.getHosts();
        Assert.assertEquals(hosts.size(), 1);
        Iterator iterator = hosts.iterator();
        PersistentVCHost hostPersistent = (PersistentVCHost) iterator.next();
        Assert.assertEquals(hostPersistent.getIpOrDnsName(), "Host1");
    }

    @Test
    public void test_PersistentVCDesktopProvider_RemoveHost()
            throws PersistenceOLException, ServiceException {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName("VCDesktopProvider_RemoveHost()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();
        PersistentVCHost host = new PersistentVCHost();
        host.setIpOrDnsName("Host1");
        host.setUserName("User1");
        host = (PersistentVCHost) host.commit();
        vcDstProvider_to_persist.addHost(host);
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        String id = vcDstProvider_to_persist.getId();
        PersistentVCDesktopProvider vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        // Removes the host through a separately loaded copy and commits it, then reloads once more
        // so the zero-host assertion reads stored state.
        vcDstProvider.removeHost(host);
        vcDstProvider = (PersistentVCDesktopProvider) vcDstProvider.commit();

        vcDstProvider = PersistentVCDesktopProvider.getFromDB(id);
        Collection hosts = (Collection) vcDstProvider.getHosts();
        Assert.assertEquals(hosts.size(), 0);
    }

    @Test
    public void test_PersistentVBDesktopProvider_getDesktopStatistics() throws Exception {
        PersistentVCDesktopProvider desktopProvider = new PersistentVCDesktopProvider();
        String providerName = "VCDesktopProvider_getDesktopStatistics";
        desktopProvider.setName(providerName);

        PersistentVCHost newHost = new PersistentVCHost();
        String ipAddress = "HostGetDesktopStatistics";
        String userName = "User1";
        newHost.setIpOrDnsName(ipAddress);
        newHost.setUserName(userName);
        // Unlike the tests above, the host is added uncommitted before the provider's first
        // commit, and no host assertion follows.
        desktopProvider.addHost(newHost);

        desktopProvider = (PersistentVCDesktopProvider) desktopProvider.commit();
        String id = desktopProvider.getId();
        Assert.assertNotNull(id);

        PersistentVCDesktop desktop1 = new PersistentVCDesktop();
        desktop1.setName("getDstat1");
        desktop1.setIpOrDns("ip1");
        desktop1.setExternalId("dstat123");
        desktop1.setDesktopProvider(desktopProvider);
        // Same counter layout as the VB host test: desktop1 is available, desktop2 is
        // assigned_idle and bound to a user's desktop client, and the template is in system_use.
        desktop1.setState(PersistentVM.State.available);
        desktop1 = (PersistentVCDesktop) desktop1.commit();

        User u1 = new User();
        u1.setDistinguishedName("dstatuser");
        u1.setDescription("Test user");
        u1 = (User) u1.commit();
        PersistentDesktopClient desktopClient = u1.getPersistentDesktopClient();

        PersistentVCDesktop desktop2 = new PersistentVCDesktop();
        desktop2.setName("getDstat2");
        desktop2.setIpOrDns("ip2");
        desktop2.setExternalId("dtsta345");
        desktop2.setDesktopProvider(desktopProvider);
        desktop2.setState(PersistentVM.State.assigned_idle);
        desktop2.setDesktopClient(desktopClient);
        desktop2 = (PersistentVCDesktop) desktop2.commit();

        PersistentTemplate template1 = new PersistentTemplate();
        template1.setName("getDstat3");
        template1.setIpOrDns("ip2");
        template1.setExternalId("dtsta83948");
        template1.setDesktopProvider(desktopProvider);
        template1.setState(PersistentVM.State.system_use);
        template1 = (PersistentTemplate) template1.commit();

        // Statistics are read from the instance returned by the provider's commit, taken before
        // the three VM commits, without update(). The expected counts are total 2 with the
        // template excluded, available 1 and assigned 1.
        HashMap desktopStat = desktopProvider.getDesktopStatistics();
        long available = (Long) desktopStat.get("numberOfAvailableDesktops");
        long assigned = (Long) desktopStat.get("numberOfAssignedDesktops");
        long total = (Long) desktopStat.get("numberOfDesktops");
        Assert.assertEquals(total, 2L);
        Assert.assertEquals(available, 1L);
        Assert.assertEquals(assigned, 1L);
    }

    /**
     * Pins down that getDesktops on a provider instance held from before a desktop was committed
     * against it throws IllegalStateException; the test passes only if that exception escapes the
     * final call.
     */
    @Test(expected = IllegalStateException.class)
    public void test_PersistentVCHost_addDesktopFollowedByGetDesktopsWithoutUpdateThrows()
            throws Exception {
        PersistentVCDesktopProvider vcDstProvider_to_persist = new PersistentVCDesktopProvider();
        vcDstProvider_to_persist.setName(
                "VCDesktopProvider_addDesktopFollowedByGetDesktopsWithoutUpdate()");
        vcDstProvider_to_persist = (PersistentVCDesktopProvider) vcDstProvider_to_persist.commit();

        PersistentVCDesktop desktop = new PersistentVCDesktop();
        desktop.setName("Desktop1");
        desktop.setIpOrDns("Host1");
        desktop.setExternalId("UniqueID12434");
        desktop.setDesktopProvider(vcDstProvider_to_persist);
        desktop = (PersistentVCDesktop) desktop.commit();
        vcDstProvider_to_persist.getDesktops();
    }
}
