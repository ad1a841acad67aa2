/*
 * Starts a minimal service once per class: it prepares the test database, initialises persistence,
 * starts the job manager and registers the adapters on a private MBean server, which a single
 * VdaadmCommand then talks to. Each test feeds command lines through vda, which checks the
 * returned status and gives back the text written to standard output. Teardown stops the job
 * manager before closing the entity manager factory. Tests share one database and each uses its
 * own provider, pool and token names.
 */
package com.sun.vda.cli.vdaadm;

import com.sun.vda.service.adapter.DesktopProviderMgrAdapter;
import com.sun.vda.service.adapter.GlobalPropertyAdapter;
import com.sun.vda.service.adapter.HVDesktopProviderAdapter;
import com.sun.vda.service.adapter.JobMgrAdapter;
import com.sun.vda.service.adapter.PoolAdapter;
import com.sun.vda.service.adapter.PoolDesktopClientAdapter;
import com.sun.vda.service.adapter.PoolMgrAdapter;
import com.sun.vda.service.adapter.TSDesktopProviderAdapter;
import com.sun.vda.service.adapter.TokenMgrAdapter;
import com.sun.vda.service.adapter.VBDesktopProviderAdapter;
import com.sun.vda.service.api.DesktopProviderMgrMBean;
import com.sun.vda.service.api.GlobalPropertyMBean;
import com.sun.vda.service.api.HVDesktopProviderMBean;
import com.sun.vda.service.api.JobMgrMBean;
import com.sun.vda.service.api.ObjectNameFactory;
import com.sun.vda.service.api.PoolDesktopClientMBean;
import com.sun.vda.service.api.PoolMBean;
import com.sun.vda.service.api.PoolMgrMBean;
import com.sun.vda.service.api.TSDesktopProviderMBean;
import com.sun.vda.service.api.TokenMgrMBean;
import com.sun.vda.service.api.VBDesktopProviderMBean;
import com.sun.vda.service.core.ServiceModule;
import com.sun.vda.service.core.ThreadClassloaderProxy;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.StandardMBean;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs sub-commands through VdaadmCommand.execute against the service's MBeans, registered on an
 * MBean server of their own the way ServiceModule registers them. Needs the test database
 * (TestConfig.properties) and the service's settings file
 * (/etc/opt/SUNWvda/vdadbconnection.properties).
 */
public class VdaadmCommandServiceTest {

    /**
     * Shared by all tests; built only after every MBean is registered.
     */
    private static VdaadmCommand command;

    @BeforeClass
    public static void startService() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        // The job cache is refreshed, and queued jobs are looked for, every second.
        JobMgr.getInstance().start(900, 3600, 1, 300, 1);
        // A fresh server rather than the platform one, so no earlier registrations get in the way.
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        register(mbs, DesktopProviderMgrMBean.class, new DesktopProviderMgrAdapter());
        register(mbs, VBDesktopProviderMBean.class, new VBDesktopProviderAdapter());
        register(mbs, HVDesktopProviderMBean.class, new HVDesktopProviderAdapter());
        register(mbs, TSDesktopProviderMBean.class, new TSDesktopProviderAdapter());
        register(mbs, PoolDesktopClientMBean.class, new PoolDesktopClientAdapter());
        register(mbs, GlobalPropertyMBean.class, new GlobalPropertyAdapter());
        register(mbs, PoolMBean.class, new PoolAdapter());
        register(mbs, JobMgrMBean.class, new JobMgrAdapter());
        register(mbs, PoolMgrMBean.class, new PoolMgrAdapter());
        register(mbs, TokenMgrMBean.class, new TokenMgrAdapter());
        command = new VdaadmCommand(mbs);
    }

    @AfterClass
    public static void stopService() throws Exception {
        // Shutdown runs in reverse of startup: jobs first, then the entity manager factory.
        JobMgr.getInstance().shutdown();
        PersistenceManager.closeEntityManagerFactory();
    }

    @Test
    public void testSettingsSetProps() throws Exception {
        vda("settings-set-props -p vbox.connect.timeout=7000", 0);
        Assert.assertTrue(vda("settings-get-props -p vbox.connect.timeout", 0).endsWith(": 7000"));
        vda("settings-set-props -p storage.query.size.interval=300", 0);
        // After the reset the value must read 180, not the 300 set just before.
        vda("settings-reset-props -p storage.query.size.interval", 0);
        Assert.assertTrue(vda("settings-get-props -p storage.query.size.interval", 0).endsWith(": 180"));
    }

    @Test
    public void testProviderCreate() throws Exception {
        vda("provider-create-ts -p name=cli-ts", 0);
        // The -x option prints colon-separated rows; the row must begin with the name and the
        // provider type text.
        Assert.assertTrue(vda("provider-list -x", 0).contains("cli-ts:Remote Desktop Services:0:0:"));
    }

    @Test
    public void testPoolCreate() throws Exception {
        // The provider is made through the adapter, so this test does not depend on
        // provider-create.
        new DesktopProviderMgrAdapter().createTSDesktopProvider("cli-pool-ts", "");
        vda("pool-create -p provider=cli-pool-ts,name=cli-pool,comment=first", 0);
        Assert.assertTrue(vda("pool-list -x", 0).contains("cli-pool:flexible:0:cli-pool-ts"));
    }

    @Test
    public void testTokenCreate() throws Exception {
        vda("token-create -p token-id=smartcard.cli01,comment=lab", 0);
        Assert.assertEquals("Comment: lab", vda("token-get-props -p comment smartcard.cli01", 0));
        // A non-ASCII comment checks that text survives the UTF-8 round trip through execute and
        // the output stream.
        vda("token-create -p token-id=smartcard.cli02,comment=B\u00fcro", 0);
        Assert.assertEquals("Comment: B\u00fcro", vda("token-get-props -p comment smartcard.cli02", 0));
    }

    @Test
    public void testJobWait() throws Exception {
        String providerId = new DesktopProviderMgrAdapter().createTSDesktopProvider("cli-job-ts", "");
        new PoolMgrAdapter().createPool("cli-job", "", providerId);
        // Deleting the pool queues a job, whose row is then looked up in the job list.
        vda("pool-delete cli-job", 0);
        // Parseable row: name:target:status:id:cancel mark
        String job = null;
        for (String row : vda("job-list -x", 0).split("\n")) {
            if (row.startsWith("Deleting pool cli-job:cli-job:")) {
                // The leading text holds no colon, so field 3 is the id: "Deleting pool
                // cli-job:cli-job:<status>:<id>:...".
                job = row.split(":")[3];
            }
        }
        Assert.assertNotNull("The deletion job is not listed.", job);
        // With -t 30, job-wait must end by printing the job as Completed.
        Assert.assertEquals("Job " + job + ": Completed", vda("job-wait -t 30 " + job, 0));
    }

    /**
     * Runs a command line and checks its status (the action's status, without the offset of 100).
     * Returns what it wrote to its output.
     */
    private static String vda(String line, int status) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard input is empty, and UTF-8 is passed as the encoding, matching how output and
        // error are decoded below.
        int result = command.execute(line, new ByteArrayInputStream(new byte[0]), out, err,
            Collections.singletonMap("encoding", "UTF-8"));
        // execute adds 100 to the action's status; the error output goes into the failure message.
        Assert.assertEquals("vda " + line + ": " + err.toString("UTF-8"), status + 100, result);
        return out.toString("UTF-8");
    }

    // As ServiceModule.registerMBean does it.
    private static void register(MBeanServer mbs, Class mbeanClass, Object mbean) throws Exception {
        // Each adapter is wrapped by ThreadClassloaderProxy, exposed under its MBean interface and
        // named by ObjectNameFactory from that interface within ServiceModule.DOMAIN.
        mbs.registerMBean(new StandardMBean(ThreadClassloaderProxy.newInstance(mbean), mbeanClass) { },
            new ObjectNameFactory(ServiceModule.DOMAIN).getObjectName(mbeanClass));
    }
}
