/*
 * Represents a snapshot of a volume, named "volume@postfix" and linked to its parent volume in the
 * persistent record. Cloning, rollback and destroy are passed to the Storage resolved from the
 * record. Clone volumes are tracked as the record's child volumes. delete(true) removes those
 * clones before the snapshot itself goes through the retried delete inherited from Dataset.
 * retryCommit() captures name, parent and storage and lets PersistenceManager.retry reapply them
 * after each refresh.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentStorageSnapshot;
import com.sun.vda.service.persistence.PersistentStorageVolume;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Provides the dataset operations for snapshots
 */
public class Snapshot extends Dataset{
    
    /**
     * Create a Snapshot from an existing dataset
     * 
     * @param snapshot dataset to be converted
     */    
    public Snapshot(PersistentStorageSnapshot snapshot) {
        // Each constructor sets mLogger and mVault itself, since Dataset leaves both unassigned.
        mLogger = Logger.getLogger(Snapshot.class.getName());
        mVault = snapshot;
    }
    
    /**
     * Create a Snapshot from database info
     * 
     * @param snapshotId original database identifier of the snapshot
     */    
    public Snapshot(String snapshotId) {
        mLogger = Logger.getLogger(Snapshot.class.getName());
        mVault = (PersistentStorageSnapshot.getFromDB(snapshotId));
    }
    
    /**
     * Creates a new Snapshot of a volume
     * 
     * @param volume volume this snapshot belongs to
     * @param snapshotPostfix part of the name after the @
     */     
    public Snapshot(Volume volume, String snapshotPostfix) {
        mLogger = Logger.getLogger(Snapshot.class.getName());
        // The new record gets its name and parent here. Its storage is left unset until
        // setStorage() is called.
        mVault = new PersistentStorageSnapshot();
        
        // For example, volume "vol1" with postfix "s1" gives "vol1@s1", which getBaseName() and
        // getPostfix() split at the first "@".
        setName(volume.getName() + "@" + snapshotPostfix);
        setParent(volume);
    }
    
    @Override
    public PersistentStorageSnapshot getVault() {
        // Narrows the inherited field so snapshot-specific accessors can be used. The cast assumes
        // mVault holds a PersistentStorageSnapshot.
        return (PersistentStorageSnapshot)mVault;
    }   
    
    /**
     * Retrieves the parent of the snapshot
     * @return primary volume the snapshot originates from
     */
    public Volume getParent(){
        // Creates a new Volume wrapper on every call; nothing is cached.
        return new Volume(getVault().getParentVolume());
    }
    
    /**
     * Sets the parent of the snapshot
     * @param the volume the snapshot originates from
     */
    public void setParent(Volume volume) {
        getVault().setParentVolume(volume.getVault());
    }
    
    /**
     * Gets children volumes originating from this snapshot
     * 
     * @return all volumes originating from this snapshot
     */
    public Collection<Volume> getChildren() {
        Collection<Volume> children =  new HashSet<Volume>();
        // Each child record becomes a new Volume. The HashSet keeps one entry per record because
        // Dataset equality follows the vault.
        for(PersistentStorageVolume persistentStorageVolume : getVault().getChildVolumes()){
            children.add(new Volume(persistentStorageVolume));
        }
        return children;
    }   
    
    /**
     * Create a volume from a snapshot
     * 
     * @return the newly created volume from the snapshot
     * @throws com.sun.vda.service.api.ServiceException if clone volume creation cannot be completed
     */
    public Volume createClone() throws ServiceException {
        // randomly generate UUID
        String cloneName = UUID.randomUUID().toString();
        // A random UUID string gives the clone a name that is unlikely to collide with existing
        // volumes.
        return createClone(cloneName);
    }    
    
    /**
     * Create a volume from a snapshot
     * 
     * @param cloneName
     * @return the newly created volume from the snapshot
     * @throws com.sun.vda.service.api.ServiceException if clone volume creation cannot be completed
     */
    public Volume createClone(String cloneName) throws ServiceException {
        // let storage clone volume
        return getStorage().cloneVolume(this, cloneName);
    }    
    
    /**
     * Rollsback the snapshot
     * 
     * @throws com.sun.vda.service.api.ServiceException if rollback fails
     */
    public void rollback() throws ServiceException {
        // snapshot rollback
        getStorage().rollbackDataset(this);
    }    
    
    /**
     * Delete the snapshot and its clone volumes from the backend
     * 
     * @param recursively if true, delete the dependent volumes as well
     * @throws com.sun.vda.service.api.ServiceException if volume deletion fails
     */
    @Override
    public void delete(boolean recursive) throws ServiceException {
        // in case we delete recursively we need to delete the dependent volumes
        if(recursive) {
            // delete any know clones
            for (Volume volume : getChildren()) {
                // Each clone is deleted, with recursive set, before the snapshot itself. A child
                // delete that throws stops the loop and leaves this snapshot in place.
                volume.delete(true);
            }
        }
        // now we can call delete
        delete();
    } 
    
    /**
     * Retrieves the base name of the volume (ie the part before the @)
     * 
     * @return basename of volume
     */
    public String getBaseName() {
        // With name "vol1@s1" this returns "vol1". A name without "@" makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        return getVault().getName().substring(0, getVault().getName().indexOf("@"));
    }     
    
    
    /**
     * Retrieves the postfix of the volume (ie the part after the @)
     * 
     * @return postfix of the snapshot
     */
    public String getPostfix() {
        // With "vol1@s1" this returns "s1". Without "@", indexOf yields -1, so the whole name is
        // returned.
        return getVault().getName().substring(getVault().getName().indexOf("@") + 1);
    }      
    
    /**
     * Commits the snapshot and makes sure retry logic is applied
     * @throws com.sun.vda.service.api.ServiceException
     */
    @Override
    public void retryCommit() throws ServiceException{        
        // Values are captured when CommitThis is constructed, before the first attempt.
        PersistenceManager.retry(new CommitThis(), "Error committing snapshot: " + this);
    }
    
    /**
     * CommitThis action. Refreshed the instance and retries the commit call if needed
     */
    private class CommitThis implements PersistenceRetryLogic{  
        
        String msName;
        Volume mParent;
        Storage mPrimaryStorage;
        
        CommitThis() throws ServiceException {
            msName = getName();
            mParent = getParent();
            // getStorage() may return null. setStorage() then ignores it in doAction, keeping
            // whatever storage the reloaded record has.
            mPrimaryStorage = getStorage();
        }
        
        /**
         * Reapplies the cached values and commits the snapshot
         * @throws ServiceException
         */
        @Override
        public void doAction() throws ServiceException{  
            mLogger.finest("Committing snapshot " + Snapshot.this);
            // Reapplied after each refresh so that the commit writes the captured values rather
            // than the reloaded ones.
            setName(msName);
            setParent(mParent);
            setStorage(mPrimaryStorage);
            commit();
        }    

        /**
         * Refreshes the instance by retrieving it from the storage layer
         * @throws ServiceException
         */
        @Override 
        public void refresh() throws ServiceException{ 
            // Reloads mVault through update(). The next doAction writes the captured values over
            // it.
            update();
        }          
    }  
}
