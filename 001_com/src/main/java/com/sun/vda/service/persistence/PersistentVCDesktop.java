/*
 * Maps the vc kind of persisted desktop, stored under discriminator value vc, and loads one by id
 * through PersistenceManager, casting the generic result to this type.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue(value = "vc")
public class PersistentVCDesktop extends PersistentDesktop implements Serializable {

    public static PersistentVCDesktop getFromDB(String id) {
        return (PersistentVCDesktop) PersistenceManager.getPersistentObject(PersistentVCDesktop.class, id);
    }
}
