/*
 * Sets up everything a VirtualBox provider needs inside one JVM. A host model is written to a
 * temporary properties file, which a system property names. Then come the database, the
 * connection, job and storage cache managers, and two StorageHost instances: one serves as ZFS
 * storage, the other as the host's SSH side with its own user, data folder and key. The tests
 * drive provider, pool, template and desktop adapters. Most adapter calls return job ids, which
 * waitFor or waitForJobs block on before the next step checks the effect. Teardown stops
 * everything in reverse order of start and clears the system property.
 */
package com.sun.vda.service.vbox;

import com.sun.vda.service.adapter.DesktopAdapter;
import com.sun.vda.service.adapter.DesktopProviderMgrAdapter;
import com.sun.vda.service.adapter.PoolAdapter;
import com.sun.vda.service.adapter.PoolMgrAdapter;
import com.sun.vda.service.adapter.TemplateAdapter;
import com.sun.vda.service.adapter.VBDesktopProviderAdapter;
import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.XpSysprep;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.storage.StorageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.virtualbox.standin.HostModel;
import org.virtualbox_3_0.MachineState;

import storagehost.StorageHost;

/**
 * One desktop of a VirtualBox provider taken through clone, start, export and destroy with the
 * adapters, and one made by desktop-create, against the stand-ins in stubs/: the VirtualBox web
 * service (an in-memory host per URL) and two storage host stand-ins started in this JVM, one as
 * the ZFS storage and one as the host's SSH side. Providers, pools and jobs are stored, so the test needs the database that
 * PersistenceTestPreparation prepares.
 */
public class VBDesktopLifeCycleTest {

    private static final String ADDRESS = "127.0.0.1";

    @ClassRule
    public static TemporaryFolder sFolder = new TemporaryFolder();

    private static StorageHost sStorage;
    private static StorageHost sHostSsh;
    private static Properties sSettings;
    private static int sStoragePort;
    private static int sHostSshPort;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // the host model has a powered-off machine with a VDI disk, which becomes the template
        Properties model = new Properties();
        // Starts from the model's packaged defaults and overrides only what the test needs.
        model.load(HostModel.class.getResourceAsStream("/org/virtualbox/standin/vbox-host.properties"));
        // xpbase becomes the host's only machine, so it is the first unmanaged desktop the test
        // later imports.
        model.setProperty("machines", "xpbase");
        model.setProperty("machine.xpbase.osType", "WindowsXP");
        model.setProperty("machine.xpbase.memoryMB", "256");
        model.setProperty("machine.xpbase.disk", "/var/vbox/HardDisks/xpbase.vdi");
        model.setProperty("machine.xpbase.diskSizeMB", "64");
        model.setProperty("guestBootMillis", "100");
        model.setProperty("defaultMachineFolder", sFolder.newFolder("machines").getPath());
        // The targets path lies inside the folder later given to the storage host as dataDir.
        model.setProperty("iscsiTargets", sFolder.getRoot().getPath() + "/storage/targets");
        File modelFile = sFolder.newFile("vbox-host.properties");
        try (OutputStream out = new FileOutputStream(modelFile)) {
            model.store(out, null);
        }
        // Set before any manager starts and cleared in teardown, so later test classes don't see
        // it.
        System.setProperty("vbox.standin.settings", modelFile.getPath());

        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();
        VBConnectionMgr.getInstance().start();
        JobMgr.getInstance().start(600, 600, 10, 30, 1);
        StorageCache.getInstance().start();

        sSettings = StorageHost.readSettings();
        sSettings.setProperty("address", ADDRESS);
        sSettings.setProperty("port", "0");
        sSettings.setProperty("dataDir", sFolder.newFolder("storage").getPath());
        // Each host gets its own key file, and the test later fetches each host's certificate from
        // its own port.
        sSettings.setProperty("hostKey", sFolder.getRoot().getPath() + "/storage.ser");
        sStorage = new StorageHost(sSettings);
        sStoragePort = sStorage.start();

        Properties host = new Properties();
        // The SSH side copies the storage settings, including address and pools, and replaces only
        // user, password, data folder and key file; port 0 again yields a free port of its own.
        host.putAll(sSettings);
        host.setProperty("user", "vboxuser");
        host.setProperty("password", "vboxpassword");
        host.setProperty("dataDir", sFolder.newFolder("host").getPath());
        host.setProperty("hostKey", sFolder.getRoot().getPath() + "/host.ser");
        sHostSsh = new StorageHost(host);
        sHostSshPort = sHostSsh.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        StorageCache.getInstance().stop();
        JobMgr.getInstance().shutdown();
        VBConnectionMgr.getInstance().stop();
        sHostSsh.stop();
        sStorage.stop();
        PersistenceManager.uninitialize();
        System.clearProperty("vbox.standin.settings");
    }

    @Test(timeout = 300000)
    public void cloneStartExportDestroy() throws Exception {
        String providerId = new DesktopProviderMgrAdapter().createVBDesktopProvider("vbp", "life cycle");
        VBDesktopProviderAdapter provider = new VBDesktopProviderAdapter();

        // the web service port only names the host model; the SSH port is the stand-in's
        Credentials hostCredentials = new Credentials("vboxuser", "vboxpassword");
        // The same SSH port plus one must be used later in HostModel.forUrl, or the test would
        // look at another in-memory host.
        hostCredentials.setSSLPort(sHostSshPort + 1);
        hostCredentials.setSSHPort(sHostSshPort);
        // The certificate is read from the running host, so it matches that host's key file.
        hostCredentials.setSSHCertificate(provider.getSshCertificate(ADDRESS, sHostSshPort));
        provider.addHost(providerId, ADDRESS, hostCredentials);

        Credentials storageCredentials = new Credentials(sSettings.getProperty("user"), sSettings.getProperty("password"));
        storageCredentials.setSSHPort(sStoragePort);
        storageCredentials.setSSHCertificate(provider.getSshCertificate(ADDRESS, sStoragePort));
        // The storage gets the pool names from the storage host's own settings.
        provider.addStorage(providerId, ADDRESS, storageCredentials, sSettings.getProperty("pools"));

        String poolId = new PoolMgrAdapter().createPool("xp", "life cycle", providerId);
        PoolAdapter pools = new PoolAdapter();
        Hashtable<String, Object> poolProperties = new Hashtable<String, Object>();
        poolProperties.put("poolVmPrefix", "xp00");
        // Maximum and preferred sizes of 1 hold the pool at one desktop, which the size check
        // after cloning relies on.
        poolProperties.put("poolMaxDesktops", 1);
        poolProperties.put("poolPrefDesktops", 1);
        // Clones receive this sysprep text, with their own computer name, on a floppy image, as
        // checked after cloning.
        poolProperties.put("poolCustomSpec", new XpSysprep("adminpw", "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX", "WORKGROUP", null).getDecryptedContent());
        poolProperties.put("poolApplySysprep", Boolean.TRUE);
        pools.setInfo(poolId, poolProperties);

        // the host's machine imported as a template
        Hashtable<String, Object> machine = provider.getUnmanagedDesktops(providerId).getFirst();
        machine.put("desktopType", "template");
        machine.put("temporaryImage", Boolean.FALSE);
        // Import is a job, and waitFor fails the test unless it completes.
        waitFor(pools.importVboxDesktop(poolId, machine));
        TemplateAdapter templates = new TemplateAdapter();
        LinkedList<String> props = new LinkedList<String>(Arrays.asList("id", "externalId", "zfsPoolName"));
        // The pool holds only the imported template, so its first revision is the one to clone.
        String templateId = (String) templates.getPoolTemplates(poolId, props).getFirst().get("id");
        String revisionId = (String) templates.getTemplateRevisions(templateId, props).getFirst().get("id");

        // clone from the template's revision, prepared from a floppy with the sysprep file named for the desktop
        waitFor(templates.cloneDesktop(poolId, revisionId));
        LinkedList<Hashtable<String, Object>> desktops = pools.getDesktops(poolId, props);
        Assert.assertEquals(1, desktops.size());
        String desktopId = (String) desktops.getFirst().get("id");
        // name is added only after the pool listing, so getInfo also returns the desktop's name
        // for the floppy path.
        props.add("name");
        Hashtable<String, Object> info = new DesktopAdapter().getInfo(desktopId, "desktop", props);
        String machineId = (String) info.get("externalId");
        File floppy = new File(sFolder.getRoot(), "machines/VDA/" + info.get("name") + "/floppy.img");
        // ISO-8859-1 maps every byte to one char, so the binary image reads without decoding
        // errors and ASCII text stays searchable.
        Assert.assertTrue(new String(Files.readAllBytes(floppy.toPath()), StandardCharsets.ISO_8859_1)
                          .contains("ComputerName=\"" + info.get("name") + "\""));

        // start: the machine runs on the host
        pools.startDesktops(new LinkedList<String>(Arrays.asList(desktopId)), "desktop");
        // The start call's result isn't used, so the test waits for every unfinished job instead.
        waitForJobs();
        HostModel host = HostModel.forUrl("https://" + ADDRESS + ":" + (sHostSshPort + 1) + "/webservice");
        Assert.assertEquals(MachineState.RUNNING, host.getMachine(machineId).getState());

        // export, powered off: the image holds what the desktop's volume holds, 2 MB written at 1 MB
        pools.stopDesktops(new LinkedList<String>(Arrays.asList(desktopId)), "desktop");
        waitForJobs();
        // The volume is a plain file under the storage host's data folder at
        // zvol/rdsk/<pool>/<machine id>, so the test can write into the disk directly.
        File volume = new File(sFolder.getRoot(), "storage/zvol/rdsk/" + info.get("zfsPoolName") + "/" + machineId);
        Assert.assertTrue(volume.isFile());
        byte[] data = new byte[2 * 1024 * 1024];
        // A fixed seed gives the same bytes on every run, so a failing block repeats.
        new Random(18).nextBytes(data);
        try (RandomAccessFile out = new RandomAccessFile(volume, "rw")) {
            // Writing from 1 MB on leaves the first megabyte untouched, so the comparison covers
            // both unwritten and written blocks.
            out.seek(1024 * 1024);
            out.write(data);
        }
        // the service reaches the host's share as /net/<host>/<path>; "/net/.." is this machine's root
        File exportDir = sFolder.newFolder("export");
        // Export is a job; its files are named after xpcopy inside the export folder, as checked
        // next.
        waitFor(new DesktopAdapter().export(desktopId, "desktop", "..", exportDir.getPath(), "xpcopy", false));
        Assert.assertTrue(new File(exportDir, "xpcopy.xml").isFile());
        assertVdiHolds(new File(exportDir, "xpcopy.vdi"), volume);

        // destroy: the machine and the desktop are gone
        pools.removeDesktops(poolId, new LinkedList<String>(Arrays.asList(desktopId)), true);
        waitForJobs();
        for (org.virtualbox.standin.Machine each : host.getMachines()) {
            Assert.assertNotEquals(machineId, each.getId());
        }
        Assert.assertTrue(pools.getDesktops(poolId, props).isEmpty());
    }

    /**
     * desktop-create as the command calls it: PoolAdapter.createDesktops with the name and the
     * sizes as strings. The new desktop belongs to the pool, is shown, and deleting it completes.
     */
    @Test(timeout = 120000)
    public void createdDesktopIsInItsPool() throws Exception {
        String providerId = new DesktopProviderMgrAdapter().createVBDesktopProvider("vbcreate", "");
        VBDesktopProviderAdapter provider = new VBDesktopProviderAdapter();
        Credentials storageCredentials = new Credentials(sSettings.getProperty("user"), sSettings.getProperty("password"));
        storageCredentials.setSSHPort(sStoragePort);
        storageCredentials.setSSHCertificate(provider.getSshCertificate(ADDRESS, sStoragePort));
        // No host is added for this provider; creation, listing and deletion run with storage
        // only.
        provider.addStorage(providerId, ADDRESS, storageCredentials, sSettings.getProperty("pools"));
        String poolId = new PoolMgrAdapter().createPool("xpcreate", "", providerId);

        Hashtable<String, Object> desktop = new Hashtable<String, Object>();
        desktop.put("name", "newdesk");
        // Sizes go in as decimal strings: 268435456 = 256 × 1048576 and 1073741824 = 1024 ×
        // 1048576.
        desktop.put("memorySize", "268435456");
        desktop.put("diskSize", "1073741824");
        PoolAdapter pools = new PoolAdapter();
        // One map was given, so the first returned id is taken as the new desktop's.
        String desktopId = pools.createDesktops(poolId, new LinkedList<Hashtable<String, Object>>(Arrays.asList(desktop))).getFirst();

        LinkedList<String> props = new LinkedList<String>(Arrays.asList("id", "name", "poolId"));
        LinkedList<Hashtable<String, Object>> listed = pools.getDesktops(poolId, props);
        Assert.assertEquals(1, listed.size());
        Assert.assertEquals(desktopId, listed.getFirst().get("id"));
        Assert.assertEquals(poolId, new DesktopAdapter().getInfo(desktopId, "desktop", props).get("poolId"));
        // desktop-show asks for settings that desktop-create does not give
        LinkedList<String> shown = new LinkedList<String>(Arrays.asList("name", "desktopOs", "VideoMemory", "PAEEnabled",
            "ACPIEnabled", "IOApicEnabled", "AudioEnabled", "NetworkAdapterType", "HardwareVirtEnabled", "HwVirtNestedPaging"));
        // Only the name is checked; the point is that getInfo doesn't fail on settings the desktop
        // never got.
        Assert.assertEquals("newdesk", new DesktopAdapter().getInfo(desktopId, "desktop", shown).get("name"));

        pools.removeDesktops(poolId, new LinkedList<String>(Arrays.asList(desktopId)), false);
        // Unlike waitForJobs, this checks each job's status, and it makes one pass over the list.
        for (Job job : JobMgr.getInstance().getUnfinishedJobs()) {
            Assert.assertEquals(Job.Status.COMPLETED, JobMgr.getInstance().waitForCompletion(job));
        }
        Assert.assertTrue(pools.getDesktops(poolId, props).isEmpty());
    }

    /** The disk a dynamic VDI image describes, block by block, equals the raw data. */
    private static void assertVdiHolds(File vdi, File raw) throws Exception {
        try (RandomAccessFile image = new RandomAccessFile(vdi, "r"); RandomAccessFile data = new RandomAccessFile(raw, "r")) {
            // The first 512 bytes hold every header field read below, all little-endian.
            byte[] header = new byte[512];
            image.readFully(header);
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The image must describe a disk exactly as long as the raw volume.
            Assert.assertEquals(data.length(), fields.getLong(0x170));
            int blockSize = fields.getInt(0x178);
            byte[] expected = new byte[blockSize];
            byte[] actual = new byte[blockSize];
            // The int at 0x180 bounds the loop as a block count, and the int at 0x154 is used as
            // the file offset of a table with one 4-byte entry per block.
            for (int i = 0; i < fields.getInt(0x180); i++) {
                image.seek(fields.getInt(0x154) + 4L * i);
                // readInt reads big-endian, so reverseBytes yields the little-endian entry; bytes
                // 02 00 00 00 give block 2.
                int block = Integer.reverseBytes(image.readInt());
                Arrays.fill(actual, (byte) 0);
                // A negative entry leaves actual all zeros, so that block must be zeros in the raw
                // volume too.
                if (block >= 0) {
                    // Stored blocks are read from the offset in the int at 0x158; with 1 MB
                    // blocks, entry 2 reads from there plus 2 MB.
                    image.seek(fields.getInt(0x158) + (long) block * blockSize);
                    image.readFully(actual);
                }
                // The raw side is read at the block's own index, whatever position the table gives
                // it in the image.
                data.seek((long) i * blockSize);
                data.readFully(expected);
                Assert.assertArrayEquals("block " + i, expected, actual);
            }
        }
    }

    private static void waitFor(String jobId) throws Exception {
        // Fails on any status but COMPLETED, such as a failed job.
        Assert.assertEquals(Job.Status.COMPLETED, JobMgr.getInstance().waitForCompletion(JobMgr.getInstance().getJob(jobId)));
    }

    private static void waitForJobs() throws Exception {
        Collection<Job> jobs;
        // The list is fetched again after each pass, so jobs queued while waiting are waited on
        // too; statuses aren't checked.
        while (!(jobs = JobMgr.getInstance().getUnfinishedJobs()).isEmpty()) {
            for (Job job : jobs) {
                JobMgr.getInstance().waitForCompletion(job);
            }
        }
    }
}
