/*
 * Volume wraps a PersistentStorageVolume record and exposes its target, initiator, LUN, size and
 * parent snapshot. It also shares and unshares the volume on its storage, copies data in from a
 * file, volume or snapshot, and deletes it. A volume counts as shared exactly when its LUN is
 * above -1. All persistence goes through PersistenceManager.retry with two inner retry classes.
 * CommitShareData writes target, initiator and LUN in one call and stores the boolean outcome in
 * mbShareDataCommitSuccess, which the share and unshare loops poll straight after committing.
 * CommitThis captures the volume's fields when it is built and reapplies them before each commit
 * attempt.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentStorageInitiator;
import com.sun.vda.service.persistence.PersistentStorageSnapshot;
import com.sun.vda.service.persistence.PersistentStorageTarget;
import com.sun.vda.service.persistence.PersistentStorageVolume;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Volume extends Dataset {    
    /**
     * Outcome of the most recent CommitShareData.doAction; it is meaningful only right after
     * setShareDataAndCommit returns, which is when shareImpl and unshare read it.
     */
    private boolean         mbShareDataCommitSuccess;


    // BEGIN: Constructors
    public Volume(PersistentStorageVolume persistentStorageVolume) {
        // Wraps an already loaded record without reading the database.
        mLogger = Logger.getLogger( Volume.class.getName() );
        mVault  = persistentStorageVolume;
    }

    public Volume(String sName) {
        // Loads the record by name through PersistentStorageVolume.getFromDB.
        mLogger = Logger.getLogger( Volume.class.getName() );
        mVault  = PersistentStorageVolume.getFromDB(sName);
    }

    public Volume(String sName, long nSize) {
        // Builds a fresh record that is not persisted until a commit; LUN -1 makes isShared false,
        // so a new volume starts unshared.
        mLogger = Logger.getLogger( Volume.class.getName() );
        mVault  = new PersistentStorageVolume();
        setName(sName);
        setLun(-1);
        setSize(nSize);
    }
    // End: Constructors

    // BEGIN: Insights & Operations
    @Override
    public PersistentStorageVolume getVault() {
        // The cast holds for every vault the constructors here assign, since each stores a
        // PersistentStorageVolume.
        return (PersistentStorageVolume)mVault;
    }

    public Target getTarget() throws ServiceException {
        // A new Target wrapper is built on every call, so two calls give distinct objects;
        // shareImpl and unshare compare targets with equals for that reason.
        if ( null!=getVault() && null!=getVault().getPersistentStorageTarget() ) {
            return new Target(getVault().getPersistentStorageTarget());
        } else {
            return null;
        }
    }

    public void setTarget(Target newTarget) {
        // A null argument is ignored rather than clearing the link, so removeTarget is the only
        // way here to drop it; nothing is committed.
        if ( null!=newTarget ) {
            getVault().setPersistentStorageTarget(newTarget.getVault());
        }
    }
    
    public void setShareDataAndCommit(Target newTarget, Initiator newInitiator, long nPostionInNewTargetLunster) 
    throws ServiceException {
        // The commit outcome is not returned; callers read getShareDataCommitSuccess afterwards.
        PersistenceManager.retry(
            new CommitShareData(newTarget, newInitiator, nPostionInNewTargetLunster), 
            "Error committing target: " + newTarget
        );
    }

    public void removeTarget() throws ServiceException {
        getVault().setPersistentStorageTarget(null);
    }

    public Initiator getInitiator() {
        if ( null!=getVault() && null!=getVault().getPersistentStorageInitiator() ) {
            return new Initiator(getVault().getPersistentStorageInitiator());
        } else {
            return null;
        }
    }

    public void setInitiator(Initiator newInitiator) {
        // As with setTarget, null leaves the current initiator in place; CommitThis relies on this
        // when it reapplies captured values.
        if ( null!=newInitiator ) {
            getVault().setPersistentStorageInitiator(newInitiator.getVault());
        }
    }

    public void removeInitiator() {
        getVault().setPersistentStorageInitiator(null);
    }
    
    public long getLun() {
        return getVault().getLun();
    }
    
    public void setLun(long nLun) {
        getVault().setLun(nLun);
    }

    public long getSize() {
        return getVault().getSize();
    }
    
    public void setSize(long nSize) {
        getVault().setSize(nSize);
    }    

    public Snapshot getParent() {
        if ( null!=getVault() && null!=getVault().getParentSnapshot() ) {
            return new Snapshot(getVault().getParentSnapshot());
        } else {
            return null;
        }
    }
    
    public void setParent(Snapshot newParent) {
        // Null is ignored, so a parentless volume keeps no parent after a CommitThis replay.
        if ( null!=newParent )
        getVault().setParentSnapshot(newParent.getVault());
    }

    public Collection<Snapshot> getChildren() {
        // Update inner set without calling commit ...
        Collection<Snapshot> children = new HashSet<Snapshot>();
        // Builds a new set of wrappers on every call, so adding to or removing from the result
        // never changes the record.
        for (PersistentStorageSnapshot childSnapshot:getVault().getChildSnapshots()) {
            children.add(new Snapshot(childSnapshot));
        }                
        return children;
    }
    
    public Snapshot createSnapshot(String postfix) throws ServiceException {
        // The storage creates the snapshot, then parent and storage are linked and committed with
        // retries before the snapshot is returned.
        Snapshot newSnapshot = getStorage().createSnapshot(this, postfix);
        newSnapshot.setParent(this);
        newSnapshot.setStorage(getStorage());
        newSnapshot.retryCommit();
        return newSnapshot;
    }
    
    /**
     * Shares this Volume with the given initiator. If the first attempt fails,
     * the Volume is unshared and sharing is tried once more.
     * 
     * @param initiator IQN to allow to connect to this Volume on the array.  
     * If null, the Volume is left as is.
     */
    public Volume share(Initiator initiator) throws ServiceException {                       
        // A null initiator leaves sharing untouched.
        if (null==initiator) return this;
        
        try{
            // The first failure is swallowed on purpose; the volume is then unshared and shareImpl
            // runs once more, and only that second failure reaches the caller.
            return shareImpl(initiator);
        }catch(ServiceException ex){}
        
        // Unshare errors are ignored so that the second share attempt always runs.
        try{unshare();}catch(ServiceException ex2){
             // ignore error and retry mapping
        }
        
        //retry
        return shareImpl(initiator);
        
    }
    
    /**
     * Does nothing when the volume is already shared on non-AmberQ3 storage, whatever initiator is
     * asked for. On AmberQ3 storage it does nothing only when the current initiator's IQN equals
     * the requested one. For example, an AmberQ3 volume shared to IQN A and asked for IQN B goes
     * on to reshare, and one asked for A again returns unchanged.
     */
    private Volume shareImpl(Initiator initiator) throws ServiceException {
        // Noop if shared and caller specified that it should be
        if ( isShared() && ( !(getStorage() instanceof AmberQ3Storage) || 
                (getInitiator() != null && getInitiator().getIqn() != null && getInitiator().getIqn().equals(initiator.getIqn()))) ) {
            return this;
        }
        
        // Store old initiator (to be deleted later if necessary)
        Initiator toDeleteInitiator = getInitiator();
        
        // Store old target (to be deleted later if necessary)        
        Target toDeleteTarget = getTarget();               
                     
        // On AmberQ3 storage the share data is committed before mapping, with the current LUN, and
        // the loop repeats until that commit reports success. Only then is the volume mapped, its
        // assigned LUN read back and committed. Other storage maps first with no initiator or
        // target, then sets a new target and LUN and commits them.
        if ( getStorage() instanceof AmberQ3Storage ) {
            // Recreate the initiator and target until the share data commit succeeds.
            boolean targetCommitSuccess = false;
            while ( !targetCommitSuccess ) {              
              // Create the new initiator and target               
              initiator = getStorage().createInitiatorSafely(this, getStorage().getUpdatedInitiator(initiator));
              // The initiator variable is replaced on every pass, so a retry passes the previously
              // created initiator back through getUpdatedInitiator.
              Target newTarget = getStorage().createTargetSafely(this, initiator);                                    

              // Commit the share data ...
              setShareDataAndCommit(newTarget, initiator, getLun());                
              
              // Did the commit succeed?
              targetCommitSuccess = getShareDataCommitSuccess();
              
              // If commit didn't succeed, retry again until it does
              if ( !targetCommitSuccess ) {
                  // After a failed commit the loop pauses and then creates a new initiator and
                  // target instead of mapping with the rejected pair.
                  Storage.sleep(3);
                  continue;
              }
                            
              // Actually map the new initiator & target
              getStorage().shareVolume(this, initiator, newTarget);

              // Learn what Lun this was assigned
              setLun(getStorage().getLun(this));

              // Commit Lun data
              retryCommit();
            }
        } else {
            // Share the volume
            getStorage().shareVolume(this, null, null);                    

            // Create and set a new target            
            setTarget(getStorage().createTargetSafely(this, initiator));

            // Learn what Lun has been assigned
            setLun(getStorage().getLun(this));

            // Commit Lun's new initiator and target
            retryCommit();
        }
        
        // Remove old initiator and target if they're not the same as the new ones
        if ( null!=toDeleteInitiator && !toDeleteInitiator.equals(getInitiator()) ) {                        
            // The old initiator and target were captured before resharing and are deleted only if
            // they differ from what the volume now holds; the true flag is passed for both.
            getStorage().deleteInitiatorSafely(toDeleteInitiator, true);
        }
        if ( null!=toDeleteTarget && !toDeleteTarget.equals(getTarget()) ) {                        
            getStorage().deleteTargetSafely(toDeleteTarget, true);
        }       
                
        return this;        
    }
    
    public Volume unshare() throws ServiceException {
        // Defaults to also unmapping on the storage array.
        return unshare(true);
    }
    
    /**
     * This will unmap the Logical Units (Targets) for a particular Volume, so
     * that a client can no longer access it. This will allow you to make 
     * changes to the Volume, like cloning it or snapshotting it.
     */
    public Volume unshare(boolean unmapFromStorage) throws ServiceException {
        // Noop ...
        if ( !isShared() ) return this;

        // Store pre-fetched initiator and target
        Initiator toDeleteInitiator = getInitiator();
        // The old pair is captured first so it can be remapped after a failed commit and deleted
        // after a successful one.
        Target toDeleteTarget = getTarget();

        // Re-assign new dedicated offline initiator and target 
        // to this Volume to effectively remove the old initiator and target
        boolean targetCommitSuccess = false;
        // Each pass assigns a newly created offline initiator and target. Setting the LUN to -1
        // before committing means the committed share data marks the volume unshared. A failed
        // commit remaps the old pair, when unmapping was done, and then sleeps before the next
        // pass.
        while ( !targetCommitSuccess ) {
            // Create new initiator and target
            Initiator newInitiator = getStorage().createOfflineInitiatorSafely();
            Target newTarget = getStorage().createOfflineTargetSafely();
            
            // Reset LUN
            setLun(-1);
            
            // Let's unmap the new target from the storage server
            Volume newVol = new Volume(getName(), getSize());
            // newVol is never committed; it only carries the name, size and new offline pair to
            // unshareVolume.
            newVol.setInitiator(newInitiator);
            newVol.setTarget(newTarget);
            if(unmapFromStorage)
                getStorage().unshareVolume(newVol);

            // Commit the share data ...
            setShareDataAndCommit(newTarget, newInitiator, getLun());

            // The LUN passed to the commit is always -1 here because it was reset earlier in the
            // same pass.
            targetCommitSuccess = getShareDataCommitSuccess();

            // If commit didn't succeed, retry again until it does
            if ( !targetCommitSuccess ) {
                // Remapping only happens when this pass actually unmapped, so a logical-only
                // unshare leaves the array untouched on retry.
                if(unmapFromStorage)
                {
                    // Re-map the prev initiator and target if we
                    // didn't succeed!
                    getStorage().shareVolume(this, toDeleteInitiator, toDeleteTarget);
                }

                Storage.sleep(3);
            }
        }

        // unmapFromStorage is forwarded, so a logical-only unshare also deletes the old pair
        // without touching the array.
        if ( null!=toDeleteInitiator && !toDeleteInitiator.equals(getInitiator()) ) {                        
            getStorage().deleteInitiatorSafely(toDeleteInitiator, unmapFromStorage);
        }
        if ( null!=toDeleteTarget && !toDeleteTarget.equals(getTarget()) ) {                        
            getStorage().deleteTargetSafely(toDeleteTarget, unmapFromStorage);
        }

        return this;
    }

    /**
     * This function copies the given parts of a file into this Volume.
     * 
     * @param sFileName
     * 
     * @throws ServiceException
     */
    public void importFromFile(String sFileName, LinkedList<Storage.CopyParticle> particles) throws ServiceException, InterruptedException {
        mLogger.finest("Copying from " + sFileName + " to " + getName() + " on host " + getStorage().getIpOrDnsName() + " for user " +
                getStorage().getUserName());

        // Created before the try so the finally block can close it whatever happened.
        BlockDevice targetBlockDevice = new BlockDevice(this);

        try {
            // Share the volume with this node and open the device
            unshare();
            // Unshare then share to a LUN0 initiator named after this node, so the block device
            // can be opened locally before copying.
            share(new Initiator(PersistentStorageInitiator.LunType.LUN0, BlockDevice.getNodeName()));
            targetBlockDevice.open(false);
            enableCache();

            // Copy the data natively
            long totalBytes = 0;

            // The total passed to nativeCopy is the sum of the particle byte counts; particles of
            // 512 and 1024 bytes give 1536.
            for(Storage.CopyParticle cp : particles)
                totalBytes += cp.getBytes();

            getStorage().nativeCopy(sFileName, true, targetBlockDevice.getPath(), targetBlockDevice.isLocal(), particles, totalBytes);

            // Closed here on success and again in finally, where a failed second close is only
            // logged.
            targetBlockDevice.close();
        } catch ( Throwable e ) {
            // An interruption is rethrown unchanged; anything else is logged and wrapped as
            // error_ssh_copy with the storage host name.
            if ( e instanceof InterruptedException ) {
                throw (InterruptedException)e;
            }
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_ssh_copy", new Object[] {
                        getStorage().getIpOrDnsName()
                    }, e);
        } finally {
            // The device may already have been closed; failures here are only logged.
            try {
                targetBlockDevice.close();
            } catch ( Exception e ) {
                mLogger.warning("Not able to close target device.");
            }
            // Runs on success and failure alike, so the volume is left unshared after every import
            // attempt.
            unshare();
        }
    }

    public void importFromVolume(Volume sourceVolume, String snapshotDescription) throws ServiceException,
    InterruptedException {
        mLogger.finest("Copying from " + sourceVolume.getName() + " to " + getName() + " on host " + getStorage().getIpOrDnsName() + " for user " +
                getStorage().getUserName());

        Snapshot snapshot = null;

        try {
             // The source is copied through a temporary snapshot rather than read directly.
             snapshot = sourceVolume.createSnapshot(snapshotDescription);
             importFromSnapshot(snapshot, snapshotDescription);
        } catch ( Exception e ) {
            if ( e instanceof InterruptedException ) {
                throw (InterruptedException)e;
            }
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_copy", new Object[] {
                        sourceVolume.getName(), getName(), getStorage().getIpOrDnsName()
                    });
        } finally {
            // The temporary snapshot is removed, together with its children, whether or not the
            // import succeeded, but only if it was created.
            if ( null!=snapshot )
                snapshot.delete(true);
        }
    }
    
    /**
     * This function copies the content of a snapshot into this Volume.
     * 
     * @param snapshot
     * 
     * @throws ServiceException
     */
    public void importFromSnapshot(Snapshot snapshot, String snapshotPostfix) throws ServiceException, 
            InterruptedException {
        mLogger.finest("Copying from " + snapshot.getName() + " to " + getName() + " on host " + getStorage().getIpOrDnsName() + " for user " +
                getStorage().getUserName());

        BlockDevice sourceDevice = null;
        BlockDevice targetDevice = null;

        Volume clonedVolume = null;
        try {
            // Clone the snapshot to get a source volume
            clonedVolume = snapshot.createClone(snapshotPostfix);
            // Both the clone and this volume are shared to this node's LUN0 initiator so that both
            // can be opened as block devices.
            clonedVolume.share(new Initiator(PersistentStorageInitiator.LunType.LUN0, BlockDevice.getNodeName()));
            
            unshare();
            share(new Initiator(PersistentStorageInitiator.LunType.LUN0, BlockDevice.getNodeName()));

            sourceDevice = new BlockDevice(clonedVolume);
            targetDevice = new BlockDevice(this);
            // The open flag is the negation of isLocal, so local and remote devices are opened
            // differently.
            sourceDevice.open(!sourceDevice.isLocal());
            targetDevice.open(!targetDevice.isLocal());
            enableCache();

            // Copy the data natively
            File fsrc = new File(sourceDevice.getPath());
            File fdst = new File(targetDevice.getPath());

            LinkedList<Storage.CopyParticle> particles = new LinkedList<Storage.CopyParticle>();
            // A single particle copies the whole volume, with getSize() also given as the total
            // byte count.
            particles.add(new Storage.CopyParticle(0, 0, getSize()));

            getStorage().nativeCopy(fsrc.getPath(), sourceDevice.isLocal(), fdst.getPath(), targetDevice.isLocal(), particles, getSize());

            targetDevice.close();
            sourceDevice.close();
        } catch ( Throwable e ) {
            if ( e instanceof InterruptedException ) {
                throw (InterruptedException)e;
            }
            mLogger.log(Level.SEVERE, null, e);
            throw new ServiceException("error_zfs_copy", new Object[] {snapshot.getName(), getName(), getStorage().getIpOrDnsName()});
        } finally {
            // The devices may already have been closed; failures here are only logged.
            try {
                // Each cleanup step has its own try, so a failed close does not stop the clone
                // deletion or the final unshare.
                if ( null!=targetDevice )
                    targetDevice.close();
            } catch ( Exception e ) {
                mLogger.log(Level.WARNING, "Could not close target device", e);
            }
            try {
                if ( null!=sourceDevice )
                    sourceDevice.close();
            } catch ( Exception e ) {
                mLogger.log(Level.WARNING, "Could not close source device", e);
            }
            try{
                // The temporary clone is deleted recursively on every path, and a failure is only
                // logged.
                if(null!=clonedVolume)
                    clonedVolume.delete(true);
            }catch(Exception e){
                mLogger.log(Level.WARNING, "Could not destroy temporary source volume", e);
            }
            unshare();
        }
    }

    public void enableCache() throws ServiceException {
        getStorage().enableCache(this);
    }

    @Override
    public void delete(boolean recursive) throws ServiceException {
        // Destroy children
        if ( recursive ) {
            // Child snapshots are deleted first, each recursively, before this volume.
            for (Snapshot aSnapshot: getChildren() ) {
                aSnapshot.delete(true);
            }
        }

        try {
            // For a LUN0 share a BlockDevice is built and closed to release the local device
            // before unsharing; a failed close is logged at fine level.
            if ( null!=getInitiator() && getInitiator().getLunType().equals(PersistentStorageInitiator.LunType.LUN0) ) {
                try {
                    BlockDevice sourceDevice = new BlockDevice(this);
                    sourceDevice.close();
                } catch(Exception e) {
                    mLogger.fine("Could not close BlockDevice during destroy");
                }
            }
            // Unshare failures are ignored so that the logical delete below still runs.
            unshare();
        } catch ( Exception e ) {
            // ignore errors, continue to delete logically
        }

        // Delete self
        delete();
    }
    
    @Override
    public void delete() throws ServiceException {
        // Initiator and target are read before super.delete(), so the deletes below use the links
        // as they stood before the record was deleted.
        Initiator toDeleteInitiator = getInitiator();
        Target toDeleteTarget = getTarget();

        super.delete();
        
        getStorage().deleteInitiatorSafely(toDeleteInitiator, true);
        getStorage().deleteTargetSafely(toDeleteTarget, true);
    }

    // End: Insights & Operations

    // BEGIN: Static Utils
    public static Collection<Volume> searchVolumes(String sName) {
        // Each matching record is wrapped in a new Volume.
        Collection<PersistentStorageVolume> foundVolumes = PersistentStorageVolume.getPersistentVolumesByName(sName);

        Collection<Volume> ourVolumes = new HashSet<Volume>();
        for (PersistentStorageVolume newPersistentVolume:foundVolumes) {
            ourVolumes.add(new Volume(newPersistentVolume));
        }

        return ourVolumes;
    }
    // End: Static Utils

    // Begin: Insights & Operations
    public String getIqn() {
        // Returns an empty string instead of null when no target is linked.
        PersistentStorageTarget pst = getVault().getPersistentStorageTarget();
        if(pst == null)
            return "";
        else
            return pst.getIqn();
    }

    @Override
    public void retryCommit() throws ServiceException {
        // CommitThis captures the volume's fields at this moment, and every retry attempt
        // recommits those captured values.
        PersistenceManager.retry(new CommitThis(), "Error committing volume: "+this);
    }

    public boolean getShareDataCommitSuccess() {
        return mbShareDataCommitSuccess;
    }


    public Snapshot createSnapshot(int version)throws ServiceException {
        // The version number becomes a snapshot postfix; version 3 gives "version3".
        return createSnapshot("version"+version);
    }
    
    public Snapshot getSnapshot(int version) {
        return getSnapshot("version"+version);
    }

    public Snapshot getSnapshot(String postfix) {
        // A linear search over newly built child wrappers that returns the first snapshot whose
        // postfix matches, or null if none does.
        for(Snapshot s : getChildren()) {
            if(s.getPostfix().equals(postfix))
                return s;
        }

        return null;
    }

    public boolean hasInitiator(Initiator initiator) {
        // A null argument matches only a volume with no initiator.
        if (initiator == null) {
            return (getInitiator() == null);
        } else if (getInitiator() == null) {
            return false;
        } else {
            boolean match = true;

            // The IQN is compared only when the argument has a non-empty one; otherwise any IQN
            // matches. For example, an initiator with empty IQN and LUN0 matches any current LUN0
            // initiator.
            if (initiator.getIqn() != null && initiator.getIqn().length() > 0) {
                match = initiator.getIqn().equals(getInitiator().getIqn());
            }

            // The LunType must be non-null and equal in every case, even when the IQN was not
            // compared.
            return match && initiator.getLunType() != null
                    && initiator.getLunType().equals(getInitiator().getLunType());
        }
    }
    // End: Insights & Operations
    
    
    
    // BEGIN: Setters and Getters
    public boolean isShared() {
        // Sharing is inferred from the LUN alone; -1, set by the sized constructor and by unshare,
        // means not shared.
        return getLun()>-1;
    }
    
    
    
    /**
     * Only CommitShareData.doAction writes this flag.
     */
    private void setShareDataCommitSuccess(boolean bShareDataCommitSuccess) {
        mbShareDataCommitSuccess = bShareDataCommitSuccess;
    }
    // End: Setters and Getters
    
    
    
    // BEGIN: Retry logic
    private class CommitShareData implements PersistenceRetryLogic {
        /**
         * The fields are fixed at construction, so every retry attempt commits the same target,
         * initiator and LUN.
         */
        Target mTarget;
        Initiator mInitiator;
        long mnLun; 
        
        CommitShareData(Target newTarget, Initiator newInitiator, long nPostionInNewTargetLunster) 
                throws ServiceException {
            mTarget = newTarget;
            mInitiator = newInitiator;
            mnLun = nPostionInNewTargetLunster; 
        }
        
        @Override
        public void doAction() throws ServiceException {
            mLogger.finest("Committing target:" + mTarget + 
                    " initiator:" + mInitiator + " lun:" + mnLun);
            // The record's target, initiator and LUN are written in one call, with the initiator's
            // LunType supplying the LUN ceiling. Integer.MAX_VALUE is used when there is no
            // initiator, and the boolean result is what the share loops poll.
            setShareDataCommitSuccess(
                    getVault().setAndCommitShareData(
                            mTarget==null ? null : mTarget.getVault(), 
                            mInitiator==null ? null : mInitiator.getVault(), 
                            mnLun, 
                            mInitiator == null ? Integer.MAX_VALUE : mInitiator.getLunType().maxLun()));
        }

        @Override
        public void refresh() throws ServiceException {
            // Between attempts the retry logic can reload this volume through update().
            update(); 
        }
        
    }
        
        
    /**
     * Replays a captured copy of the volume's fields on every attempt, so a refresh between
     * attempts cannot lose pending changes.
     */
    private class CommitThis implements PersistenceRetryLogic {
        String msName;
        long mnLun; 
        long mnSize;
            
        Initiator mInitiator; 
        Target mTarget;
        Snapshot mParent;
        Storage mPrimaryStorage;
                
        /**
         * The fields are captured once, when retryCommit builds this object; later changes to the
         * volume are not included.
         */
        CommitThis() throws ServiceException {
            // Save the current state
            msName = getName();
            mnLun = getLun();
            mnSize = getSize();
            mInitiator = getInitiator();
            mTarget = getTarget();
            mParent = getParent();
            mPrimaryStorage = getStorage();
        }
        
        @Override
        public void doAction() throws ServiceException {
            mLogger.finest("Committing volume " + Volume.this);
            // Restore the saved state
            setName(msName);
            setLun(mnLun);
            setSize(mnSize);
            setInitiator(mInitiator);
            setTarget(mTarget);
            setParent(mParent);
            setStorage(mPrimaryStorage);

            // Try to commit
            commit();
        }
        
        @Override
        public void refresh() throws ServiceException {
            // The linked parent, storage, initiator and target are each updated when present, and
            // then the volume itself.
            if ( null!=mParent ) mParent.update();
            if ( null!=mPrimaryStorage ) mPrimaryStorage.update();
            if ( null!=mInitiator ) mInitiator.update();
            if ( null!=mTarget ) mTarget.update();
            update(); 
        }
    }
    // End: Retry Logic        
}
