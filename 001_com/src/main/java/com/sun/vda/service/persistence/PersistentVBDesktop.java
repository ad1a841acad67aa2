/*
 * JPA entity for desktops stored under the discriminator value vbox within the locally managed
 * desktop hierarchy. getFromDB loads one by its key through PersistenceManager and casts the
 * result to this type.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("vbox")
public class PersistentVBDesktop extends PersistentLocallyManagedDesktop implements Serializable {

    public static PersistentVBDesktop getFromDB(String vmId) {
        return (PersistentVBDesktop) PersistenceManager.getPersistentObject(PersistentVBDesktop.class, vmId);
    }
}
