/*
 * Wraps one persistent initiator record and exposes its LUN type, iqn, credentials, state, owning
 * host and storages. Every read and write is delegated to that record. Host and storages are
 * turned into service objects through CoreFactory and StorageFactory on each read, so each call
 * returns fresh wrappers. New credentials of fixed length come from Storage helpers, as do iqn
 * creation and the installation id used for validation. retryCommit() snapshots the current values
 * in a CommitThis action and hands it to PersistenceManager.retry, whose refresh step reloads the
 * record and whose action reapplies the snapshot before committing.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.core.Host;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentStorage;
import com.sun.vda.service.persistence.PersistentStorageInitiator;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

public class Initiator {
    
    // persistent storage
    protected PersistentStorageInitiator mVault;
    
    
    // length of username
    final static int USERNAME_LENGTH = 8;
    
    // length of password
    final static int PASSWORD_LENGTH = 16;

    // Java logging facility
    private Logger mLogger = Logger.getLogger(Initiator.class.getName());
        

    /**
     * Create an initiator from an existing persistent initiator
     *
     * @param initiator persistent initiator to be wrapped
     */    
    public Initiator(PersistentStorageInitiator initiator) {
        mVault = initiator;
    }
    
    /**
     * Create a Initiator from database info
     *
     * @param initiatorId original database identifier of initiator
     */    
    public Initiator(String initiatorId) {
        mVault = (PersistentStorageInitiator.getFromDB(initiatorId));
    }
    
    /**
     * Creates a new Initiator with an empty iqn
     *
     * @param lunType the lun type of target
     */     
    public Initiator(PersistentStorageInitiator.LunType lunType) {
        // create persistence object
        mVault = new PersistentStorageInitiator();
        
        // fill profile objects
        setLunType(lunType);
        // Starts with an empty iqn; a real one, for example from createIqn(), can be set later
        // with setIqn().
        setIqn(""); 
    }
    
    /**
     * Creates a new Initiator
     *
     * @param lunType the lun type of target
     * @param iqn the iqn of the initiator
     */     
    public Initiator(PersistentStorageInitiator.LunType lunType, String iqn) {
        // create persistence object
        mVault = new PersistentStorageInitiator();
        
        // fill profile objects
        setLunType(lunType);
        setIqn(iqn); 
    }
    
    /**
     * Retrieves the underlying id
     *
     * @return initiator id of the initiator
     */   
    public String getId() {
        return mVault.getId();
    }
    
    /**
     * Refresh the initiator cache from the persistence layer
     * 
     * @return Initiator
     */
    public <T> T update() {
        // The caller's assignment chooses T. Because the cast is unchecked, a wrong target type
        // fails with ClassCastException at the call site, and the same holds for commit().
        mVault = mVault.update();
        return (T)this;
    }

    /**
     * Writes the initiator cache to the persistence layer
     * 
     * @return Initiator
     * @throws com.sun.vda.service.api.ServiceException if initiator creation fails
     */
    public <T> T commit() throws ServiceException {
       mVault = mVault.commit();
       return (T)this;
    }
    
    /**
     * Deletes the initiator from the persistence layer
     * 
     * @throws com.sun.vda.service.api.ServiceException if the deletion fails
     */
    public void destroy() throws ServiceException{
        mVault.destroy();
    }
    
    /**
     * Destroys a initiator in the database at later point
     * 
     * @throws com.sun.vda.service.api.ServiceException if the deletion fails
     */
    public void retryDestroy() throws ServiceException{
        // Hands removal of the record to the persistence retry mechanism, with a message embedding
        // this initiator's toString().
        mVault.retryDestroy("Error destroying initiator: " + this);
    }
    
    /**
     * Retrieves the persistent storage initiator mirrored by the instance
     * @return PersistentStorageInitiator 
     */
    public PersistentStorageInitiator getVault() {
        return mVault;
    }
    
    /**
     * Retrieves the lun type of the initiator
     *
     * @return the lun type of initiator
     */    
    public PersistentStorageInitiator.LunType getLunType() {
        return mVault.getLunType();
    }

    /**
     * Sets the lun type of the initiator
     *
     * @param lunType: the lun type of initiator
     */      
    public void setLunType(PersistentStorageInitiator.LunType lunType) {
        mVault.setLunType(lunType);
    }
    
    /**
     * Retrieves the iqn of the initiator
     *
     * @return the iqn of initiator
     */    
    public String getIqn() {
        return mVault.getIqn();
    }

    /**
     * Sets the iqn of the initiator
     *
     * @param iqn: the iqn of initiator
     */      
    public void setIqn(String iqn) {
        mVault.setIqn(iqn);
    }

    /**
     * Retrieves the username of the initiator
     *
     * @return the username of initiator
     */    
    public String getUsername() {
        return mVault.getUsername();
    }

    /**
     * Sets the username of the initiator
     *
     * @param username: the username of initiator
     */      
    public void setUsername(String username) {
        mVault.setUsername(username);
    }

    /**
     * Retrieves the password of the initiator
     *
     * @return the password of initiator
     */    
    public String getPassword() {
        return mVault.getPassword();
    }

    /**
     * Sets the password of the initiator
     *
     * @param password: the password of initiator
     */      
    public void setPassword(String password) {
        mVault.setPassword(password);
    }
    
    /**
     * Retrieves the state of the initiator
     *
     * @return the state of initiator
     */    
    public PersistentStorageInitiator.InitiatorState getState() {
        return mVault.getState();
    }

    /**
     * Sets the state of the initiator
     *
     * @param initiatorSTate: the state of initiator
     */      
    public void setState(PersistentStorageInitiator.InitiatorState initiatorState) {
        mVault.setState(initiatorState);
    }
    
    /**
     * Retrieves all the storages owning the initiator
     * 
     * @return Collection<Storage> owning the initiator
     * @throws com.sun.vda.service.api.ServiceException
    */
    public Collection<Storage> getStorages() throws ServiceException {
        // The set is built anew on every call, so changing it does not change the record.
        // Duplicates are collapsed according to Storage.equals.
        Collection<Storage> storages = new HashSet<Storage>();

        for(PersistentStorage s : getVault().getStorages()){
            storages.add(StorageFactory.getStorage(s));
        }
        
        return storages;
    }
    
    /**
     * Adds a storage to the initiator
     *
     * @param storage: storage to be added to the initiator
     */      
    public  void addStorage(Storage storage) {
        // Null is ignored, leaving the record's storages unchanged.
        if(storage != null){
            getVault().addStorage(storage.getVault());
        }
    }    

    /**
     * Removes a storage from the initiator
     *
     * @param storage: storage to be removed from the initiator
     */      
    public  void removeStorage(Storage storage) {
        if(storage != null){
            getVault().removeStorage(storage.getVault());
        }
    }     
    
    /**
     * Retrieves the owner host of the initiator
     * 
     * @return Host which this initiator belongs to
    */
    public Host getHost() {
        if (getVault() != null && getVault().getHost() != null) {
            // Creates a new Host wrapper on each call. Returns null when there is no vault or no
            // host is registered.
            return CoreFactory.newHost(getVault().getHost());
        }
        else {
            return null;
        }
    }
    
    /**
     * Sets the host of the initiator
     *
     * @param host: host the initiator belongs to
     */      
    public void setHost(Host host) {
        // A null host leaves the registered host in place, so reapplying a captured null never
        // clears it.
        if(host != null)
            getVault().registerHost(host.getPersistentHost());
    }
    
    /**
     * Creates a iscsi target name
     * 
     * @return iscsi target name
     * @throws com.sun.vda.service.api.ServiceException
     */
    public static String createIqn() throws ServiceException {
        // Delegates entirely to Storage.createIqn().
        return Storage.createIqn();
    }

    /**
     * Checks if the specified iqn belongs to this installation
     * 
     * @param iqn The iqn to check
     * @return true if the iqn is valid otherwise false
     */
    public static boolean isValidIqn(String iqn) throws ServiceException {
        // Accepts only names that begin with the fixed prefix followed by this installation's id.
        // A null iqn throws NullPointerException, and a ServiceException from getInstallId()
        // propagates.
        return iqn.startsWith("iqn.1986-03.com.sun:vdi:" + Storage.getInstallId());
    }
    
    /**
     * Generates a new username
     * 
     */
    public void setUsername() {
        // Replaces the username with a random string of USERNAME_LENGTH (8) characters.
        this.setUsername(Storage.createRandomString(Initiator.USERNAME_LENGTH));
    }
    
     /**
     * Generates a new password
     * 
     */
    public void setPassword() {
        // Replaces the password with a random string of PASSWORD_LENGTH (16) characters.
        this.setPassword(Storage.createRandomString(Initiator.PASSWORD_LENGTH));
    }    
   
    /**
     * Commits the initiator and makes sure retry logic is applied
     * @throws com.sun.vda.service.api.ServiceException
     */
    public void retryCommit() throws ServiceException{        
        // new CommitThis() reads all values now, before the first attempt, so a later refresh
        // cannot change what gets written.
        PersistenceManager.retry(new CommitThis(), "Error committing initiator: " + this);
    }

    /**
     * CommitThis action. Refreshed the instance and retries the commit call if needed
     */
    private class CommitThis implements PersistenceRetryLogic{  
        
        /**
         * Values captured at construction. doAction writes them back on every attempt, even after
         * refresh() has replaced mVault.
         */
        PersistentStorageInitiator.LunType mLunType;
        String msIqn;
        String msUsername;
        String msPassword;        
        PersistentStorageInitiator.InitiatorState mInitiatorState;
        Host mHost;
        Collection<Storage> mStorages;
        
        CommitThis() throws ServiceException {
            mLunType = getLunType();
            msIqn = getIqn();
            msUsername = getUsername();
            msPassword = getPassword();
            mInitiatorState = getState();
            mHost = getHost();
            // getStorages() can throw ServiceException, which is why this constructor and
            // retryCommit() declare it.
            mStorages = getStorages();
        }
        
        /**
         * Reapplies the cached values and commits the initiator
         * @throws ServiceException
         */
        @Override
        public void doAction() throws ServiceException{  
            mLogger.finest("Committing initiator " + Initiator.this);   
            // Every field is reapplied because refresh() reloads the record, which would otherwise
            // lose the captured values.
            setLunType(mLunType);
            setIqn(msIqn);
            setUsername(msUsername);
            setPassword(msPassword);
            setState(mInitiatorState);
            setHost(mHost);
            
            // Makes the record's storages match the captured set. With captured {A, B} and stored
            // {B, C}, A is added and C removed. The removal loop iterates a freshly built set, so
            // removing from the record does not disturb the iteration.
            for (Storage storage : mStorages) {
                if (!getStorages().contains(storage)) {
                    addStorage(storage);
                }
            }
            for (Storage storage : getStorages()) {
                if (!mStorages.contains(storage)) {
                    removeStorage(storage);
                }
            }                
            // commit() replaces mVault with the returned record, so a later attempt works on that
            // object.
            commit();
        }    

        /**
         * Refreshes the instance by retrieving it from the storage layer
         * @throws ServiceException
         */
        @Override 
        public void refresh() throws ServiceException{ 
            // Replaces mVault with the reloaded record. The next doAction writes the captured
            // values over it.
            update();
        }          
    }      
    
    /**
     * Defines initiators as equal if the underlying database id is equal
     * 
     * @param obj another initiator to compare to
     * @return true if equal
     */
    @Override
    public final boolean equals(Object obj){
        // Equality holds only when this instance has a vault, obj is an Initiator and both vaults
        // are equal.
        if(getVault() != null || obj != null){
            if(obj instanceof Initiator && getVault() != null){
                return getVault().equals(((Initiator)obj).getVault());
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
     * Retrieves the hash of the initiator
     * 
     * @return hash of the initiator
     */    
    @Override
    public final int hashCode(){
        // Hashes the vault, so initiators that compare equal share a hash code.
        if(getVault() != null){
            return getVault().hashCode();
        }
        else{
            return super.hashCode();
        }
    }
}
