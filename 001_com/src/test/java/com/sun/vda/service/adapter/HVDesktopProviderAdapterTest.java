/*
 * Drives one Hyper-V desktop through its whole life against a storage host started in this JVM.
 * The test prepares the database and starts the job manager and storage cache. It registers a
 * Hyper-V host and that storage with a new provider and sets up a one-desktop pool. It then turns
 * a freshly created desktop into the pool's template, clones it, starts the clone and destroys it.
 * After each step it checks the volume on the storage side and the iSCSI sessions the host
 * reports. Jobs either come back as ids from adapters (waitFor) or are submitted to JobMgr
 * directly (run), and the finally block stops every service the test used, the persistence layer
 * last.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.jobs.DesktopActionJob;
import com.sun.vda.service.core.jobs.DestroyDesktopJob;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.hyperv.HVConnectionMgr;
import com.sun.vda.service.hyperv.HVDesktop;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.hyperv.wsman.WSManConnection;
import com.sun.vda.service.hyperv.wsman.WindowsCommand;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.storage.StorageCache;
import com.sun.vda.service.storage.Volume;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import storagehost.StorageHost;

/**
 * Takes one desktop of a Hyper-V provider through clone, start and destroy, against the Hyper-V
 * host of the WS-Management stand-in and the storage host stand-in (stubs/), which is started in
 * this JVM on a free port. Needs the test database (TestConfig.properties).
 */
public class HVDesktopProviderAdapterTest
{
    // A port of its own, so that the stand-in gives this test a Hyper-V host of its own
    private static final String HOST = "localhost";
    private static final int PORT = 25986;
    private static final String USER = "Administrator";
    private static final String PASSWORD = "standin";
    /**
     * Bytes per mebibyte, so 16 * MB below is 16,777,216 bytes of disk and 512 * MB is 536,870,912
     * bytes of memory.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * The same limit goes to both wait calls, the adapter's in waitFor and JobMgr's in run.
     */
    private static final long JOB_TIMEOUT = 120000;

    /**
     * Each run gets a new directory, removed after the test, for the storage host's data and host
     * key.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Clones a desktop from a template, starts it (its volume is shared and logged in on the
     * host with iscsicli) and destroys it (the host logs out and the volume is deleted).
     */
    @Test
    public void testCloneStartDestroy()
        throws Exception
    {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        // Jobs submitted by run and started by the adapters in waitFor are executed by this
        // manager, so it must be running before the first job.
        JobMgr.getInstance().start(600, 600, 10, 30, 10);
        // the sizes the storage balancer reads, as the service keeps them
        StorageCache.getInstance().start();
        Properties settings = StorageHost.readSettings();
        // Port 0 lets the storage host bind any free port; start() returns the port actually
        // bound, which the SSH credentials use below.
        settings.setProperty("port", "0");
        // an address of its own: the storage cache keeps sizes by address and pool across tests
        settings.setProperty("address", "127.0.0.4");
        // The volumes live in the fresh folder, so volumes left by earlier runs cannot satisfy or
        // break the exists checks.
        settings.setProperty("dataDir", mFolder.newFolder("data").getPath());
        // The key file is created per run; the certificate is read back from the running host
        // below instead of being stored, so it always matches this key.
        settings.setProperty("hostKey", mFolder.getRoot().getPath() + "/hostkey.ser");
        StorageHost storageHost = new StorageHost(settings);
        int storagePort = storageHost.start();
        try {
            String providerId = new DesktopProviderMgrAdapter().createHVDesktopProvider("hvtest", "");
            HVDesktopProviderAdapter adapter = new HVDesktopProviderAdapter();
            Credentials hostCredentials = new Credentials(USER, PASSWORD);
            // The provider reaches the host on PORT, the same port getTargetMappings uses, so the
            // sessions it lists are the ones this provider created.
            hostCredentials.setSSLPort(PORT);
            adapter.addHost(providerId, HOST, hostCredentials);
            String address = settings.getProperty("address");
            Credentials storageCredentials = new Credentials(settings.getProperty("user"), settings.getProperty("password"));
            storageCredentials.setSSHPort(storagePort);
            storageCredentials.setSSHCertificate(adapter.getSshCertificate(address, storagePort));
            // The pools are taken from the storage host's own settings, so the provider only asks
            // for pools the host serves.
            adapter.addStorage(providerId, address, storageCredentials, settings.getProperty("pools"));
            String poolId = new PoolMgrAdapter().createPool("hvpool", "", providerId);
            Hashtable<String, Object> poolProperties = new Hashtable<String, Object>();
            poolProperties.put("poolVmPrefix", "hvdesk00");
            // Maximum and preferred are both 1, so the clone job yields exactly the one desktop
            // asserted after cloning.
            poolProperties.put("poolMaxDesktops", 1);
            poolProperties.put("poolPrefDesktops", 1);
            new PoolAdapter().setInfo(poolId, poolProperties);

            // The template, as an import leaves it: a desktop whose volume has its first snapshot
            Hashtable<String, Object> gold = new Hashtable<String, Object>();
            gold.put("name", "gold");
            gold.put("diskSize", 16 * MB);
            gold.put("memorySize", 512 * MB);
            LinkedList<Hashtable<String, Object>> golds = new LinkedList<Hashtable<String, Object>>();
            golds.add(gold);
            // Only one description is passed, so the first element of the returned list is the
            // only desktop created.
            HVDesktop template = (HVDesktop) new HVDesktopProvider(providerId).createDesktops(golds, null).getFirst();
            template.getVolume().createSnapshot(1);
            // The desktop is placed in the pool and committed before the conversion, so the
            // template it becomes belongs to this pool.
            template.setPool(new Pool(poolId));
            template.commit();
            waitFor(new PoolAdapter().convertDesktopToTemplate(template.getId()));
            // Only the "id" column is asked for in both template queries.
            LinkedList<String> id = new LinkedList<String>(Collections.singleton("id"));
            TemplateAdapter templates = new TemplateAdapter();
            // Taking the first row presumes the conversion left exactly one template in the pool
            // with one revision.
            String templateId = (String) templates.getPoolTemplates(poolId, id).getFirst().get("id");
            String revisionId = (String) templates.getTemplateRevisions(templateId, id).getFirst().get("id");

            waitFor(templates.cloneDesktop(poolId, revisionId));
            Pool pool = new Pool(poolId);
            Assert.assertEquals(1, pool.getDesktops().size());
            HVDesktop desktop = (HVDesktop) pool.getDesktops().iterator().next();
            Volume volume = desktop.getVolume();
            Assert.assertTrue(volume.exists(true));

            run(new DesktopActionJob(desktop, DesktopActionJob.Action.START));
            // The desktop object was read before the start job ran, so its state is reloaded
            // before isRunning is checked.
            desktop.update();
            Assert.assertTrue("The desktop does not run.", desktop.isRunning());
            volume.update();
            // A share gives the volume an iSCSI qualified name, which begins with "iqn."; update()
            // is needed first to see it.
            Assert.assertTrue("The volume is not shared.", volume.getIqn().startsWith("iqn."));
            Assert.assertTrue("The volume is not logged in on the host.", getTargetMappings().contains(volume.getIqn()));

            run(new DestroyDesktopJob(desktop));
            Assert.assertFalse(volume.exists(true));
            // After destroy the listing must not contain the "Target Name" heading at all, meaning
            // no session to any target remains on the host, not just none to this volume.
            Assert.assertFalse(getTargetMappings().contains("Target Name"));
            // A new Pool reads the desktops from the database again rather than from the object
            // used above.
            Assert.assertTrue(new Pool(poolId).getDesktops().isEmpty());
        }
        finally {
            storageHost.stop();
            StorageCache.getInstance().stop();
            JobMgr.getInstance().shutdown();
            HVConnectionMgr.getInstance().stop();
            PersistenceManager.uninitialize();
        }
    }

    private static void waitFor(String jobId)
        throws Exception
    {
        // The adapter returns the job's status as a string, so it is compared with the enum
        // constant's name.
        Assert.assertEquals(Job.Status.COMPLETED.toString(), new JobMgrAdapter().waitForCompletion(jobId, JOB_TIMEOUT));
    }

    private static void run(Job job)
        throws Exception
    {
        JobMgr.getInstance().submitJob(job);
        // JobMgr returns the status itself, so the enum is compared directly.
        Assert.assertEquals(Job.Status.COMPLETED, JobMgr.getInstance().waitForCompletion(job, JOB_TIMEOUT));
    }

    // The iSCSI sessions of the host, as iscsicli lists them
    private static String getTargetMappings()
        throws Exception
    {
        // A separate WS-Management connection with the same credentials as the registered host
        // runs the command on that host.
        WindowsCommand command = new WindowsCommand(new WSManConnection(HOST, PORT, USER, PASSWORD),
                                                    "iscsicli", "ReportTargetMappings");
        // A non-zero exit fails the test before the output is read.
        Assert.assertEquals(0, command.execute());
        return command.getStdout().toString();
    }
}
