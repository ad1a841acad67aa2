/*
 * Persists the vc kind of host under discriminator vc and offers two static lookups through
 * PersistenceManager: one host by id, or all stored vc hosts as a collection.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * This class represents the vc implementation of a persistent host.
 * @see com.sun.vda.service.persistence.PersistentHost
 */
@Entity
@DiscriminatorValue(value = "vc")
public class PersistentVCHost extends PersistentHost
        implements Serializable {

    public static PersistentVCHost getFromDB(String id) {
        return (PersistentVCHost) PersistenceManager.getPersistentObject(PersistentVCHost.class, id);
    }

    public static Collection<PersistentVCHost> getAllVCHosts() {
        return PersistenceManager.getPersistentObjects(PersistentVCHost.class);
    }

}
