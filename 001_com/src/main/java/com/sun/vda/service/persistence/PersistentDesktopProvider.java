/*
 * Maps a desktop provider and its related hosts, storages, pools, desktops, templates, revisions
 * and sysprep masters to the database through JPA. All concrete kinds of provider share the
 * t_desktopprovider table and are told apart by a string "type" column of up to five characters.
 * The collection getters call PersistenceManager.loadPersistentObjects before handing out a
 * collection. The static lookups open a fresh EntityManager for each attempt and retry with a
 * random wait when the database operation could not be executed. They treat NoResultException as
 * "nothing found". Desktop counts come from a named native query run by PersistenceManager.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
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
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name = "t_desktopprovider")
@Inheritance (strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type", discriminatorType=DiscriminatorType.STRING, length=5 )

@NamedNativeQueries({
        // The statistics query has three ? markers, and each one compares desktop_provider_id. It
        // returns three counts: all non-template desktops, the available desktops with no pool
        // client, and the desktops that have a pool client and whose state is not system_use,
        // defective or available. The template query matches by external id a template owned by
        // provider ?2, or an unowned template whose rev_template_id points at a template owned by
        // ?2.
        @NamedNativeQuery(
                name = "PersistentDesktopProvider.getDesktopStatistics",
                query = "select count(*) as number_of_desktops, " +
                        "(select count(*) from t_desktop where desktop_provider_id=? AND is_template=0 AND pool_client_id IS NULL AND state='available') as number_of_available_desktops, " +
                        "(select count(*) from t_desktop where desktop_provider_id=? and is_template=0 AND pool_client_id IS NOT NULL AND state NOT IN ('system_use', 'defective', 'available')) as number_of_assigned_desktops from t_desktop where is_template=0 AND desktop_provider_id=?"),
        @NamedNativeQuery(
                name = "getPersistentTemplateBaseImpl",
                query = "SELECT t0.* FROM t_template t0 LEFT OUTER JOIN t_template t1 ON t0.rev_template_id=t1.id " +
                        "WHERE t0.external_id=?1 AND (t0.desktop_provider_id=?2 OR " +
                        "(t0.desktop_provider_id IS NULL AND t1.desktop_provider_id=?2))",
                resultClass = PersistentTemplateBaseImpl.class)})
public abstract class PersistentDesktopProvider extends PersistenceImpl implements
        Serializable {

    @Transient
    private static Logger mLogger = Logger.getLogger(PersistentDesktopProvider.class.getName());
    // The same text names the generator and is the seq_name row in t_sequence that holds this
    // entity's counter.
    private static final String COLUMN_VALUE = "gen_desktopprovider";

    // With allocationSize 10, ids are reserved in blocks of ten, so the stored seq_count can run
    // ahead of the highest id actually used.
    @TableGenerator(name = COLUMN_VALUE,
            table = "t_sequence",
            pkColumnName = "seq_name",
            valueColumnName = "seq_count",
            pkColumnValue = COLUMN_VALUE,
            allocationSize = 10)
    @Column(name = "id", nullable = false)
    @Id
    @GeneratedValue(generator = COLUMN_VALUE)
    private Long id;

    @Column(name = "name")
    private String mName;

    @Column(name = "description")
    private String mDescription;

    // Optimistic-lock counter: a commit based on a stale version fails instead of overwriting a
    // concurrent change.
    @Version
    @Column(name = "version")
    private Long mVersion;

    // REMOVE cascades across this join, so deleting the provider also deletes the linked storage
    // entities, not only the join rows.
    @ManyToMany(cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    @JoinTable(name = "t_storage_has_desktopprovider", joinColumns = @JoinColumn(name = "desktop_provider_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "storage_id", referencedColumnName = "id"))
    private Collection<PersistentStorage> mStorages = new LinkedList<PersistentStorage>();

    // There is no cascade here, so pools are neither merged nor removed together with the
    // provider; the pool side owns the relation.
    @OneToMany(mappedBy = "mDesktopProvider")
    private Collection<PersistentPool> mPools = new LinkedList<PersistentPool>();

    // Desktops, templates, revisions and sysprep masters below are owned by their mDesktopProvider
    // field and are deleted along with the provider.
    @OneToMany(mappedBy = "mDesktopProvider",cascade=CascadeType.REMOVE)
    private Collection<PersistentDesktop> mDesktops = new LinkedList<PersistentDesktop>();

    @OneToMany(mappedBy = "mDesktopProvider",cascade=CascadeType.REMOVE)
    private Collection<PersistentTemplate> mTemplates = new LinkedList<PersistentTemplate>();

    @OneToMany(mappedBy = "mDesktopProvider",cascade=CascadeType.REMOVE)
    private Collection<PersistentRevision> mRevisions = new LinkedList<PersistentRevision>();

    @OneToMany(mappedBy = "mDesktopProvider",cascade=CascadeType.REMOVE)
    private Collection<PersistentSysprepMaster> mSysprepMasters = new LinkedList<PersistentSysprepMaster>();

    @ManyToMany(cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    @JoinTable(name = "t_host_has_desktopprovider", joinColumns = @JoinColumn(name = "desktop_provider_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "host_id", referencedColumnName = "id"))
    private Collection<PersistentHost> mHosts = new LinkedList<PersistentHost>();


    // Returns null until an id has been generated, which means before the entity has been
    // persisted.
    @Override
    public String getId() {
        return (id != null) ? id.toString() : null;
    }

    // The cast fails with ClassCastException if PersistenceManager returns an object of another
    // type for this id.
    public static PersistentDesktopProvider getFromDB(String id) throws ServiceException {
        return (PersistentDesktopProvider) PersistenceManager.getPersistentObject(PersistentDesktopProvider.class, id);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    // The return type is inferred from the caller's target and the cast is unchecked, so assigning
    // the result to anything but a compatible collection fails only at the caller.
    @SuppressWarnings("unchecked")
    public <T> T getHosts() {
        PersistenceManager.loadPersistentObjects(mHosts);
        return (T) mHosts;
    }

    // Duplicates are rejected through contains, that is, by equals. The host is marked dirty, but
    // only this side of the relation changes; the host's own fields are not touched.
    public void addHost(PersistentHost host) {
        if (host != null && !mHosts.contains(host)) {
            host.setDirty();
            mHosts.add(host);
        }
    }

    public void removeHost(PersistentHost host) {
        if (host != null) {
            host.setDirty();
            mHosts.remove(host);
        }
    }

    public Collection<PersistentStorage> getStorages() {
        PersistenceManager.loadPersistentObjects( mStorages);
        return mStorages;
    }

    // Going through getStorages() makes sure the collection is loaded before contains runs. The
    // storage is also told about this provider, which keeps both sides of the many-to-many in
    // step.
    public void addStorage(PersistentStorage storage) {
        if (storage != null && !getStorages().contains(storage)) {
            storage.addDesktopProvider(this);
            mStorages.add(storage);
        }
    }

    // Both sides are updated, as in addStorage; a storage that is not in the collection is simply
    // not found by remove.
    public void removeStorage(PersistentStorage storage) {
        if (storage != null) {
           getStorages().remove(storage);
           storage.removeDesktopProvider(this);
        }
    }

    public Collection<PersistentPool> getPools() {
        PersistenceManager.loadPersistentObjects(mPools);
        return mPools;
    }

    // Builds a new list that leaves out template desktops, so adding to or removing from the
    // result does not change mDesktops.
    public Collection<PersistentDesktop> getDesktops() {
        ensureNotDirty();
        Collection<PersistentDesktop> desktops = new LinkedList<PersistentDesktop>();
        PersistenceManager.loadPersistentObjects(mDesktops);
        for (PersistentDesktop desktop : mDesktops) {
          if (!desktop.isTemplate())
            desktops.add(desktop);
        }
        return desktops ;
    }

    public Collection<PersistentTemplate> getTemplates() {
        PersistenceManager.loadPersistentObjects(mTemplates);
        return mTemplates ;
    }

    public Collection<PersistentRevision> getRevisions() {
        PersistenceManager.loadPersistentObjects(mRevisions);
        return mRevisions ;
    }

    public Collection<PersistentSysprepMaster> getSysprepMasters() {
        PersistenceManager.loadPersistentObjects(mSysprepMasters);
        return mSysprepMasters ;
    }

  // The loop allows one first try plus maxNoOfDbOperationRetries retries. With a limit of 2, count
  // goes 0→1 and 1→2 on the first two failures, and on the third failure 2<2 is false, so the
  // exception is rethrown. Any other exception ends the method at once.
  public static boolean isManagedDesktop(String externalId, String desktopProviderId) {
    boolean status = false;
    int count = 0;
    int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

    do {
      EntityManager em = PersistenceManager.getEntityManager();
      try {
        Query q = em.createNativeQuery("SELECT count(*) FROM t_desktop WHERE external_id=?1 AND desktop_provider_id=?2");
        q.setParameter(1, externalId);
        q.setParameter(2, desktopProviderId);
        // The cast assumes the driver returns count(*) as a Long; any positive count means the
        // desktop is managed.
        if ((Long) q.getSingleResult() > 0)
          status = true;
        // Leaves the loop before the wait; the finally block still closes the EntityManager.
        break;
      } catch (PersistenceOperationNotExecutedException e) {
        if (count++ < maxNoOfDbOperationRetries) {
          mLogger.finest("Determining if desktop with external id: " + externalId +
              " is managed " + count + ". attempt failed. " +
              "Database operation could not be executed either due " +
              "to a transaction wait timeout or a broken database " +
              "connection. Trying again...");
        } else {
          throw e;
        }
      } catch (NoResultException e) {
        // No result: the desktop is treated as not managed
        break;
      } finally {
        // A closed EntityManager is not reused; each attempt obtains a new one at the top of the
        // loop.
        em.close();
      }
      //Wait for a moment and then try again.
      PersistenceManager.randomWait(500);
    } while (count <= maxNoOfDbOperationRetries);
    return status;
  }

    // Follows the same retry scheme as isManagedDesktop. The early return inside try still runs
    // the finally block, and null is returned when no non-template desktop matches.
    public static PersistentDesktop getDesktopByExternalID(String externalId, String desktopProviderId) {
      PersistentDesktop desktop = null;
      int count = 0;
      int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

      do {
        EntityManager em = PersistenceManager.getEntityManager();
        try {
          Query q = em.createQuery("SELECT d FROM PersistentDesktop d WHERE " +
                  "d.mExternalId=?1 AND d.mDesktopProvider.id=?2 AND d.mIsTemplate = 0");
          q.setParameter(1, externalId);
          // The provider id is compared with the Long id, so a non-numeric string throws
          // NumberFormatException before the query runs.
          q.setParameter(2, Long.parseLong(desktopProviderId));
          return (PersistentDesktop)q.getSingleResult();
        } catch (PersistenceOperationNotExecutedException e) {
          if (count++ < maxNoOfDbOperationRetries) {
            mLogger.finest("Get desktop by external id: " + externalId + " " +
                   count + ". attempt failed. " +
                   "Database operation could not be executed either due " +
                   "to a transaction wait timeout or a broken database " +
                   "connection. Trying again...");
          } else {
            throw e;
          }
        } catch (NoResultException e) {
          // No matching desktop, null is returned
          break;
        } finally {
          em.close();
        }
        //Wait for a moment and then try again.
        PersistenceManager.randomWait(500);
      } while (count <= maxNoOfDbOperationRetries);
        return desktop;
    }

    // Resolves the template through the getPersistentTemplateBaseImpl named query, so a template
    // found only through its rev_template_id link can match as well. The retry and null handling
    // are the same as in getDesktopByExternalID.
    public static PersistentTemplateBaseImpl getTemplateByExternalID(String templateId,
                                                             String desktopProviderId) {
      PersistentTemplateBaseImpl template = null;
      int count = 0;
      int maxNoOfDbOperationRetries = PersistenceManager.getMaxNoOfDbOperationRetries(true);

      do {
        EntityManager em = PersistenceManager.getEntityManager();
        try {
          Query q = em.createNamedQuery("getPersistentTemplateBaseImpl");
          q.setParameter(1, templateId);
          q.setParameter(2, Long.parseLong(desktopProviderId));
          return (PersistentTemplateBaseImpl) q.getSingleResult();
        } catch (PersistenceOperationNotExecutedException e) {
          if (count++ < maxNoOfDbOperationRetries) {
            mLogger.finest("Get desktop by external id: " + templateId + " " +
                count + ". attempt failed. " +
                "Database operation could not be executed either due " +
                "to a transaction wait timeout or a broken database " +
                "connection. Trying again...");
          } else {
            throw e;
          }
        } catch (NoResultException e) {
          // No matching template, null is returned
          break;
        } finally {
          em.close();
        }
        //Wait for a moment and then try again.
        PersistenceManager.randomWait(500);
      } while (count <= maxNoOfDbOperationRetries);
      return template;
    }

    // The map keys and the binding of the three markers are decided by PersistenceManager; getId()
    // is null for an unsaved provider.
    public HashMap<String, Long> getDesktopStatistics() {
        return PersistenceManager.executeDesktopStatisticsQuery("PersistentDesktopProvider.getDesktopStatistics", getId());
    }

    public static Collection<PersistentDesktopProvider> getAllDesktopProviders() {
        return PersistenceManager.getPersistentObjects(PersistentDesktopProvider.class);
    }

    // The static template cleanup runs first, and the inherited destroy follows only if that
    // cleanup does not throw.
    @Override
    public void destroy() throws ServiceException {
      PersistentDesktop.removeOld30TemplatesFromDatabase();
      super.destroy();
    }
}
