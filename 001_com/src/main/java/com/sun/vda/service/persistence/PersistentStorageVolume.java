/*
 * A JPA entity for a storage volume, stored as a "volume" row in t_storage_dataset, that links the
 * volume to its storage, an iSCSI-style target and initiator with a LUN, a parent snapshot, child
 * snapshots and either a desktop or a template. setAndCommitStorageTarget and
 * setAndCommitShareData change the target or share data straight in the database inside one
 * transaction each. First a no-op update on the version column acts as an optimistic-lock guard.
 * Then a conditional native update applies only while the version still matches and the volumes
 * already using the target stay within a caller-given limit. Failed database operations are
 * retried after a random pause. The in-memory fields change only after a successful commit.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.Query;

/**
 * SetStorageTarget sets target_id ?1 on row ?2 only if its version is still ?3, and only while at
 * most ?4 volume rows already point at that target; the count reads the same table through a
 * derived table. SetStorageShareData takes row ?1, target ?2, initiator ?3, LUN ?4, limit ?5 and
 * version ?6. Each non-null target or initiator must also exist with state 'available'; <=> is a
 * null-safe comparison. For example, with ?5 = 16384 the row changes while 16384 or fewer volumes
 * share that target and initiator. oleStmt changes nothing but matches no row once the version has
 * moved.
 */
@Entity
@DiscriminatorValue("volume")
@NamedNativeQueries(value={@NamedNativeQuery(name="PersistentStorageVolume.SetStorageTarget",
                                  query="UPDATE t_storage_dataset"
                                       +" SET target_id = ?1, version = version + 1"
                                       +" WHERE id = ?2 AND version = ?3"
                                       +"   AND (SELECT COUNT(*)"
                                       +" FROM (SELECT id,type,target_id"
                                       +" FROM t_storage_dataset) AS datasets"
                                       +"        WHERE datasets.type='volume' AND datasets.target_id = ?1)"
                                       +" <= ?4"
                 ),
                         @NamedNativeQuery(name="PersistentStorageVolume.SetStorageShareData",
                                  query="UPDATE t_storage_dataset"
                                       +" SET target_id = ?2, initiator_id = ?3, lun = ?4, version = version + 1"
                                       +" WHERE id = ?1 AND version = ?6"
                                       // allow null since a check on null will always return nothing
                                       +"   AND ((null <=> ?2) OR EXISTS"
                                               +" (SELECT id FROM t_storage_target WHERE id = ?2 AND state = 'available'))"
                                       +"   AND ((null <=> ?3) OR EXISTS"
                                               +" (SELECT id FROM t_storage_initiator WHERE id = ?3 AND state = 'available'))"
                                       +"   AND (SELECT COUNT(*)"
                                           +" FROM (SELECT id,type,target_id,initiator_id"
                                           +" FROM t_storage_dataset) AS datasets"
                                           +"        WHERE datasets.type='volume' AND datasets.target_id = ?2"
                                           +" AND datasets.initiator_id = ?3)"
                                           +" <= ?5"
                 ),
                          @NamedNativeQuery(name="PersistentStorageVolume.oleStmt",
                                  query="UPDATE t_storage_dataset SET version = version"
                                       +" WHERE id = ?1 AND version = ?2"
                 ),
                         @NamedNativeQuery(name="PersistentStorageVolume.getVolumesByName",
                                  query="SELECT * FROM t_storage_dataset WHERE name = ?1 and type = 'volume'",
                                 resultClass=PersistentStorageVolume.class)
         })
public class PersistentStorageVolume extends PersistentStorageDataset implements Serializable{
    // Used only for finest-level messages about retried database operations.
    private static Logger mLogger = Logger.getLogger(PersistentStorageVolume.class.getName());

    public PersistentStorageTarget getPersistentStorageTarget() {
        return mStorageTarget;
    }

    // Marks a non-null target dirty; passing null just clears the link without touching the old
    // target.
    public void setPersistentStorageTarget(PersistentStorageTarget persistentTarget) {
        if (persistentTarget != null)
            persistentTarget.setDirty();
        mStorageTarget = persistentTarget;
    }

    // Returns true only when the conditional update changed the row, so false means the
    // reference-count limit ?4 was exceeded or the version no longer matched. persistentTarget
    // must be non-null because its id is read at once. Retries are counted so that with a maximum
    // of 2, failures at attempts 0 and 1 are logged and retried, and a third failure is rethrown:
    // at most max+1 tries in total.
    public boolean setAndCommitStorageTarget(PersistentStorageTarget persistentTarget, int calculatedRefCount) {
        boolean success = false;
        int attempt = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(false);
        EntityManager em = null;
        try {
            em = PersistenceManager.getEntityManager();
            do {
                EntityTransaction tx = null;
                try {
                    tx = em.getTransaction();
                    tx.begin();

                    //synchronize access to database using update query on version column
                    Query olGuard = em.createNamedQuery("PersistentStorageVolume.oleStmt");
                    olGuard.setParameter(1,this.getId());
                    olGuard.setParameter(2,this.getVersion());
                    // Zero rows means no row has this id with this instance's version, so another
                    // writer has already changed the dataset.
                    int ole = olGuard.executeUpdate();
                    if (ole == 0) {
                        //throw cache lock exception since other thread had been changing dataset
                        throw new PersistenceOLException("Optimistic Lock Exception");
                    }

                    Query atomicQuery = em.createNamedQuery("PersistentStorageVolume.SetStorageTarget");
                    atomicQuery.setParameter(1,persistentTarget.getId());
                    atomicQuery.setParameter(2, this.getId());
                    atomicQuery.setParameter(3, this.getVersion().longValue());
                    atomicQuery.setParameter(4, calculatedRefCount);
                    // The update itself bumps version in the database, so after success this
                    // instance's getVersion() is one behind the stored row.
                    success = (atomicQuery.executeUpdate() > 0);
                    tx.commit();
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    if (attempt++ < maxNoOfDbOperationRetries) {
                        // otherwise, try again...
                        mLogger.finest("Setting storage target " + attempt + ". attempt failed. Database operation could not be "+
                                     "executed either due to a transaction wait timeout "+
                                     "or a broken database connection. Trying again...");
                    } else {
                        throw e;
                    }
                } finally {
                    // After a commit the transaction is no longer active; after a failure this
                    // rollback leaves the entity manager ready for a fresh begin() on the next
                    // attempt.
                    if (tx.isActive()) tx.rollback();
                }
                // and sleep a short time
                PersistenceManager.randomWait(500);
            } while (attempt <= maxNoOfDbOperationRetries);
        } finally {
            // One entity manager serves every attempt and is closed once, whether the loop ended
            // by success or by a rethrown exception.
            em.close();
        }
        // The in-memory link is set only after the commit, so a refused update leaves this object
        // unchanged.
        if (success) {
            setPersistentStorageTarget(persistentTarget);
        }
        return success;

    }

    // Unlike setAndCommitStorageTarget, a null target or initiator is allowed here and stored as
    // SQL NULL. The availability checks in SetStorageShareData are skipped for a null id.
    public boolean setAndCommitShareData(PersistentStorageTarget persistentTarget, PersistentStorageInitiator persistentInitiator, long lun, final int calculatedRefCount) {
        boolean success = false;
        int attempt = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(false);
        EntityManager em = null;
        try {
            em = PersistenceManager.getEntityManager();
            do {
                EntityTransaction tx = null;
                try {
                    tx = em.getTransaction();
                    tx.begin();

                    //synchronize access to database using update query on version column
                    Query olGuard = em.createNamedQuery("PersistentStorageVolume.oleStmt");
                    olGuard.setParameter(1,this.getId());
                    olGuard.setParameter(2,this.getVersion());
                    int ole = olGuard.executeUpdate();
                    if (ole == 0) {
                        //throw exception since other thread had been changing dataset
                        throw new PersistenceOLException("Optimistic Lock Exception");
                    }
                    Query atomicQuery = em.createNamedQuery("PersistentStorageVolume.SetStorageShareData");
                    atomicQuery.setParameter(1,this.getId());
                    // A null id becomes a NULL parameter, which passes the null-safe check in the
                    // query.
                    atomicQuery.setParameter(2,(persistentTarget==null?null:persistentTarget.getId()));
                    atomicQuery.setParameter(3, (persistentInitiator==null?null:persistentInitiator.getId()));
                    atomicQuery.setParameter(4, lun);
                    atomicQuery.setParameter(5, calculatedRefCount);
                    atomicQuery.setParameter(6, this.getVersion().longValue());
                    success = (atomicQuery.executeUpdate() > 0);
                    tx.commit();
                    break;
                } catch (PersistenceOperationNotExecutedException e) {
                    // Uses the same retry counting as setAndCommitStorageTarget, including its log
                    // text.
                    if (attempt++ < maxNoOfDbOperationRetries) {
                        // otherwise, try again...
                        mLogger.finest("Setting storage target " + attempt + ". attempt failed. Database operation could not be "+
                                     "executed either due to a transaction wait timeout "+
                                     "or a broken database connection. Trying again...");
                    } else {
                        throw e;
                    }
                } finally {
                    if (tx.isActive()) tx.rollback();
                }
                // and sleep a short time
                PersistenceManager.randomWait(500);
            } while (attempt <= maxNoOfDbOperationRetries);
        } finally {
            em.close();
        }
        if (success) {
            // All three fields are copied only after success; the primitive lun is boxed to a Long
            // for setLun.
            setPersistentStorageTarget(persistentTarget);
            setPersistentStorageInitiator(persistentInitiator);
            setLun(lun);
        }
        return success;

    }

    // setVirtualDriveType maps system to drive order 0 and every other value to 1.
    public enum VirtualDriveType { system, user_data };


    public Long getLun() {
        return mLun;
    }

    public void setLun(Long lun) {
        mLun = lun;
    }

    public PersistentStorageInitiator getPersistentStorageInitiator() {
        return mStorageInitiator;
    }

    public void setPersistentStorageInitiator(PersistentStorageInitiator persistentInitiator) {
        if (persistentInitiator != null)
            persistentInitiator.setDirty();
        mStorageInitiator = persistentInitiator;
    }

    // The lookup is by id through PersistenceManager, and the result is cast to this class.
    public static PersistentStorageVolume getFromDB(String id) {
        return (PersistentStorageVolume)PersistenceManager.getPersistentObject(PersistentStorageVolume.class, id);
    }

    public PersistentStorageSnapshot getParentSnapshot() {
        return mParentSnapshot;
    }

    // The argument must be non-null, since setDirty is called on it before the field is assigned.
    public void setParentSnapshot(PersistentStorageSnapshot parentSnapshot) {
        parentSnapshot.setDirty();
        mParentSnapshot = parentSnapshot;
    }

    // Loads the mapped snapshots through PersistenceManager, then returns the field's own
    // collection rather than a copy.
    public Collection<PersistentStorageSnapshot> getChildSnapshots() {
        PersistenceManager.loadPersistentObjects(mChildSnapshots);
        return mChildSnapshots;
    }

    // Keeps the invariant that at most one of mDesktop and mTemplate is set: assigning one clears
    // the other, and null clears both. Any other PersistentVM type raises PersistenceException and
    // leaves both fields as they were.
    void setPersistentVM(PersistentVM persistentVM) {
        if (persistentVM == null) {
            mDesktop = null;
            mTemplate = null;
        } else {
            if (persistentVM instanceof PersistentLocallyManagedDesktop) {
                mDesktop = (PersistentLocallyManagedDesktop)persistentVM;
                mTemplate = null;
            } else if (persistentVM instanceof PersistentTemplateBaseImpl) {
                mTemplate = (PersistentTemplateBaseImpl)persistentVM;
                mDesktop = null;
            } else {
                throw new PersistenceException("Could not set PersistentVM for storage volume: type invalid.");
            }
        }
    }

    // Returns the desktop if set, otherwise the template, or null when neither is set. Having both
    // set is treated as corrupt state.
    public PersistentVM getPersistentVM() {
        if (mDesktop != null && mTemplate != null) {
            throw new PersistenceException("PersistentStorageVolume is in an inconsistent state!");
        }
        return (mDesktop == null) ? mTemplate : mDesktop;
    }


    // Marks the current initiator and target dirty before clearing them, because the setters
    // called with null do not mark the old objects.
    private void destroyImpl() throws ServiceException {
        PersistentStorageInitiator persistentInitiator = getPersistentStorageInitiator();
        if (persistentInitiator != null) {
            persistentInitiator.setDirty();
        }
        setPersistentStorageInitiator(null);
        PersistentStorageTarget persistentTarget = getPersistentStorageTarget();
        if (persistentTarget != null) {
            persistentTarget.setDirty();
        }
        setPersistentStorageTarget(null);
    }

    @Override
    public void destroy() throws ServiceException {
        // Links are cleared before the superclass destroy runs, in both destroy and retryDestroy.
        destroyImpl();
        super.destroy();
    }

    @Override
    public void retryDestroy(String parentActionXml) throws ServiceException {
        destroyImpl();
        super.retryDestroy(parentActionXml);
    }


    public Long getSize() {
        return mVolumeSize;
    }

    public void setSize(Long volumeSize) {
        mVolumeSize = volumeSize;
    }

    @Override
    public PersistentStorage getStorage() {
        return mStorage;
    }

    @Override
    public void registerStorage(PersistentStorage persistentStorage) {
        // The storage must be non-null and is marked dirty before it is linked.
        persistentStorage.setDirty();
        mStorage = persistentStorage;
    }

    @Override
    public void unregisterStorage() {
        // The storage is asked to drop this dataset before the back-reference is cleared.
        if (mStorage != null)
            mStorage.unregisterStorageDataset(this);
        mStorage = null;
    }

    // Uses the read-side retry limit (getMaxNoOfDbOperationRetries(true)) and a new entity manager
    // for each attempt, closed in finally. It returns the first successful result list, which may
    // be empty when no volume has that name. After the final allowed failure the exception is
    // rethrown.
    public static Collection<PersistentStorageVolume> getPersistentVolumesByName(String name) {
        List<PersistentStorageVolume> volumes = new LinkedList<PersistentStorageVolume>();
        int attempt = 0;
        int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query = em.createNamedQuery("PersistentStorageVolume.getVolumesByName");
                query.setParameter(1, name);
                // Replaces the empty list with the query's result list, unchecked, since the named
                // query maps rows to this class.
                volumes = query.getResultList();
                return volumes;
            } catch (PersistenceOperationNotExecutedException e) {
                if (attempt++ < maxNoOfDbOperationRetries) {
                    mLogger.finest("Database operation could not be executed either due to a transaction wait timeout "+
                                 "or a broken database connection. Trying again...");
                } else {
                    throw e;
                }
            } finally {
                em.close();
            }
            PersistenceManager.randomWait(500);
        } while (attempt <= maxNoOfDbOperationRetries);
        return volumes;
    }

    public VirtualDriveType getVirtualDriveType() {
        return mVirtualDriveType;
    }

    // The parameter is a drive type despite its name. Passing null stores null as the type and
    // sets the order to 1, because system.equals(null) is false.
    public void setVirtualDriveType(VirtualDriveType version) {
        mVirtualDriveType = version;
        if (VirtualDriveType.system.equals(version))
            mVirtualDriveOrder = 0;
        else
            mVirtualDriveOrder = 1;
    }


    public Byte getVirtualDriveOrder() {
        return mVirtualDriveOrder;
    }

    private void setmVirtualDriveOrder(Byte mVirtualDriveOrder) {
        this.mVirtualDriveOrder = mVirtualDriveOrder;
    }

    @Column(name="lun")
    private Long mLun;
    @Column(name="volume_size")
    private Long mVolumeSize;

    // Persisted as the enum constant's name. The defaults, system with order 0, match what
    // setVirtualDriveType would set.
    @Column(name="v_drive")
    @Enumerated(EnumType.STRING)
    private VirtualDriveType mVirtualDriveType = VirtualDriveType.system;
    @Column(name="v_drive_order")
    private Byte mVirtualDriveOrder =0;




    // At most one of mDesktop and mTemplate is non-null, which setPersistentVM enforces and
    // getPersistentVM checks.
    @ManyToOne(cascade=CascadeType.MERGE) @JoinColumn(name="desktop_id") private PersistentLocallyManagedDesktop mDesktop;
    @ManyToOne(cascade=CascadeType.MERGE) @JoinColumn(name="template_id") private PersistentTemplateBaseImpl mTemplate;
    @ManyToOne @JoinColumn(name="target_id") private PersistentStorageTarget mStorageTarget;
    @ManyToOne @JoinColumn(name="initiator_id") private PersistentStorageInitiator mStorageInitiator;
    @ManyToOne @JoinColumn(name="parent_id") private PersistentStorageSnapshot mParentSnapshot;
    // The inverse side of PersistentStorageSnapshot.mParentVolume; removing this volume cascades
    // removal to its child snapshots.
    @OneToMany(mappedBy="mParentVolume", cascade=CascadeType.REMOVE) private Collection<PersistentStorageSnapshot> mChildSnapshots = new LinkedList<PersistentStorageSnapshot>();
    @ManyToOne @JoinColumn(name="storage_id") private PersistentStorage mStorage;
}
