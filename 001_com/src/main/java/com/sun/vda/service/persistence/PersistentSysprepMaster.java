/*
 * A JPA entity stored with discriminator "sysprep", a template subtype that also acts as a locally
 * managed VM. It references a pool, a desktop provider, a PersistentTemplate and a one-to-one
 * PersistentRevision. A pool must always be given, while a null desktop provider detaches the
 * current one, and both setters mark the affected related entity dirty.
 */
package com.sun.vda.service.persistence;

import java.io.Serializable;
import java.util.logging.Logger;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity @DiscriminatorValue("sysprep")
public class PersistentSysprepMaster
        extends PersistentTemplateBaseImpl
        implements Serializable, PersistentLocallyManagedVM{

    public PersistentRevision getRevision() {
        return mRevision;
    }

    public void setRevision(PersistentRevision revision) {
        mRevision = revision;
    }

    /**
     * The cast is unchecked, so the caller's target type decides the result; a wrong type fails
     * with ClassCastException where the value is used.
     */
    public <T> T getTemplate() {
        return (T) mTemplate;
    }

    public static PersistentSysprepMaster getFromDB(String uuid) {
        return (PersistentSysprepMaster)PersistenceManager.getPersistentObject(PersistentSysprepMaster.class, uuid);
    }

    /**
     * The argument must be a PersistentTemplate or null; any other PersistentTemplateBaseImpl
     * subclass throws ClassCastException.
     */
    public void setTemplate(PersistentTemplateBaseImpl revision) {
        this.mTemplate = (PersistentTemplate) revision;
    }


    @Override
    public boolean isInUse() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void registerPool(PersistentPool pool) {
        // This assert is checked only when assertions are enabled; setPool performs the null check
        // that always runs.
        assert pool != null : "Precondition violated.";
        pool.setDirty();
        mPool = pool;
    }

    @Override
    public void setPool(PersistentPool pool) {
        if (pool != null)
            registerPool(pool);
        else
            throw new IllegalArgumentException("Pool cannot be null.");
    }

    @Override
    public PersistentPool getPool() {
	return mPool;
    }

    @Override
    public PersistentDesktopProvider getDesktopProvider() {
	return mDesktopProvider;
    }

    /**
     * A non-null provider is marked dirty and linked. Null marks the old provider dirty and clears
     * the link. When one provider replaces another, the old one is not marked.
     */
    @Override
    public void setDesktopProvider(PersistentDesktopProvider dp) {
	if (dp != null)
		registerDesktopProvider(dp);
	else
		unregisterDesktopProvider();
    }

    private void registerDesktopProvider(PersistentDesktopProvider desktopProvider) {
	desktopProvider.setDirty();
        mDesktopProvider = desktopProvider;
    }

    private void unregisterDesktopProvider() {
        if (mDesktopProvider != null)
        	mDesktopProvider.setDirty();
        mDesktopProvider = null;
    }

    @Transient private static Logger mLogger = Logger.getLogger(PersistentSysprepMaster.class.getName());
    @ManyToOne @JoinColumn(name = "pool_id") private PersistentPool mPool;
    @ManyToOne @JoinColumn(name = "desktop_provider_id") private PersistentDesktopProvider mDesktopProvider;


    @ManyToOne @JoinColumn(name="rev_template_id") private PersistentTemplate mTemplate;
    @OneToOne @JoinColumn(name="rev_parent_id") private PersistentRevision mRevision;

}
