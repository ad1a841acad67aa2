/*
 * Persists the vc kind of desktop provider under discriminator vc. It adds two static lookups
 * through PersistenceManager: one provider by id, or every stored vc provider. Deletion is guarded
 * so that a provider that still owns pools stays in the database.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A desktop provider which represents a Virtual Center
 */
@Entity
@DiscriminatorValue(value = "vc")
public class PersistentVCDesktopProvider extends PersistentDesktopProvider
        implements Serializable {

    @Override
    public Collection<PersistentStorage> getStorages() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addStorage(PersistentStorage storage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStorage(PersistentStorage storage) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static PersistentVCDesktopProvider getFromDB(String id) {
        return (PersistentVCDesktopProvider) PersistenceManager.getPersistentObject(PersistentVCDesktopProvider.class, id);
    }

    /**
     * Refuses to delete while any pool is attached, raising ServiceException with key
     * error_provider_delete_failed and the provider name as its only argument; only an empty pool
     * set reaches super.destroy().
     */
    @Override
    public void destroy() throws ServiceException {
        if (getPools().size() > 0) {
            Object[] args = new Object[1];
            args[0] = getName();

            throw new ServiceException("error_provider_delete_failed", args);
        }
        super.destroy();
    }

    /**
     * Returns all stored vc providers cast to whatever type the caller assigns the result to, so a
     * mismatched target type fails only at the caller's assignment.
     */
    public static <T> T getAllVCDesktopProviders() {
        return (T) PersistenceManager.getPersistentObjects(PersistentVCDesktopProvider.class);
    }
}
