/*
 * Adds a host link, a template link and an ordered set of storage volumes to a desktop entity
 * whose other fields live in PersistentDesktop. Changing either link marks the affected host or
 * template dirty. A volume change first sets the volume's back-reference and records the volume in
 * the dirty context, and only then edits the lazily loaded collection. destroy unregisters the
 * host before the superclass runs. A static helper runs a named query with bounded retries to list
 * the pools that hold desktops cloned from a template.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Query;
import javax.persistence.Transient;

@Entity
public abstract class PersistentLocallyManagedDesktop extends PersistentDesktop
    implements Serializable, PersistentLocallyManagedVM {

    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentLocallyManagedDesktop.class.getName());

    @Transient
    private static String sConvertToDesktopQuery = "converToDesktop";

    /**
     * Removing a desktop cascades removal to its volumes. The collection is ordered by
     * mVirtualDriveOrder, ascending.
     */
    @OneToMany(mappedBy="mDesktop",
               cascade=CascadeType.REMOVE)
    @OrderBy("mVirtualDriveOrder ASC")
    private Collection<PersistentStorageVolume> mPersistentStorageVolumes =
        new LinkedList<PersistentStorageVolume>();

    /**
     * Owning side of PersistentHost.mDesktops, stored in host_id.
     */
    @ManyToOne
    @JoinColumn(name="host_id")
    private PersistentHost mHost;

    /**
     * Stored in template_id_v31. setTemplate expects it to be unset.
     */
    @ManyToOne
    @JoinColumn(name="template_id_v31")
    private PersistentTemplateBaseImpl mTemplate;

    /**
     * Returns the registered host
     *
     * @return The host
     */
    public PersistentHost getRegisteredHost() {
        return mHost;
    }

    /**
     * Sets the registered host.
     *
     * @param host The host to associate with this desktop.
     */
    public void registerHost(PersistentHost host) {
        // Requires a non-null host, since the host is marked dirty before the link is stored.
        host.setDirty();
        mHost = host;
    }

    public void unregisterHost() {
        // Marks the previous host dirty only when one is set. A second call finds mHost null and
        // just reassigns null.
        if (mHost != null) {
            mHost.setDirty();
        }
        mHost = null;
    }

    public Collection<PersistentStorageVolume> getPersistentStorageVolumes() {
        PersistenceManager.loadPersistentObjects(mPersistentStorageVolumes);
        return mPersistentStorageVolumes;
    }

    private void setPersistentStorageVolumes(
        Collection<PersistentStorageVolume> StorageVolumes) {
        mPersistentStorageVolumes = StorageVolumes;
    }

    /**
     * Add an PersistentStorageVolume to this Desktop.
     *
     * @param persistentStorageVolume The PersistentStorageVolume object to be added
     */
    public void addPersistentStorageVolume(
        PersistentStorageVolume persistentStorageVolume) {
        // The back-reference is set and the volume recorded as dirty before the collection is
        // touched, so both sides change together.
        persistentStorageVolume.setPersistentVM(this);
        addObjectToDirtyContext(persistentStorageVolume);
        Collection<PersistentStorageVolume> persistentStorageVolumes =
            getPersistentStorageVolumes();
        persistentStorageVolumes.add(persistentStorageVolume);
        // Reassigns the same collection that was just edited.
        setPersistentStorageVolumes(persistentStorageVolumes);
    }

    /**
     * Remove an PersistentStorageVolume from this Desktop.
     *
     * @param persistentStorageVolume The PersistentStorageVolume object to be removed
     */
    public void removePersistentStorageVolume(
        PersistentStorageVolume persistentStorageVolume) {
        // Clears the volume's back-reference and records the volume as dirty, so its detached
        // state is written.
        persistentStorageVolume.setPersistentVM(null);
        addObjectToDirtyContext(persistentStorageVolume);
        Collection<PersistentStorageVolume> persistentStorageVolumes =
            getPersistentStorageVolumes();
        persistentStorageVolumes.remove(persistentStorageVolume);
        setPersistentStorageVolumes(persistentStorageVolumes);
    }

    public void setTemplate(PersistentTemplateBaseImpl mTemplate) {
        // Checked only when assertions are enabled. Without them, a second call replaces the
        // template, and a null argument fails at setDirty.
        assert this.mTemplate == null && mTemplate != null :
            "Desktop can and must be be associated with exactly one template.";
        mTemplate.setDirty();
        this.mTemplate = mTemplate;
    }

    public PersistentTemplateBaseImpl getTemplate() {
        return mTemplate;
    }

    @Override
    public void destroy() throws ServiceException {
        // Detaches the host and marks it dirty before the superclass destroy runs.
        unregisterHost();
        super.destroy();
    }

    /**
     * Retrieve the list of desktops cloned from the template with the given
     * id.
     *
     * @param templateId The id of the template
     * @return list of desktops cloned from the template.
     */
    public static Collection<Hashtable<String, String> >
        getDesktopsClonedFromTemplate(String templateId) {
        Collection<Hashtable<String, String> > poolInfo = new LinkedList<Hashtable<String, String> >();
        int tries = 0;
        // Example with maxTries 2: the first two failures raise tries to 1 and then 2, and the
        // loop runs again. A third failure sees 2 >= 2 and rethrows, so at most maxTries+1
        // attempts run.
        int maxTries = PersistenceManager.getMaxNoOfDbOperationRetries(true);
        do {
            // Each attempt uses a fresh EntityManager, and the finally block always closes it.
            EntityManager em = PersistenceManager.getEntityManager();
            try {
                Query query =
                    em.createNamedQuery("getDesktopsClonedFromTemplate");
                // templateId must be numeric. A NumberFormatException is not caught here and
                // leaves the loop.
                query.setParameter(1, Long.parseLong(templateId));
                List resultList = query.getResultList();
                Iterator iter = resultList.iterator();
                while (iter.hasNext()) {
                    // Each row is read as pool id, pool name and desktop count, and every column
                    // is turned into a string.
                    Object[] resultSet = (Object[])iter.next();
                    Hashtable<String, String> pool = new Hashtable<String, String>();
                    pool.put("poolId", resultSet[0].toString());
                    pool.put("poolName", resultSet[1].toString());
                    pool.put("numberOfDesktops", resultSet[2].toString());
                    poolInfo.add(pool);
                }
                // Success exits without the random wait.
                break;
            } catch (PersistenceOperationNotExecutedException ex) {
                if (tries++ >= maxTries) {
                    throw ex;
                }
                mLogger.finest("Get all desktops cloned from template " + tries + ". attempt failed. " +
                               "Database operation could not be executed either due " +
                               "to a transaction wait timeout or a broken database " +
                               "connection. Trying again...");
            } catch (NoResultException ex) {
                // No rows gives an empty list rather than an error.
                break;
            } finally {
                em.close();
            }
            // Reached only after a failed attempt that will be retried.
            PersistenceManager.randomWait(500);
        } while (tries <= maxTries);

        return poolInfo;
    }

    public static PersistentLocallyManagedDesktop getFromDB(
        String objectId) {
        return (PersistentLocallyManagedDesktop)PersistenceManager.getPersistentObject(
            PersistentLocallyManagedDesktop.class, objectId);
    }
}
