/*
 * Base class for the storage types that hold desktop volumes. All persistent data lives in the
 * PersistentStorage vault. The enabled flag, maintenance state, suspend mount point and
 * suspended-desktop list are entries of the vault's optionals table. Volume, target, initiator and
 * dataset work is left to the abstract methods of each storage type, and commands reach the
 * storage host over SSH through executeCommand with the vault's connection data. Enabling a
 * storage submits a ResumeStorageJob for the desktops listed as suspended. Static helpers create
 * installation-wide IQNs and random names and parse ZFS sizes, and nativeCopy copies byte ranges
 * between local paths while reporting job progress.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.CommonConstants;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Desktop;
import com.sun.vda.service.core.DesktopProvider;
import com.sun.vda.service.core.DesktopStatistics;
import com.sun.vda.service.core.DesktopStatisticsQueryable;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.LocallyManagedDesktop;
import com.sun.vda.service.core.MaintenanceState;
import com.sun.vda.service.core.Pool;
import com.sun.vda.service.core.Startable;
import com.sun.vda.service.core.Template;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.ResumeStorageJob;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistentDesktop;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.util.SerializedList;
import com.sun.vda.service.vbox.SshCommandResult;
import com.sun.vda.service.vbox.SshServer;
import com.sun.vda.service.vbox.SuspendedDesktopInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * Base class of the storages that hold the desktop volumes. A storage is reached over SSH; its
 * data is kept in a PersistentStorage (the vault), the state flags in the vault's optionals.
 */
public abstract class Storage implements Persistable, DesktopStatisticsQueryable {

    /**
     * Free and total space of a storage as read from the storage host. mnState -1 marks a
     * failed read.
     */
    public static class DiskSpace {
        /**
         * The fields are package-private, so code in this package fills and reads them directly.
         */
        long mnAvailable = 0;
        long mnSize = 0;
        int mnState = 0;
    }

    /**
     * A byte range copied by nativeCopy from an offset of the source to an offset of the target.
     */
    public static class CopyParticle {
        /**
         * Offsets and length are in bytes. nativeCopy reads the fields directly, and each particle
         * is independent of the others.
         */
        private long mnSrcOffset;
        private long mnDstOffset;
        private long mnBytes;

        public CopyParticle(long nSrcOffset, long nDstOffset, long nBytes) {
            mnSrcOffset = nSrcOffset;
            mnDstOffset = nDstOffset;
            mnBytes = nBytes;
        }

        public long getBytes() {
            return mnBytes;
        }
    }

    // Every IQN this service creates starts with this prefix and the install id, which is what
    // Initiator.isValidIqn checks.
    private static final String IQN_PREFIX = "iqn.1986-03.com.sun:vdi:";
    /**
     * The random parts of an IQN are 12 characters for the install id and 16 for the name, so
     * every IQN ends in ':' + install id + ':' + 16 characters.
     */
    private static final int INSTALL_ID_LENGTH = 12;
    private static final int IQN_NAME_LENGTH = 16;
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator serves all random names and ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Size of the volume check() creates and destroys again, and of one copy step of nativeCopy.
    private static final long TEST_VOLUME_SIZE = 1024 * 1024;
    private static final int COPY_BLOCK_SIZE = 1024 * 1024;

    private Logger mLogger = Logger.getLogger(Storage.class.getName());

    protected PersistentStorage mVault;

    // Persistable ======================================================================

    public String getId() {
        return mVault.getId();
    }

    public PersistentStorage getVault() {
        return mVault;
    }

    /**
     * Stores the storage in the persistence layer.
     *
     * @return this storage
     */
    public <T> T commit() throws ServiceException {
        // The vault's commit returns the instance to use from then on, so the field is replaced
        // rather than kept.
        mVault = mVault.commit();
        // The unchecked cast lets callers assign the result to their own subtype. A wrong target
        // type shows up only as a ClassCastException at the caller.
        return (T) this;
    }

    /**
     * Reloads the vault from the persistence layer.
     *
     * @return this storage
     */
    public <T> T update() {
        mVault = mVault.update();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mVault.destroy();
    }

    public void retryDestroy(String cause) throws ServiceException {
        mVault.retryDestroy(cause);
    }

    // Connection data ==================================================================

    public String getIpOrDnsName() {
        return mVault.getIpOrDnsName();
    }

    public void setIpOrDnsName(String ipOrDnsName) {
        mVault.setIpOrDnsName(ipOrDnsName);
    }

    public int getPort() {
        return mVault.getPort();
    }

    public void setPort(int port) {
        mVault.setPort(port);
    }

    public String getUserName() {
        return mVault.getUserName();
    }

    public void setUserName(String userName) {
        mVault.setUserName(userName);
    }

    public String getPassword() {
        return mVault.getPassword();
    }

    public void setPassword(String password) {
        mVault.setPassword(password);
    }

    public SshCertificate getCertificate() {
        return mVault.getCertificate();
    }

    public void setCertificate(SshCertificate certificate) {
        mVault.setCertificate(certificate);
    }

    /**
     * Completes the stored SSH certificate. A certificate that holds only the host and the
     * fingerprint gets the host key on the first connection (SshServer fills it in after the
     * fingerprint matched); without a certificate the host's one is fetched first.
     */
    public void updateCertificate() throws ServiceException {
        SshCertificate certificate = getCertificate();
        if (certificate == null) {
            // Without a stored certificate, the host's current one is fetched by host and port.
            certificate = SshServer.getCertificate(getIpOrDnsName(), getPort());
        }
        if (certificate.sKey == null || certificate.sKey.length() == 0) {
            // The echo command runs only so that a connection is made; its output is ignored.
            SshServer.executeCommand("echo", getIpOrDnsName(), getPort(),
                getUserName(), getPassword(), certificate);
        }
        // The certificate is set on the vault but not committed; it is stored only when commit is
        // called.
        setCertificate(certificate);
    }

    public String getZfsPoolname() {
        return mVault.getZfsPoolName();
    }

    public void setZfsPoolName(String zfsPoolName) {
        mVault.setZfsPoolName(zfsPoolName);
    }

    public String getDescription() {
        return mVault.getDescription();
    }

    public String getType() {
        return mVault.getType();
    }

    public Hashtable<String, Object> getOptionals() {
        return mVault.getOptionals();
    }

    public void setOptionals(Hashtable<String, Object> optionals) {
        mVault.setOptionals(optionals);
    }

    // State ============================================================================

    /**
     * A storage without a stored "enabled" optional counts as enabled.
     */
    public boolean isEnabled() {
        String enabled = (String) getOptionals().get("enabled");
        // parseBoolean gives false for anything but "true" in any case, so a stored value such as
        // "yes" disables the storage.
        return (enabled == null) ? true : Boolean.parseBoolean(enabled);
    }

    /**
     * Enabling a storage resumes the desktops suspended on it and clears a failed or
     * maintenance state.
     */
    public void setEnabled(boolean enabled) {
        // The flag is stored as the string "true" or "false", which isEnabled parses back.
        setOptionalValue("enabled", Boolean.toString(enabled));

        if (enabled) {
            // Resumed before the state is cleared, since isSuspended needs the state.
            if (isSuspended()) {
                resumeDesktops();
            }
            // Only the failed and maintenance states are cleared; any other maintenance state
            // stays as it is.
            if (MaintenanceState.failed.equals(getMaintenanceState()) ||
                MaintenanceState.maintenance.equals(getMaintenanceState())) {
                setMaintenanceState(null);
            }
        }
    }

    public MaintenanceState getMaintenanceState() {
        String state = (String) getOptionals().get("MaintenanceStatus");
        // valueOf throws IllegalArgumentException for a stored name that is not a MaintenanceState
        // constant.
        return (state == null) ? null : MaintenanceState.valueOf(state);
    }

    /**
     * A null state removes the stored one.
     */
    public void setMaintenanceState(MaintenanceState state) {
        setOptionalValue("MaintenanceStatus", (state == null) ? null : state.toString());
    }

    public String getSuspendMountPoint() {
        return (String) getOptionals().get("StorageSuspendMountPoint");
    }

    public void setSuspendMountPoint(String mountPoint) {
        setOptionalValue("StorageSuspendMountPoint", mountPoint);
    }

    public Collection<SuspendedDesktopInfo> getSuspendedDesktops() {
        Collection<SuspendedDesktopInfo> suspended =
            (SerializedList<SuspendedDesktopInfo>) getOptionals().get("StorageSuspendedDesktopsList");
        // A missing list yields a new empty list that is not stored. Callers that add to it must
        // write it back, as addSuspendedDesktop does.
        return (suspended == null) ? new SerializedList<SuspendedDesktopInfo>() : suspended;
    }

    /**
     * Adds a desktop suspended on this storage to the list that ResumeStorageJob works through.
     */
    public void addSuspendedDesktop(LocallyManagedDesktop desktop) throws ServiceException {
        Collection<SuspendedDesktopInfo> suspended = getSuspendedDesktops();
        // A null suspend time is recorded as 0.
        Timestamp t = desktop.getSuspendTime();
        suspended.add(new SuspendedDesktopInfo(desktop.getId(), desktop.getExternalId(),
            desktop.getDesktopProvider().getId(), (t == null) ? 0 : t.getTime()));
        // The list is written back because getSuspendedDesktops may have made a new one. Each add
        // keeps the earlier entries, so the same desktop can be listed twice.
        setOptionalValue("StorageSuspendedDesktopsList", suspended);
    }

    public void removeSuspendedDesktops() {
        setOptionalValue("StorageSuspendedDesktopsList", null);
    }

    /**
     * A storage counts as suspended when it is in maintenance or failed state and desktops
     * are listed as suspended on it.
     */
    private boolean isSuspended() {
        MaintenanceState state = getMaintenanceState();
        // Both conditions are needed: a storage in maintenance with an empty list, or a normal
        // storage with a list, is not suspended.
        return (MaintenanceState.maintenance.equals(state) || MaintenanceState.failed.equals(state))
            && getSuspendedDesktops().size() != 0;
    }

    /**
     * Submits a ResumeStorageJob for the first pool of the first desktop provider using this
     * storage.
     */
    private void resumeDesktops() {
        try {
            // Desktop providers are looked up by the storage resource type and this storage's id.
            Collection<DesktopProvider> providers =
                CoreFactory.getDesktopProvider("resourceTypeStorage", getId());
            if (providers != null && providers.size() > 0) {
                DesktopProvider provider = providers.iterator().next();
                if (!provider.getPools().isEmpty()) {
                    Pool pool = provider.getPools().iterator().next();
                    // Only one job is submitted, however many providers or pools use the storage.
                    JobMgr.getInstance().submitJob(new ResumeStorageJob(this, pool));
                }
            }
        } catch (ServiceException e) {
            // A failed lookup or submission is only logged, so enabling the storage still goes on
            // to clear the maintenance state.
            mLogger.warning("Unable to resume storage " + getIpOrDnsName());
        }
    }

    /**
     * Sets an optional, or removes it for a null value.
     */
    private void setOptionalValue(String key, Object value) {
        // The table is changed and then set again, so the vault takes the change whether
        // getOptionals returned the vault's own table or a copy.
        Hashtable<String, Object> optionals = getOptionals();
        if (value == null) {
            optionals.remove(key);
        } else {
            optionals.put(key, value);
        }
        setOptionals(optionals);
    }

    /**
     * A storage is in use as long as volumes are registered on it.
     */
    public boolean getInUse() {
        return !mVault.getRegisteredVolumes().isEmpty();
    }

    /**
     * Checks the storage host setup and that a volume can be created in the pool.
     */
    public void check() throws ServiceException {
        checkStorageHostSetup();
        // The test volume gets "check-" and 16 random characters as its name, so repeated checks
        // are unlikely to clash; its size is 1 MiB.
        testVolume("check-" + createRandomString(IQN_NAME_LENGTH), TEST_VOLUME_SIZE);
    }

    public DesktopStatistics getDesktopStatistics() throws ServiceException {
        try {
            return new DesktopStatistics(mVault.getDesktopStatistics());
        } catch (PersistenceException e) {
            // A persistence error becomes the generic error_internal, with the cause kept.
            throw new ServiceException("error_internal", e);
        }
    }

    public Collection<Desktop> getDesktopsByFilterString(String filterString)
            throws ServiceException {
        Collection<Desktop> desktops = new LinkedList<Desktop>();
        for (PersistentDesktop persistent : mVault.getDesktopsByFilterString(filterString)) {
            // Template entries are skipped, so only plain desktops are returned.
            if (!persistent.isTemplate()) {
                desktops.add(CoreFactory.newDesktop(persistent));
            }
        }
        return desktops;
    }

    public Collection<Template> getTemplatesByFilterString(String filterString)
            throws ServiceException {
        Collection<Template> templates = new LinkedList<Template>();
        for (PersistentTemplate persistent : mVault.getTemplatesByFilterString(filterString)) {
            templates.add(CoreFactory.newTemplate(persistent));
        }
        return templates;
    }

    /**
     * Returns the templates and desktops whose volumes are on this storage.
     */
    public Collection<Startable> getManagedStartableVMs() throws ServiceException {
        Collection<Startable> startables = new LinkedList<Startable>();
        for (PersistentLocallyManagedVM vm : mVault.getRegisteredVMs()) {
            startables.add(CoreFactory.newStartable(vm));
        }
        return startables;
    }

    // Sizes and volumes ================================================================

    /**
     * Total size as last read by the StorageCache.
     */
    public long getStorageSize() throws ServiceException {
        // The value comes from StorageCache and not from the host. The abstract *Direct methods
        // below are the ones that read the host.
        return StorageCache.getStorageSize(this);
    }

    /**
     * Free space as last read by the StorageCache.
     */
    public long getStorageAvailable() throws ServiceException {
        return StorageCache.getStorageAvailable(this);
    }

    /**
     * Number of volumes registered on this storage.
     */
    public long getVolumeCount() {
        // Null target and null initiator count every volume of the storage.
        return mVault.getVolumeCount(null, null);
    }

    /**
     * Number of volumes registered on this storage for the target and the initiator; null
     * matches any.
     */
    public long getVolumeCount(Target target, Initiator initiator) {
        // The wrappers are turned into their vaults, and a null stays null so that it matches any.
        return mVault.getVolumeCount((target == null) ? null : target.getVault(),
                                     (initiator == null) ? null : initiator.getVault());
    }

    /**
     * Returns the registered volume of that name, or null.
     */
    public Volume getVolume(String name) {
        PersistentStorageVolume volume = mVault.getRegisteredVolumeByName(name);
        // Each call wraps the vault object in a new Volume, so two calls never return the same
        // instance.
        return (volume == null) ? null : new Volume(volume);
    }

    public Collection<Volume> getVolumes() {
        Collection<Volume> volumes = new LinkedList<Volume>();
        for (PersistentStorageVolume volume : mVault.getRegisteredVolumes()) {
            volumes.add(new Volume(volume));
        }
        return volumes;
    }

    /**
     * Copies the byte ranges from the source to the target file. Both are paths on this node:
     * a file, a local zvol or an attached iSCSI device; the local flags only go to the log. The
     * job running the copy gets its progress, measured against nTotalBytes, and is checked for
     * cancellation whenever the progress changes.
     */
    void nativeCopy(String sSource, boolean bSourceLocal, String sTarget, boolean bTargetLocal,
                    LinkedList<CopyParticle> particles, long nTotalBytes)
            throws ServiceException, InterruptedException {
        mLogger.finest("Copying " + nTotalBytes + " bytes from " + sSource +
            (bSourceLocal ? " (local)" : " (remote)") + " to " + sTarget +
            (bTargetLocal ? " (local)" : " (remote)"));

        RandomAccessFile source = null;
        RandomAccessFile target = null;
        try {
            // The source is opened read-only. The target is opened read-write and is not
            // truncated, so target bytes outside the particles keep their old values.
            source = new RandomAccessFile(sSource, "r");
            target = new RandomAccessFile(sTarget, "rw");
            byte[] buffer = new byte[COPY_BLOCK_SIZE];
            long nCopied = 0;
            int nLastProgress = -1;

            // Particles are copied in list order, and nCopied counts across all of them for the
            // progress.
            for (CopyParticle particle : particles) {
                long nDone = 0;
                while (nDone < particle.mnBytes) {
                    // Each step moves at most one 1 MiB buffer, so a 2.5 MiB particle is copied as
                    // 1 MiB, 1 MiB and 0.5 MiB. The cast to int is safe because the value never
                    // exceeds the buffer length.
                    int nChunk = (int) Math.min(buffer.length, particle.mnBytes - nDone);
                    source.seek(particle.mnSrcOffset + nDone);
                    // readFully throws EOFException when the source ends inside the range, and
                    // that surfaces as error_zfs_copy.
                    source.readFully(buffer, 0, nChunk);
                    target.seek(particle.mnDstOffset + nDone);
                    target.write(buffer, 0, nChunk);
                    nDone += nChunk;
                    nCopied += nChunk;

                    // Progress is the whole percent of all bytes copied, for example 3 MiB of 300
                    // MiB gives 1. A zero total gives 100 at once, so the job is updated only
                    // after the first chunk.
                    int nProgress = (nTotalBytes > 0) ? (int) (nCopied * 100 / nTotalBytes) : 100;
                    if (nProgress != nLastProgress) {
                        nLastProgress = nProgress;
                        // Cancellation is checked, and progress set, only when the percent
                        // changes, and the job is found by the current thread. nativeCopy must
                        // therefore run on the job's own thread, and a cancel takes effect at the
                        // next percent step.
                        JobMgr.getInstance().interruptIfJobCancelled();
                        JobMgr.getInstance().setJobProgress(Thread.currentThread().getId(), nProgress);
                    }
                }
            }
        } catch (IOException e) {
            throw new ServiceException("error_zfs_copy",
                new Object[]{sSource, sTarget, getIpOrDnsName()}, e);
        } finally {
            // Each file is closed in its own try, so a failure closing the source does not stop
            // the target from being closed. Close errors are only logged.
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
                mLogger.warning("Could not close " + sSource);
            }
            try {
                if (target != null) {
                    target.close();
                }
            } catch (IOException e) {
                mLogger.warning("Could not close " + sTarget);
            }
        }
    }

    // Helpers ==========================================================================

    /**
     * Runs a command on the storage host over SSH.
     */
    protected SshCommandResult executeCommand(String command) throws ServiceException {
        // Each call passes the current vault values, so changed connection data takes effect with
        // the next command.
        return SshServer.executeCommand(command, getIpOrDnsName(), getPort(),
            getUserName(), getPassword(), getCertificate());
    }

    /**
     * Parses a size as ZFS prints it: plain bytes or a number with one of the binary suffixes
     * B, K, M, G, T, P, E (for example 1.5G or 512M). "-" and an empty value count as 0.
     */
    static long parseZfsNumber(String sValue) {
        String value = sValue.trim();
        if (value.length() == 0 || value.equals("-")) {
            return 0;
        }

        // The last character picks the power of 1024 by its position in "BKMGTPE". For "1.5G" that
        // is 3, giving 1.5 * 1024^3 = 1610612736, and "512M" gives 536870912. A trailing digit is
        // not found, so the value is read as plain bytes.
        int nExponent = "BKMGTPE".indexOf(Character.toUpperCase(value.charAt(value.length() - 1)));
        if (nExponent < 0) {
            return Long.parseLong(value);
        }
        double dNumber = Double.parseDouble(value.substring(0, value.length() - 1));
        // Math.round turns the double product into whole bytes, so "0.3K" gives 307.
        return Math.round(dNumber * Math.pow(1024, nExponent));
    }

    /**
     * The alias of an IQN is its last ':' separated part; for the IQNs of createIqn that is the
     * random name.
     */
    String getIqnAlias(String iqn) {
        // When there is no ':', lastIndexOf gives -1 and the whole string is returned.
        return iqn.substring(iqn.lastIndexOf(':') + 1);
    }

    /**
     * Waits for the given number of seconds.
     */
    public static void sleep(int nSeconds) {
        try {
            // An interrupt ends the wait early and no exception reaches the caller.
            Thread.sleep(nSeconds * 1000L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns the id of this installation. It is created on first use and stored as the global
     * property "installId", so all nodes sharing the database use the same one.
     */
    public static synchronized String getInstallId() throws ServiceException {
        GlobalProperty property = new GlobalProperty(CommonConstants.INSTALL_ID);
        // The class-level lock keeps two threads of one node from creating two ids. An empty
        // stored value is replaced just like a missing one.
        if (property.getValue() == null || property.getValue().length() == 0) {
            property.setValue(createRandomString(INSTALL_ID_LENGTH));
            property.commit();
        }
        return property.getValue();
    }

    /**
     * Creates a new IQN of this installation.
     */
    public static String createIqn() throws ServiceException {
        // The result has the form prefix + 12-character install id + ':' + 16 random characters,
        // and getIqnAlias gets back the last part.
        return IQN_PREFIX + getInstallId() + ":" + createRandomString(IQN_NAME_LENGTH);
    }

    /**
     * Creates a random string of lower case letters and digits.
     */
    public static String createRandomString(int nLength) {
        StringBuilder sb = new StringBuilder(nLength);
        for (int i = 0; i < nLength; i++) {
            // Each character is drawn uniformly from the 36 lower-case letters and digits.
            sb.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Storages are equal when their vaults are.
     */
    @Override
    public boolean equals(Object o) {
        // Two storages with equal vaults are equal. Without a vault, identity is used, and
        // hashCode follows the same split so that equal storages hash alike.
        if (o instanceof Storage && mVault != null) {
            return mVault.equals(((Storage) o).getVault());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return (mVault == null) ? super.hashCode() : mVault.hashCode();
    }

    @Override
    public String toString() {
        return "[" + getId() + "] (" + getIpOrDnsName() + ":" + getZfsPoolname() + ")";
    }

    // Per storage type =================================================================

    /**
     * Offline initiator and target are used only by storages that map volumes to initiator
     * groups; the others have none.
     */
    public Initiator createOfflineInitiatorSafely() throws ServiceException {
        return null;
    }

    public Target createOfflineTargetSafely() throws ServiceException {
        return null;
    }

    public abstract boolean getHasVersionChanged() throws ServiceException;

    public abstract void initialize() throws ServiceException;

    protected abstract void checkStorageHostSetup() throws ServiceException;

    public abstract Volume createVolume(String name, long nSize) throws ServiceException;

    public abstract void testVolume(String name, long nSize) throws ServiceException;

    abstract Snapshot createSnapshot(Volume volume, String name) throws ServiceException;

    abstract void shareVolume(Volume volume, Initiator initiator, Target target)
        throws ServiceException;

    abstract String getIqn(Volume volume) throws ServiceException;

    abstract long getLun(Volume volume) throws ServiceException;

    public abstract Target createTargetSafely(Volume volume, Initiator initiator)
        throws ServiceException;

    public abstract void createTarget(String iqn, boolean useChap) throws ServiceException;

    public abstract void deleteTargetSafely(Target target, boolean waitForCompletion)
        throws ServiceException;

    public abstract void deleteTarget(Target target) throws ServiceException;

    public abstract Initiator createInitiatorSafely(Volume volume, Initiator initiator)
        throws ServiceException;

    public abstract void createInitiator(String iqn, String chapUser, String chapSecret,
        PersistentStorageInitiator.LunType type, Host host) throws ServiceException;

    public abstract void deleteInitiatorSafely(Initiator initiator, boolean waitForCompletion)
        throws ServiceException;

    public abstract void deleteInitiator(Initiator initiator) throws ServiceException;

    public abstract Initiator getUpdatedInitiator(Initiator initiator) throws ServiceException;

    abstract Volume unshareVolume(Volume volume) throws ServiceException;

    abstract Volume cloneVolume(Snapshot snapshot, String cloneName) throws ServiceException;

    abstract void rollbackDataset(Snapshot snapshot) throws ServiceException;

    abstract boolean existsDataset(Dataset dataset) throws ServiceException;

    abstract void destroyDataset(Dataset dataset) throws ServiceException;

    abstract void enableCache(Volume volume) throws ServiceException;

    /**
     * The Direct variants read the values from the storage host itself, unlike the
     * StorageCache-based getStorageSize and getStorageAvailable.
     */
    public abstract long getStorageSizeDirect() throws ServiceException;

    public abstract long getStorageAvailableDirect() throws ServiceException;

    public abstract DiskSpace getStorageDiskSpace() throws ServiceException;

    public abstract long getVolumeCountDirect() throws ServiceException;

    public abstract Collection<String> getVolumeNames() throws ServiceException;

    public abstract void createSuspendFileSystem() throws ServiceException;

}
