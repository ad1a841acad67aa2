package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.storage.StorageCache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import storagehost.StorageHost;

/**
 * desktop-create as the command calls it: PoolAdapter.createDesktops with the name and the sizes
 * as strings, on a VirtualBox pool whose storage is the storage host stand-in of stubs/. The new
 * desktop belongs to the pool, and deleting it completes. Needs the database that
 * PersistenceTestPreparation prepares.
 */
public class DesktopCreateTest {

    private static final String ADDRESS = "127.0.0.1";

    @ClassRule
    public static TemporaryFolder sFolder = new TemporaryFolder();

    private static StorageHost sStorage;
    private static Properties sSettings;
    private static int sStoragePort;

    @BeforeClass
    public static void setUpClass() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        JobMgr.getInstance().start(600, 600, 10, 30, 1);
        StorageCache.getInstance().start();

        sSettings = StorageHost.readSettings();
        sSettings.setProperty("address", ADDRESS);
        sSettings.setProperty("port", "0");
        sSettings.setProperty("dataDir", sFolder.newFolder("storage").getPath());
        sSettings.setProperty("hostKey", sFolder.getRoot().getPath() + "/storage.ser");
        sStorage = new StorageHost(sSettings);
        sStoragePort = sStorage.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        StorageCache.getInstance().stop();
        JobMgr.getInstance().shutdown();
        sStorage.stop();
        PersistenceManager.uninitialize();
    }

    @Test(timeout = 120000)
    public void createdDesktopIsInItsPool() throws Exception {
        String providerId = new DesktopProviderMgrAdapter().createVBDesktopProvider("vbcreate", "");
        VBDesktopProviderAdapter provider = new VBDesktopProviderAdapter();
        Credentials storageCredentials = new Credentials(sSettings.getProperty("user"), sSettings.getProperty("password"));
        storageCredentials.setSSHPort(sStoragePort);
        storageCredentials.setSSHCertificate(provider.getSshCertificate(ADDRESS, sStoragePort));
        provider.addStorage(providerId, ADDRESS, storageCredentials, sSettings.getProperty("pools"));
        String poolId = new PoolMgrAdapter().createPool("xpcreate", "", providerId);

        Hashtable<String, Object> desktop = new Hashtable<String, Object>();
        desktop.put("name", "newdesk");
        desktop.put("memorySize", "268435456");
        desktop.put("diskSize", "1073741824");
        PoolAdapter pools = new PoolAdapter();
        String desktopId = pools.createDesktops(poolId, new LinkedList<Hashtable<String, Object>>(Arrays.asList(desktop))).getFirst();

        LinkedList<String> props = new LinkedList<String>(Arrays.asList("id", "name", "poolId"));
        LinkedList<Hashtable<String, Object>> listed = pools.getDesktops(poolId, props);
        Assert.assertEquals(1, listed.size());
        Assert.assertEquals(desktopId, listed.getFirst().get("id"));
        Assert.assertEquals(poolId, new DesktopAdapter().getInfo(desktopId, "desktop", props).get("poolId"));

        pools.removeDesktops(poolId, new LinkedList<String>(Arrays.asList(desktopId)), false);
        Collection<Job> jobs = JobMgr.getInstance().getUnfinishedJobs();
        for (Job job : jobs) {
            Assert.assertEquals(Job.Status.COMPLETED, JobMgr.getInstance().waitForCompletion(job));
        }
        Assert.assertTrue(pools.getDesktops(poolId, props).isEmpty());
    }
}
