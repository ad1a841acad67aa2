/*
 * Creates a vCenter provider and an auto-cloning pool through the adapters, then starts the
 * connection, pool and job managers and waits for the pool's clone job. The managers are started
 * only after the pool has its template and properties, so they find the pool fully set up. The
 * test polls the clone jobs once a second until the one for vcclone01 leaves QUEUED and RUNNING,
 * with the JUnit timeout as the overall limit. It then checks through the pool adapter that this
 * one desktop is stored and available.
 */
package com.sun.vda.service.adapter;

import com.sun.vda.service.core.PoolMgr;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.util.TestConfig;
import com.sun.vda.service.vmware.VCConnectionMgr;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A vCenter provider and a pool made through the adapters as the command line makes them. With
 * the connection, pool and job managers started as the service starts them, the pool's clone job
 * completes and the cloned desktop is in the database, available. The manager is the in-memory
 * stand-in of stubs/ (com.vmware.vim) with its template "XP Template".
 */
public class VCPoolCloneTest {

    /**
     * The database is prepared once for the class, before the single test creates its provider and
     * pool.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
    }

    /**
     * Managers are shut down before persistence is uninitialized, since they may still write job
     * and desktop state.
     */
    @AfterClass
    public static void tearDownClass() throws Exception {
        PoolMgr.getInstance().shutdown();
        JobMgr.getInstance().shutdown();
        VCConnectionMgr.getInstance().stop();
        PersistenceManager.uninitialize();
    }

    @Test(timeout = 120000)
    public void testPoolClonesDesktop() throws Exception {
        // Server, port and credentials come from TestConfig, so the same test can be pointed at
        // another manager.
        String providerId = new DesktopProviderMgrAdapter().createVCDesktopProvider("vc", "",
                TestConfig.getConfigItem("VC_SERVER"), TestConfig.getIntegerItem("VC_PORT"),
                TestConfig.getConfigItem("VC_USER"), TestConfig.getConfigItem("VC_PASSWORD"));

        Hashtable<String, Object> template = new Hashtable<String, Object>();
        // If several templates share the name the last one wins; if none matches, the template
        // table stays empty.
        for (Hashtable<String, Object> vm : new VCDesktopProviderAdapter().getTemplates(providerId, null)) {
            if ("XP Template".equals(vm.get("name"))) {
                template.put("name", vm.get("name"));
                template.put("externalId", vm.get("externalId"));
            }
        }
        String poolId = new PoolMgrAdapter().createPool("vcclone", "", providerId);
        PoolAdapter poolAdapter = new PoolAdapter();
        // Only the name and externalId of the listed template are copied into the pool's template.
        poolAdapter.setTemplate(poolId, template);
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("poolPrefDesktops", 1);
        props.put("poolMaxDesktops", 1);
        props.put("poolVmPrefix", "vcclone00");
        props.put("poolDesktopPowerState", "powered_off");
        // Automatic cloning together with one preferred and one maximum desktop makes the pool ask
        // for exactly one clone.
        props.put("poolEnableAutoCloning", Boolean.TRUE);
        poolAdapter.setInfo(poolId, props);

        VCConnectionMgr.getInstance().start(true);
        PoolMgr.getInstance().start();
        JobMgr.getInstance().start();

        Job.Status status = null;
        // status stays null until the job appears, which keeps the loop running; any state other
        // than QUEUED or RUNNING ends it and is then checked to be COMPLETED.
        while (status == null || status == Job.Status.QUEUED || status == Job.Status.RUNNING) {
            Thread.sleep(1000);
            for (Job job : JobMgr.getInstance().getJobs(PersistentJob.JobType.CLONE)) {
                // The clone job is found by its lock value, the desktop name vcclone01 that the
                // pool derives from prefix vcclone00, as the assertions below confirm.
                if ("vcclone01".equals(job.getLockValue())) {
                    status = job.getStatus();
                }
            }
        }
        Assert.assertEquals(Job.Status.COMPLETED, status);

        // Only the name and desktopState columns are requested for each desktop.
        LinkedList<Hashtable<String, Object>> desktops =
            poolAdapter.getDesktops(poolId, new LinkedList<String>(Arrays.asList("name", "desktopState")));
        Assert.assertEquals(1, desktops.size());
        Assert.assertEquals("vcclone01", desktops.get(0).get("name"));
        Assert.assertEquals("desktopStateAvailable", desktops.get(0).get("desktopState"));
    }
}
