/*
 * Drives a storage appliance over SSH for volume, snapshot and sharing work, keeping its
 * connection data and pool name in the PersistentStorage record mVault. Each operation builds one
 * "script" string of run(...) calls, passes it to executeCommand, and on a non-zero exit code logs
 * the full command with its result and throws a ServiceException. Each script first goes to the
 * root, opens shares and selects the pool, so every LUN, snapshot and file system name is relative
 * to that pool. Volumes, clones and targets are persisted through retryCommit, while the initiator
 * methods and createTarget do nothing here. Write cache enabling runs on its own thread, and the
 * suspend file system is reused if one exists and created otherwise.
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
import java.util.logging.Level;
import java.util.logging.Logger;

public class AmberStorage extends Storage {

	/**
	 * One logger per instance, used mainly for SEVERE entries that hold the full script text and
	 * the SSH result.
	 */
	private Logger mLogger = Logger.getLogger(AmberStorage.class.getName());

	// Constructors =====================================================================

	public AmberStorage(PersistentStorage theStorage) {
		// Wraps an already loaded record and copies nothing out of it.
		mVault = theStorage;
	}

	public AmberStorage(String theIpOrDnsName) {
		// Loads the stored record for this host name from the database; what happens when no
		// record matches is up to PersistentStorage.getFromDB.
		mVault = PersistentStorage.getFromDB(theIpOrDnsName);
	}
	public AmberStorage(String theIpOrDnsName, int thePort, String theUserName, String thePassword, 
	                  SshCertificate theCertificate, String theZfsPool) {

		// Builds a new record in memory only; nothing is persisted here, and the type "AMBER" is
		// what getHasVersionChanged compares against.
		mVault = new PersistentStorage();
		mVault.setIpOrDnsName(theIpOrDnsName);
		mVault.setPort(thePort);
		mVault.setUserName(theUserName);
		mVault.setPassword(thePassword);
		mVault.setCertificate(theCertificate);
		mVault.setZfsPoolName(theZfsPool);
		mVault.setType("AMBER");
	}

	@Override
	public boolean getHasVersionChanged() throws ServiceException {
		// Probes the host again over SSH with the stored credentials; any detected type other than
		// "AMBER" counts as a change.
		return (!StorageFactory.detectStorageType(
					getIpOrDnsName(), getPort(), getUserName(), getPassword(),
					getCertificate()).equals("AMBER"));
	}

	/**
	 * Has an empty body, so no host preparation is done for this storage type.
	 */
	public void initialize() throws ServiceException {
	}

	/**
	 * Has an empty body, so no host setup check runs for this storage type.
	 */
	protected void checkStorageHostSetup() throws ServiceException {
	}

	@Override	
	public Volume createVolume(String theVolumeName, long theVolumeSize) throws ServiceException {
		// Round upwards to the next full 128K.
		long volumesize = (long)(Math.ceil((double)theVolumeSize / (128.0 * 1024) )* (128.0 * 1024));

		// Selects the pool, creates a LUN with the volume name, sets the rounded size and sparse
		// allocation, then commits. Example: 1,000,000 bytes is 7.63 units of 131,072, which
		// rounds up to 8 units, or 1,048,576 bytes.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('lun " + theVolumeName + "') ; " +
			"run('set volsize=" + volumesize + "') ; " +
			"run('set sparse=true') ; " +
			"stdout = run('commit') ; " +
			"print(stdout)";

		// If the script fails no Volume object is created, so nothing is persisted for a LUN the
		// appliance rejected.
		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_volume", new Object[]{theVolumeName, getIpOrDnsName()});
		}
		
		// The Volume keeps the size the caller asked for, not the rounded volsize, and retryCommit
		// persists it with this storage attached.
		Volume volume = new Volume(theVolumeName, theVolumeSize);
		volume.setStorage(this);
		volume.retryCommit();
		return volume;
	}

	@Override	
	public void testVolume(String theVolumeName, long theVolumeSize) throws ServiceException {

		// Uses the same 128K rounding as createVolume, so the test tries exactly the size a real
		// creation would request.
		long volumesize = (long)(Math.ceil((double)theVolumeSize / (128.0 * 1024) )* (128.0 * 1024));

		// The first script creates a real sparse LUN to prove the pool accepts this name and size.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('lun " + theVolumeName + "') ; " +
			"run('set volsize=" + volumesize + "') ; " +
			"run('set sparse=true') ; " +
			"stdout = run('commit') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_volume", new Object[]{theVolumeName, getIpOrDnsName()});
		}
		
		// The second script deletes the test LUN with the confirm form of destroy. If this step
		// fails, the LUN stays on the appliance and error_zfs_destroy is thrown.
		cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('confirm destroy " + theVolumeName + "') ; " +
			"print(stdout)";

		result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_destroy", new Object[]{theVolumeName, getIpOrDnsName()});
		}
	}

	@Override	
	Snapshot createSnapshot(Volume theVolume, String theSnapshotName) throws ServiceException {
		// Goes from the pool to the LUN, into its snapshots context, and creates the snapshot
		// there.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('select " + theVolume.getName() + "') ; " +
			"run('snapshots') ; " +
			"stdout = run('snapshot " + theSnapshotName + "') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_snapCreate", 
					new Object[]{theVolume.getName(), theSnapshotName, getIpOrDnsName()});
		}

		// The returned Snapshot is only built in memory; unlike createVolume, nothing here calls
		// retryCommit.
		return new Snapshot(theVolume, theSnapshotName);	
	}

	@Override
	void shareVolume(Volume theVolume, Initiator theInitiator, Target theTarget) throws ServiceException {
		// Nothing to do if the volume already has an IQN.
		if (theVolume.getIqn().length() != 0) {
			return;
		}

		// This script does not print the commit output, so only the exit code is checked.
		String cmd = 
		"script " +
		"run('cd /') ; " +
		"run('shares') ;" +
		"run('select " + mVault.getZfsPoolName() + "') ; " +
		"run('select " + theVolume.getName() + "') ; " +
		"run('set shareiscsi=on') ; " +
		"run('commit') ; " ;

		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_share", new Object[]{theVolume.getName(), getIpOrDnsName()});
		}
	}

	@Override
	String getIqn(Volume theVolume) throws ServiceException {
	
		// Reads the iSCSI name of one LUN; a failure reuses the error_zfs_share message key.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ;" +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('select " + theVolume.getName() + "') ; " +
			"stdout = run('get iqn') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_share", new Object[]{theVolume.getName(), getIpOrDnsName()});
		}
	
		String iqn ="";
		// Takes the first output line that contains "iqn." and keeps it from that point to the
		// end. Example: "  iqn = iqn.x:y" gives "iqn.x:y". If no line matches, the empty string is
		// returned.
		for (final String line : result.getOutput()) {
			if (line.contains("iqn.")) {
				iqn = line.substring(line.indexOf("iqn."));
				break;
			}
		}
		return iqn;
	}

	@Override
	long getLun(Volume theVolume) throws ServiceException {
		// Always returns LUN number 0, since each LUN is its own target here.
		return 0;
	}

	@Override
	public Target createTargetSafely(Volume theVolume, Initiator theInitiator) throws ServiceException {
		// Reuses a target already linked to the volume. Otherwise it builds one from the IQN read
		// off the appliance and persists it; the initiator is ignored.
		Target target = theVolume.getTarget();
		if (target == null) {
			target = new Target();
			target.setIqn(getIqn(theVolume));
			target.setStorage(this);
			target.retryCommit();
		}
		return target;
	}

	@Override
	public void createTarget(String theIqn, boolean isSafely) throws ServiceException {
		// Has nothing to create on the appliance, because a target exists as soon as the LUN is
		// shared.
		return;
	}

	@Override
	public void deleteTargetSafely(Target theTarget, boolean isSnapshot) throws ServiceException {
		// A null target is ignored. Otherwise only the stored record is removed; no command is
		// sent to the appliance.
		if (theTarget == null)
			return;
		theTarget.retryDestroy();
	}

	@Override	
	public void deleteTarget(Target theTarget) throws ServiceException {
	}

	@Override	
	public Initiator createInitiatorSafely(Volume theVolume, Initiator theInitiator) throws ServiceException {
		// Returns the given initiator unchanged, since initiators are not managed on this storage
		// type.
		return theInitiator;
	}

	@Override	
	public void createInitiator(String theMachineAddress, String theMachineType, 
			String theMachineName, PersistentStorageInitiator.LunType theType, Host theHost) throws ServiceException {
	}

	@Override	
	public void deleteInitiatorSafely(Initiator theInitiator, boolean isSnapshot) throws ServiceException {
	}

	@Override	
	public void deleteInitiator(Initiator theInitiator) throws ServiceException {
	}

	@Override	
	public Initiator getUpdatedInitiator(Initiator theInitiator) throws ServiceException {
		// Returns the given initiator unchanged, with no query to the appliance.
		return theInitiator;
	}

	@Override
	Volume unshareVolume(Volume theVolume) throws ServiceException {
		// Turn off iSCSI sharing of the volume.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ;" +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('select " + theVolume.getName() + "') ; " +
			"run('set shareiscsi=off') ; " +
			"stdout = run('commit') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_unshare", new Object[]{theVolume.getName(), getIpOrDnsName()});
		}

		return theVolume;
	}

	@Override
	Volume cloneVolume(Snapshot theSnapshot, String theCloneName) throws ServiceException {
		// Goes from the pool to the base LUN, into its snapshots, and selects the snapshot by
		// postfix. A sparse clone with the new name is then made from it.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('select " + theSnapshot.getBaseName() + "') ; " +
			"run('snapshots') ; " +
			"run('select " + theSnapshot.getPostfix() + "') ; " +
			"run('clone " + theCloneName + "') ; " +
			"run('set sparse=true') ; " +
			"stdout = run('commit') ; " +
			"print(stdout)";
		
		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_snapClone", 
					new Object[]{theSnapshot.getName(), theCloneName, getIpOrDnsName()});
		}
		
		// Create a new Volume, assign the parent Snapshot and persist.
		Volume volume = new Volume(theCloneName, theSnapshot.getParent().getSize());
		volume.setParent(theSnapshot);
		volume.setStorage(this);
		volume.retryCommit();
		
		return volume;
	}

	@Override
	void rollbackDataset(Snapshot theSnapshot) throws ServiceException {
		// Selects the snapshot under its base LUN and rolls the LUN back to it, using the confirm
		// form.
		String cmd = 
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"run('select " + theSnapshot.getBaseName() + "') ; " +
			"run('snapshots') ; " +
			"run('select " + theSnapshot.getPostfix() + "') ; " +
			"stdout = run('confirm rollback') ; " +
			"print(stdout)";
		
		SshCommandResult result = executeCommand(cmd);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_rollSnap", 
						new Object[]{theSnapshot.getName(), getIpOrDnsName()});
		}
	}

	@Override
	boolean existsDataset(Dataset theDataset) throws ServiceException {
		// The common prefix selects the pool; the suffix then tries to select the dataset itself.
		String cmd1 = "script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " ;
		String cmd2;

		if (theDataset instanceof Snapshot) {
			// A snapshot is found by its base LUN name plus its postfix inside the snapshots
			// context. Any other dataset is selected by name directly under the pool.
			cmd2 =  "run('select " + ((Snapshot)theDataset).getBaseName() + "') ; " +
				"run('snapshots') ; " +
				"stdout = run('select " + ((Snapshot)theDataset).getPostfix() + "') ; " +
				"print(stdout)";
		} else { 
			cmd2 = "stdout = run('select " + theDataset.getName() + "') ; " +
				"print(stdout)";
		}

		SshCommandResult result = executeCommand(cmd1 + cmd2);
		// The exit code is the only test: zero means the select worked, and any failure just
		// yields false without being logged.
		return result.getExitCode() == 0;
	}

	@Override
	void destroyDataset(Dataset theDataset) throws ServiceException {
		String cmd1 = "script " +
				"run('cd /') ; " +
				"run('shares') ; " +
				"run('select " + mVault.getZfsPoolName() + "') ; " ;
		String cmd2;

		if (theDataset instanceof Snapshot) {
			// A snapshot is addressed the same way as in existsDataset, but with confirm destroy
			// on the postfix.
			cmd2 =  "run('select " + ((Snapshot)theDataset).getBaseName() + "') ; " +
				"run('snapshots') ; " +
				"stdout = run('confirm destroy " + ((Snapshot)theDataset).getPostfix() + "') ; " +
				"print(stdout)";
		} else { 
			cmd2 = "stdout = run('confirm destroy " + theDataset.getName() + "') ; " +
					"print(stdout)";
		}

		SshCommandResult result = executeCommand(cmd1 + cmd2);
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmd1 + cmd2 + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_destroy", new Object[]{theDataset.getName(), getIpOrDnsName()});
		}
	}

	@Override
	void enableCache(Volume theVolume) throws ServiceException {
		// Enable the write cache in a separate thread.
		(new WriteCacheEnabler(theVolume, mVault.getZfsPoolName())).start();
	}


	// A threaded write cache enabler class.
	class WriteCacheEnabler extends Thread {
		/**
		 * The volume and pool name are captured when the thread is made, so later changes to
		 * mVault do not affect a run in progress.
		 */
		private Volume theVolume;
		private String theZfsPool;
	        
		public WriteCacheEnabler(Volume theVolume, String theZfsPool) {
			this.theVolume = theVolume;
			this.theZfsPool = theZfsPool;
		}

		/**
		 * Does nothing unless the optional setting "enableWriteCache" is present and true; the
		 * value is cast to Boolean.
		 */
		public void run() {
			try {
				boolean enableWriteCache = false;
				if (getOptionals().containsKey("enableWriteCache")) {
					enableWriteCache = (Boolean)getOptionals().get("enableWriteCache");
				}
		
				if (enableWriteCache) {
					String cmd = 
						"script " +
						"run('cd /') ; " +
						"run('shares') ; " +
						"run('select " + theZfsPool + "') ; " +
						"run('select " + theVolume.getName() + "') ; " +
						"run('set writecache=true') ; " +
						"stdout = run('commit') ; " ;

					// Try the command up to three times, waiting a second after each failure.
					int retries = 3;
					// Trace: retries goes from 3 to 2, the run fails and is logged at FINEST; from
					// 2 to 1 it fails again at FINEST; from 1 to 0 it fails and is logged at
					// SEVERE. The loop then ends with failure still true.
					boolean failure = true;
					while (failure == true && retries > 0) {
						retries--;
						SshCommandResult result = executeCommand(cmd);
						failure = (result.getExitCode() != 0);
						if (failure == true) {
							// Only the last failed attempt is logged at SEVERE, so a failure that
							// is later retried with success leaves no severe entry.
							mLogger.log(retries > 0 ? Level.FINEST : Level.SEVERE,
									"Command \"" + cmd + "\" failed on host " + 
									getIpOrDnsName() + "!\n" + result.toString());
							// An interrupt during the one-second wait is swallowed, and the loop
							// goes on to the next attempt.
							try { sleep(1000l); } catch (InterruptedException ie) { }
						}
					}
					if (failure) {
						// Thrown only so that the catch below logs a warning; no exception ever
						// leaves run().
						throw new ServiceException("error_internal", new Object[0]);
					}
				}
			}
			catch (ServiceException e) {
				mLogger.log(Level.WARNING, "Failed to enable iSCSI write cache.", e);
			}
		}
	}

	@Override
	public long getStorageSizeDirect() throws ServiceException {
		// Two separate scripts are run and their exit codes are not checked. For each, the first
		// output line is taken and the text after "=" is parsed with parseZfsNumber.
		String cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('get space_available') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		Iterator<String> lines = result.getOutput().iterator();
		// An empty output makes next() throw NoSuchElementException; a line with no "=" gives
		// indexOf -1, so the whole line is parsed.
		String line = lines.next();
		String valuestr = line.substring(line.indexOf("=")+1).trim();
		long nAvailable = parseZfsNumber(valuestr);

		cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('get space_total') ; " +
			"print(stdout)";

		result = executeCommand(cmd);
		lines = result.getOutput().iterator();
		line = lines.next();
		valuestr = line.substring(line.indexOf("=")+1).trim();
		long nTotalSize = parseZfsNumber(valuestr);
		
		// Returns the sum of available and total space, the same sum getStorageDiskSpace stores in
		// mnSize.
		return nAvailable + nTotalSize;
	}

	@Override
	public long getStorageAvailableDirect() throws ServiceException {
		String cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('get space_available') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		Iterator<String> lines = result.getOutput().iterator();
		// Reads only the first output line, in the same way getStorageSizeDirect reads its first
		// value.
		String line = lines.next();
		String valuestr = line.substring(line.indexOf("=")+1).trim();
		long nAvailable = parseZfsNumber(valuestr);
		return nAvailable;
	}

	@Override
	public DiskSpace getStorageDiskSpace() throws ServiceException {
		// One script prints both values, so the first output line must be space_available and the
		// second space_total.
		String cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('get space_available') ; " +
			"print(stdout) ; " +
			"stdout = run('get space_total') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		DiskSpace diskSpace = new DiskSpace();
		
		if (result.getExitCode() == 0) {
			// Any parse or missing-line error sets mnState to -1 instead of throwing, so callers
			// always get a DiskSpace object back.
			try {
				Iterator<String> lines = result.getOutput().iterator();
				String line = lines.next();
				String valuestr = line.substring(line.indexOf("=")+1).trim();
				line = lines.next();
				String totalstr = line.substring(line.indexOf("=")+1).trim();
				long nAvailable = parseZfsNumber(valuestr);
				long nTotalSize = parseZfsNumber(totalstr);
				
				diskSpace.mnAvailable = nAvailable;
				// The size is available plus total, the same sum getStorageSizeDirect returns.
				diskSpace.mnSize = nAvailable + nTotalSize;
			} 
			catch (Exception e) {
				diskSpace.mnState = -1;
				mLogger.severe("Command \"" + cmd + "\" on host " + 
						getIpOrDnsName() + "returned an unexpexted result!\n" + result.toString());
			}
		} else {
			diskSpace.mnState = -1;
			mLogger.severe("Command \"" + cmd + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
		}
		return diskSpace;
	}

	@Override
	public long getVolumeCountDirect() throws ServiceException {
		String cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('list') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		int nCount = 0;
		
		// Counts only lines whose first token is a lowercase UUID, in the 8-4-4-4-12 hex form.
		// Headers and entries with other names are not counted.
		for (String line : result.getOutput()) {
			StringTokenizer tokenizer = new StringTokenizer(line);
			if (tokenizer.hasMoreTokens()) {
				String element = tokenizer.nextToken().trim();
				if (element.matches("[0-9abcdef]{8}-[0-9abcdef]{4}-[0-9abcdef]{4}-[0-9abcdef]{4}-[0-9abcdef]{12}")) {
					nCount++;
				}
			}
		}
		
		return nCount;
	}

	@Override
	public Collection<String> getVolumeNames() throws ServiceException {
		String cmd =
			"script " +
			"run('cd /') ; " +
			"run('shares') ; " +
			"run('select " + mVault.getZfsPoolName() + "') ; " +
			"stdout = run('list lun') ; " +
			"print(stdout)";

		SshCommandResult result = executeCommand(cmd);
		Collection<String> volumeNames = new LinkedList<String>();
		
		for (String line : result.getOutput()) {
			// Lines holding either an IQN or "undefined" are taken as LUN rows, and their first
			// token is the LUN name; any other line is skipped.
			if (line.contains("iqn.") || line.contains("undefined")) {
				StringTokenizer tokenizer = new StringTokenizer(line);
				String token = tokenizer.nextToken().trim();
				volumeNames.add(token);
			}
		}
		
		return volumeNames;
	}

	@Override
	public void createSuspendFileSystem() throws ServiceException {

		// Check if a valid suspend file system exists.
		String suspendPath = getExistingSuspendPath();

		// If no path is returned, create a new suspend file system.
		if (suspendPath == null) {
			// Only when none exists is the project mount point read and a new file system created
			// under it.
			String basePath = getProjectMountpoint();
			suspendPath = createFileSystem(basePath);
		}

		// Both branches end here, so the stored suspend mount point is always set after a
		// successful call.
		setSuspendMountPoint(suspendPath);
	}

	/***
	 * Returns path to an existing suspend mountpoint.
	 * 
	 * @return Existing mountpoint or null if none.
	 * @throws ServiceException
	 */
	private String getExistingSuspendPath() throws ServiceException {

		// List all child file systems of the current project.
		StringBuilder cmdBuilder = new StringBuilder();
		// Lists the child file systems of the pool project.
		cmdBuilder.append("script ");
		cmdBuilder.append("run('cd /') ; ");
		cmdBuilder.append("run('shares') ; ");
		cmdBuilder.append("run('select ");
		cmdBuilder.append(mVault.getZfsPoolName());
		cmdBuilder.append("') ; ");
		cmdBuilder.append("stdout = run('list filesystem') ; ");
		cmdBuilder.append("print(stdout)");
		SshCommandResult result = executeCommand(cmdBuilder.toString());

		// Abort, if the ZFS command fails.
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmdBuilder + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_suspend_path", 
					new Object[]{mVault.getZfsPoolName(), getIpOrDnsName()});
		}

		// Get the mount point of any suspend file system.
		for (String line : result.getOutput()) {
			// The first line that mentions "suspend-data" wins. Its mount point runs from the
			// first " /" to the end of the line; if that text is missing, substring(-1) throws.
			if (line.contains("suspend-data")) {
				String mountpoint = line.substring(line.indexOf(" /")).trim();
				mLogger.fine("Found existing mountpoint " + mountpoint);
				return mountpoint;
			}
		}

		return null;
	}

	/***
	 * Returns the project's mount point.
	 * 
	 * @return Mount point path
	 * @throws ServiceException
	 */
	private String getProjectMountpoint() throws ServiceException {

		// Get the current project's mountpoint.
		StringBuilder cmdBuilder = new StringBuilder();
		cmdBuilder.append("script ");
		cmdBuilder.append("run('cd /') ; ");
		cmdBuilder.append("run('shares') ; ");
		cmdBuilder.append("run('select ");
		cmdBuilder.append(mVault.getZfsPoolName());
		cmdBuilder.append("') ; ");
		cmdBuilder.append("stdout = run('get mountpoint') ; ");
		cmdBuilder.append("print(stdout)");
		SshCommandResult result = executeCommand(cmdBuilder.toString());

		// Abort, if the ZFS command fails.
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmdBuilder + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_mountpoint", 
					new Object[]{mVault.getZfsPoolName(), getIpOrDnsName()});
		}

		// Get the project mountpoint from the result.
		String baseName = null;
		// Takes the first line containing "mountpoint" and keeps the value after "=". Example:
		// "mountpoint = /export" gives "/export".
		for (String line : result.getOutput()) {
			if (line.contains("mountpoint")) {
				baseName = line.substring(line.indexOf("=")+1).trim();
				break;
			}
		}

		// Abort, if no base path was found.
		if (baseName == null) {
			// A successful script whose output has no mountpoint line is still treated as an
			// error.
			mLogger.severe("Command \"" + cmdBuilder + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_mountpoint", 
					new Object[]{mVault.getZfsPoolName(), getIpOrDnsName()});
		}	

		return baseName;
	}

	/***
	 * Creates a new ZFS file system on the storage server.
	 * 
	 * @return Full path of new suspend directory.
	 * @throws ServiceException
	 */
	private String createFileSystem(String basePath) throws ServiceException {

		// Set the full mount point path, a new directory will be created here.
		String mountPoint = basePath + 
				"/" + mVault.getZfsPoolName() + "/" + 
				"vda/suspend-data";
		
		// Create a new child file system of the current project.
		// Set the mount point, enable NFS and enable read/write access for all users.
		StringBuilder cmdBuilder = new StringBuilder();
		// Example path: base "/export" with pool "p" gives "/export/p/vda/suspend-data". The file
		// system is named "suspend-data", which is the text getExistingSuspendPath searches for.
		cmdBuilder.append("script ");
		cmdBuilder.append("run('cd /') ; ");
		cmdBuilder.append("run('shares') ; ");
		cmdBuilder.append("run('select ");
		cmdBuilder.append(mVault.getZfsPoolName());
		cmdBuilder.append("') ; ");
		cmdBuilder.append("run('filesystem ");
		cmdBuilder.append("suspend-data");
		cmdBuilder.append("') ; ");
		cmdBuilder.append("run('set mountpoint=");
		cmdBuilder.append(mountPoint);
		cmdBuilder.append("') ; ");
		cmdBuilder.append("run('set readonly=false') ; ");
		cmdBuilder.append("run('set sharenfs=on') ; ");
		// Sets root permissions to 777 and turns on NFS sharing, so any client user can write the
		// suspend data.
		cmdBuilder.append("run('set root_permissions=777') ; ");
		cmdBuilder.append("stdout = run('commit') ; ");
		cmdBuilder.append("print(stdout) ; ");

		SshCommandResult result = executeCommand(cmdBuilder.toString());

		// Abort, if the ZFS command fails.
		if (result.getExitCode() != 0) {
			mLogger.severe("Command \"" + cmdBuilder + "\" failed on host " + 
					getIpOrDnsName() + "!\n" + result.toString());
			throw new ServiceException("error_zfs_suspend_path", 
					new Object[]{mountPoint, getIpOrDnsName()});
		}

		mLogger.fine("Created new mount point '" + mountPoint + "' on Storage " + getIpOrDnsName());

		// Returns the path that was built, not one read back from the appliance.
		return mountPoint;
	}

}
