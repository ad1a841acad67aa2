/*
 * Maps the snapshot subtype of a storage dataset, stored in t_storage_dataset with type
 * "snapshot". A snapshot points to its parent volume through parent_id and to its storage through
 * storage_id. It also holds the volumes created from it, which are removed along with it.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@DiscriminatorValue("snapshot")
public class PersistentStorageSnapshot
        extends PersistentStorageDataset implements Serializable {

    @ManyToOne
    @JoinColumn(name = "parent_id")
    private PersistentStorageVolume mParentVolume;
    /**
     * Inverse side keyed by mParentSnapshot on the volume; CascadeType.REMOVE deletes every child
     * volume when the snapshot is removed through the entity manager.
     */
    @OneToMany(
    mappedBy = "mParentSnapshot",
    cascade = CascadeType.REMOVE)
    private Collection<PersistentStorageVolume> mChildVolumes;
    @ManyToOne
    @JoinColumn(name = "storage_id")
    private PersistentStorage mStorage;

    ///////////////////////////////////////////////////
    ////////////PERSISTENCE API////////////////////////
    ///////////////////////////////////////////////////
    public PersistentStorageSnapshot() {
        super();

        mChildVolumes = new LinkedList<>();
    }

    @Override
    public PersistentStorage getStorage() {
        return mStorage;
    }

    @Override
    public void registerStorage(final PersistentStorage aStorage) {
        // aStorage must not be null; it is flagged dirty before the reference is set.
        aStorage.setDirty();
        mStorage = aStorage;
    }

    @Override
    public void unregisterStorage() {
        if (mStorage != null) {
            // Asks the storage to drop this dataset from its own side before the reference is
            // cleared; with no storage only the null assignment happens.
            mStorage.unregisterStorageDataset(this);
        }

        mStorage = null;
    }

    public static PersistentStorageSnapshot getFromDB(final String aId) {
        return (PersistentStorageSnapshot) PersistenceManager.getPersistentObject(
                PersistentStorageSnapshot.class, aId);
    }

    ///////////////////////////////////////////////////
    /////////ASSOCIATION ATTRIBUTES AND METHODS////////
    ///////////////////////////////////////////////////    
    public PersistentStorageVolume getParentVolume() {
        return mParentVolume;
    }

    public void setParentVolume(PersistentStorageVolume aParentVolume) {
        // aParentVolume must not be null; it is flagged dirty before the link is set.
        aParentVolume.setDirty();
        mParentVolume = aParentVolume;
    }

    public Collection<PersistentStorageVolume> getChildVolumes() {
        // Loads the child volumes before returning the live collection.
        PersistenceManager.loadPersistentObjects(mChildVolumes);

        return mChildVolumes;
    }

}
