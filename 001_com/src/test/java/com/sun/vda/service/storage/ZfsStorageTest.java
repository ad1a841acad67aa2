/*
 * Prepares the database and initialises persistence, then starts one StorageHost. The host's
 * settings are read from its defaults, with port, data folder and host key file moved into a
 * class-wide temporary folder. The port the host actually binds is kept in a static field for the
 * test. The test fetches the host's SSH certificate, builds a Storage from the address, user,
 * password and pools of the same settings, and takes one volume through snapshot, clone, share,
 * unshare and delete. It checks existence or sharing after each step. Teardown stops the host and
 * uninitialises persistence.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;
import com.sun.vda.service.persistence.PersistentStorageInitiator;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import storagehost.StorageHost;

/**
 * The volume life cycle of {@link ZfsStorage} against the storage host stand-in (stubs/), started
 * in this JVM on a free port. Volumes, snapshots and targets are stored, so the test needs the
 * database that PersistenceTestPreparation prepares.
 */
public class ZfsStorageTest {

    @ClassRule
    public static TemporaryFolder sFolder = new TemporaryFolder();

    private static StorageHost sHost;
    private static Properties sSettings;
    private static int sPort;

    @BeforeClass
    public static void setUpClass() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        PersistenceManager.initialize();

        sSettings = StorageHost.readSettings();
        // Port 0 makes the host bind a free port; start returns the port it actually bound.
        sSettings.setProperty("port", "0");
        sSettings.setProperty("dataDir", sFolder.newFolder("data").getPath());
        sSettings.setProperty("hostKey", sFolder.getRoot().getPath() + "/hostkey.ser");
        sHost = new StorageHost(sSettings);
        sPort = sHost.start();
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        sHost.stop();
        PersistenceManager.uninitialize();
    }

    @Test
    public void volumeLifeCycle() throws Exception {
        // The client logs in with the very settings the host was started with, so credentials and
        // pool names always agree.
        String address = sSettings.getProperty("address");
        String user = sSettings.getProperty("user");
        String password = sSettings.getProperty("password");
        SshCertificate certificate = StorageFactory.getCertificate(address, sPort);
        Storage storage = StorageFactory.getStorage(address, sPort, user, password, certificate,
            sSettings.getProperty("pools"));
        Assert.assertTrue(storage instanceof ZfsStorage);
        // commit returns the Storage used from here on, so the variable is replaced.
        storage = storage.commit();

        Volume volume = storage.createVolume("lifecycle", 10L * 1024 * 1024);
        Assert.assertTrue(volume.exists(true));

        Snapshot snapshot = volume.createSnapshot(1);
        // Snapshot version 1 of volume lifecycle is named lifecycle@version1.
        Assert.assertEquals("lifecycle@version1", snapshot.getName());
        Assert.assertTrue(snapshot.exists(true));

        Volume clone = snapshot.createClone("lifecycle-clone");
        Assert.assertTrue(clone.exists(true));

        clone.share(new Initiator(PersistentStorageInitiator.LunType.LUN0, "iqn.1986-03.com.sun:01:test"));
        // Sharing with a LUN0 initiator must put the clone at LUN 0 under an iSCSI qualified name.
        Assert.assertEquals(0, clone.getLun());
        Assert.assertTrue(clone.getIqn().startsWith("iqn."));

        clone.unshare();
        Assert.assertFalse(clone.isShared());
        // After unsharing, the IQN is an empty string, not null.
        Assert.assertEquals("", clone.getIqn());

        // Deletion runs from child to parent: the clone before the snapshot it came from, and the
        // snapshot before its volume.
        clone.delete(false);
        snapshot.delete(false);
        volume.delete(false);
        Assert.assertFalse(clone.exists(true));
        Assert.assertFalse(snapshot.exists(true));
        Assert.assertFalse(volume.exists(true));
    }
}
