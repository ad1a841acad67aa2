/*
 * JUnit tests for the vbox desktop provider entity against a database prepared once per class.
 * They cover creation, update and deletion, adding and removing storages and hosts, pools, desktop
 * statistics, and reading the desktop collection after a desktop is added. setUpClass initializes
 * PersistenceManager before any test, and tearDownClass closes the factory afterwards. Most tests
 * follow one pattern: build entities, commit them, keep the object commit returns, then reload
 * with getFromDB or update before asserting. Three tests show that a provider's desktops must be
 * read from a refreshed or reloaded provider, and that reading them from the stale object is
 * expected to throw IllegalStateException.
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

/**
 * JUnit test class for PersistentVBDesktopProvider.
 *
 */
public class PersistentVBDesktopProviderTestImpl {

    /**
     * Constructor.
     */
    public PersistentVBDesktopProviderTestImpl() {
    }

    /**
     * Set up class, called before any tests.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        // The database is prepared before PersistenceManager initializes, once for the whole
        // class.
        new PersistenceTestPreparation().prepareDatabase();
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

    /**
     * Test of create method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_Create() throws PersistenceOLException, ServiceException {

        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();

        String desktProvName = "DesktopProvider_Create()";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        Assert.assertNotNull(desktProv.getId());
    }

    /**
     * Test of destroy method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_Destroy() throws PersistenceOLException, ServiceException {

        // destroy is tested on a provider that has a host and a storage but no pools, so the pool
        // check passes and the inherited deletion runs.
        PersistentVBHost prop = new PersistentVBHost();
        String hostIP = "DesktopProvider_Destroy()";
        prop.setIpOrDnsName(hostIP);
        int hostPort = 2222;
        prop.setPort(hostPort);
        prop.commit();

        PersistentStorage storProp = new PersistentStorage();
        String storIP = "DesktopProvider_Destroy()";
        storProp.setIpOrDnsName(storIP);
        int storPort = 2222;
        storProp.setPort(storPort);
        storProp.commit();

        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_Destroy()";
        desktProv.setName(desktProvName);
        desktProv.addHost(prop);
        desktProv.addStorage(storProp);

        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        // No pool was attached, so this call reaches the inherited destroy instead of throwing
        // error_provider_delete_failed.
        desktProv.destroy();

        // Absence is checked through PersistentVCDesktopProvider.getFromDB, which the assertion
        // expects to return null for this id. The VB variant throws ServiceException when nothing
        // is found.
        PersistentVCDesktopProvider perVCDeskProv = PersistentVCDesktopProvider.getFromDB(uId);
        Assert.assertNull(perVCDeskProv);

    }

    /**
     * Test of update method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_Update() throws ServiceException, PersistenceOLException {

        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();

        String desktProvName = "DesktopProvider_Update()";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        // The provider is reloaded before the rename, so the new name is set on a freshly loaded
        // instance.
        desktProv = PersistentVBDesktopProvider.getFromDB(uId);

        desktProvName = "VBDesktopProvider";
        desktProv.setName(desktProvName);
        desktProv.commit();
        // The result of commit is not kept, and update supplies the object whose name must equal
        // VBDesktopProvider.
        desktProv = (PersistentVBDesktopProvider) desktProv.update();
        Assert.assertEquals(desktProvName, desktProv.getName());
    }

    /**
     * Test of addStorage method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_AddStorage() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_AddStorage()";
        desktProv.setName(desktProvName);

        PersistentStorage storage = new PersistentStorage();
        String storageIP = "Storage1";
        storage.setIpOrDnsName(storageIP);
        // The storage is committed first, and the committed copy is added to the provider.
        storage = (PersistentStorage) storage.commit();
        desktProv.addStorage(storage);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        // Reloading by id must show exactly one storage stored with the provider.
        Assert.assertEquals(desktProv.getStorages().size(), 1);
    }

    /**
     * Test of removeStorage method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_RemoveStorage() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_RemoveStorage()";
        desktProv.setName(desktProvName);

        PersistentStorage storage = new PersistentStorage();
        String storageIP = "Storage1";
        storage.setIpOrDnsName(storageIP);
        storage = (PersistentStorage) storage.commit();
        desktProv.addStorage(storage);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        Assert.assertNotNull(desktProv);

        // update returns the storage again, and that returned object is the one handed to
        // removeStorage.
        desktProv.removeStorage((PersistentStorage) storage.update());
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        // A fresh load by id must show zero storages after the second commit.
        Assert.assertEquals(PersistentVBDesktopProvider.getFromDB(uId).getStorages().size(), 0);
    }

    /**
     * Test of addHost method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_AddHost() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_AddHost()";
        desktProv.setName(desktProvName);

        PersistentVBHost host = new PersistentVBHost();
        String hostIP = "VBHost1";
        host.setIpOrDnsName(hostIP);
        // The host is committed first, and the committed copy is added to the provider.
        host = (PersistentVBHost) host.commit();

        desktProv.addHost(host);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);
        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        // getHosts is cast to the raw Collection type so that its size can be taken.
        Assert.assertEquals(((Collection) desktProv.getHosts()).size(), 1);
    }

    /**
     * Test of removeHost method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_RemoveHost() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_RemoveHost()";
        desktProv.setName(desktProvName);

        PersistentVBHost host = new PersistentVBHost();
        String hostIP = "VBHost1";
        host.setIpOrDnsName(hostIP);
        host = (PersistentVBHost) host.commit();

        desktProv.addHost(host);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        Assert.assertNotNull(desktProv);

        // As with storages, the object returned by the host's update is the one removed.
        desktProv.removeHost((PersistentVBHost) host.update());
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        Assert.assertEquals(((Collection) PersistentVBDesktopProvider.getFromDB(uId).getHosts()).size(), 0);
    }

    /**
     * Test of addPool method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_AddPool() throws PersistenceOLException, ServiceException {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "DesktopProvider_AddPool()";
        desktProv.setName(desktProvName);
        // The provider is committed first, and the pool is linked to the committed copy.
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();

        PersistentPool pool = new PersistentPool();
        String poolname = "Pool4";
        pool.setName(poolname);
        pool.setType("permanent");
        pool.setDesktopProvider(desktProv);
        // Only the pool side is committed after the link is set, because the provider is not
        // committed again.
        pool = (PersistentPool) pool.commit();

        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        // The reloaded provider is still expected to list the one pool whose provider was set on
        // the pool side.
        Assert.assertEquals(PersistentVBDesktopProvider.getFromDB(uId).getPools().size(), 1);
    }

    /**
     * Test of getDesktopStatistics method, of class PersistentVBDesktopProvider.
     */
    @Test
    public void test_PersistentVBDesktopProvider_getDesktopStatistics() throws Exception {

        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "VBDesktopProvider_getDesktopStatistics";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        // The first desktop is available and has no client.
        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName("getDstat1");
        desktop.setIpOrDns("ip1");
        desktop.setExternalId("dstat123");
        desktop.setDesktopProvider(desktProv);
        desktop.setState(PersistentVM.State.available);
        desktop = (PersistentVBDesktop) desktop.commit();

        // A core User is committed to obtain its persistent desktop client, which is then bound to
        // the second desktop.
        User perUser = new User();
        perUser.setDistinguishedName("dstatuser");
        perUser.setDescription("Test user");
        perUser.commit();
        PersistentDesktopClient user = perUser.getPersistentDesktopClient();

        desktop = new PersistentVBDesktop();
        desktop.setName("getDstat2");
        desktop.setIpOrDns("ip2");
        desktop.setExternalId("dtsta345");
        desktop.setDesktopProvider(desktProv);
        // The second desktop is assigned_idle and bound to the user, so it is the assigned one.
        desktop.setState(PersistentVM.State.assigned_idle);
        desktop.setDesktopClient(user);
        desktop = (PersistentVBDesktop) desktop.commit();

        // A template in system_use is also attached to the provider. The expected counts below
        // show that it is not counted as a desktop.
        PersistentTemplate template = new PersistentTemplate();
        template.setName("getDstat3");
        template.setIpOrDns("ip2");
        template.setExternalId("dtsta83948");
        template.setDesktopProvider(desktProv);
        template.setState(PersistentVM.State.system_use);
        template = (PersistentTemplate) template.commit();

        HashMap desktProvDesktStats = desktProv.getDesktopStatistics();

        // Each count is read from the map as a Long and unboxed, so a missing key would throw
        // NullPointerException here.
        long numberOfDesktops = (Long) desktProvDesktStats.get("numberOfDesktops");
        long numberOfAvailableDesktops = (Long) desktProvDesktStats.get("numberOfAvailableDesktops");
        long numberOfAssignedDesktops = (Long) desktProvDesktStats.get("numberOfAssignedDesktops");

        // Worked counts: getDstat1 (available) and getDstat2 (assigned_idle) give 2 desktops, 1
        // available and 1 assigned, and the template getDstat3 adds nothing.
        Assert.assertEquals(numberOfDesktops, 2);
        Assert.assertEquals(numberOfAvailableDesktops, 1);
        Assert.assertEquals(numberOfAssignedDesktops, 1);
    }

    @Test
    public void test_PersistentVBHost_AddDesktop() throws Exception {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "VBDesktopProvider_AddDesktop";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName("Desktop1");
        desktop.setIpOrDns("Host1");
        desktop.setExternalId("UniqueID1");
        desktop.setDesktopProvider(desktProv);
        // The link is set on the desktop side, so the provider is refreshed with update before its
        // desktop collection is read.
        desktop = (PersistentVBDesktop) desktop.commit();
        desktProv = (PersistentVBDesktopProvider) desktProv.update();
        // The provider returned by update is expected to list exactly Desktop1.
        Collection<PersistentDesktop> desktops = desktProv.getDesktops();
        Assert.assertEquals(desktops.size(), 1);
        Assert.assertEquals(desktops.iterator().next().getName(), "Desktop1");

        // A fresh load by id must show the same single desktop.
        desktProv = PersistentVBDesktopProvider.getFromDB(uId);
        desktops = desktProv.getDesktops();
        Assert.assertEquals(desktops.size(), 1);
        Assert.assertEquals(desktops.iterator().next().getName(), "Desktop1");
    }

    /**
     * The test passes only if getDesktops throws IllegalStateException when it is called on the
     * provider object from before the desktop commit, with no update or reload.
     */
    @Test(expected = IllegalStateException.class)
    public void test_PersistentVBHost_addDesktopFollowedByGetDesktopsWithoutUpdateThrows() throws Exception {
        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "VCDesktopProvider_addDesktopFollowedByGetDesktopsWithoutUpdate";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();

        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName("Desktop1");
        desktop.setIpOrDns("Host1");
        desktop.setExternalId("UniqueID12434");
        desktop.setDesktopProvider(desktProv);

        desktop = (PersistentVBDesktop) desktop.commit();
        /**
         * Commiting a desktop will leave the detached desktop provider detached
         */

        Collection<PersistentDesktop> desktops = desktProv.getDesktops();
    }

    @Test
    public void test_PersistentVBHost_addDesktopFollowedByDesktopProviderCommitGetDesktops() throws Exception {

        PersistentVBDesktopProvider desktProv = new PersistentVBDesktopProvider();
        String desktProvName = "VBDesktopProvider_addDesktopFollowedByDesktopProviderCommitGetDesktops";
        desktProv.setName(desktProvName);
        desktProv = (PersistentVBDesktopProvider) desktProv.commit();
        String uId = desktProv.getId();
        Assert.assertNotNull(uId);

        PersistentVBDesktop desktop = new PersistentVBDesktop();
        desktop.setName("Desktop1");
        desktop.setIpOrDns("Host1");
        desktop.setExternalId("UniqueID1");
        desktop.setDesktopProvider(desktProv);
        desktop = (PersistentVBDesktop) desktop.commit();
        // As in the earlier test, update is required between the desktop commit and reading the
        // provider's desktops.
        desktProv = (PersistentVBDesktopProvider) desktProv.update();
        Collection<PersistentDesktop> desktops = desktProv.getDesktops();

        Assert.assertEquals(desktops.size(), 1);
        Assert.assertEquals(desktops.iterator().next().getName(), "Desktop1");

        // Reloading by id is expected to give the same single desktop as the refreshed object.
        desktProv = (PersistentVBDesktopProvider) PersistentVBDesktopProvider.getFromDB(uId);
        desktops = desktProv.getDesktops();
        Assert.assertEquals(desktops.size(), 1);
        Assert.assertEquals(desktops.iterator().next().getName(), "Desktop1");
    }
}
