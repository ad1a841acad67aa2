/*
 * Persists a desktop template as a PersistentTemplateBaseImpl row tagged "template". The row holds
 * its volume size, guest name, desktop provider, pool, master revision, revisions and sysprep
 * masters. The provider and pool setters and destroy mark the linked object dirty when they attach
 * or detach it, so changing a link also flags the other side. The three database lookups share one
 * pattern: open an EntityManager, run the query and close the manager in finally. On
 * PersistenceOperationNotExecutedException they wait and retry until the configured retry count is
 * spent, then rethrow.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Query;
import javax.persistence.Transient;

@Entity
@NamedQueries( {
    // Both named queries return the PersistentRevision rows whose mTemplate id equals positional
    // parameter 1, ordered by revision id.
    @NamedQuery(
        name="getRevisions",
        query="SELECT r " +
              "FROM PersistentRevision r " +
              "WHERE r.mTemplate.id = ?1 " +
              "ORDER BY r.id"
    ),
    @NamedQuery(
        name="getTemplateAndRevisions",
        query="SELECT r " +
              "FROM PersistentRevision r " +
              "WHERE r.mTemplate.id = ?1 " +
              "ORDER BY r.id"
    )    
})
@NamedNativeQueries( {
    // getDesktopsClonedFromTemplate counts, per pool, the non-template t_desktop rows whose
    // template_id_v31 matches parameter 1, and fetches the pool name with a correlated subquery; a
    // template cloned into two pools yields two rows. getLocallyManagedTemplates keeps templates
    // whose provider type is vbox or hv, mapping full t_template rows to this entity through
    // resultClass.
    @NamedNativeQuery(
        name="getDesktopsClonedFromTemplate",
        query="SELECT pool_id, " +
              "       (SELECT name FROM t_pool WHERE id=pool_id) AS pool_name, " +
              "       COUNT(pool_id) AS desktop_count " +
              "FROM t_desktop " +
              "WHERE is_template=0 AND template_id_v31=?1 " +
              "GROUP BY pool_id"
    ),
    @NamedNativeQuery(
        name="getLocallyManagedTemplates",
        query="SELECT t0.* FROM t_template t0, t_desktopprovider t1 " +
              "WHERE t0.desktop_provider_id = t1.id AND t1.type IN ('vbox', 'hv')",
        resultClass=PersistentTemplate.class
    )
})
@DiscriminatorValue("template")
public class PersistentTemplate
    extends PersistentTemplateBaseImpl
    implements Serializable, PersistentLocallyManagedVM {
    // Static, so JPA does not persist it; used only for the finest-level messages logged when a
    // query attempt will be retried.
    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentTemplate.class.getName());

    @Column(name="volume_size")
    private String mVolumeSize;
    
    @Column(name="guest_name")
    private String mGuestName;

    // note: owning side of the relationship
    @ManyToOne
    @JoinColumn(
        name="desktop_provider_id"
    )
    private PersistentDesktopProvider mDesktopProvider;
    
    @OneToOne
    @JoinColumn(
        name="rev_master_id"
    )
    private PersistentRevision mMasterRevision = null;

    // note: owning side of the relationship
    @ManyToOne
    @JoinColumn(
        name="pool_id"
    )
    private PersistentPool mPool;

    // Inverse side of PersistentRevision.mTemplate: removing this template cascades removal to its
    // revisions, which load in ascending id order. The initial empty list means a new, unsaved
    // template reports no revisions instead of null.
    @OneToMany(
        mappedBy="mTemplate",
        cascade=CascadeType.REMOVE
    )
    @OrderBy("id ASC")
    private Collection<PersistentRevision> mRevisions = new LinkedList<PersistentRevision>();

    @OneToMany(
        mappedBy="mTemplate",
        cascade=CascadeType.REMOVE
    )
    private Collection<PersistentSysprepMaster> mSysprepMasters = new LinkedList<PersistentSysprepMaster>();

    public PersistentDesktopProvider getDesktopProvider() {
        return mDesktopProvider;
    }

    // A non-null provider is attached and null detaches the current one. Attaching asserts that no
    // provider is set yet, so with assertions enabled, moving from provider A to B needs
    // setDesktopProvider(null) first, which dirties A, then setDesktopProvider(B), which dirties
    // B.
    public void setDesktopProvider(PersistentDesktopProvider desktopProvider) {
        if(desktopProvider != null) {
            registerDesktopProvider(desktopProvider);
        } else {
            unregisterDesktopProvider();
        }
    }

    // The assertion is checked only when the JVM runs with assertions enabled; without them a
    // second call replaces the current provider without dirtying the old one.
    private void registerDesktopProvider(PersistentDesktopProvider desktopProvider) {
        assert(mDesktopProvider == null && desktopProvider != null) : "Must not be registered at a desktop provider and desktop provider must not be null";
        // mark desktop provider as dirty
        desktopProvider.setDirty();
        mDesktopProvider = desktopProvider;
    }

    private void unregisterDesktopProvider() {
        // mark desktop provider as dirty
        if(mDesktopProvider != null)
            mDesktopProvider.setDirty();
        mDesktopProvider = null;
    }

    public String getGuestName() {
        return mGuestName;
    }
    public void setGuestName(String guestName) {
        mGuestName = guestName;
    }

    public PersistentRevision getMasterRevision() {
        return mMasterRevision;
    }
    public void setMasterRevision(PersistentRevision newRevision) {
        mMasterRevision = newRevision;
    }
    public Collection<PersistentRevision> getRevisions() {
        return mRevisions;
    }
    public Collection<PersistentSysprepMaster> getSysprepMasters() {
        return mSysprepMasters;
    }
    // A pool can be set once: with assertions enabled, a second call or a null argument fails the
    // assertion. Without them, null throws NullPointerException at setDirty, and a second call
    // replaces the pool while dirtying only the new one.
    public void setPool(PersistentPool newPool) {
        assert(mPool == null && newPool != null) : "Template can and must be be associated with exactly one pool and moving templates between pools is not allowed.";
        // mark pool as dirty
        newPool.setDirty();
        mPool = newPool;
    }
    public PersistentPool getPool() {
        return mPool;
    }
    public static PersistentTemplate getFromDB(String id) {
        return (PersistentTemplate)PersistenceManager.getPersistentObject(PersistentTemplate.class, id);
    }
    // Returns the query's templates, or an empty list when NoResultException is thrown. With a
    // retry limit N, the comparison uses the attempt count before its increment, so up to N+1
    // attempts run; for N=2 the third consecutive failure rethrows. Any other exception propagates
    // at once, after finally closes that attempt's EntityManager.
    public static Collection<PersistentTemplate> getLocallyManagedTemplates() {
        List<PersistentTemplate> templates = new LinkedList<>();
        int currentAttempt = 0;
        final int maxNoOfAttempts =
            PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query = em.createNamedQuery("getLocallyManagedTemplates");
                // The named query declares PersistentTemplate as its result class, so each element
                // is a template entity.
                templates = query.getResultList();
                break;
            } catch (PersistenceOperationNotExecutedException pone) {
                if (currentAttempt++ < maxNoOfAttempts) {
                    mLogger.finest(
                        "Get all locally managed templates " +
                        currentAttempt +
                        ". attempt failed. " +
                        "Database operation could not be executed either due " +
                        "to a transaction wait timeout or a broken database " +
                        "connection. Trying again...");
                } else {
                    throw pone;
                }
            } catch (NoResultException ex) {
                break;
            } finally {
                em.close();
            }
            // Reached only after a failure that will be retried, since success and
            // NoResultException break and the last failure throws; the loop therefore never ends
            // through its while condition.
            PersistenceManager.randomWait(500);
        } while(currentAttempt <= maxNoOfAttempts);
        return templates;
    }
    // Clears the pool and provider links, marking each linked object dirty first, before the base
    // class does its own destruction.
    @Override
    public void destroy() throws ServiceException {
        if(mPool != null) {
            mPool.setDirty();
            mPool = null;
        }
        if(mDesktopProvider != null) {
            mDesktopProvider.setDirty();
        }
        mDesktopProvider = null;
        super.destroy();
    }
    // With no id this reports unused without a query. Otherwise it counts the t_desktop row with
    // this id that is flagged as a template and is referenced through template_id_v31 by a pool or
    // by a non-template desktop; a count above zero means in use. Retries work as in
    // getLocallyManagedTemplates.
    public boolean isInUse() {
        if(getId() == null)
            return false;
        final String sql = "SELECT COUNT(*) FROM t_desktop WHERE id = ?   AND (           is_template=1        AND (                  id IN (                      SELECT template_id_v31                       FROM t_pool                       WHERE template_id_v31 IS NOT NULL                     )            OR id IN (                      SELECT template_id_v31                       FROM t_desktop                       WHERE template_id_v31 IS NOT NULL AND is_template=0                     )           )      )";
        int currentAttempt = 0;
        int count = 1;
        final int maxNoOfAttempts =
            PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query = em.createNativeQuery(sql);
                query.setParameter(1, getId());
                // The cast expects the driver to return COUNT(*) as a Long.
                count = ((Long)query.getSingleResult()).intValue();
                break;
            } catch (PersistenceOperationNotExecutedException pone) {
                if (currentAttempt++ < maxNoOfAttempts) {
                    mLogger.finest(
                        "Persistent template is in use " +
                        currentAttempt +
                        ". attempt failed. " +
                        "Database operation could not be executed either due " +
                        "to a transaction wait timeout or a broken database " +
                        "connection. Trying again...");
                } else {
                    throw pone;
                }
            } catch (NoResultException ex) {
                // No result row counts as zero, so the template is reported unused.
                count = 0;
                break;
            } finally {
                em.close();
            }
            PersistenceManager.randomWait(500);
        } while(currentAttempt <= maxNoOfAttempts);
        return count > 0;
    }
    // Returns one map per pool holding clones of this template; for example, three clones in pool
    // 7 named Sales give {poolId=7, poolName=Sales, numberOfDesktops=3}. An empty collection comes
    // back when nothing matches or NoResultException is thrown. Retries work as in
    // getLocallyManagedTemplates.
    public Collection<Hashtable<String, String>> getClonedDesktops() {
        Collection<Hashtable<String, String>> clonedDesktops =
            new LinkedList<Hashtable<String, String>>();
        int currentAttempt = 0;
        final int maxNoOfAttempts =
            PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query = em.createNamedQuery("getDesktopsClonedFromTemplate");
                // The id is parsed to a long before binding, so a null or non-numeric id throws
                // NumberFormatException here, which is not retried.
                query.setParameter(1, Long.parseLong(getId()));
                List<Object[]> queryResult = query.getResultList();
                // Without a result class, each row comes back as an Object[] in SELECT order:
                // pool_id, pool_name, desktop_count.
                for(Object[] row : queryResult) {
                    Hashtable<String, String> clonedDesktop = new Hashtable<String, String>();
                    clonedDesktop.put("poolId", row[0].toString());
                    clonedDesktop.put("poolName", row[1].toString());
                    clonedDesktop.put("numberOfDesktops", row[2].toString());
                    clonedDesktops.add(clonedDesktop);
                }
                break;
            } catch (PersistenceOperationNotExecutedException pone) {
                if (currentAttempt++ < maxNoOfAttempts) {
                    mLogger.finest(
                        "Get all desktops cloned from template " +
                        currentAttempt +
                        ". attempt failed. " +
                        "Database operation could not be executed either due " +
                        "to a transaction wait timeout or a broken database " +
                        "connection. Trying again...");
                } else {
                    throw pone;
                }
            } catch (NoResultException ex) {
                break;
            } finally {
                em.close();
            }
            PersistenceManager.randomWait(500);
        } while(currentAttempt <= maxNoOfAttempts);
        return clonedDesktops;
    }
    // This type links to no parent template: getTemplate, getTemplateId and setTemplate each throw
    // UnsupportedOperationException.
    public <T> T getTemplate() {
        throw new UnsupportedOperationException("Not supported by template types.");
    }  
    public String getTemplateId() {
        throw new UnsupportedOperationException("Not supported by template types.");
    }
    public void setTemplate(PersistentTemplateBaseImpl template)
    throws ServiceException {
        throw new UnsupportedOperationException("Not supported by template types.");
    }
    public String getVolumeSize() {
        return mVolumeSize;
    }

    public void setVolumeSize(String size) {
        mVolumeSize = size;
    }
}
