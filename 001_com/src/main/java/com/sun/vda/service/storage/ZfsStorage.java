/*
 * Manages a ZFS pool on a remote storage host over SSH by building zfs, iscsitadm and pkginfo
 * command lines, running them through the inherited executeCommand, and reading exit codes and
 * output lines. Connection details and the pool name live in the PersistentStorage record mVault,
 * which one of the three constructors sets up; every dataset path is built as the pool name, a
 * slash and a dataset name. Failed commands are mostly logged with their full result and turned
 * into a ServiceException carrying a message key, while existsDataset and getStorageDiskSpace
 * report failure through their return value instead. iSCSI export is switched on the dataset
 * itself through the shareiscsi property, so most target and initiator methods run no command at
 * all. Every name placed in a command line passes through quote first.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.vbox.SshCommandResult;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The zfs storage implementation.
 */
public class ZfsStorage extends Storage {
    /**
     * Packages that checkStorageHostSetup requires on the storage host; each name is probed with
     * pkginfo by checkForPkg.
     */
    private static final String PKG_ISCSITGTR = "SUNWiscsitgtr";
    private static final String PKG_ISCSITGTU = "SUNWiscsitgtu";
    private static final String PKG_ISCSIR = "SUNWiscsir"; 
    private static final String PKG_ISCSIU = "SUNWiscsiu"; 
    
    /**
     * The logger is named after the Storage base class rather than this subclass, so these
     * messages appear under the base class's logger name.
     */
    private Logger mLogger = Logger.getLogger(Storage.class.getName());
    
    /**
     * Wraps an existing record as it is; no SSH command runs here.
     */
    public ZfsStorage(PersistentStorage vault) {
        mVault = vault;
    }

    /**
     * Loads the record for the given id through PersistentStorage.getFromDB.
     */
    public ZfsStorage(String id) {
        mVault = PersistentStorage.getFromDB(id);
    }

    /**
     * Fills a fresh record from the arguments; this constructor does not commit it. The type is
     * fixed to "ZFS", the same string getHasVersionChanged compares against.
     */
    public ZfsStorage(
        String ipOrDnsName, 
        int port, 
        String userName, 
        String password, 
        SshCertificate certificate,
        String zfsPoolId
    ) {
        mVault = new PersistentStorage();
        mVault.setIpOrDnsName(ipOrDnsName);
        mVault.setPort(port);
        mVault.setUserName(userName);
        mVault.setPassword(password);
        mVault.setCertificate(certificate);
        mVault.setZfsPoolName(zfsPoolId);
        mVault.setType("ZFS");
    }

    @Override
    public boolean getHasVersionChanged() throws ServiceException {
        // Detects the storage type again over SSH with the current credentials; any answer other
        // than exactly "ZFS" reports a change.
        String type = StorageFactory.detectStorageType(
            getIpOrDnsName(),
            getPort(),
            getUserName(),
            getPassword(),
            getCertificate());
        
        return !type.equals("ZFS");
    }
    
    @Override
    public void initialize() throws ServiceException {
    }

    @Override
    protected void checkStorageHostSetup() throws ServiceException {
        // Packages are checked in this fixed order and the first missing one throws, so the
        // packages after it are not checked in that call.
        checkForPkg(PKG_ISCSIR);
        checkForPkg(PKG_ISCSITGTR);
        checkForPkg(PKG_ISCSITGTU);
        checkForPkg(PKG_ISCSIU);
    }

    private void checkForPkg(final String pkg) throws ServiceException  {
        // With -q pkginfo prints nothing and answers only through its exit code, and -i limits the
        // match to fully installed packages, so a nonzero exit means the package is absent.
        final String command = "pkginfo -iq " + pkg;
        SshCommandResult sshCommandResult = executeCommand(command);

        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe("A required package ('" + pkg + "') is missing on the storage server");
            throw new ServiceException("error_pkg_missing",
                    new Object[]{pkg, getIpOrDnsName()});
        }
    }

    @Override
    public Volume createVolume(String name, long nSize) throws ServiceException {
        // round up to a multiple of 128 KiB
        long nRoundedSize = 128 * 1024 * (long) Math.ceil(nSize / (128d * 1024));
        // Example of the rounding: nSize 200000 divided by 131072 is about 1.53, ceil gives 2, so
        // 262144 bytes are requested; 0 stays 0. The -s flag creates a sparse volume and -V takes
        // the size, written in bytes with the B suffix.
        String command =
            "zfs create -s -V " + nRoundedSize + "B " +
            quote(mVault.getZfsPoolName() + "/" + name);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_create",
                new Object[]{name, getIpOrDnsName()});
        }

        // The Volume keeps the requested nSize, not the rounded size passed to zfs, and is
        // committed right after the create succeeds.
        Volume volume = new Volume(name, nSize);
        volume.setStorage(this);
        volume.retryCommit(); // add to persistence store
        return volume;
    }

    @Override
    public void testVolume(String name, long nSize) throws ServiceException {
        // Uses the same 128 KiB rounding as createVolume, then creates the volume and destroys it
        // at once, so a success shows the pool accepts this name and size. No Volume object or
        // persistence record is made.
        nSize = 128 * 1024 * (long) Math.ceil(nSize / (128d * 1024));
        String command =
            "zfs create -s -V " + nSize + "B " +
            quote(mVault.getZfsPoolName() + "/" + name);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_create", new Object[]{name, getIpOrDnsName()});
        }

        /* Remove it again */
        command =
            "zfs destroy " +
            quote(mVault.getZfsPoolName() + "/" + name);
        // If this destroy fails, the test volume stays on the host and error_zfs_destroy is
        // thrown.
        sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_destroy", new Object[]{name, getIpOrDnsName()});
        }

    }

    @Override
    Snapshot createSnapshot(
        Volume volume,
        String name
    ) throws ServiceException {
        // The snapshot is addressed as pool/volume@name, for example 'tank/vol1@version1'.
        String command =
            "zfs snapshot " + quote(mVault.getZfsPoolName() +
            "/" + volume.getName() + "@" + name);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_snapCreate",
                new Object[]{volume.getName(),
                name,
                getIpOrDnsName()});
        }

        // Unlike createVolume, the Snapshot returned here is not committed by this method.
        return new Snapshot(volume, name);
    }

    @Override
    void shareVolume(
        final Volume volume, 
        final Initiator initiator, 
        final Target target
    ) throws ServiceException {
        // A non-empty IQN marks the volume as already exported, so no command is sent; getIqn
        // returns "" for a dataset without a target, which keeps this test false.
        if (volume.getIqn().length() != 0) {
            /* Already exported */
            return;
        }
        
        String command =
            "zfs set shareiscsi=on " +
            quote(mVault.getZfsPoolName() +
             "/" + volume.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            // A failure is treated as benign when any error line contains an "@"; in that case
            // nothing is logged and the method returns normally as if sharing had succeeded.
            boolean fIsBenign = false;
            for (String error : sshCommandResult.getError()) {
                if (error.contains("@")) {
                    fIsBenign = true;
                    break;
                }
            }
            if (!fIsBenign) {
                mLogger.severe(
                    "Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" +
                    sshCommandResult.toString());
                throw new ServiceException(
                    "error_zfs_share",
                    new Object[]{volume.getName(),
                    getIpOrDnsName()});
            }
        }
    }

    @Override
    String getIqn(Volume volume) throws ServiceException {
        // Lists the iSCSI target backed by this dataset; the IQN is taken from the first output
        // line containing "iqn", from that position to the line end, so "Name: iqn.x" yields
        // "iqn.x". With no such line the result is "".
        String command =
            "iscsitadm list target " +
            quote(mVault.getZfsPoolName() + "/" + volume.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_share",
                new Object[]{volume.getName(),
                getIpOrDnsName()});
        }
        
        for (String line : sshCommandResult.getOutput()) {
            if (line.contains("iqn")) {
                return line.substring(line.indexOf("iqn"));
            }
        }
        
        return "";
    }

    @Override
    long getLun(Volume volume) {
        // Every volume is reported as LUN 0.
        return 0; // virtual disk is pretended as the only disk
    }
    
    @Override
    public Target createTargetSafely(
        Volume volume, 
        Initiator initiator
    ) throws ServiceException {
        // Reuses the target already attached to the volume; otherwise a new Target gets its IQN
        // from getIqn over SSH and is committed to the persistence store.
        Target target = volume.getTarget();
        
        if (target == null) {
            target = new Target();
            target.setIqn(getIqn(volume));
            target.setStorage(this);
            target.retryCommit();
        }
        
        return target;
    }    

    @Override
    public void createTarget(String name, boolean isIscsiAlias) 
            throws ServiceException {
        return; // NOP
    }
    
    @Override
    public void deleteTargetSafely(Target target, boolean force) 
            throws ServiceException {
        // A null target is ignored; otherwise only the persisted Target record is removed, and no
        // command runs on the storage host.
        if (target == null) {
            return;
        } else {
            target.retryDestroy();
        }
    }

    @Override
    public void deleteTarget(Target target) throws ServiceException {
        return; // NOP
    }

    @Override
    public Initiator createInitiatorSafely(
        Volume volume,
        Initiator initiator
    ) throws ServiceException {
        // Hands back the given initiator unchanged, with no SSH call.
        return initiator;
    }

    @Override
    public void createInitiator(
        String initiatorName, 
        String target, 
        String chapPassword,
        PersistentStorageInitiator.LunType lunType, 
        Host host
    ) throws ServiceException {
        return;  // NOP
    }

    @Override
    public void deleteInitiatorSafely(Initiator initiator, boolean lastOneOfHost)
        throws ServiceException {
        return; // NOP
    }

    @Override
    public void deleteInitiator(Initiator initiator) throws ServiceException {
        return; // NOP
    }

    @Override
    public Initiator getUpdatedInitiator(Initiator initiator) 
            throws ServiceException { 
        // Returns the given initiator as it is; nothing is refreshed from the host.
        return initiator;
    }

    @Override
    Volume unshareVolume(Volume volume) throws ServiceException {
        // Turns iSCSI export off for the dataset; unlike shareVolume, every nonzero exit code
        // throws, and the error_zfs_share key is reused for it.
        String command =
            "zfs set shareiscsi=off " +
            quote(mVault.getZfsPoolName() +
            "/" + volume.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_share",
                new Object[]{volume.getName(),
                getIpOrDnsName()});
        }
        
        return volume;
    }

    @Override
    Volume cloneVolume(
        Snapshot snapshot, String cloneName
    ) throws ServiceException {
        // Clones the snapshot, addressed as pool/snapshot name, into a new dataset pool/cloneName
        // on the same pool.
        String command =
            "zfs clone " +
            quote(mVault.getZfsPoolName() + "/" + snapshot.getName()) + " " +
            quote(mVault.getZfsPoolName() + "/" + cloneName);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_snapClone",
                new Object[]{snapshot.getName(),
                cloneName,
                getIpOrDnsName()});
        }

        // The clone takes its size from the volume the snapshot belongs to, records the snapshot
        // as its parent, and is committed to the persistence store.
        Volume volume = new Volume(cloneName, snapshot.getParent().getSize());
        volume.setParent(snapshot);
        volume.setStorage(this);
        volume.retryCommit(); // add to persistence store
        return volume;
    }

    @Override
    void rollbackDataset(Snapshot snapshot) throws ServiceException {
        // Rolls the dataset back to the given snapshot, addressed as pool/snapshot name.
        String command =
            "zfs rollback " +
            quote(mVault.getZfsPoolName() + "/" + snapshot.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_rollSnap",
                new Object[]{snapshot.getName(), getIpOrDnsName()});
        }
    }

    @Override
    boolean existsDataset(Dataset dataset) throws ServiceException {
        // Adds -t snapshot when the dataset is a Snapshot. Any nonzero exit code reads as "does
        // not exist", so a command that fails for another reason also yields false.
        String command =
            "zfs list " +
            ((dataset instanceof Snapshot) ? "-t snapshot " : "") +
            quote(mVault.getZfsPoolName() +
            "/" + dataset.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        return (sshCommandResult.getExitCode() == 0);
    }

    @Override
    void destroyDataset(Dataset dataset) throws ServiceException {
        // Destroys the dataset without -r, so zfs refuses a dataset that still has snapshots and
        // that failure surfaces as error_zfs_destroy.
        String command =
            "zfs destroy " +
            quote(mVault.getZfsPoolName() + "/" + dataset.getName());
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_destroy", new Object[]{dataset.getName(), getIpOrDnsName()});
        }
    }
    
    @Override
    void enableCache(Volume volume) throws ServiceException {
        return; // Not supported
    }

    @Override
    public long getStorageSizeDirect() throws ServiceException {
        // A null datasetId makes getDatasetProperty query the pool itself; total size is available
        // plus used, read with two separate SSH commands and converted by parseZfsNumber.
        String avail = getDatasetProperty(null, "available");
        String used = getDatasetProperty(null, "used");
        return parseZfsNumber(avail) + parseZfsNumber(used);
    }

    @Override
    public long getStorageAvailableDirect() throws ServiceException {
        long nAvail = 0;
        // Reads only the pool's available property and converts it with parseZfsNumber.
        String avail = getDatasetProperty(null, "available");
        nAvail = parseZfsNumber(avail);
        return nAvail;
    }

    @Override
    public DiskSpace getStorageDiskSpace() throws ServiceException {
        // Both queries run in one SSH call joined by ';', so the exit code checked below is that
        // of the second command, and the output holds the available line first and the used line
        // second.
        final String command = 
            "zfs get -H available " + quote(mVault.getZfsPoolName())
            + " ; " + 
            "zfs get -H used " + quote(mVault.getZfsPoolName());
        SshCommandResult sshCommandResult = executeCommand(command);
        DiskSpace diskSpace = new DiskSpace();
        if (sshCommandResult.getExitCode() == 0) {
            try {
                // Each -H line is tab-separated as name, property, value, source, so the third
                // token is the value, for example "12.5G" from "tank available 12.5G -". A missing
                // line or token throws NoSuchElementException, which the catch below handles.
                Iterator<String> iter = sshCommandResult.getOutput().iterator();
                String avail = iter.next();
                StringTokenizer availTok = new StringTokenizer(avail);
                availTok.nextToken();
                availTok.nextToken();
                String availSize = availTok.nextToken();

                String used = iter.next();
                StringTokenizer usedTok = new StringTokenizer(used);
                usedTok.nextToken();
                usedTok.nextToken();
                String usedSize = usedTok.nextToken();

                availSize = availSize.trim();
                usedSize = usedSize.trim();

                final long nAvailSize = parseZfsNumber(availSize);
                final long nUsedSize = parseZfsNumber(usedSize);
                diskSpace.mnAvailable = nAvailSize;
                diskSpace.mnSize = nAvailSize + nUsedSize;

            } catch (Exception e) {
                // mnState -1 marks the result as unusable, and any size field not yet assigned
                // keeps its DiskSpace default.
                diskSpace.mnState = -1;
                mLogger.severe(
                    "Command \"" + command + "\" on host " +
                    getIpOrDnsName() + "returned an unexpexted result!\n" +
                    sshCommandResult.toString());
            }

        } else {
            // A failed command is reported only through mnState -1 and the log, not by throwing.
            diskSpace.mnState = -1;
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
        }

        return diskSpace;
    }

    @Override
    public long getVolumeCountDirect() throws ServiceException {

        long nVolumes = 0;

        // Counts snapshot list lines that contain "pool/" and "@version1" using wc -l, and that
        // count is returned as the number of volumes. This line reads the pool name through
        // getZfsPoolname() rather than mVault.
        final String command =
            "zfs list -t snapshot | grep " + quote(getZfsPoolname() + "/") +
            " | grep " + "@" + "version1" + " | wc -l";
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() == 0) {
            // wc -l prints one number, so only the first line is parsed; text that is not a number
            // makes Long.parseLong throw NumberFormatException.
            Iterator<String> iter = sshCommandResult.getOutput().iterator();
            while (iter.hasNext()) {
                String line = iter.next();
                line = line.trim();
                nVolumes = Long.parseLong(line);
                break;
            }

        } else {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString()
            );
            throw new ServiceException("error_internal");

        }

        return nVolumes;
    }

    @Override
    public Collection<String> getVolumeNames() throws ServiceException {
        Collection<String> volumeNames = new LinkedList<String>();

        // -H drops the header and uses tab separators, -r walks all descendants of the pool, and
        // -t volume keeps only volumes.
        final String command =
            "zfs list -Hrt volume " + quote(mVault.getZfsPoolName());

        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() == 0) {
            for (String line : sshCommandResult.getOutput()) {
                StringTokenizer tokens = new StringTokenizer(line);
                if (tokens.hasMoreTokens()) {
                    String idStr = tokens.nextToken();
                    // Drops everything up to and including the first "/", so "tank/vol1" becomes
                    // "vol1" and a nested "tank/a/b" keeps "a/b".
                    idStr = idStr.substring(
                        idStr.indexOf("/") + 1).trim();
                    volumeNames.add(idStr);
                }
            }

        } else {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString()
            );
            throw new ServiceException("error_internal");

        }

        return volumeNames;
    }

    @Override
    public void createSuspendFileSystem() throws ServiceException {
        // Reuses the mount point of an existing pool/suspend-data dataset; only when that is
        // absent is a new one created under the pool's own mount point. Either path is then stored
        // with setSuspendMountPoint.
        String path = getExistingSuspendPath();
        if (path == null) {
            String mountPoint = getZpoolMountPoint();
            path = createFileSystem(mountPoint);
        }
        setSuspendMountPoint(path);
    }

    private String createFileSystem(String mountPoint)
        throws ServiceException {

        /* let's establish a new mount point first  */
        String path = mountPoint + "/" + "vda/suspend-data";

        // Creates pool/suspend-data mounted at <pool mount>/vda/suspend-data, for example
        // /tank/vda/suspend-data, NFS-shared read-write with anon=0 and not read-only. A failure
        // here throws without logging the command output.
        StringBuilder command = new StringBuilder();
        command.append("zfs create -o ");
        command.append(quote("mountpoint=" + path));
        command.append(" ");
        command.append("-o sharenfs=\"rw,anon=0\" -o readonly=off ");
        command.append(quote(getVolumeName()));

        SshCommandResult sshCommandResult =
            executeCommand(command.toString());

        if (sshCommandResult.getExitCode() != 0) {
            throw new ServiceException(
                "error_zfs_suspend_path", new Object[]{path, getIpOrDnsName()});
        }

        mLogger.fine(
            "Created new mount point '" + path +
            "' on Storage " + getIpOrDnsName());

        return path;
    }

    private String getExistingSuspendPath() throws ServiceException {
        StringBuilder command = new StringBuilder();
        command.append("zfs list ");
        command.append(quote(getVolumeName()));

        SshCommandResult sshCommandResult =
            executeCommand(command.toString());


        // Exit code 1 is read as "dataset not found"; any other code goes on to parsing, which
        // throws error_zfs_mountpoint when no output line matches.
        if (sshCommandResult.getExitCode() == 1) {//  child not found
            return null;
        } else {
            return getMountPointFromStdOut(
                sshCommandResult.getOutput(),
                getVolumeName());
        }
    }

    private String getVolumeName() {
        // The suspend dataset is always named pool/suspend-data, for example "tank/suspend-data".
        StringBuilder sb = new StringBuilder();
        sb.append(mVault.getZfsPoolName());
        sb.append("/");
        sb.append("suspend-data");
        return sb.toString();
    }

    private String getZpoolMountPoint() throws ServiceException {
        // The default zfs list output ends each row with the MOUNTPOINT column, which
        // getMountPointFromStdOut reads from the pool's own row.
        final String command =
            "zfs list " + quote(mVault.getZfsPoolName());

        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Failed to get mount point for rpool " +
                mVault.getZfsPoolName()
            );
            throw new ServiceException("error_zfs_mountpoint");
        }

        String mountPoint =
            getMountPointFromStdOut(
                sshCommandResult.getOutput(),
                mVault.getZfsPoolName());

        return mountPoint;
    }

    private String getMountPointFromStdOut(
        Collection<String> answer,
        String dataSet
    ) throws ServiceException {
        String mountPoint = null;
        Iterator<String> iter = answer.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            // Only a line starting with the exact dataset name followed by a space matches, so
            // "tank" does not match a "tank/suspend-data" row. split drops trailing empty strings,
            // so the last element is the final field even when columns are padded with several
            // spaces.
            if (line.startsWith(dataSet + " ")) {
                String[] parts = line.split(" ");
                if (parts.length > 0) {
                    mountPoint = parts[parts.length - 1];
                    return mountPoint;
                }
            }
        }

        // Reached when no line names the dataset, including when the output is empty.
        throw new ServiceException("error_zfs_mountpoint");
    }
    
    

    protected String getDatasetProperty(
        String datasetId,
        String propName
    ) throws ServiceException {
        String value = "";
        // A null or empty datasetId queries the pool itself; otherwise the path is pool/datasetId,
        // so property "used" with datasetId "vol1" runs zfs get -H 'used' 'tank/vol1'.
        if (datasetId == null) {
            datasetId = "";
        }

        String command =
            "zfs get -H " + quote(propName) + " " +
            quote(mVault.getZfsPoolName() +
            ((datasetId.length() == 0) ? "" : "/") +
            datasetId);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_props",
                new Object[]{propName, getIpOrDnsName()});
        }

        // Only the first output line is read, its third token being the value; with no output the
        // method returns "".
        Iterator<String> iter = sshCommandResult.getOutput().iterator();
        if (iter.hasNext()) {
            String lastUpdated = iter.next();
            StringTokenizer tok = new StringTokenizer(lastUpdated);
            tok.nextToken(); // skip id
            tok.nextToken(); // skip property
            value = tok.nextToken();
        }
        return value;
    }

    protected Iterator<String> getPoolProperties(
        String poolName
    ) throws ServiceException {

        LinkedList<String> list = new LinkedList<String>();

        // Without a property name zfs get lists every property of the dataset, one line per
        // property.
        String command =
            "zfs get -H " + quote(poolName);
        SshCommandResult sshCommandResult = executeCommand(command);
        if (sshCommandResult.getExitCode() != 0) {
            mLogger.severe(
                "Command \"" + command + "\" failed on host " +
                getIpOrDnsName() + "!\n" +
                sshCommandResult.toString());
            throw new ServiceException(
                "error_zfs_props", new Object[]{poolName, getIpOrDnsName()});
        }
        // Keeps only the value token of each line and drops the property names, so the iterator
        // yields bare values in the order zfs prints them.
        for (String curLine : sshCommandResult.getOutput()) {
            StringTokenizer tok = new StringTokenizer(curLine);
            tok.nextToken(); // skip id
            tok.nextToken(); // skip property
            String val = tok.nextToken();
            list.add(val);
        }
        return list.iterator();
    }

    /**
     * Wraps the argument in single quotes for the remote shell; each embedded quote becomes '\''
     * to close, escape and reopen, so a'b becomes 'a'\''b'.
     */
    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
    
}
