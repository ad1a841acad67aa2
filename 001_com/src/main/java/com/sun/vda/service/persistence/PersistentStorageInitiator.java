/*
 * Persists a storage initiator with its iqn, login username and password, LUN type and state. It
 * links to storages through the join table t_storage_has_initiator, to one host, and to the
 * storage volumes that point at it. The password lives encrypted in its column and in clear text
 * in a transient field; setPassword keeps the two in step, and so does decryptPassword, which runs
 * at construction and after each load. destroy detaches the volumes before the delete.
 * setAndCommitSystemUseState moves the row to system_use with native SQL in its own retried
 * transaction, then mirrors the outcome in this object's state and version.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.PostLoad;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * oleStmt writes version onto itself, so it changes no data but matches zero rows once another
 * writer has raised the version. setSystemUse sets the state and adds one to the version only
 * while the version still matches ?3 and no dataset row links this initiator (?1) with the given
 * storage (?2).
 */
@Entity
@Table(name = "t_storage_initiator")
@NamedNativeQueries(
value = {
        @NamedNativeQuery(
        name = "PersistentStorageInitiator.oleStmt",
        query = "UPDATE t_storage_initiator SET version = version "
        + "WHERE id = ?1 AND version = ?2"),
        @NamedNativeQuery(
        name = "PersistentStorageInitiator.setSystemUse",
        query = "UPDATE t_storage_initiator SET state = 'system_use', "
        + "version = version + 1 WHERE id = ?1 and version = ?3 "
        + "AND NOT EXISTS (SELECT id FROM t_storage_dataset "
        + "WHERE initiator_id = ?1 AND storage_id = ?2)")
})
public class PersistentStorageInitiator extends PersistenceImpl implements
        Serializable {

    // Stored by constant name because of EnumType.STRING, and setSystemUse writes the literal
    // 'system_use'. Renaming a constant would break both the stored rows and that query.
    public static enum InitiatorState {

        available,
        system_use
    };

    /**
     * Various storage array might support a different maximum LUN.
     */
    public static enum LunType {

        /**
         * Each constant carries the value that maxLun() returns. For example, FLAT_SPACE.maxLun()
         * gives 15000 and LUN0.maxLun() gives 1; the constant name is what goes into lun_type.
         */
        LUN0(1),
        PERIPHERAL_DEVICE(200),
        FLAT_SPACE(15000),
        OFFLINE(200);
        private int mnMaxLuNumber;

        LunType(final int aLunNumber) {
            this.mnMaxLuNumber = aLunNumber;
        }

        public int maxLun() {
            return this.mnMaxLuNumber;
        }
    }

    @Transient
    private static Logger mLogger =
            Logger.getLogger(PersistentStorageInitiator.class.getName());

    // Key of this entity's counter row in t_sequence, handed out in blocks of ten ids like the
    // other storage entities.
    private static final String COLUMN_VALUE = "gen_storage_initiator";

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

    @Column(name = "username")
    private String mUsername;

    // Holds only the output of mEnigma.encrypt, or null when no password is set; the clear text
    // never goes to this column.
    @Column(name = "password")
    private String mPassword;
    // Transient clear text returned by getPassword; an empty string, never null, when no password
    // is stored.
    @Transient
    private String mLoginPwdClear;
    @Transient
    private PersistentPBECipher mEnigma;
    @Column(name = "lun_type")
    @Enumerated(EnumType.STRING)
    private LunType mLunType;
    // Owning side of the link to storages, so adding to or removing from this collection is what
    // writes or deletes rows in the join table.
    @ManyToMany
    @JoinTable(name = "t_storage_has_initiator",
    joinColumns = @JoinColumn(name = "initiator_id", referencedColumnName = "id"),
    inverseJoinColumns = @JoinColumn(name = "storage_id", referencedColumnName = "id"))
    private Collection<PersistentStorage> mStorages;
    @ManyToOne
    @JoinColumn(name = "host_id")
    private PersistentHost mHost;
    // Inverse side: the foreign key belongs to mStorageInitiator in PersistentStorageVolume, so a
    // change made only here writes nothing.
    @OneToMany(mappedBy = "mStorageInitiator")
    private Collection<PersistentStorageVolume> mStorageVolumes;
    @Column(name = "state")
    @Enumerated(EnumType.STRING)
    private InitiatorState mInitiatorState;
    // Besides JPA's own check, this value is passed by hand to both native queries in
    // setAndCommitSystemUseState.
    @Version
    @Column(name = "version")
    private Long mVersion;

    ///////////////////////////////////////////////////
    ////////////////PERSISTENCE API////////////////////
    ///////////////////////////////////////////////////
    public PersistentStorageInitiator() {
        super();
        mStorages = new LinkedList<>();
        mStorageVolumes = new LinkedList<>();

        // The cipher must exist before decryptPassword runs, both here and in the @PostLoad call
        // after a load.
        mEnigma = new PersistentPBECipher();
        mLunType = LunType.LUN0;
        mInitiatorState = InitiatorState.available;

        // mPassword is still null at this point, so this only sets the clear text to an empty
        // string.
        this.decryptPassword();
    }

    @Override
    public String getId() {
        return (id != null) ? id.toString() : null;
    }

    public static PersistentStorageInitiator getFromDB(final String aId) {
        return (PersistentStorageInitiator) PersistenceManager.getPersistentObject(
                PersistentStorageInitiator.class, aId);
    }

    ///////////////////////////////////////////////////
    ////////////DEFAULT ATTRIBUTES/////////////////////
    ///////////////////////////////////////////////////
    public String getIqn() {
        return mIqn;
    }

    public void setIqn(final String aIqn) {
        this.mIqn = aIqn;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(final String aUsername) {
        this.mUsername = aUsername;
    }

    // Runs after the provider fills the fields from the row, so the clear text follows the stored
    // cipher text; a null column gives an empty string.
    @PostLoad
    private void decryptPassword() {
        this.mLoginPwdClear = (mPassword != null) ? this.mEnigma.decrypt(
                mPassword) : new String();
    }

    public String getPassword() {
        return mLoginPwdClear;
    }

    public void setPassword(final String aPassword) {
        // Keeps both fields in step: setPassword(null) leaves getPassword() returning "" and the
        // column null.
        if (aPassword != null) {
            this.mLoginPwdClear = aPassword;
            this.mPassword = this.mEnigma.encrypt(aPassword);
        } else {
            this.mLoginPwdClear = new String();
            this.mPassword = null;
        }
    }

    ///////////////////////////////////////////////////
    //////////NON-DEFAULT ATTRIBUTES////////////////////
    ///////////////////////////////////////////////////
    public LunType getLunType() {
        return mLunType;
    }

    public void setLunType(LunType aLunType) {
        mLunType = aLunType;
    }

    public InitiatorState getState() {
        return mInitiatorState;
    }

    public void setState(final InitiatorState aInitiatorState) {
        mInitiatorState = aInitiatorState;
    }

    ///////////////////////////////////////////////////
    /////////ASSOCIATION ATTRIBUTES AND METHODS////////
    ///////////////////////////////////////////////////    
    //to storages
    public Collection<PersistentStorage> getStorages() {
        // Loads the members before handing out the live collection; addStorage and removeStorage
        // change it through this getter.
        PersistenceManager.loadPersistentObjects(mStorages);

        return mStorages;
    }

    void setStorages(final Collection<PersistentStorage> aStorages) {
        mStorages = aStorages;
    }

    public void addStorage(final PersistentStorage aStorage) {
        getStorages().add(aStorage);
    }

    public void removeStorage(PersistentStorage aStorage) {
        // aStorage must not be null, since it is flagged dirty before the link is dropped.
        aStorage.setDirty();
        getStorages().remove(aStorage);
    }

    //to storage volumes
    public Collection<PersistentStorageVolume> getStorageVolumes() {
        PersistenceManager.loadPersistentObjects(mStorageVolumes);

        return mStorageVolumes;
    }

    //to host
    public PersistentHost getHost() {
        return mHost;
    }

    public void registerHost(PersistentHost aHost) {
        // aHost must not be null; it is flagged dirty before the reference is set.
        aHost.setDirty();
        mHost = aHost;
    }

    public void unregisterHost() {
        // With no host registered this only leaves mHost null.
        if (mHost != null) {
            mHost.setDirty();
        }

        mHost = null;
    }

    ///////////////////////////////////////////////////
    ////////////DESTROY////////////////////////////////
    ///////////////////////////////////////////////////
    @Override
    public void destroy() throws ServiceException {
        // Checked before any volume is touched, so a failure here leaves every association as it
        // was.
        this.ensureNotDirty();

        //clear initiator id for the associated volumes
        for (PersistentStorageVolume volume : this.getStorageVolumes()) {
            // The volume owns the foreign key, so the link is cleared on the volume, and the
            // volume is then passed to addObjectToDirtyContext.
            volume.setPersistentStorageInitiator(null);

            this.addObjectToDirtyContext(volume);
        }

        //do not associate anymore with the storage volumes
        mStorageVolumes = null;

        //delete the initiator
        super.destroy();
    }

    // Returns true only when this call moved the row to system_use. It returns false when a
    // dataset already joins this initiator with aStorage. It opens its own entity manager and
    // transaction rather than going through commit().
    public boolean setAndCommitSystemUseState(final PersistentStorage aStorage) {
        boolean result = false;

        int noOfAttempts = 0;

        final boolean SKIP_WAITING_FOR_DB_CONN = false;
        // Upper bound on retries; the false argument is passed to PersistenceManager as shown.
        final int noOfAttemptsToSetInitiatorSystemUseState =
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
                            "PersistentStorageInitiator.oleStmt");
                    occStmt.setParameter(1, this.getId());
                    occStmt.setParameter(2, mVersion);

                    // Zero rows means the stored version no longer equals mVersion. The exception
                    // leaves through the finally block, which rolls back.
                    if (occStmt.executeUpdate() == 0) {

                        throw new PersistenceOLException(
                                "Optimistic Lock Exception");
                    }

                    Query updStmt = em.createNamedQuery(
                            "PersistentStorageInitiator.setSystemUse");
                    updStmt.setParameter(1, this.getId());
                    updStmt.setParameter(2, aStorage.getId());
                    // The same mVersion is still valid for this statement because oleStmt left the
                    // version unchanged.
                    updStmt.setParameter(3, mVersion);

                    // A row count of zero means the NOT EXISTS guard found a dataset for this
                    // initiator and storage, so the state is left alone.
                    if (updStmt.executeUpdate() > 0) {
                        result = true;
                    } else {
                        result = false;
                    }

                    tx.commit();
                    // After a commit the loop ends at once; the wait and the loop condition are
                    // reached only after a caught failure.
                    break;
                } catch (PersistenceOperationNotExecutedException ex) {
                    // With a limit of 3, failures on tries 1 to 3 log and retry (the counter
                    // becomes 1, 2, 3). The condition 3 <= 3 allows a fourth try, and a fourth
                    // failure rethrows, so there are at most limit + 1 tries.
                    if (noOfAttempts++ < noOfAttemptsToSetInitiatorSystemUseState) {
                        mLogger.finest("Setting initiator system_use state "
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
                        // Undoes any uncommitted work on every failure path before the next try or
                        // the rethrow.
                        tx.rollback();
                    }
                }

                // Pauses through PersistenceManager.randomWait(500) before the next try.
                PersistenceManager.randomWait(500);
            } while (noOfAttempts <= noOfAttemptsToSetInitiatorSystemUseState);
        } finally {
            // Closes the entity manager after success, a rethrow or any other exception.
            em.close();
        }

        if (result) {
            // Mirrors the committed update locally: the state becomes system_use and mVersion
            // matches the version + 1 that setSystemUse wrote, so later version checks from this
            // object still match.
            this.setState(InitiatorState.system_use);
            mVersion++;
        }

        return result;
    }
}
