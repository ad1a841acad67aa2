/*
 * Common base for storage datasets. It mirrors one persistent record held in mVault and forwards
 * identity, name, storage link, commit, update and destroy to it. Subclasses must assign mVault
 * and mLogger in their constructors, since nothing here sets them. Storage-level work goes to the
 * Storage that StorageFactory builds from the vault's storage reference. delete() combines a
 * retried destroy on the storage with a deferred removal of the persistence entry. Equality and
 * hashing both follow the vault, so two wrappers around the same record act as one key in sets and
 * maps.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistentStorageDataset;

import java.util.logging.Logger;

public abstract class Dataset {
    
    /**
     * Persistent record mirrored by the instance. update() and commit() replace this reference
     * with the object the persistence call returns.
     */
    protected PersistentStorageDataset mVault;
    
    protected Logger mLogger;
    
    /**
     * Retrieves the unique identifier to the underlying persistent dataset
     * 
     * @return dataset id
     */
    public String getId() {
        return mVault.getId();
    }

    /**
     * Refresh the dataset cache from the persistence layer
     * 
     * @return Dataset
     */
    public <T> T update() {
        // The unchecked cast to T is erased at runtime. A caller that assigns the result to an
        // unrelated type gets a ClassCastException at its own call site.
        mVault = mVault.update();
        return (T)this;
    }

    /**
     * Writes the dataset cache to the persistence layer
     * 
     * @return Dataset
     * @throws com.sun.vda.service.api.ServiceException if the commit fails
     */
    public <T> T commit() throws ServiceException {
        mVault = mVault.commit();
        return (T)this;
    }
    
    /**
     * Deletes the dataset from the persistence layer
     * 
     * @throws com.sun.vda.service.api.ServiceException if the deletion fails
     */
    public void destroy() throws ServiceException{
        mVault.destroy();
    }
    
    /**
     * Retries destroying the database entry at later point as a background task
     * @throws com.sun.vda.service.api.ServiceException
     */
    public void retryDestroy(String sErrorMessage) throws ServiceException{
        mVault.retryDestroy(sErrorMessage);
    }
    
    /**
     * Retrieves the persistent storage dataset mirrored by the instance
     * @return PersistentStorageDataset 
     */
    public PersistentStorageDataset getVault() {
        return mVault;
    }
    
    /**
     * Retrieves the name of the dataset
     * @return the name of the dataset
     */
    public String getName() {
        return mVault.getName();
    }
    
    /**
     * Sets the name of the dataset
     * @param the name of the dataset
     */
    public void setName(String name) {
        mVault.setName(name);
    }

    /**
     * Retrieves the storage of the dataset
     * @return Storage
     * @throws com.sun.vda.service.api.ServiceException if the storage cannot be retrieved
     */
    public Storage getStorage() throws ServiceException {
        // A new Storage wrapper is looked up on every call. The result is null when there is no
        // vault or no storage is registered.
        if (getVault() != null && getVault().getStorage() != null) {
            return StorageFactory.getStorage(getVault().getStorage());
        }
        else {
            return null;
        }
    }

    /**
     * Sets the storage of the dataset
     * @param the storage
     */
    public void setStorage(Storage storage) {
        // A null storage is ignored, so any storage already registered stays in place.
        if(storage != null)
            getVault().registerStorage(storage.getVault());
    }
    
    /**
     * Removes the storage of the dataset
     */
    public void removePrimaryStorage() {
        getVault().unregisterStorage();
    }
    
    /**
     * Checks if the dataset exists
     * 
     * @param refresh if true, the storage is asked, otherwise the database is used
     * @return true if exists otherwise false
     * @throws ServiceException in case the information cannot be retrieved
     */
    public boolean exists(boolean refresh) throws ServiceException {
        // refresh if needed
        if (refresh)
            return getStorage().existsDataset(this);
        else {
            // use database
            // TODO: See if checking in snapshots is needed as well            
            return getStorage().getVolume(getName()) != null;
        }
    }
    
    /**
     * Destroys the dataset
     * 
     * @param if true, also destroys the children
     * @throws com.sun.vda.service.api.ServiceException if the deletion fails
     */
    public abstract void delete(boolean recursive) throws ServiceException;

    /**
     * Destroys the dataset on the storage and in the persistence layer
     * 
     * @throws com.sun.vda.service.api.ServiceException if the deletion fails
     */
    void delete() throws ServiceException {
        // wrap up removal in try catch loop
        for (int i = 5; i > 0; i--) {
            // Up to five attempts: i counts down from 5 to 1, and a success sets i to 0 to leave
            // the loop. A failure with i at 1 is the fifth one and is rethrown wrapped. Otherwise
            // Storage.sleep(5) waits before the next try, giving at most four waits.
            try {
                // The storage destroy comes first, and the persistence entry is scheduled for
                // removal only after it succeeds. A ServiceException from retryDestroy() is also
                // caught here and counts as a failed attempt, so the storage destroy is repeated.
                getStorage().destroyDataset(this);
                // and remove entry from database
                retryDestroy();
                i = 0;
            }
            catch (ServiceException e) {
                // give up after the last try
                if (i == 1)
                    throw new ServiceException("error_zfs_destroy", new Object[]{getName(), getStorage().getIpOrDnsName()}, e);
                Storage.sleep(5);
            }
        }        
    }    
    
    /**
     * Commits the dataset and makes sure retry logic is applied
     * @throws com.sun.vda.service.api.ServiceException
     */
    public abstract void retryCommit() throws ServiceException;    

    /**
     * Retries destroying the database entry at later point as a background task
     * @throws com.sun.vda.service.api.ServiceException
     */
    public void retryDestroy() throws ServiceException{
        // The message embeds this dataset's toString() to identify the failing entry.
        getVault().retryDestroy("Error destroying dataset: " + this);
    }
    
    /**
     * Defines datasets as equal if the underlying database id is equal
     * 
     * @param obj another dataset to compare to
     * @return true if equal
     */
    @Override
    public final boolean equals(Object obj){
        // Equality holds only when this instance has a vault, obj is a Dataset and the two vaults
        // are equal, whatever Dataset subclass each side is.
        if(getVault() != null || obj != null){
            if(obj instanceof Dataset && getVault() != null){
                return getVault().equals(((Dataset)obj).getVault());
            }
            else{
                return false;
            }
        }
        else{
            return super.equals(obj);
        }
    }
    
    /**
     * Retrieves the hash of the dataset
     * 
     * @return hash of the dataset
     */    
    @Override
    public final int hashCode(){
        // Matches equals by hashing the vault, so datasets that compare equal share a hash code.
        if(getVault() != null){
            return getVault().hashCode();
        }
        else{
            return super.hashCode();
        }
    }
}
