package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.sql.Timestamp;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

/**
 *
 * A persistent desktop object.
 *
 * Do not instantiate this class directly, instead use or implement one of
 * the concrete desktop implementations.
 *
 */
@NamedQueries(
{
    // Sets the assignment type to 'permanent' only for a desktop that already has an assignment
    // type and a desktop client. Positional parameter 1 is the desktop id.
    @NamedQuery(
        name = "makeDesktopPersonal",
        query = "UPDATE PersistentDesktop d SET d.mAssignmentType='permanent' WHERE d.id=?1 " +
                "AND d.mAssignmentType IS NOT NULL AND d.mDesktopClient IS NOT NULL")
})
@NamedNativeQueries
(
    {
        // These native statements work on the table columns directly and ignore entity state. The
        // delete removes every row flagged as a template, and the two updates clear template_id on
        // every desktop and pool row.
        @NamedNativeQuery
         (
             name = "removeOldTemplates",
             query = "DELETE FROM t_desktop WHERE is_template = 1"
         ),
         @NamedNativeQuery
         (
             name = "removeOldTemplateReferenceFromDesktops",
             query = "UPDATE t_desktop SET template_id = NULL"
         ),
         @NamedNativeQuery
         (
             name = "removeOldTemplateReferenceFromPools",
             query = "UPDATE t_pool SET template_id = NULL"
         )
    }
)
@Entity
@Table(name = "t_desktop")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING, length = 5)
public abstract class PersistentDesktop
    extends PersistentVM
{
    // This one string is both the generator name and the row key in t_sequence.
    private static final String COLUMN_VALUE = "gen_desktop";

    // With allocationSize 10 the provider reserves ids in blocks of ten. Ids left unused in a
    // block when a process stops become gaps.
    @TableGenerator
        (name = PersistentDesktop.COLUMN_VALUE, table = "t_sequence",
        pkColumnName = "seq_name", valueColumnName = "seq_count", pkColumnValue = PersistentDesktop.COLUMN_VALUE,
        allocationSize = 10)
    @Column (name = "id", nullable = false)
    @Id @GeneratedValue (generator = PersistentDesktop.COLUMN_VALUE)
    private Long id;

    /*
     * The logger
     */
    @Transient
    private static Logger mLogger = Logger.getLogger(PersistentDesktop.class.getName());

    @Column(name = "guest_name")
    private String mGuestName;

    // New instances default to false. The field is boxed, so a NULL column loads as null and
    // isTemplate can return null.
    @Column(name = "is_template")
    private Boolean mIsTemplate = false;

    @Column(name = "assignment_type")
    private String mAssignmentType;

    @Column(name = "logoff_time")
    private Timestamp mLogoffTime;

    @Column(name = "suspend_time")
    private Timestamp mSuspendTime;

    @Column(name = "enabled")
    private int mEnabled;

    @ManyToOne
    @JoinColumn(name = "desktop_provider_id")
    private PersistentDesktopProvider mDesktopProvider;

    @ManyToOne
    @JoinColumn(name = "pool_id")
    private PersistentPool mPool;

    /**
     * The desktop client that has this desktop registered as its preferred desktop.
     */
    @OneToOne(mappedBy="mPreferredDesktop")
    private PersistentDesktopClient mPreferredOwner;

    @ManyToOne (cascade = {CascadeType.MERGE})
    @JoinColumn(name="pool_client_id")
    private PersistentDesktopClient mDesktopClient;

    /*
     * Returns the id of this persistent desktop
     *
     * @return The id of this persistent desktop
     */
    public String getId()
    {
        // This is null until the entity is persisted and the generator assigns an id.
        return id != null ? id.toString() : null;
    }

    /**
     * Returns the desktop provider associated with this desktop
     *
     * @return The desktop provider associated with this desktop
     */
    public PersistentDesktopProvider getDesktopProvider()
    {
        return mDesktopProvider;
    }

    /**
     * Associates a desktop provider with this desktop
     *
     * @param aDesktopProvider The desktop provider to associate
     */
    public void setDesktopProvider(PersistentDesktopProvider aDesktopProvider)
    {
        // A null argument unregisters. Registering asserts that no provider is set, so switching
        // providers means passing null first.
        if(aDesktopProvider != null){
            registerDesktopProvider(aDesktopProvider);
        } else {
            unregisterDesktopProvider();
        }
    }

    private void registerDesktopProvider(PersistentDesktopProvider aDesktopProvider)
    {
        // With assertions off, a second register replaces the previous provider without marking it
        // dirty.
        assert (mDesktopProvider == null && aDesktopProvider != null) :
            "Must not be registered at a desktop provider and desktop provider must not be null";

        aDesktopProvider.setDirty();
        mDesktopProvider = aDesktopProvider;
    }

    private void unregisterDesktopProvider()
    {
        // With assertions off, calling this with no provider set throws NullPointerException at
        // setDirty.
        assert (mDesktopProvider != null) : "Desktop provider must not be null when this is called";

        mDesktopProvider.setDirty();
        mDesktopProvider = null;
    }

    /**
     *
     * Associates a pool with this desktop
     *
     * @param aPool The pool to associate
     */
    public void setPool(PersistentPool aPool)
    {
        // A pool may be set only once and never to null. With assertions off, a null pool throws
        // NullPointerException at setDirty.
        assert (mPool == null && aPool != null) :
            "Desktop can and must be be associated with exactly one pool and moving desktops between pools is not allowed.";

        aPool.setDirty();
        mPool = aPool;
    }

    /**
     * @return The pool associated with this desktop
     */
    public PersistentPool getPool()
    {
        return mPool;
    }

    public PersistentDesktopClient getDesktopClient()
    {
        return mDesktopClient;
    }

    /**
     * Associates a desktop-client with this desktop
     *
     * @param aDesktopClient The desktopClient to associate
     */
    public void setDesktopClient(PersistentDesktopClient aDesktopClient)
    {
        // The argument must not be null. Use unsetDesktopClient to remove the link.
        aDesktopClient.setDirty();
        mDesktopClient = aDesktopClient;
    }

    /**
     * Removes the desktop client association from this desktop.
     */
    public void unsetDesktopClient()
    {
        // A client must be set, otherwise this throws NullPointerException.
        mDesktopClient.setDirty();
        mDesktopClient = null;
    }

    /**
     * @return the guest name of this desktop.
     */
    public String getGuestName()
    {
        return mGuestName;
    }

    /**
     * Sets the guest name of this desktop.
     *
     * @param guest The guest name.
     */
    public void setGuestName(String guest)
    {
        mGuestName = guest;
    }

    /**
     * @see com.sun.vda.service.persistence.PersistentVM#isTemplate()
     */
    public Boolean isTemplate()
    {
        return mIsTemplate;
    }

    /**
     * @return accessor method for the assignment type
     */
    public String getAssignmentType()
    {
        return mAssignmentType;
    }

    /**
     * Accessor method for assignment type.
     * @param type the assignment type.
     */
    public void setAssignmentType(String type)
    {
        mAssignmentType = type;
    }


    /**
     * Returns the time of last logoff by the user
     *
     * @return the time of last logoff by the user
     */
    public Timestamp getLogoffTime()
    {
        return mLogoffTime;
    }

    /**
     * Sets the time of last logoff by the user
     *
     * @param aLogoffTime The time of the user's last logoff
     */
    public void setLogoffTime(Timestamp aLogoffTime)
    {
        mLogoffTime = aLogoffTime;
    }
    /**
     * Get the Enabled status.
     * @return int the enabled status.
     */
    public int getEnabled()
    {
        return mEnabled;
    }

    /**
     * Set the Enabled status.
     * @param pEnabled The enabled status.
     */
    public void setEnabled(int pEnabled)
    {
        mEnabled = pEnabled;
    }

    /**
     * Removes the desktop templates left over from 3.0 and clears the template
     * references from all desktops and pools. A MySQL syntax error is taken as
     * there being no old templates to delete.
     */
    public static void removeOld30TemplatesFromDatabase()
    {
        // again stays true until all three statements commit or the syntax-error path ends the
        // loop.
        boolean again = true;
        int count = 0;
        int maxRetries = PersistenceManager.getMaxNoOfDbOperationRetries(false);
        EntityManager em = null;

        try {
            em = PersistenceManager.getEntityManager();

            do
            {
                EntityTransaction tx = null;
                try {
                    // Template references are cleared and committed before the template rows are
                    // deleted, so no row still points at a deleted template. A retry reruns all
                    // three statements. The updates repeat harmlessly, and the delete only matches
                    // rows still flagged.
                    tx = em.getTransaction();
                    tx.begin();
                    Query q = em.createNamedQuery("removeOldTemplateReferenceFromPools");
                    q.executeUpdate();
                    tx.commit();

                    tx = em.getTransaction();
                    tx.begin();
                    q = em.createNamedQuery("removeOldTemplateReferenceFromDesktops");
                    q.executeUpdate();
                    tx.commit();

                    tx = em.getTransaction();
                    tx.begin();
                    q = em.createNamedQuery("removeOldTemplates");
                    q.executeUpdate();
                    tx.commit();
                    again = false;
                } catch(PersistenceOperationNotExecutedException porna) {
                    /* Just do the same thing again. */

                    if(count++ < maxRetries) {
                        mLogger.finest("Deleting old 3.0 templates from database.  " + count +
                                       ". attempt failed. Database operation could not be " +
                                       "executed either due to a transaction wait timeout " +
                                       "or a broken database connection. Trying again...");
                    } else {
                        throw porna;
                    }
                } catch(PersistenceException pe) {
                    // Only the exception two levels down is inspected. A MySQL syntax error there
                    // is taken as having no old templates and ends the loop without error. Any
                    // other cause is rethrown.
                    Throwable cause_level_1 = pe.getCause();
                    if(cause_level_1.getCause() != null) {
                        String cause_level_2_classname = cause_level_1.getCause().getClass().getName();

                        if(cause_level_2_classname != null &&
                             cause_level_2_classname.contains("MySQLSyntaxErrorException")) {
                            /* This is OK - we just have no old 3.0 templates to delete. */
                            again = false;
                        } else {
                            throw pe;
                        }
                    } else {
                        throw pe;
                    }
                } finally {
                    // This rolls back whichever of the three transactions a failure left open.
                    // Steps already committed stay committed.
                    if (tx.isActive()) {
                        tx.rollback();
                    }
                }
                // A randomized pause, bounded by 500, comes before the next attempt.
                if (again) {
                    PersistenceManager.randomWait(500);
                }
            } while(again && count <= maxRetries);
        } finally{
            // The entity manager is closed on every exit, including rethrown exceptions.
            em.close();
        }
    }

    public static PersistentDesktop getFromDB(String aKey){
        return (PersistentDesktop) PersistenceManager.getPersistentObject(PersistentDesktop.class, aKey);
    }

    /**
     * Releases the preferred owner, marks the related objects dirty and
     * destroys this persistent object.
     *
     * @throws ServiceException
     */
    @Override
    public void destroy() throws ServiceException{
        // The owner's preferred desktop is cleared first, and the owner is added to the dirty
        // context so that change is saved with this destroy.
        if(mPreferredOwner != null){
            mPreferredOwner.registerPreferredDesktop(null);
            /*
             * Make sure that the former owner instance is saved as well.
             */
            addObjectToDirtyContext(mPreferredOwner);
            mPreferredOwner = null;
        }
        // Related objects are marked dirty while the references are still set, before
        // super.destroy runs.
        if(mPool != null){
            mPool.setDirty();
        }
        if(mDesktopClient != null){
            mDesktopClient.setDirty();
        }
        if(mDesktopProvider != null){
            mDesktopProvider.setDirty();
        }
        super.destroy();
    }

    /**
     * Destroys this object but retries the execution in case of a non-satisfied query.
     *
     * @param aDesktopId the id of the desktop to be destroyed
     * @throws ServiceException in case that the desktop cannot be destroyed
     */
    public void retryDestroy(String aDesktopId) throws ServiceException
    {
        // The Destroy operation is driven by the given id through PersistenceManager.retry, not by
        // this instance's fields.
        PersistenceManager.retry(new PersistenceImpl.Destroy(), aDesktopId, null);
    }

    /**
     * {@inheritDoc}
     */
    public PersistentDesktopClient getPreferredOwner()
    {
        return mPreferredOwner;
    }

    /**
     * The preferred owner has changed as a result of a registerPreferredDesktop
     * request in a client.
     */
    protected void setPreferredOwner(PersistentDesktopClient aPreferredOwner)
    {
        mPreferredOwner = aPreferredOwner;
        setDirty();
    }

    /**
     * @return the suspend time
     */
    public Timestamp getSuspendTime()
    {
        return mSuspendTime;
    }
    /**
     *
     * @param aSuspendTime the suspend time
     */
    public void setSuspendTime(Timestamp aSuspendTime)
    {
        mSuspendTime = aSuspendTime;
    }


    /**
     * this method provides a status according to those VMs that are occupied --
     * i.e. for preparation, assignment or sysuse.
     *
     * @return true if the VM is currently in use.
     */
    public boolean isInUse()
    {
        // getState must not return null. Only these three states count as in use.
        return (this.getState().equals(State.system_use) ||
                this.getState().equals(State.assigned_preparation) ||
                this.getState().equals(State.assigned_used) );
    }
}
