package com.sun.vda.service.core.jobs;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.MultiHostDesktopProviderBaseImpl;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentJob;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentStorageTarget;
import com.sun.vda.service.storage.AmberQ3Storage;
import com.sun.vda.service.storage.Initiator;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.StorageFactory;
import com.sun.vda.service.storage.Target;
import com.sun.vda.service.storage.Volume;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Moves the storage records of a pool from their current appliance to a target appliance: checks
 * that every volume is already on the target, then drops the old initiator and target links and
 * re-points the storage rows. Job inputs are kept as job properties so a job rebuilt from a
 * PersistentJob can still run.
 */
public abstract class SyncStorageJob extends PoolJob {
    protected Logger mLogger;

    private Storage mSourceStorage;
    /**
     * Starts at construction time, so the first cancel check and progress update come
     * SYNC_WAIT_TIME after the job object is created.
     */
    private long mLastSync = System.currentTimeMillis();
    private int mVolumeCount = 0;
    private int mVolumeRunner = 0;
    /**
     * Number of passes over the volumes, used as the progress denominator: TestAction and
     * DereferenceAction always, plus OfflineAction and two WriteLunAction passes for an Amber
     * target. Example: 40 volumes on an Amber target give 40 * 5 = 200 steps.
     */
    private int mApplyCount = 2;
    /**
     * Milliseconds between cancel checks and progress updates.
     */
    private static int SYNC_WAIT_TIME = 3000;

    // Properties
    private static final String SOURCE_STORAGE_ID = "sourceStorageId";
    public static final String SOURCE_STORAGE_IP = "sourceStorageIp";
    private static final String TARGET_IP = "targetIp";
    private static final String TARGET_PORT = "targetPort";
    private static final String TARGET_USERNAME = "targetUsername";
    private static final String TARGET_PASSWORD = "targetPassword";
    private static final String TARGET_CERTIFICATE = "targetCertificate";
    private static final String TARGET_POOL = "targetPool";

    public SyncStorageJob(Pool pool, Storage storage, String targetIp,
            Credentials credentials, String targetPool, PersistentJob.JobType jobType)
            throws ServiceException {
        super(jobType, "Service", pool);
        setSourceStorage(storage);
        setSourceStorageName(storage.getIpOrDnsName());
        setTargetIp(targetIp);
        setTargetPort(credentials.getSSHPort());
        setTargetUsername(credentials.getUsername());
        setTargetPassword(credentials.getPassword());
        setTargetCertificate(credentials.getSSHCertificate());
        setTargetPool(targetPool);

        // Lock on a fixed name so only one sync job can run at a time.
        setLock(PersistentJob.LockType.STORAGE_ID, "singletonSyncStorageJob");
    }

    public SyncStorageJob(PersistentJob job) throws ServiceException {
        super(job);
    }

    @Override
    public void cleanup() throws ServiceException {
    }

    @Override
    public boolean supportsCancel() {
        return true;
    }

    public void runJobInternal() throws ServiceException, InterruptedException {
        Storage src = getSourceStorage();
        Storage dst = StorageFactory.getStorage(getTargetIp(), getTargetPort()
                .intValue(), getTargetUsername(), getTargetPassword(),
                getTargetCertificate(), getTargetPool());

        LinkedList<Storage> infectedStorages = new LinkedList<Storage>();

        if (dst instanceof AmberQ3Storage) {
            mApplyCount += 3; // all action we apply will iterate all vms
            // Collect the storages whose address is not unique against the source storage
            LinkedList<String> uniqueStorages = new LinkedList<String>();
            // Only the source address is added to this list here, so each stored storage is
            // validated against the source address.
            uniqueStorages.add(src.getIpOrDnsName());
            Collection<PersistentStorage> allStorages = PersistentStorage.getAllStorages();
            for (PersistentStorage pStorage : allStorages) {
                Storage checkedStorage = StorageFactory.getStorage(pStorage);
                try {
                    MultiHostDesktopProviderBaseImpl.validateUniqueness(checkedStorage.getIpOrDnsName(), uniqueStorages);
                }
                catch (ServiceException e) { //Validation failed, this is one of the infected targets
                    infectedStorages.add(checkedStorage);
                }
            }
        } else {
            // For a non-Amber target only the source storage is moved.
            infectedStorages.add(src);
        }

        // Pre-sync validation.  Each VM should exist on both storages once we're synced.
        for (Storage infectedStorage : infectedStorages) {
            // Get a list of volume names on destination (already copied)
            Collection<String> volAfter = (StorageFactory.getStorage(getTargetIp(), getTargetPort().intValue(), getTargetUsername(), getTargetPassword(), getTargetCertificate(), (infectedStorage.equals(src)) ? getTargetPool() : infectedStorage.getZfsPoolname())).getVolumeNames();

            Collection<Volume> volBefore = infectedStorage.getVolumes();
            // Summed over all moved storages so that progress covers every pass on every storage.
            mVolumeCount += volBefore.size();
            // This whole loop finishes before any record is changed, so a missing volume aborts
            // the job with the database untouched.
            applyToVolumes(volBefore, new TestAction(volAfter));
        }

        // Detach the volumes from the old storage and offline them on the new one
        for (Storage infectedStorage : infectedStorages) {
            //get the target storage for the infected one
            Storage after = (StorageFactory.getStorage(getTargetIp(), getTargetPort().intValue(), getTargetUsername(), getTargetPassword(), getTargetCertificate(), (infectedStorage.equals(src)) ? getTargetPool() : infectedStorage.getZfsPoolname()));

            // Volumes are read again for each pass. The target for the source storage uses the
            // requested target pool; any other moved storage keeps its own ZFS pool name on the
            // target appliance, as in the check above.
            Collection<Volume> volBefore = infectedStorage.getVolumes();

            // Delete DB entries of the initiator and target rows
            applyToVolumes(volBefore, new DereferenceAction());

            // Delete storage initiators and target
            for (PersistentStorageInitiator initiator : (infectedStorage).getVault().getStorageInitiators())
                (infectedStorage).deleteInitiatorSafely(new Initiator(initiator), false);

            // Targets are deleted after the initiators that use them.
            for (PersistentStorageTarget target : (infectedStorage).getVault().getStorageTargets())
                (infectedStorage).deleteTargetSafely(new Target(target), false);

            // Create a new target for the new storage
            if (after instanceof AmberQ3Storage) {
                // The new target record belongs to the moved storage row, which is later
                // re-pointed at the target appliance, so the record stays valid after the move.
                Target target = new Target();
                target.setIqn();
                target.setStorage(infectedStorage);
                // The record is committed before the target is created on the appliance, so its
                // IQN is stored before it exists there.
                target.retryCommit();

                // Create the target on the new appliance
                after.createTarget(target.getIqn(), false);

                // Use the target to create a temporary offline initiator and move all volumes
                // to it one at a time.
                applyToVolumes(volBefore, new OfflineAction(infectedStorage, (AmberQ3Storage) after, target));
            }
        }

        // Runs only after every moved storage has been detached and offlined above.
        for (Storage infectedStorage : infectedStorages) {
            //get the target storage for the infected one
            Storage after = (StorageFactory.getStorage(getTargetIp(), getTargetPort().intValue(), getTargetUsername(), getTargetPassword(), getTargetCertificate(), (infectedStorage.equals(src)) ? getTargetPool() : infectedStorage.getZfsPoolname()));
            Collection<Volume> volBefore = (infectedStorage).getVolumes();

            // If the new storage is an Amber, write LUN info to iSCSI targets
            if (after instanceof AmberQ3Storage) {
                // Write LUNs starting at offset 16000 and again starting at offset 0.
                applyToVolumes(volBefore, new WriteLunAction((AmberQ3Storage) after, 16000L));
                // Each pass has its own per-initiator counters. Both passes count toward the extra
                // passes added to mApplyCount.
                applyToVolumes(volBefore, new WriteLunAction((AmberQ3Storage) after, 0L));
            }

            // Modify existing storage record IP and credentials, so that it points to the
            // new storage appliance instead.
            infectedStorage.setIpOrDnsName(after.getIpOrDnsName());
            // The storage row takes over every connection setting of the target appliance,
            // including the vault type, and keeps its own id.
            infectedStorage.setPort(after.getPort());
            infectedStorage.setCertificate(after.getCertificate());
            infectedStorage.setUserName(after.getUserName());
            infectedStorage.setPassword(after.getPassword());
            infectedStorage.setZfsPoolName(after.getZfsPoolname());
            infectedStorage.getVault().setType(after.getVault().getType());
            // Only the source storage row is enabled here. Other moved rows keep their enabled
            // flag.
            if (infectedStorage.equals(src))
                infectedStorage.setEnabled(true); // new storage appliance is instead enabled
            // UpdateStorage captures the new values before the commit. A retry reloads the row and
            // applies them again.
            PersistenceManager.retry(new UpdateStorage(infectedStorage), "Error updating storage: " + infectedStorage);
        }
    }

    // Applies the action to each volume, reporting progress and checking for cancellation
    private void applyToVolumes(Collection<Volume> volBefore, ExecuteOnPersistentVM action) throws ServiceException, InterruptedException {
        // cnt counts volumes within this call for the log. mVolumeRunner counts across all passes
        // for progress.
        int cnt = 0;
        for (Volume volume : volBefore) {
            cnt++;
            mVolumeRunner++;
            mLogger.info("Applying " + action.getClass().getName() + " to "
                    + volume.getName() + " DbId:" + volume.getId() + " "
                    + cnt + "/" + volBefore.size());
            action.execute(volume);
            // Cancellation is only seen here, after a volume is finished, so an action never stops
            // halfway through a volume. Volumes already processed stay changed.
            if (mLastSync + SYNC_WAIT_TIME <= System.currentTimeMillis()) {
                if (JobMgr.getInstance().isJobCancelled(
                        Thread.currentThread().getId())) {
                    throw new InterruptedException();
                }
                int percent = 100;
                // When there are no volumes the product is zero; percent stays 100 and the
                // division is skipped. Example: 100 of 200 steps done gives 50.
                if (mVolumeCount * mApplyCount != 0)
                    percent = mVolumeRunner * 100 / (mVolumeCount * mApplyCount);
                JobMgr.getInstance().setJobProgress(Thread.currentThread().getId(),
                        percent);
                mLastSync = System.currentTimeMillis();
            }
        }
    }

    // Update many persistent VMs using 'action'
    private interface ExecuteOnPersistentVM {
        public void execute(Volume volume) throws ServiceException,
                InterruptedException;
    }

    // Moves each volume to a temporary offline initiator and the new target, and unshares
    // it on the new storage appliance.
    private class OfflineAction implements ExecuteOnPersistentVM {
        Storage mSourceStorage;
        AmberQ3Storage mTargetStorage;
        Target mTarget;
        Initiator mInitiator = null;
        int mnVolumeRunner = 0;

        OfflineAction(Storage src, AmberQ3Storage dst, Target target) {
            mSourceStorage = src;
            mTargetStorage = dst;
            mTarget = target;
        }

        public void execute(Volume volume) throws ServiceException, InterruptedException {
            // If this is the first volume in the set, create a new offline initiator
            if (mnVolumeRunner == 0) {
                // The record is committed before the initiator is created on the appliance.
                mInitiator = new Initiator(PersistentStorageInitiator.LunType.OFFLINE, Initiator.createIqn());
                mInitiator.addStorage(mSourceStorage);
                mInitiator.retryCommit();

                // Create a new initiator with the special "offline" LUN type, and don't put it in an initiator group
                mTargetStorage.createInitiator(mInitiator.getIqn(), null, null, mInitiator.getLunType(), null);
            }
            // Move the volume to the temporary initiator record, and set target
            volume.setInitiator(mInitiator);
            volume.setTarget(mTarget);
            volume.retryCommit();

            // Make the volume truly offline on the new appliance
            mTargetStorage.unshareVolume(volume);

            // Count volumes per initiator; a new one is created once maxLun volumes are assigned
            mnVolumeRunner++;
            if (mnVolumeRunner >= PersistentStorageInitiator.LunType.OFFLINE.maxLun()) {
                // The next volume triggers creation of a new initiator.
                mnVolumeRunner = 0; // restart for next initiator
            }
        }
    }

    // Remove initiator, target and LUN references from each volume's DB record.
    private class DereferenceAction implements ExecuteOnPersistentVM {
        public void execute(Volume volume) throws ServiceException,
                InterruptedException {
            PersistenceManager.retry(new DerefVolume(volume), "Error dereferencing volume: " + volume);
        }
    }

    // Give persistent storage subsystem knowledge of how to update this specific DB record
    private class DerefVolume implements PersistenceRetryLogic {
        Volume mVolume;

        DerefVolume(Volume volume) throws ServiceException {
            mVolume = volume;
        }
        public void doAction() throws ServiceException {
            // What to do when we get exclusive access to this object
            mLogger.finest("Committing volume " + mVolume);
            mVolume.removeInitiator();
            mVolume.removeTarget();
            mVolume.setLun(-1L);
            mVolume.commit();
        }
        /**
         * Reloads the volume from the database before the next retry.
         */
        public void refresh() throws ServiceException {
            mVolume.update();
        }
    }

    // Commit the storage's connection parameters with retry
    private class UpdateStorage implements PersistenceRetryLogic {
        Storage mStorage;
        String mIp;
        int mPort;
        String mType;
        String mPool;
        String mUsername;
        String mPassword;
        SshCertificate mCertificate;
        boolean mEnabled;

        /**
         * Values are copied now because refresh() reloads the storage from the database and would
         * drop in-memory changes. doAction writes these copies back before each commit.
         */
        UpdateStorage(Storage storage) {
            mStorage = storage;
            mIp = storage.getIpOrDnsName();
            mPort = storage.getPort();
            mType = storage.getVault().getType();
            mPool = storage.getZfsPoolname();
            mUsername = storage.getUserName();
            mPassword = storage.getPassword();
            mCertificate = storage.getCertificate();
            mEnabled = storage.isEnabled();
        }

        public void doAction() throws ServiceException {
            // What to do when we get exclusive access to this object
            mLogger.finest("Updating all data for " + mStorage);
            mStorage.setIpOrDnsName(mIp);
            mStorage.setPort(mPort);
            mStorage.getVault().setType(mType);
            mStorage.setZfsPoolName(mPool);
            mStorage.setUserName(mUsername);
            mStorage.setPassword(mPassword);
            mStorage.setCertificate(mCertificate);
            mStorage.setEnabled(mEnabled);
            mStorage.commit();
        }
        public void refresh() throws ServiceException {
            mStorage.update();
        }
    }

    // Fail if a volume is not present on the new storage.
    private class TestAction implements ExecuteOnPersistentVM {
        Collection<String> mVolumeNames;

        TestAction(Collection<String> volAfter) {
            mVolumeNames = volAfter;
        }

        public void execute(Volume volume) throws ServiceException {
             // If the volume was not found on the new storage, throw
             if (!mVolumeNames.contains(volume.getName()))
                 throw new ServiceException("At least one desktop is not on the new storage!");
        }
    }

    // Set LUNs on the new storage, counted per initiator starting at the given offset.
    private class WriteLunAction implements ExecuteOnPersistentVM {
        Long mOffset = 0L;
        AmberQ3Storage mStorage;

        HashMap<Initiator, Long> mLunCounts = null;

        WriteLunAction(AmberQ3Storage storage, Long offset) {
            mLunCounts = new HashMap<Initiator, Long>();
            mStorage = storage;
            mOffset = offset;
        }
        /**
         * LUNs are counted per initiator and wrap within offset to offset + maxLun - 1. Example:
         * with offset 16000 they run 16000, 16001, … and return to 16000 after maxLun volumes on
         * the same initiator. OfflineAction gives each initiator at most maxLun volumes.
         */
        public void execute(Volume volume) throws ServiceException, InterruptedException {
            Initiator newInit = volume.getInitiator();
            Long lun = mLunCounts.get(newInit);
            if (lun == null) {
                // This is the first LUN for this initiator
                mLunCounts.put(newInit, mOffset);
                lun = mOffset;
            }
            // Write current lun
            mStorage.setLun(volume.getName(), lun);

            // Increment lun once
            lun++;
            // If we're at end of LUN table, reset to offset
            if (lun >= PersistentStorageInitiator.LunType.OFFLINE.maxLun() + mOffset) {
                lun = mOffset;
            }
            // Store new lun
            mLunCounts.put(newInit, lun);
        }
    }

    // Properties stuff - get and set various properties to customize job behavior
    private void setSourceStorage(Storage storage) {
        setProperty(SOURCE_STORAGE_ID, storage.getId());
    }

    /**
     * Loaded lazily from the stored id, so a job rebuilt from its persistent record finds its
     * source storage.
     */
    private Storage getSourceStorage() throws ServiceException {
        if (mSourceStorage == null)
            mSourceStorage = StorageFactory
                    .getStorage((String) getProperty(SOURCE_STORAGE_ID));
        return mSourceStorage;
    }

    private void setSourceStorageName(String storageName) {
        setProperty(SOURCE_STORAGE_IP, storageName);
    }

    private String getSourceStorageName() throws ServiceException {
        return (String) getProperty(SOURCE_STORAGE_IP);
    }
    private void setTargetIp(String ip) {
        setProperty(TARGET_IP, ip);
    }

    private String getTargetIp() {
        return (String) getProperty(TARGET_IP);
    }

    private void setTargetPort(int port) {
        setProperty(TARGET_PORT, new Integer(port));
    }

    private Integer getTargetPort() {
        return (Integer) getProperty(TARGET_PORT);
    }

    private void setTargetCertificate(SshCertificate cert) {
        // The certificate is stored in string form and a new SshCertificate is built from it on
        // every get.
        setProperty(TARGET_CERTIFICATE, cert.toString());
    }

    private SshCertificate getTargetCertificate() {
        return new SshCertificate((String) getProperty(TARGET_CERTIFICATE));
    }

    private void setTargetUsername(String username) {
        setProperty(TARGET_USERNAME, username);
    }

    private String getTargetUsername() {
        return (String) getProperty(TARGET_USERNAME);
    }

    private void setTargetPassword(String password) {
        setProperty(TARGET_PASSWORD, password);
    }

    private String getTargetPassword() {
        return (String) getProperty(TARGET_PASSWORD);
    }

    private void setTargetPool(String pool) {
        setProperty(TARGET_POOL, pool);
    }

    private String getTargetPool() {
        return (String) getProperty(TARGET_POOL);
    }
}
