/*
 * JUnit tests that store PersistentTSDesktopProvider objects and read them back. The database is
 * prepared and PersistenceManager initialized once for the class, so all tests share one database
 * and each uses its own provider name. Each test builds objects, calls commit and keeps the object
 * it returns. It then reloads by id through getFromDB and asserts on what was stored.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.Collection;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentTSDesktopProviderTestImpl {
    /**
     * Database preparation comes before PersistenceManager.initialize, and both run once before
     * any test.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceTestPreparation preparation = new PersistenceTestPreparation();
        preparation.prepareDatabase();
        PersistenceManager.initialize();
    }

    /**
     * Closes the entity manager factory after the last test.
     */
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
    public void test_PersistentTSDesktopProvider_Create()
    throws PersistenceOLException, ServiceException {
        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_Create()");

        provider = (PersistentTSDesktopProvider)provider.commit();

        Assert.assertNotNull(provider.getId());
    }

    /**
     * The host is committed on its own before the provider that holds it. After the provider is
     * destroyed, the test expects getFromDB to return null for both the provider and that host.
     */
    @Test
    public void test_PersistentTSDesktopProvider_Destroy()
    throws PersistenceOLException, ServiceException {
        PersistentTSHost host = new PersistentTSHost();
        host.setIpOrDnsName("DesktopProvider_Destroy()");
        host.setPort(2222);
        host = (PersistentTSHost)host.commit();

        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_Destroy()");
        provider.addHost(host);

        provider = (PersistentTSDesktopProvider)provider.commit();

        String id = provider.getId();
        Assert.assertNotNull(id);

        provider = PersistentTSDesktopProvider.getFromDB(id);
        provider.destroy();

        provider = PersistentTSDesktopProvider.getFromDB(id);
        PersistentHost host2 = PersistentTSHost.getFromDB(host.getId());

        Assert.assertNull(provider);
        Assert.assertNull(host2);
    }

    /**
     * The new name is checked on the object returned by update() after a further commit, so it
     * must survive both calls.
     */
    @Test
    public void test_PersistentTSDesktopProvider_Update()
    throws ServiceException, PersistenceOLException {
        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_Update()");

        provider = (PersistentTSDesktopProvider)provider.commit();

        String id = provider.getId();
        Assert.assertNotNull(id);
        provider = PersistentTSDesktopProvider.getFromDB(id);
        provider.setName("TSDesktopProvider");
        provider = (PersistentTSDesktopProvider)provider.commit();
        provider = (PersistentTSDesktopProvider)provider.update();
        Assert.assertEquals("TSDesktopProvider", provider.getName());
    }

    /**
     * Unlike the destroy test, the host is never committed by itself, so the provider's commit
     * alone must store it for the reload to find one host.
     */
    @Test
    public void test_PersistentTSDesktopProvider_AddHost()
    throws PersistenceOLException, ServiceException {
        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_AddHost()");

        PersistentTSHost host = new PersistentTSHost();
        host.setIpOrDnsName("TSHost1");
        //null commit
        provider.addHost(host);

        provider = (PersistentTSDesktopProvider)provider.commit();
        String id = provider.getId();
        Assert.assertNotNull(id);

        provider = PersistentTSDesktopProvider.getFromDB(id);
        Collection<PersistentTSHost> hosts = provider.getHosts();
        Assert.assertEquals(hosts.size(), 1);
    }

    /**
     * The host and provider are committed separately and then linked; after removeHost and another
     * commit, the reloaded provider must list no hosts.
     */
    @Test
    public void test_PersistentTSDesktopProvider_RemoveHost()
    throws PersistenceOLException, ServiceException {
        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_RemoveHost()");

        provider = (PersistentTSDesktopProvider)provider.commit();

        PersistentTSHost dbhost = new PersistentTSHost();
        dbhost.setIpOrDnsName("TSHost1");

        dbhost = (PersistentTSHost)dbhost.commit();
        provider.addHost(dbhost);
        provider = (PersistentTSDesktopProvider)provider.commit();
        
        String id = provider.getId();

        provider = PersistentTSDesktopProvider.getFromDB(id);
        Assert.assertNotNull(provider);
        provider.removeHost(dbhost);
        provider = (PersistentTSDesktopProvider)provider.commit();

        provider = PersistentTSDesktopProvider.getFromDB(id);
        Collection<PersistentTSHost> hosts = provider.getHosts();
        Assert.assertEquals(hosts.size(), 0);
    }

    /**
     * The link is set only from the pool side before the pool is committed, yet reloading the
     * provider must still show that one pool.
     */
    @Test
    public void test_PersistentTSDesktopProvider_AddPool()
    throws PersistenceOLException, ServiceException {
        PersistentTSDesktopProvider provider = new PersistentTSDesktopProvider();
        provider.setName("DesktopProvider_AddPool()");

        provider = (PersistentTSDesktopProvider)provider.commit();

        PersistentPool pool = new PersistentPool();
        pool.setName("Pool4");
        pool.setType("permanent");
        pool.setDesktopProvider(provider);
        pool = (PersistentPool)pool.commit();

        String id = provider.getId();
        Assert.assertNotNull(id);

        provider = PersistentTSDesktopProvider.getFromDB(id);
        Assert.assertEquals(provider.getPools().size(), 1);
    }

}
