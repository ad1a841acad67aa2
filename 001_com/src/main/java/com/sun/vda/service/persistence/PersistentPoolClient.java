/*
 * Maps a pool-client row of t_poolclient as a JPA entity whose subtype is chosen by the
 * six-character type column. Each client is identified by a distinguished name and linked to many
 * pools and one user directory. It owns the pool link through the t_poolclient_has_pool join table
 * and loads that link lazily before returning it. Removing a pool or the user directory marks the
 * other side dirty, and destroy marks every linked pool dirty before dropping the links. A static
 * lookup finds a client by distinguished name with bounded retries and returns null when none
 * matches.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name="t_poolclient")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type",
                     discriminatorType=DiscriminatorType.STRING,
                     length=6)
public abstract class PersistentPoolClient extends PersistenceImpl
implements Serializable {
    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentPoolClient.class.getName());

    private static final String COLUMN_VALUE = "gen_poolclient";

    /**
     * Used to generate a primary key (Long) for this class entries, managed by
     * the data provider.
     *
     * The JPA implementation (transparent to the user) looks this up and
     * increments when a new object of this class is created.
     */
    @TableGenerator(
            name=COLUMN_VALUE,
            table="t_sequence",
            pkColumnName="seq_name",
            valueColumnName="seq_count",
            pkColumnValue=COLUMN_VALUE,
            allocationSize=10)
    @Column(name="id",nullable=false)
    @Id
    @GeneratedValue(generator=COLUMN_VALUE)
    private Long id;

    @Column(name="distinguished_name")
    private String mDistinguishedName;

    @Column(name="description")
    private String mDescription;

    @Version
    @Column(name="version")
    private Long mVersion;

    /**
     * Owning side of the many-to-many link. Merging a client cascades the merge to its pools.
     */
    @ManyToMany(cascade=CascadeType.MERGE)
    @JoinTable(name="t_poolclient_has_pool",
            joinColumns=
            @JoinColumn(name="pool_client_id",
            referencedColumnName="id"),
            inverseJoinColumns=
            @JoinColumn(name="pool_id",
            referencedColumnName="id"))
    private Collection<PersistentPool> mPools =
        new LinkedList<PersistentPool>();

    /**
     * Stored in ud_id and changed through registerUserDirectory and unregisterUserDirectory.
     */
    @ManyToOne
    @JoinColumn(name="ud_id")
    private PersistentUserDirectory mUserDirectory;

    @Override
    public String getId() {
        return (id != null ? id.toString() : null);
    }

    /**
     * Returns the loaded relation itself, so addPool and removePool edit it in place.
     */
    public Collection<PersistentPool> getPools() {
        PersistenceManager.loadPersistentObjects(mPools);
        return mPools;
    }

    void setPools(Collection<PersistentPool> pools) {
        mPools = pools;
    }

    /**
     * Changes only the owning side's collection. The added pool itself is not marked dirty here.
     */
    public void addPool(PersistentPool pool) {
        getPools().add(pool);
    }

    public void removePool(PersistentPool pool) {
        // The pool is marked dirty before the link is dropped.
        pool.setDirty();
        getPools().remove(pool);
    }

    public static PersistentPoolClient getFromDB(String objectId) {
        return (PersistentPoolClient)PersistenceManager.getPersistentObject(
            PersistentPoolClient.class, objectId);
    }

    public String getDistinguishedName() {
        return mDistinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        mDistinguishedName = distinguishedName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public PersistentUserDirectory getUserDirectory() {
        return mUserDirectory;
    }

    public void registerUserDirectory(PersistentUserDirectory userDirectory) {
        mUserDirectory = userDirectory;
    }

    public void unregisterUserDirectory() {
        // Marks the old directory dirty only when one is set. A second call just reassigns null.
        if (mUserDirectory != null) {
            mUserDirectory.setDirty();
        }
        mUserDirectory = null;
    }

    @Override
    public void destroy() throws ServiceException {
        // Walks mPools directly, without loading it through getPools first, and marks each pool
        // dirty before the collection is set to null.
        Iterator<PersistentPool> iter = mPools.iterator();
        while (iter.hasNext()) {
            iter.next().setDirty();
        }
        setPools(null);
        // The directory link is dropped after the pools and before the superclass destroy.
        unregisterUserDirectory();

        super.destroy();
    }

    public static PersistentPoolClient getPoolClientByDN(String dn) {
        PersistentPoolClient result = null;
        int tries = 0;
        int maxTries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                // The JPQL names the field mDistinguishedName, not the column. More than one match
                // raises NonUniqueResultException, which is not caught here.
                Query query = em.createQuery(
                    "SELECT p FROM PersistentPoolClient p WHERE p.mDistinguishedName=?1");
                query.setParameter(1, dn);
                result = (PersistentPoolClient)query.getSingleResult();
                // The finally block still closes the EntityManager on this return.
                return result;
            } catch (PersistenceOperationNotExecutedException ex) {
                // With maxTries 0, the first failure rethrows. In general at most maxTries+1
                // attempts run before the exception escapes.
                if (tries++ >= maxTries) {
                    throw ex;
                }
                mLogger.finest("Getting pool client by dn: " + dn + " " + tries + ". " +
                               "attempt failed. Database operation could not be " +
                               "executed either due " + "to a transaction wait timeout " +
                               "or a broken database connection. Trying again...");
            } catch (NoResultException ex) {
                // ignore since result is null
                return result;
            } finally {
                em.close();
            }
            // Reached only after a failed attempt that will be retried.
            PersistenceManager.randomWait(500);
        } while (tries <= maxTries);

        return result;
    }
}
