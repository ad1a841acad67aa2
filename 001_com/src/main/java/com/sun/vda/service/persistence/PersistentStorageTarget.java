/*
 * Persists a storage target with its iqn, creation time and state, a link to one storage, and the
 * storage volumes that point at it. destroy clears the target on each volume before deleting.
 * setAndCommitSystemUseState claims the target for system_use with native SQL in its own retried
 * transaction and then updates this object's state and version to match. The claim uses optimistic
 * versioning the same way as the initiator entity.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Unlike the initiator, setSystemUse here refuses whenever any dataset row references this target,
 * whatever its storage. oleStmt only confirms that the version still equals ?2.
 */
@Entity
@Table(name = "t_storage_target")
@NamedNativeQueries(
value = {
        @NamedNativeQuery(
        name = "PersistentStorageTarget.oleStmt",
        query = "UPDATE t_storage_target SET version = version "
        + "WHERE id = ?1 AND version = ?2"),
        @NamedNativeQuery(
        name = "PersistentStorageTarget.setSystemUse",
        query = "UPDATE t_storage_target SET state = 'system_use', version = version + 1 "
        + "WHERE id = ?1 AND version = ?2 AND NOT EXISTS ("
        + "SELECT id FROM t_storage_dataset WHERE target_id = ?1)")
})
public class PersistentStorageTarget extends PersistenceImpl implements
        Serializable {

    // Stored by constant name; setSystemUse writes the literal 'system_use', so the constant names
    // must keep matching the SQL.
    public static enum TargetState {

        available,
        system_use
    }

    @Transient
    private static Logger mLogger =
            Logger.getLogger(PersistentStorageTarget.class.getName());

    // Counter row key for this entity's ids in t_sequence, reserved ten at a time.
    private static final String COLUMN_VALUE = "gen_storage_target";

    @TableGenerator(
    name = COLUMN_VALUE,
    table = "t_sequence",
    pkColumnName = "seq_name",
    valueColumnName = "seq_count",
    pkColumnValue = COLUMN_VALUE,
    allocationSize = 10)
    @Id
    @Column(name = "id", nullable = false)
    @GeneratedValue(generator = COLUMN_VALUE)
    private Long id;

    @Column(name = "iqn")
    private String mIqn;

    @ManyToOne
    @JoinColumn(name = "storage_id")
    private PersistentStorage mStorage;

    // Inverse side: the foreign key belongs to mStorageTarget in PersistentStorageVolume, so
    // changes must be made on the volume.
    @OneToMany(mappedBy = "mStorageTarget")
    private Collection<PersistentStorageVolume> mStorageVolumes;

    @Column(name = "creation_time")
    private Timestamp mCreationTime;

    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private TargetState mTargetState;

    @Version
    @Column(name = "version")
    private Long mVersion;

    //////////////////////////////////////////////////
    ///////////////PERSISTENCE API////////////////////
    //////////////////////////////////////////////////
    public PersistentStorageTarget() {
        // Defaults for a new target; on load the provider replaces them with the stored values.
        mStorageVolumes = new LinkedList<>();
        mTargetState = TargetState.available;
    }

    @Override
    public String getId() {
        // Null until persisted, then the id as decimal text, the form getFromDB accepts.
        return (id != null) ? id.toString() : null;
    }

    public static PersistentStorageTarget getFromDB(String aId) {

        return (PersistentStorageTarget) PersistenceManager.getPersistentObject(
                PersistentStorageTarget.class, aId);
    }

    //////////////////////////////////////////////////
    ///////////DEFAULT ATTRIBUTES/////////////////////
    //////////////////////////////////////////////////
    public String getIqn() {
        return mIqn;
    }

    public void setIqn(String aIqn) {
        mIqn = aIqn;
    }

    public TargetState getState() {
        return mTargetState;
    }

    public void setState(final TargetState targetState) {
        mTargetState = targetState;
    }

    //////////////////////////////////////////////////
    ////////MANY-TO-ONE ASSOCIATION METHODS////////////
    //////////////////////////////////////////////////
    //to storage
    public PersistentStorage getRegisteredStorage() {
        return mStorage;
    }

    public void registerStorage(final PersistentStorage aStorage) {
        // aStorage must not be null; it is flagged dirty before the link is set.
        aStorage.setDirty();
        mStorage = aStorage;
    }

    public void unregisterStorage() {
        if (mStorage != null) {
            // Lets the storage drop this target on its side first; with no storage registered only
            // the null assignment happens.
            mStorage.unregisterStorageTarget(this);
        }

        mStorage = null;
    }

    //to storage volumes
    public Collection<PersistentStorageVolume> getStorageVolumes() {
        // Loads the volumes before returning the live collection, which destroy walks.
        PersistenceManager.loadPersistentObjects(mStorageVolumes);

        return mStorageVolumes;
    }

    //////////////////////////////////////////////////
    ////////DESTROY///////////////////////////////////
    //////////////////////////////////////////////////
    @Override
    public void destroy() throws ServiceException {
        // Checked before any volume is changed, so a failure leaves the associations intact.
        this.ensureNotDirty();

        //clear target id for the associated volumes
        for (PersistentStorageVolume volume : this.getStorageVolumes()) {
            // The volume owns the foreign key, so clearing it there is what unlinks the target;
            // the volume then goes to addObjectToDirtyContext.
            volume.setPersistentStorageTarget(null);

            this.addObjectToDirtyContext(volume);
        }

        //do not associate anymore with the storage volumes
        mStorageVolumes = null;

        //delete the target
        super.destroy();
    }

    ////////////////////////////////////////////////
    ////////VOLATILITY METHODS//////////////////////
    ////////////////////////////////////////////////
    public boolean setAndCommitSystemUseState(final PersistentStorage aStorage) {
        // Returns true only when this call moved the row to system_use, and false when any dataset
        // references this target.
        boolean result = false;

        int noOfAttempts = 0;

        final boolean SKIP_WAITING_FOR_DB_CONN = false;
        final int noOfAttemptsToSetTargetSystemUseState =
                PersistenceManager.getMaxNoOfDbOperationRetries(
                SKIP_WAITING_FOR_DB_CONN);

        EntityManager em = null;
        try {
            em = PersistenceManager.getEntityManager();
            do {
                EntityTransaction tx = null;
                try {
                    tx = em.getTransaction();
                    tx.begin();

                    //check and set the OCC 
                    Query occStmt = em.createNamedQuery(
                            "PersistentStorageTarget.oleStmt");
                    occStmt.setParameter(1, this.getId());
                    occStmt.setParameter(2, mVersion);

                    // Zero rows means another writer changed the version; the exception leaves
                    // through finally, which rolls back.
                    if (occStmt.executeUpdate() == 0) {

                        throw new PersistenceOLException(
                                "Optimistic Lock Exception");
                    }

                    Query updStmt = em.createNamedQuery(
                            "PersistentStorageTarget.setSystemUse");
                    updStmt.setParameter(1, this.getId());
                    // The row still has mVersion, since oleStmt did not change it.
                    updStmt.setParameter(2, mVersion);

                    if (updStmt.executeUpdate() > 0) {
                        result = true;
                    } else {
                        result = false;
                    }

                    tx.commit();
                    // Reaching commit ends the loop; only a caught failure leads to the wait and
                    // another pass.
                    break;
                } catch (PersistenceOperationNotExecutedException ex) {
                    // With a limit of 2, the first two failures retry (the counter becomes 1 and
                    // 2), the condition 2 <= 2 allows a third try, and a third failure rethrows.
                    if (noOfAttempts++ < noOfAttemptsToSetTargetSystemUseState) {
                        mLogger.finest("Setting target system_use state "
                                + noOfAttempts + ". attempt "
                                + "failed. Database operation could not be "
                                + "executed either due to a transaction "
                                + "wait timeout "
                                + "or a broken database connection. "
                                + "Trying again...");
                    } else {
                        //throw exception back to service call
                        throw ex;
                    }
                } finally {
                    //roll back whatever was not committed
                    if (tx.isActive()) {
                        // Rolls back whatever a failed try left open.
                        tx.rollback();
                    }
                }

                // Pauses through PersistenceManager.randomWait(500) between tries.
                PersistenceManager.randomWait(500);
            } while (noOfAttempts <= noOfAttemptsToSetTargetSystemUseState);
        } finally {
            // Closes the entity manager on every exit path.
            em.close();
        }

        if (result) {
            // Local copy follows the committed row: the state is system_use and the version is one
            // higher, as setSystemUse wrote.
            this.setState(TargetState.system_use);
            mVersion++;
        }

        return result;
    }
}
