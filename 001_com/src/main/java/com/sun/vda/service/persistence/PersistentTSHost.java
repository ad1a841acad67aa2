/*
 * Entity for hosts stored under discriminator value "ts" in the PersistentHost hierarchy, with
 * static lookups through PersistenceManager for one host by id and for all such hosts.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("ts")
public class PersistentTSHost
extends PersistentHost
implements Serializable {

    public static PersistentTSHost getFromDB(String id) {
        return (PersistentTSHost)PersistenceManager.getPersistentObject(PersistentTSHost.class, id);
    }
    public <T> T getRegisteredDesktops() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public static Collection<PersistentTSHost> getAllTSHosts(){
        Collection<PersistentTSHost> tsHosts = PersistenceManager.getPersistentObjects(PersistentTSHost.class);
        return tsHosts;
    }

}
