/*
 * Wraps a persistent target record and passes the IQN, state and storage link through to it,
 * adding no state of its own beyond the record. update() and commit() swap in the record the
 * persistence layer returns, so later calls act on that object. retryCommit() captures the current
 * IQN, state and storage, then hands a retry action to the persistence manager that writes them
 * back before each commit. Equality and hash code follow the wrapped record.
 */
package com.sun.vda.service.storage;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentStorageTarget;

import java.util.logging.Logger;

/**
* A target is a lun/path combo.  Each storage platform supports a target object.  It is usually configured
* to have many luns.  Each lun has a unique path.  Therefore please note this is NOT a persistent object.
* It is an object that provides functionality on top of the PersistentStorageTarget
 */
public class Target {

    protected PersistentStorageTarget mVault;
    private Logger mLogger = Logger.getLogger(Target.class.getName());

    public Target (PersistentStorageTarget vault) {
        mVault = vault;
    }

    public Target(String sId) {
        mVault = PersistentStorageTarget.getFromDB(sId);
    }

    public Target () {
        mVault = new PersistentStorageTarget();
    }

    public String getId() {
        return (mVault.getId());
    }

    /**
     * The record returned by update() or commit() replaces mVault; the cast to T is unchecked, so
     * a wrong T fails only when the caller uses the result.
     */
    public <T> T update() {
        mVault = (PersistentStorageTarget) mVault.update();
        return (T) this;
    }

    public <T> T commit() throws ServiceException {
        mVault = (PersistentStorageTarget) mVault.commit();
        return (T) this;
    }

    public void destroy() throws ServiceException {
        mVault.destroy();
    }
    
    public void retryDestroy() throws ServiceException {
        mVault.retryDestroy("Error destroying target: " + this);
    }

    public PersistentStorageTarget getVault() {
        return (mVault);
    }

    public String getIqn() {
        return (mVault.getIqn());
    }

    public void setIqn(String sIqn) {
        mVault.setIqn(sIqn);
    }

    public PersistentStorageTarget.TargetState getState() {
        return (mVault.getState());
    }

    public void setState(PersistentStorageTarget.TargetState state) {
        mVault.setState(state);
    }

    /**
     * Builds a new Storage from the registered persistent storage on each call; the factory
     * returns null for a type it doesn't know.
     */
    public Storage getStorage() throws ServiceException {
        return (StorageFactory.getStorage(getVault().getRegisteredStorage()));
    }

    /**
     * A null storage leaves the registration as it was; removeStorage() is the way to clear it.
     */
    public void setStorage(Storage storage)  {
        if (storage != null) {
            getVault().registerStorage(storage.getVault());
        }
    }

    public void removeStorage()  {
        getVault().unregisterStorage();
    }

    public long getVolumeCount(Initiator initiator) throws ServiceException {
        return (getStorage().getVolumeCount(this, initiator));
    }

    /**
     * Sets a newly created IQN.
     */
    public void setIqn() throws ServiceException
    {
        setIqn(Storage.createIqn());
    }

    public void retryCommit() throws ServiceException {
        PersistenceManager.retry(new CommitThis(), "Error committing target: " + this);
    }

    @Override
    public final boolean equals(Object o) {
        // Two Targets are equal when their records are equal; a Target with no record never equals
        // another Target.
        boolean bEquals = false;
        if ( getVault() == null && o == null )
            bEquals = super.equals(o);
        else if ( o instanceof Target ) {
            PersistentStorageTarget vault = getVault();
            if ( vault != null )
                bEquals = vault.equals(((Target)o).getVault());
        }
        return ( bEquals );
    }

    @Override
    public final int hashCode() {
        int nHashCode;
        // Hashes the record so that equal Targets hash alike.
        if ( getVault() == null )
            nHashCode = super.hashCode();
        else
            nHashCode = getVault().hashCode();
        return ( nHashCode );
    }

    private class CommitThis implements PersistenceRetryLogic {

        String msIqn;
        PersistentStorageTarget.TargetState mTargetState;
        Storage mStorage;
        /**
         * The snapshot is taken once, when retryCommit() builds this action; getStorage() may
         * throw here, so the retry never starts.
         */
        CommitThis() throws ServiceException {
            msIqn = getIqn();
            mTargetState = getState();
            mStorage = getStorage();
        }
        @Override
        public void doAction() throws ServiceException {
            mLogger.finest("Committing target " + Target.this);

            // refresh() reloads the record through update(), which may overwrite these fields, so
            // the snapshot is reapplied before commit.
            setIqn(msIqn);
            setState(mTargetState);
            setStorage(mStorage);

            commit();
        }

        @Override
        public void refresh() throws ServiceException {
            update();
        }
    }
}
