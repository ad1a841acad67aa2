package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Transient;

/**
 * Persistent revision entity.
 */
@Entity
@NamedNativeQueries({
    // Selects non-template desktop rows whose template_id_v31 column holds this revision's ID.
    @NamedNativeQuery(name="PersistentRevision.getClonedDesktopsForRevision",
		      query="SELECT * FROM t_desktop WHERE is_template=0 AND "
			  + "template_id_v31=?1",
		      resultClass=PersistentDesktop.class)
    })
@DiscriminatorValue("revision")
public class PersistentRevision
    extends PersistentTemplateBaseImpl
    implements Serializable {
    
    // Shared message for the host and pool operations that a revision refuses.
    static public final String UNSUPPORTED_OPERATION_MSG =
	"This operation is not supported by Revisions.";

    /**
     * Logger.
     */
    @Transient
    private static Logger mLogger = Logger.getLogger(
	PersistentRevision.class.getName());

    /**
     * List of child revisions of this revision.
     */
    @OneToMany(mappedBy="mParentRevision", cascade=CascadeType.REMOVE)
    private Collection<PersistentRevision> mChildRevisions =
	new LinkedList<PersistentRevision>();
    /**
     * The parent revision of this revision.
     */
    @ManyToOne
    @JoinColumn(name="rev_parent_id")
    private PersistentRevision mParentRevision;
    /**
     * The template this revision is a revision of.
     */
    @ManyToOne()
    @JoinColumn(name="rev_template_id")
    private PersistentTemplate mTemplate;
    /**
     * The sysprep master belonging to this revision, if any.
     */
    @OneToOne(mappedBy="mRevision")
    private PersistentSysprepMaster mSysprepMaster;
    /**
     * The desktop provider that contains this revision.
     */
    @ManyToOne
    @JoinColumn(name="desktop_provider_id")
    private PersistentDesktopProvider mDesktopProvider;

    /**
     * Returns the persistent revision with the ID given through the
     * parameter.
     *
     * @param id the ID of the revision.
     * @return the revision or <code>null</code> if no such revision
     *         exists.
     */
    public static PersistentRevision getFromDB(String
	    id) {
	return (PersistentRevision) PersistenceManager
	    .getPersistentObject(PersistentRevision.class,
		    id);
    }

    /**
     * Returns the desktops that are clones of this revision.
     *
     * @return the clones.
     */
    @Deprecated
    public Collection<PersistentDesktop> getClonedDesktops() {
	// With maxNoOfDbOperationRetries = 3, the query runs at most 4 times. A failure on the 4th
	// attempt rethrows the exception.
	List<PersistentDesktop> results
	    = new LinkedList<PersistentDesktop>();
	int operationExecutionAttempt = 0;
	int maxNoOfDbOperationRetries = PersistenceManager
	    .getMaxNoOfDbOperationRetries(true);
	do {
	    EntityManager em = PersistenceManager
		.getEntityManager();
	    try {
		Query q
		    = em
		    .createNamedQuery("PersistentRevision.getClonedDesktopsForRevision");
		q.setParameter(1, this.getId());
		// The entity manager is closed in the finally block even when this returns.
		return q.getResultList();
	    } catch (PersistenceOperationNotExecutedException e) {
		operationExecutionAttempt++;
		if (operationExecutionAttempt <= maxNoOfDbOperationRetries) {
		    mLogger.finest("getClonedDesktopsForRevision "
			+ operationExecutionAttempt
			+ ". attempt failed. "
			+ "Database operation could not be executed either due "
			+ "to a transaction wait timeout or a broken database "
			+ "connection. Trying again...");
		} else {
		    throw e;
		}
	    } catch (NoResultException e) {
		return results;
	    } finally {
		em.close();
	    }
	    // The random pause spreads out retries from concurrent callers that hit the same lock or
	    // connection failure.
	    PersistenceManager.randomWait(500);
	} while ((operationExecutionAttempt <= maxNoOfDbOperationRetries));
	return results;
    }
    
    /**
     * @return the mTemplate
     */
    public PersistentTemplate getTemplate() {
        return mTemplate;
    }

    /**
     * @param template the mTemplate to set
     */
    public void setTemplate(PersistentTemplate template) {
        mTemplate = template;
    }
    
    /**
     * Returns the sysprep master belonging to this revision.
     *
     * @return the sysprep master or <code>null</code> if the revision
     *         does not have one.
     */
    public PersistentSysprepMaster getSysprepMaster() {
        return mSysprepMaster;
    }

    /**
     * Sets the mSysprepMaster's value.
     *
     * @param sysprepMaster the mSysprepMaster to set
     */
    protected void setSysprepMaster(PersistentSysprepMaster
	    sysprepMaster) {
	mSysprepMaster = sysprepMaster;
    }

    /**
     * @return the mParentRevision
     */
    public PersistentRevision getParentRevision() {
        return mParentRevision;
    }

    /**
     * @param parentRevision
     *            the mParentRevision to set
     */
    public void setParentRevision(PersistentRevision parentRevision) {
        mParentRevision = parentRevision;
    }

    /**
     * @return the mChildRevisions
     */
    public Collection<PersistentRevision> getChildRevisions() {
        // Returns the live collection, not a copy.
        return mChildRevisions;
    }
    
    // Revisions do not support host registration or pool membership. All five overrides below
    // throw UnsupportedOperationException.
    @Override
    public PersistentHost getRegisteredHost() {
	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public void registerHost(PersistentHost host) {
	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public void unregisterHost() {
	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public void setPool(PersistentPool pool) {
	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }

    @Override
    public PersistentPool getPool() {
	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_MSG);
    }
    
    /**
     * Returns an indicator if this revision is in use. A revision is
     * always considered as being in use.
     *
     * @return always <code>true</code>.
     */
    @Override
    public boolean isInUse() {
	return true;
    }

    /**
     * Returns the provider that contains this revision.
     *
     * @return the containing provider.
     */
    @Override
    public PersistentDesktopProvider getDesktopProvider() {
	return mDesktopProvider;
    }

    /**
     * Sets the provider that contains this revision. If no provider is
     * given, the current provider is removed.
     *
     * @param provider the desktop provider.
     */
    @Override
    public void setDesktopProvider(PersistentDesktopProvider provider) {
	// Passing null detaches the revision from its provider instead of storing null directly.
	if (provider != null) {
	    registerDesktopProvider(provider);
	} else {
	    unregisterDesktopProvider();
	}
    }

    /**
     * Sets the provider that contains this revision and marks it as
     * dirty.
     *
     * @param provider the desktop provider.
     */
    private void registerDesktopProvider(PersistentDesktopProvider provider) {
	// The provider being set is marked dirty before the reference changes.
	provider.setDirty();
	mDesktopProvider = provider;
    }

    /**
     * Removes the provider that contains this revision and marks the
     * old containing object as dirty.
     */
    private void unregisterDesktopProvider() {
	// Does nothing when no provider is set. Otherwise the provider being left is marked dirty
	// before it is cleared.
	if (mDesktopProvider != null) {
	    mDesktopProvider.setDirty();
	    mDesktopProvider = null;
	}
    }
}
