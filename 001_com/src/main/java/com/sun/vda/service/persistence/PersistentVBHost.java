/*
 * JPA entity for hosts stored under the discriminator value vbox in the host hierarchy, with
 * static lookups by id and for all such hosts through PersistenceManager.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("vbox")
public class PersistentVBHost extends PersistentHost implements Serializable {

    /**
     * Public constructor
     */
    public PersistentVBHost() {
    }

    public static PersistentVBHost getFromDB(String id) {
        return (PersistentVBHost) PersistenceManager.getPersistentObject(PersistentVBHost.class, id);
    }

    /**
     * Passing PersistentVBHost.class asks PersistenceManager for rows of this subclass only.
     */
    public static Collection<PersistentVBHost> getAllVBHosts() {
        return PersistenceManager.getPersistentObjects(PersistentVBHost.class);
    }
}
