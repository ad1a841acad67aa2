/*
 * A JPA entity for a desktop provider stored with discriminator "ts" that has no storages, so all
 * three storage methods throw UnsupportedOperationException. destroy refuses while any pool still
 * references the provider and otherwise defers to the superclass. Lookups go through
 * PersistenceManager by id or for all instances.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity @DiscriminatorValue("ts")
public class PersistentTSDesktopProvider extends PersistentDesktopProvider implements Serializable {

    @Override
    public Collection<PersistentStorage> getStorages() {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void addStorage(PersistentStorage storage) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void removeStorage(PersistentStorage storage) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public static PersistentTSDesktopProvider getFromDB(String id) {
        return (PersistentTSDesktopProvider)PersistenceManager.getPersistentObject(PersistentTSDesktopProvider.class, id);
    }

    @Override
    public void destroy()  throws ServiceException {
        // Deletion is blocked while any pool remains. The ServiceException carries the key
        // "error_provider_delete_failed" with the provider name as its only parameter.
        if (getPools().size() > 0) {
            Object[] params = {getName()};
            throw new ServiceException("error_provider_delete_failed", params);
        }
        super.destroy();
    }

     /**
      * The list from PersistenceManager is cast unchecked to whatever type the caller assigns it
      * to.
      */
     public static <T>T getAllTSDesktopProviders() {
         return (T)PersistenceManager.getPersistentObjects(PersistentTSDesktopProvider.class);
     }
}
