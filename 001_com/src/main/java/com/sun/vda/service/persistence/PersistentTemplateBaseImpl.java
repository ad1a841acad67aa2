package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

/**
 * PersistenceLayer representation of all template types.
 * 
 */

@NamedQueries(
{ 
    // template objects which are not referenced by any pool
    @NamedQuery(name = "deleteTemplateIfNotInUse",
    query = "DELETE FROM PersistentTemplateBaseImpl t WHERE t.id=?1 AND t NOT IN (SELECT p.mTemplate" +
                " FROM PersistentPool p WHERE p.mTemplate = t)"),
    @NamedQuery(name = "templateInUse",
    query = "SELECT p.mTemplate FROM PersistentPool p WHERE p.mTemplate.id = ?1")
})
@Entity
@Table(name = "t_template")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type", discriminatorType=DiscriminatorType.STRING, length=10)
public abstract class PersistentTemplateBaseImpl extends PersistentVM 
{
    /**
     * Log.
     */
    @Transient
    private static Logger mLogger =
        Logger.getLogger(PersistentTemplateBaseImpl.class.getName());

    
    // The same name is used for the generator and for its row in t_sequence (seq_name). With
    // allocationSize 10, one update of seq_count reserves ten ids, so generated ids can skip
    // values.
    private static final String COLUMN_VALUE = "gen_template";
    
    // Database ID
    @Column(name = "id", nullable = false)
    @Id
    @TableGenerator(name = COLUMN_VALUE, table = "t_sequence",
    pkColumnName = "seq_name", valueColumnName = "seq_count",
    pkColumnValue = COLUMN_VALUE, allocationSize = 10)
    @GeneratedValue(generator = COLUMN_VALUE)
    private Long id;
    
    // Remove operations cascade to the collection; so once you remove
    // a template, all its storage volumes will be removed also by JPA.
    @OneToMany(mappedBy = "mTemplate", cascade = {CascadeType.REMOVE})
    @OrderBy(value = "mVirtualDriveOrder ASC")
    private Collection<PersistentStorageVolume> mPersistentStorageVolumes
        = new LinkedList<PersistentStorageVolume>();

    // The host link is stored in the host_id column. registerHost and unregisterHost also mark the
    // host dirty so that its side is persisted too.
    @ManyToOne
    @JoinColumn(name="host_id")
    private PersistentHost mHost;

    // PersistentPool.mTemplate owns this link. There is no cascade, so removing a template never
    // removes pools; the named query deleteTemplateIfNotInUse deletes only a template that no pool
    // references.
    @OneToMany(mappedBy = "mTemplate")
    private Collection<PersistentPool> mPools
    = new LinkedList<PersistentPool>();

    /**
     * Desktops which were cloned from this template.
     */
    @OneToMany(mappedBy = "mTemplate")
    private Collection<PersistentLocallyManagedDesktop> mDesktops
    = new LinkedList<PersistentLocallyManagedDesktop>();

   
    /**
     * Retrieve the database ID.
     * 
     * @return Database ID
     */
    @Override
    public String getId() 
    {
        // Null until a generated id has been assigned to the entity; otherwise the Long is
        // returned as its decimal string.
        return this.id != null ? this.id.toString() : null;
    }
    
    /**
     * Retrieves the persistent object from db.
     * 
     * @param id
     * @return
     */
    public static PersistentTemplateBaseImpl getFromDB(final String id) 
    {
        return (PersistentTemplateBaseImpl) PersistenceManager.
        getPersistentObject(PersistentTemplateBaseImpl.class, id);
    }
    
    @Override
    public void retryDestroy(final String errorMsg) throws ServiceException 
    {
        // The destroy goes through PersistenceManager.retry, with errorMsg supplied for the
        // failure case.
        PersistenceManager.retry(new PersistenceImpl.Destroy(),
                errorMsg,
                null);
    }
    
    // This returns the live association collection itself, so changes made by callers act on the
    // entity's own list.
    public Collection<PersistentPool> getPoolsAssignedToTemplate ()
    {
        // If not already loaded from DB then load it
        PersistenceManager.loadPersistentObjects(mPools);
        return mPools;
    }
    
    public Collection<PersistentLocallyManagedDesktop> getDesktops() 
    {


        ensureNotDirty();

        // A new list is built, so callers cannot change mDesktops through the result.
        Collection<PersistentLocallyManagedDesktop> desktops = 
            new LinkedList<PersistentLocallyManagedDesktop>();

        // If the collection of desktops is not loaded from the database yet, then
        // load them
        PersistenceManager.loadPersistentObjects(mDesktops);

        for (PersistentLocallyManagedDesktop desktop : mDesktops) 
        {
            // Only desktops whose isTemplate() is false are returned.
            if (!desktop.isTemplate())
                desktops.add(desktop);
        }
        return desktops;
    }
    
    public PersistentHost getRegisteredHost()
    {
        return mHost;
    }
    
    public void registerHost(final PersistentHost host)
    {
        // host must not be null; it is dereferenced before the field is set.
        host.setDirty();
        mHost = host;
    }
    
    public void unregisterHost()
    {
        // The null check lets this be called when no host is registered, including twice in a row.
        if (mHost != null)
        {
            mHost.setDirty();
        }

        mHost = null;
    }
    
    /**
     * Retrieves all persistent storage volumes associated with this template.
     * 
     * @return
     */
    public Collection<PersistentStorageVolume> getPersistentStorageVolumes() 
    {
        PersistenceManager.
        loadPersistentObjects(mPersistentStorageVolumes);

        return mPersistentStorageVolumes;
    }
    
    /**
     * Sets the storage volumes for the template.
     * 
     * @param persistentStorageVolumes
     */
    private void setPersistentStorageVolumes(
            final Collection<PersistentStorageVolume>
    persistentStorageVolumes) 
    {
        this.mPersistentStorageVolumes = persistentStorageVolumes;
    }

    /**
     * Adds the storage volume to the template.
     * 
     * @param storageVolume
     */
    public void addPersistentStorageVolume(final PersistentStorageVolume storageVolume) 
    {
        // 1- Set bi-directional association
        storageVolume.setPersistentVM(this);
        // 2- Add to dirty context so it will be persisted
        addObjectToDirtyContext(storageVolume);
        // 3- Update volume list
        Collection<PersistentStorageVolume> vols = getPersistentStorageVolumes();
        // The list is loaded before the add, so the new volume joins the existing ones. The
        // association was set in step 1, so the volume carries its template when persisted.
        vols.add(storageVolume);
        setPersistentStorageVolumes(vols);

    }

    /**
     * Removes the storage volume from the template.
     * 
     * @param storageVolume
     */
    public void removePersistentStorageVolume(final PersistentStorageVolume storageVolume) 
    {
        // 1- Reset associations
        storageVolume.setPersistentVM(null);
        // 2- Mark as dirty so it gets persisted
        addObjectToDirtyContext(storageVolume);
        // 3- Update volume list 
        Collection<PersistentStorageVolume> vols = getPersistentStorageVolumes();
        // Removal relies on the volume's equals(); a volume that is not in the list leaves it
        // unchanged, but it is still detached and marked dirty.
        vols.remove(storageVolume);
        setPersistentStorageVolumes(vols);
    }

    
    /* 
     * The desktop related methods below are not supported by templates and
     * throw an UnsupportedOperationException, except for the suspend time
     * accessors which only log a message.
    */
    
    /**
     * The frontend client which was/is the end point of a VM.
     * 
     * @return
     * @throws UnsupportedOperationException always.
     */
    @Override
    public PersistentDesktopClient getDesktopClient()
    {
        // Templates reject every desktop client operation, so generic code holding a PersistentVM
        // must check the type before calling these.
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Set the desktop client that became the end point of a VM.
     * 
     * @param desktopClient
     * @throws UnsupportedOperationException always.

     */
    @Override
    public void setDesktopClient(final PersistentDesktopClient desktopClient)
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Use to unset the desktop client that was associated with VM.
     * @throws UnsupportedOperationException always.

     */
    @Override
    public void unsetDesktopClient()
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }
    
    /**
     * Name of the VM.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public String getGuestName() 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Set the name of the VM.
     * 
     * @param guestName
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setGuestName(final String guestName) 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }
    
    
    /**
     * Check if VM is a template.
     * 
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Boolean isTemplate() 
    {
        // This throws instead of returning true, so code must not call isTemplate() on a template
        // instance.
        throw new UnsupportedOperationException("Not supported by templates types.");
    }
    
    /**
     * Gets the assignment type.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public String getAssignmentType() 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Sets the assignment type.
     * 
     * @param assignmentType
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setAssignmentType(final String assignmentType) 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Used to get the log off time for desktops configured to release a dedicated desktop.
     * 
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Timestamp getLogoffTime() 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Sets the log off time.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setLogoffTime(final Timestamp logoffTime) 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Applies only to Desktops which are configured to run on a preferred 
     * client (dedicated clients).
     * 
     * @return
     * @throws UnsupportedOperationException always.
     */
    @Override
    public PersistentDesktopClient getPreferredOwner() 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Sets the preferred owner for desktops which are configured to run 
     * having a dedicated client.
     * 
     * @param preferredOwner
     * @throws UnsupportedOperationException always.
     */
    @Override
    protected void setPreferredOwner(final PersistentDesktopClient preferredOwner) 
    {
        throw new UnsupportedOperationException("Not supported by templates types.");
    }

    /**
     * Suspend Time applies to desktops only; templates return null 
     * and log an info message.
     * 
     * @return null
     */
    @Override
    public Timestamp getSuspendTime() 
    {
        // Unlike the other desktop accessors, the suspend time accessors do not throw, so code
        // that reads suspend time across all VMs still works on templates.
        mLogger.info("getSuspendTime() is not supported by template types.");
        return null;
    }

    /**
     * Not supported by templates; only logs an info message.
     */
    @Override
    public void setSuspendTime(final Timestamp suspendTime) {
        mLogger.info("setSuspendTime() is not supported by template types.");
    }

    
    /**
    * Destroy {@link PersistentTemplateBaseImpl} object.
    * 
    * @throws ServiceException
    */
    @Override
    public void destroy() throws ServiceException 
    {
		
        // Delete the volumes associated with the template.
        for (PersistentStorageVolume volume : this.getPersistentStorageVolumes())
        {
            // Each volume is destroyed before the template. A ServiceException from any volume
            // ends the loop and skips super.destroy(), leaving the template in place.
            volume.retryDestroy("Could not destroy volume [id=" + volume.getId() 
                    + "].");
        }

        // The template row goes last; the REMOVE cascade on the volume collection also applies at
        // this point.
        super.destroy();
    }
}
