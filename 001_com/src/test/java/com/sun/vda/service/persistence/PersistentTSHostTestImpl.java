/*
 * JUnit tests for creating, destroying and updating PersistentTSHost records. PersistenceManager
 * is initialized once for the class, while prepareDatabase runs before every test rather than once
 * as in the provider tests.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentTSHostTestImpl {
    @BeforeClass
    public static void setUpClass() throws Exception {
        PersistenceManager.initialize();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        PersistenceManager.closeEntityManagerFactory();
    }

    @Before
    public void setUp() throws Exception {
        PersistenceTestPreparation preparation = new PersistenceTestPreparation();
        preparation.prepareDatabase();
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void test_PersistentTSHost_Create()
    throws PersistenceOLException, ServiceException {
        PersistentTSHost host = new PersistentTSHost();
        host.setIpOrDnsName("TSHost1");
        //null commit
        host.setCertificate(null);
        host.setUserName("user1");
        host.setPassword("password1");

        host = (PersistentTSHost)host.commit();

        Assert.assertNotNull(host.getId());
    }

    /**
     * After destroy, looking up the same id again through getFromDB must return null.
     */
    @Test
    public void test_PersistentTSHost_Destroy()
    throws PersistenceOLException, ServiceException {
        PersistentTSHost host = new PersistentTSHost();
        host.setIpOrDnsName("TSHost1");
        //null commit
        host.setCertificate(null);
        host.setUserName("user1");
        host.setPassword("password1");

        host = (PersistentTSHost)host.commit();

        String id = host.getId();
        Assert.assertNotNull(id);

        PersistentTSHost vboxHost = PersistentTSHost.getFromDB(id);
        vboxHost.destroy();

        vboxHost = PersistentTSHost.getFromDB(id);

        Assert.assertNull(vboxHost);
    }

    /**
     * The assertion checks the user name on the second host after commit and update(), so the
     * value must survive both calls.
     */
    @Test
    public void test_PersistentTSHost_Update()
    throws ServiceException, PersistenceOLException {
        PersistentTSHost host = new PersistentTSHost();
        host.setIpOrDnsName("TSHost1");
        //null commit
        host.setCertificate(null);
        host.setUserName("user1");
        host.setPassword("password1");

        host = (PersistentTSHost)host.commit();
        String id = host.getId();
        Assert.assertNotNull(id);

        PersistentTSHost dbhost = new PersistentTSHost();
        dbhost.setUserName("user1");
        dbhost.setIpOrDnsName("VBoxHost2");
        dbhost = (PersistentTSHost)dbhost.commit();
        dbhost = (PersistentTSHost)dbhost.update();

        Assert.assertEquals("user1", dbhost.getUserName());
    }

}
