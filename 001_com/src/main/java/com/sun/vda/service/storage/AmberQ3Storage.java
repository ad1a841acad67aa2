/*
 * Manages volumes, iSCSI targets and initiators on a storage appliance by building one-line
 * scripts that start from the root node, run a series of commands and print the result, then
 * sending them over SSH through executeCommand. A failing exit code is logged with the full script
 * and turned into a ServiceException. Volumes and clones are first saved as records, then bound in
 * a retry loop to an offline target and an offline initiator from the vault, and only then created
 * on the appliance as offline LUNs. shareVolume and unshareVolume later switch a LUN online or
 * offline and rebind its groups. The *Safely methods reread vault state through update() and, when
 * nothing usable is stored, create it through a StorageActionJob that submitJob serialises against
 * other jobs holding the same lock.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.SshCertificate;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.core.jobs.Job;
import com.sun.vda.service.core.jobs.Job.Status;
import com.sun.vda.service.core.jobs.JobMgr;
import com.sun.vda.service.core.jobs.StorageActionJob;
import com.sun.vda.service.core.jobs.StorageActionJob.Action;
import com.sun.vda.service.core.jobs.StorageActionJob.ResourceType;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentStorageInitiator.LunType;
import com.sun.vda.service.persistence.PersistentStorageTarget;
import com.sun.vda.service.vbox.SshCommandResult;

import java.util.Collection;
import java.util.LinkedList;
import java.util.StringTokenizer;

import java.util.logging.Logger;

/**
 * AMBER_COMSTAR_Q3 backing store
 */
public class AmberQ3Storage extends AmberStorage {

    private Logger mLogger = Logger.getLogger(
            AmberQ3Storage.class.getName());

    /** ------------------------- Constructors ------------------------- */

    public AmberQ3Storage(PersistentStorage vault) {
        super(vault);
    }

    public AmberQ3Storage(String name) {
        super(name);
    }

    /**
     * Only this constructor writes the type string into the vault; the other two constructors keep
     * whatever the vault or the superclass supplies.
     */
    public AmberQ3Storage(String ipOrDnsName, int port, String userName,
            String password, SshCertificate certificate, String zpoolId) {

        super(ipOrDnsName, port, userName, password, certificate, zpoolId);
        mVault.setType("AMBER_COMSTAR_Q3");
    }

    public boolean getHasVersionChanged() throws ServiceException {
        // Probes the appliance again with the stored connection settings, so any detected type
        // other than AMBER_COMSTAR_Q3 counts as a change.
        String storageType = StorageFactory.detectStorageType(getIpOrDnsName(),
                getPort(), getUserName(), getPassword(), getCertificate());
        return !storageType.equals("AMBER_COMSTAR_Q3");
    }

    /**
     * No additional initialization is needed.
     */
    public void initialize() throws ServiceException {
    }

    /* ------------------------- Volume methods ------------------------- */

    public Volume createVolume(String name, long sizeBytes)
            throws ServiceException {

        // Step 1 saves the record before any appliance work, so that every later failure has a
        // record to remove with it.
        Volume volume = new Volume(name, sizeBytes);
        volume.setStorage(this);

        /* Step 1:  create new volume record */
        volume.retryCommit();

        /* Steps 2, 3 & 4:  share created volume */
        Target target = null;
        Initiator initiator = null;
        boolean success = false;
        // Each round fetches a target and an initiator again, because the commit can fail when
        // another caller claims the same pair; the loop ends only once getShareDataCommitSuccess
        // reports that the commit went through.
        while (!success) {
            /* Step 2:  find offline target alias */
            target = createOfflineTargetSafely();

            /* Step 3:  find offline initiator alias */
            initiator = createOfflineInitiatorSafely();

            /* Step 4:  set target & initiator iqns and commit */
            volume.setShareDataAndCommit(target, initiator, -1L);
            success = volume.getShareDataCommitSuccess();
        }

        String tgName = getIqnAlias(target.getIqn());
        String igName = getIqnAlias(initiator.getIqn());

        /* Step 5:  create volume and tracking */
        long adjustedVolSize =
                (long) Math.ceil(sizeBytes / 131072.0) * 131072L;
        // The LUN starts offline and is bound to the aliases of the offline target and initiator
        // committed above; shareVolume later sets it online with other groups.
        String command = "script run('cd /') ; run('shares') ; run('select " +
                literal(mVault.getZfsPoolName()) + "') ; " +
                "run('lun " + literal(name) + "') ; " +
                "run('set volsize=" + adjustedVolSize + "') ; " +
                "run('set sparse=true') ; " +
                "run('set status=offline') ; " +
                "run('set targetgroup=" + literal(tgName) + "') ; " +
                "run('set initiatorgroup=" + literal(igName) + "') ; " +
                "stdout = run('commit') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            // Nothing was created on the appliance, so removing the record from step 1 is all the
            // cleanup needed.
            volume.retryDestroy();
            throw new ServiceException(
                    "error_zfs_volume", new Object[]{name, getIpOrDnsName()});
        }

        /* Step 6:  enable write caching */
        command = "script run('cd /') ; run('shares') ; run('select " +
                literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(name) + "') ; " +
                "run('set writecache=true') ; " +
                "stdout = run('commit') ; print(stdout)";
        res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            // The LUN from step 5 already exists at this point, so cleanup goes through the
            // volume's delete() rather than only destroying the record.
            volume.delete();
            throw new ServiceException(
                    "error_zfs_volume", new Object[]{name, getIpOrDnsName()});
        }

        return volume;
    }

    /**
     * A null initiator or one with an empty IQN binds the LUN to the initiator group named
     * "default"; any other initiator is bound to the group named by its IQN alias.
     */
    void shareVolume(Volume volume, Initiator initiator, Target target)
            throws ServiceException {
        String targetAlias = getIqnAlias(target.getIqn());
        String initAlias = "default";
        if (initiator != null && initiator.getIqn().length() > 0) {
            initAlias = getIqnAlias(initiator.getIqn());
        }
        String command = "script run('cd /') ; run('shares') ;" +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(volume.getName()) + "') ; " +
                "run('set writecache=true') ; " +
                "run('set status=online') ; " +
                "run('set targetgroup=" + literal(targetAlias) + "') ; " +
                "run('set initiatorgroup=" + literal(initAlias) + "') ; " +
                "stdout = run('commit') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException(
                    "error_zfs_share",
                    new Object[]{volume.getName(), getIpOrDnsName()});
        }
    }


    String getIqn(Volume volume) throws ServiceException {
        /* Not used by this storage type */
        return "";
    }

    long getLun(Volume volume) throws ServiceException {
        // Looks the number up on the appliance by volume name, with the retries done by the
        // private overload.
        return getLun(volume.getName());
    }

    /**
     * Rebinds the LUN to the groups of the target and initiator stored on the volume before taking
     * it offline, so both must be set or the alias lookups fail.
     */
    public Volume unshareVolume(Volume volume) throws ServiceException {
        String tgName = getIqnAlias(volume.getTarget().getIqn());
        String igName = getIqnAlias(volume.getInitiator().getIqn());
        String command = "script run('cd /') ; run('shares') ;" +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(volume.getName()) + "') ; " +
                "run('set targetgroup=" + literal(tgName) + "') ; " +
                "run('set initiatorgroup=" + literal(igName) + "') ; " +
                "run('set status=offline') ; " +
                "stdout = run('commit') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException(
                    "error_zfs_share",
                    new Object[]{volume.getName(), getIpOrDnsName()});
        }

        return volume;
    }

    /**
     * The clone gets the size of the snapshot's parent volume and follows the same record-first,
     * then bind-in-a-loop order as createVolume.
     */
    Volume cloneVolume(Snapshot snapshot,
            String cloneName) throws ServiceException {

        Volume volume = new Volume(cloneName, snapshot.getParent().getSize());
        volume.setParent(snapshot);
        volume.setStorage(this);
        volume.retryCommit();

        Target target = null;
        Initiator initiator = null;
        boolean success = false;
        while (!success) {
            /* Find offline target alias */
            target = createOfflineTargetSafely();
            /* Find offline initiator alias */
            initiator = createOfflineInitiatorSafely();
            /* Set target & initiator iqns and commit */
            volume.setShareDataAndCommit(target, initiator, -1L);
            success = volume.getShareDataCommitSuccess();
        }

        String tgName = getIqnAlias(target.getIqn());
        String igName = getIqnAlias(initiator.getIqn());
        // Moves from the base share into its snapshots node and selects the snapshot by postfix;
        // the clone is created from there and, like a new volume, starts sparse and offline.
        String command = "script run('cd /') ; run('shares') ; " +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(snapshot.getBaseName()) + "') ; " +
                "run('snapshots') ; " +
                "run('select " + literal(snapshot.getPostfix()) + "') ; " +
                "run('clone " + literal(cloneName) + "') ; " +
                "run('set sparse=true') ; " +
                "run('set status=offline') ; " +
                "run('set targetgroup=" + literal(tgName) + "') ; " +
                "run('set initiatorgroup=" + literal(igName) + "') ; " +
                "stdout = run('commit') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            volume.retryDestroy();
            throw new ServiceException("error_zfs_snapClone",
                    new Object[]{snapshot.getName(), cloneName,
                            getIpOrDnsName()});
        }

        return volume;
    }

    /**
     * Returns a list of updated existing volume names
     *
     * @return List of volume names
     */
    public Collection<String> getVolumeNames() throws ServiceException {
        String command = "script run('cd /') ; run('shares') ; " +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "stdout = run('list lun') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        Collection<String> volumeList = new LinkedList<String>();
        // Only lines longer than 70 characters count as LUN records, and the first
        // whitespace-separated token of each one is the name, for example "vol1   10G ..." gives
        // "vol1".
        for (String volRec : res.getOutput()) {
            if (volRec.length() > 70) {
                StringTokenizer toker = new StringTokenizer(volRec);
                volumeList.add(toker.nextToken().trim());
            }
        }

        return volumeList;
    }

    /* Nothing to do for this storage type. */
    public void enableCache(Volume volume) throws ServiceException {
    }

    private long getLun(String volumeName) throws ServiceException {
        String command, out, lunStr = "";
        // Starts as an empty result so that the failure log always has a result to print.
        SshCommandResult res = new SshCommandResult(
                new LinkedList<String>(), 0, new LinkedList<String>());
        command = "script run('cd /') ; run('shares') ; " +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(volumeName) + "') ; " +
                "stdout = run('get assignednumber') ; print(stdout)";

        // retry up to 30 times, 3 seconds apart
        int waitCount = 30;
        int sleepInterval = 3;
        // The loop ends on the first line that holds the number, so no sleep follows a success; a
        // failed command, empty output or a first line without "assign" each costs one sleep.
        while (waitCount > 0 && lunStr.length() == 0) {
            res = executeCommand(command);
            if (res.getExitCode() == 0 && res.getOutput() != null &&
                    res.getOutput().iterator().hasNext()) {
                out = res.getOutput().iterator().next();
                if (out.contains("assign")) {
                    // Keeps the text after the first '=' with spaces removed, for example
                    // "assignednumber = 5" gives "5".
                    lunStr = out.substring(out.indexOf("=") + 1).trim();
                } else {
                    sleep(sleepInterval);
                }
            } else {
                sleep(sleepInterval);
            }
            waitCount--;
        }

        // After every attempt is used up, the failure is logged with the last result and thrown.
        if (lunStr.length() == 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Unable to retrieve LUN",
                            new Object[]{volumeName, getIpOrDnsName()});
        }

        // An answer that is not a plain number makes Long.parseLong throw NumberFormatException
        // instead of a ServiceException.
        return Long.parseLong(lunStr);
    }

    public void setLun(String volumeName, long lun) throws ServiceException {
        // The number goes into the script without quotes because it is a long and cannot contain a
        // quote character.
        String command = "script run('cd /') ; run('shares') ; " +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(volumeName) + "') ; " +
                "stdout = run('set assignednumber=" + lun + "') ; " +
                "stdout = run('commit') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Unable to retrieve LUN",
                            new Object[]{volumeName, getIpOrDnsName()});
        }
    }

    private String getGuid(String lunName) throws ServiceException {
        String command = "script run('cd /') ; run('shares') ; " +
                "run('select " + literal(mVault.getZfsPoolName()) + "') ; " +
                "run('select " + literal(lunName) + "') ; " +
                "stdout = run('get lunguid') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        // Reads only the first output line and keeps the text after its first '='; the exit code
        // is not checked here.
        String guidStr = res.getOutput().iterator().next();
        guidStr = guidStr.substring(guidStr.indexOf("=") + 1).trim();

        return guidStr;
    }

    /* ------------------- Alias/Iqn-related methods -------------------- */

    public Target createOfflineTargetSafely() throws ServiceException {
        Target target = null;
        while (target == null) {
            update();
            Collection<PersistentStorageTarget> targets =
                    getVault().getStorageTargets();
            if (targets.size() == 0) {
                submitJob(Action.CREATE, ResourceType.TARGET,
                        Storage.createIqn(), null, null, true);
            } else {
                target = new Target(targets.iterator().next());
            }
        }

        return target;
    }

    /**
     * Unlike the offline variant, this only takes targets the vault reports as available for the
     * initiator's LUN type limit and vault; a null initiator short-circuits to null.
     */
    public Target createTargetSafely(Volume volume, Initiator initiator)
            throws ServiceException {

        if (initiator == null) {
            return null;
        }

        Target target = null;
        while (target == null) {
            update();
            Collection<PersistentStorageTarget> targets =
                    getVault().getAvailableStorageTargets(
                            initiator.getLunType().maxLun(),
                            initiator.getVault());
            if (targets.size() == 0) {
                submitJob(Action.CREATE, ResourceType.TARGET,
                        Storage.createIqn(), null, null, true);
            } else {
                target = new Target(targets.iterator().next());
            }
        }

        return target;
    }

    /**
     * The target must exist before its group, since the group names the target by IQN.
     */
    public void createTarget(String iqn, boolean useChap)
            throws ServiceException {
        createTargetForGroup(iqn, useChap);
        createTargetGroup(iqn);
    }

    private void createTargetForGroup(String iqn, boolean useChap)
            throws ServiceException {
        // The boolean maps straight to the appliance auth setting, "chap" or "none".
        String authType = useChap ? "chap" : "none";
        String command = "script run('cd /') ; run('configuration') ; " +
                "run('san') ; run('targets') ; run('iscsi') ; " +
                "run('create') ; " +
                "run('set alias=" + literal(getIqnAlias(iqn)) + "') ; " +
                "run('set iqn=" + literal(iqn) + "') ; " +
                "run('set auth=" + authType + "') ; " +
                "stdout = run('commit') ; " +
                "print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not create target",
                    new Object[0]);
        }
    }

    private void createTargetGroup(String iqn) throws ServiceException {
        String command = "script run('cd /') ; run('configuration') ; " +
                "run('san') ; run('targets') ; run('iscsi') ; " +
                "run('groups') ; run('create') ; " +
                "run('set name=" + literal(getIqnAlias(iqn)) + "') ; " +
                "run('set targets=" + literal(iqn) + "') ; " +
                "stdout = run('commit') ; " +
                "print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not create target group",
                    new Object[0]);
        }
    }

    /**
     * Deletion goes through a job keyed by the target's id, so it waits for any other job on the
     * same target; a null target is ignored.
     */
    public void deleteTargetSafely(Target target, boolean waitForCompletion)
            throws ServiceException {

        if (target == null) {
            return;
        }

        submitJob(Action.DELETE, ResourceType.TARGET, target.getId(), null,
                null, waitForCompletion);
    }

    /**
     * Reverse of createTarget's order, so the group that lists the target is removed before the
     * target itself; both are found by alias through deleteDescriptor.
     */
    public void deleteTarget(Target target) throws ServiceException {
        if (target != null) {
            deleteTargetGroup(target.getIqn());
            deleteTargetForGroup(target.getIqn());
        }
    }

    private void deleteTargetForGroup(String iqn) throws ServiceException {
        String targetRsv = "configuration san targets iscsi";
        String sub = "alias=" + getIqnAlias(iqn);
        deleteDescriptor(targetRsv, sub);
    }

    private void deleteTargetGroup(String iqn) throws ServiceException {
        String targetRsv = "configuration san targets iscsi groups";
        String sub = "name=" + getIqnAlias(iqn);
        deleteDescriptor(targetRsv, sub);
    }

    public Initiator createOfflineInitiatorSafely() throws ServiceException {
        Initiator initiator = null;
        while (initiator == null) {
            update();
            // Asks for initiators that still have room under the OFFLINE LUN limit, then keeps the
            // first one whose type is OFFLINE.
            Collection<PersistentStorageInitiator> inits =
                    getVault().getAvailableStorageInitiators(
                            PersistentStorageInitiator.LunType.OFFLINE.
                            maxLun());
            for (PersistentStorageInitiator storeInit : inits) {
                if (storeInit.getLunType().equals(
                        PersistentStorageInitiator.LunType.OFFLINE)) {
                    initiator = new Initiator(storeInit.getId());
                    break;
                }
            }
            if (initiator == null) {
                // No usable OFFLINE initiator exists, so a new one is created with a fresh IQN and
                // waited on; the next round picks it up after update().
                submitJob(Action.CREATE, ResourceType.OFFLINE_INITIATOR,
                        Storage.createIqn(), LunType.OFFLINE,
                        null, true);
            }
        }

        // Links the initiator to this storage only once and commits that link, so a repeat call
        // does not add a duplicate entry.
        if (!initiator.getStorages().contains(this)) {
            initiator.addStorage(this);
            initiator.retryCommit();
        }

        return initiator;
    }

    public Initiator createInitiatorSafely(Volume volume,
            Initiator initiator)
            throws ServiceException {

        if (initiator == null) {
            return null;
        }

        // An initiator with an empty IQN is returned as passed in, without lookup, creation or
        // linking.
        if (initiator.getIqn().length() > 0) {
            // Looks up the stored initiator with the same IQN and, failing that, creates one
            // through a job with the caller's LUN type and host, then searches again until an id
            // appears.
            while (initiator.getId() == null) {
                update();
                Collection<PersistentStorageInitiator> inits =
                        getVault().getStorageInitiators();
                for (PersistentStorageInitiator storeInit : inits) {
                    if (storeInit.getIqn().equals(initiator.getIqn())) {
                        initiator = new Initiator(storeInit.getId());
                        break;
                    }
                }
                if (initiator.getId() == null) {
                    submitJob(Action.CREATE, ResourceType.INITIATOR,
                            initiator.getIqn(), initiator.getLunType(),
                            initiator.getHost(), true);
                }
            }

            if (!initiator.getStorages().contains(this)) {
                initiator.addStorage(this);
                initiator.retryCommit();
            }
        }

        return initiator;
    }

    public void createInitiator(String iqn, String chapUser,
            String chapSecret, PersistentStorageInitiator.LunType type,
            Host host) throws ServiceException {
        // Member first, group second, because the group refers to the initiator by IQN; the LUN
        // type and host are not used on this storage.
        createInitiatorForGroup(iqn, chapUser, chapSecret);
        createInitiatorGroup(iqn);
    }

    private void createInitiatorForGroup(String iqn, String chapUser,
            String chapSecret) throws ServiceException {
        // CHAP settings are added only when a value is non-null and non-empty, so an initiator
        // without CHAP gets no chapuser or chapsecret line.
        String chapUserStmt = "", chapSecretStmt = "";
        if (chapUser != null && chapUser.length() > 0) {
            chapUserStmt = "run('set chapuser=" + literal(chapUser) + "') ; ";
        }
        if (chapSecret != null && chapSecret.length() > 0) {
            chapSecretStmt = "run('set chapsecret=" + literal(chapSecret) +
                    "') ; ";
        }
        String command = "script run('cd /') ; run('configuration') ; " +
                "run('san') ; run('initiators') ; run('iscsi') ; " +
                "run('create') ; " +
                "run('set alias=" + literal(getIqnAlias(iqn)) + "') ; " +
                "run('set initiator=" + literal(iqn) + "') ; " +
                chapUserStmt + chapSecretStmt +
                "stdout = run('commit') ; " +
                "print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            // keep the CHAP secret out of the log
            String logCommand = command;
            if (chapSecretStmt.length() > 0) {
                // Replaces the exact secret statement that was built into the script, so the
                // logged command shows a masked secret while the rest of the script stays
                // readable.
                logCommand = command.replace(chapSecretStmt,
                        "run('set chapsecret=********') ; ");
            }
            mLogger.severe("Command \"" + logCommand + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not create initiator",
                    new Object[0]);
        }
    }

    private void createInitiatorGroup(String iqn) throws ServiceException {
        String command = "script run('cd /') ; run('configuration') ; " +
                "run('san') ; run('initiators') ; run('iscsi') ; " +
                "run('groups') ; run('create') ; " +
                "run('set name=" + literal(getIqnAlias(iqn)) + "') ; " +
                "run('set initiators=" + literal(iqn) + "') ; " +
                "stdout = run('commit') ; " +
                "print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not create initiator group",
                    new Object[0]);
        }
    }

    public void deleteInitiatorSafely(Initiator init,
            boolean waitForCompletion)
            throws ServiceException {

        if (init == null) {
            return;
        }

        submitJob(Action.DELETE, ResourceType.INITIATOR, init.getId(),
                null, null, waitForCompletion);
    }

    /**
     * Group first, then member, the reverse of createInitiator; a null initiator does nothing.
     */
    public void deleteInitiator(Initiator initiator)
            throws ServiceException {
        if (initiator != null) {
            deleteInitiatorGroup(initiator.getIqn());
            deleteInitiatorForGroup(initiator.getIqn());
        }
    }

    private void deleteInitiatorForGroup(String iqn) throws ServiceException {
        String target = "configuration san initiators iscsi";
        String sub = "alias=" + getIqnAlias(iqn);
        deleteDescriptor(target, sub);
    }

    private void deleteInitiatorGroup(String iqn) throws ServiceException {
        String target = "configuration san initiators iscsi groups";
        String sub = "name=" + getIqnAlias(iqn);
        deleteDescriptor(target, sub);
    }

    public Initiator getUpdatedInitiator(Initiator initiator)
            throws ServiceException {
        if (initiator == null) {
            return null;
        }
        // Returns the stored copy that has the same IQN, which carries its id and persisted state;
        // only the IQN is compared.
        Collection<PersistentStorageInitiator> inits =
                getVault().getStorageInitiators();
        for (PersistentStorageInitiator storeInit : inits) {
            if (storeInit.getIqn().equals(initiator.getIqn())) {
                return new Initiator(storeInit);
            }
        }
        // Not stored yet: build a new initiator with the same credentials.
        String chapUser = initiator.getUsername();
        String chapSecret = initiator.getPassword();
        Initiator newInit = new Initiator(initiator.getLunType(),
                initiator.getIqn());
        newInit.setUsername(chapUser);
        newInit.setPassword(chapSecret);
        return newInit;
    }

    /* -------------------- Support helper routines --------------------- */

    /**
     * Escapes a value for use inside a single-quoted string of the
     * appliance script.
     */
    private static String literal(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        // Each character is handled once, so an escaped backslash is never escaped again; for
        // example O'Neil becomes O\'Neil. A null value becomes the text "null" through
        // String.valueOf.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getDescriptor(String targetRsv, String sub)
            throws ServiceException {
        // The node path is inserted as given, since callers pass only fixed space-separated paths
        // such as "configuration san targets iscsi".
        String command = "script run('cd /') ; " +
                "run('" + targetRsv + "') ; " +
                "stdout = run('list') ; print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not list descriptors",
                    new Object[0]);
        }
        String name = "";
        for (String line : res.getOutput()) {
            // Matches a space before the key, so "alias=x" matches a listed " alias=x" field; the
            // first token of the first matching line is the entry name, and when no line matches
            // the result is the empty string.
            if (line.contains(" " + sub)) {
                StringTokenizer toker = new StringTokenizer(line);
                name = toker.nextToken().trim();
                break;
            }
        }

        return name;
    }

    private void deleteDescriptor(String targetRsv, String sub)
            throws ServiceException {
        // The entry is looked up by name just before the destroy, so this makes two appliance
        // calls, and a failure to list stops before anything is destroyed.
        String command = "script run('cd /') ; " +
                "run('" + targetRsv + "') ; " +
                "stdout = run('confirm destroy " + literal(getDescriptor(targetRsv, sub)) + "') ; " +
                "print(stdout)";
        SshCommandResult res = executeCommand(command);
        if (res.getExitCode() != 0) {
            mLogger.severe("Command \"" + command + "\" failed on host " +
                    getIpOrDnsName() + "!\n" + res.toString());
            throw new ServiceException("Could not delete initiator group",
                    new Object[0]);
        }
    }

    private void submitJob(Action action, ResourceType type,
            String resourceId, LunType lunType, Host host,
            Boolean waitForCompletion) throws ServiceException {

        StorageActionJob job = new StorageActionJob(this, action, type,
                resourceId, lunType, host, waitForCompletion);
        JobMgr jobMgr = JobMgr.getInstance();
        Status status = null;
        boolean jobSubmitted = false;

        // A ServiceException from submission is taken as a lock conflict: the code waits for the
        // unfinished job holding the same lock and tries again, so the loop ends only when this
        // job has been submitted and waited on.
        while (!jobSubmitted) {
            try {
                jobMgr.submitJobAndIndicateLockViolation(job);
                status = jobMgr.waitForCompletion(job);
                jobSubmitted = true;
            } catch (ServiceException e) {
                mLogger.finest("Failed to submit StorageActionJob");
                StorageActionJob runningStorageJob =
                        getRunningStorageJob(type, resourceId);

                // When no conflicting job is found, the next round resubmits at once without
                // waiting.
                if (runningStorageJob != null) {
                    mLogger.finest("Waiting for other job to complete: " +
                            runningStorageJob.getId());
                    jobMgr.waitForCompletion(runningStorageJob);
                    mLogger.finest("Job finished: " + runningStorageJob.getId());
                }
            }
        }

        if (status.equals(Status.FAILED)) {
            // Refreshes the job first so that the exception carries its current progress detail.
            job.update();
            throw new ServiceException("System job " + job.toString() +
                    " with lock " + job.getLock() + "failed: " +
                    job.getProgressDetail());
        }
    }

    private StorageActionJob getRunningStorageJob(ResourceType type,
            String resourceId) {

        try {
            // Builds the lock string this job would use, from this storage, the resource type and
            // the id, and returns the first unfinished StorageActionJob that holds the same lock.
            for (Job job : JobMgr.getInstance().getUnfinishedJobs()) {
                if (job instanceof StorageActionJob) {
                    StorageActionJob.LockString itsLock =
                            new StorageActionJob.LockString(this, type,
                            resourceId);
                    if (itsLock.getLock().equals(
                            ((StorageActionJob) job).getLock())) {
                        return (StorageActionJob) job;
                    }
                }
            }
        } catch (ServiceException e) {
            // An error while listing jobs is logged and treated as if no job held the lock, so
            // submitJob simply retries.
            mLogger.warning("Error retrieving jobs! " + e.getMessage());
        }

        return null;
    }
}
