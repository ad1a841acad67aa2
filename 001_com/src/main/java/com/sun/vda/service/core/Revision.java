/*
 * Wraps one persisted revision of a template and drives the storage work behind it: snapshots,
 * clones and volume associations, plus an optional provider-specific sysprep master VM.
 * makeInitialRevision and makeNewRevision create the revision record, replace snapshot 1 on the
 * template's working volume and register that snapshot's parent volume with the revision. They
 * then clone the snapshot into a fresh working volume for the template, committing each stage
 * through PersistenceManager.retry with the small retry-logic inner classes. Sysprep support
 * builds a master VM on a clone of the revision's snapshot; enableSysprepCloning then snapshots
 * that master and sets a "sysprepCloning" flag, after which getVolume serves the master's volume.
 * mRevision and mSysprepMaster are the shared state; commit and update refresh both, and most
 * VirtualMachine setters throw UnsupportedOperationException.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.hyperv.HVDesktop;
import com.sun.vda.service.hyperv.HVDesktopProvider;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentLocallyManagedDesktop;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentRevision;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentSysprepMaster;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.storage.Snapshot;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.Volume;
import com.sun.vda.service.vbox.VBDesktop;
import com.sun.vda.service.vbox.VBDesktopProvider;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class wraps a PersistentRevision and it can optionally contain a SysprepMaster
 * (data retrieved from the DB or newly created).<br/>
 */
public class Revision implements Cloneable, Copyable, VirtualMachine {

    /**
     * Message carried by every UnsupportedOperationException thrown from the VirtualMachine
     * methods a revision does not support.
     */
    public final static String UNSUPPORTED_OPERATION = "This operation is not supported by a revision.";
    /**
     * Key in the revision's optionals table under which a Boolean flag is kept;
     * isSysprepCloningEnabled reads a missing key as false.
     */
    private static final String SYSPREP_CLONING = "sysprepCloning";
    /**
     * The %1$s slot takes a verb; for example, String.format with "start" yields "You cannot start
     * a sysprep session with 'sysprep cloning' enabled."
     */
    private static final String SYSPREP_SESSION_ERROR = "You cannot %1$s a sysprep session with 'sysprep cloning' enabled.";
    /**
     * Thrown by both newSysprepCloningMaster variants when the revision's provider is neither a
     * VBDesktopProvider nor an HVDesktopProvider.
     */
    private static final String SYSPREP_NOT_SUPPORTED_ERROR = "This revision type doesn't support sysprep mastering.";
    Logger mLogger = Logger.getLogger(Revision.class.getName());
    /**
     * Backing persistent record; nearly every getter and setter delegates to it, and commit and
     * update replace it with the object those calls return.
     */
    private PersistentRevision mRevision;
    /**
     * Provider-specific sysprep master, or null when the revision has none;
     * hasSysprepCloningMaster is exactly a null test on this field.
     */
    private SysprepMaster mSysprepMaster;

    /**
     * Starts with an empty record; only makeNewRevision and makeInitialRevision use this, and they
     * fill in template, provider and name before the first commit.
     */
    private Revision() {
        mRevision = new PersistentRevision();
    }

    /**
     * mRevision must be assigned first because newSysprepCloningMaster picks the subclass from
     * getDesktopProvider, which reads mRevision.
     */
    public Revision(PersistentRevision revision) throws ServiceException {
        mRevision = revision;
        mSysprepMaster = newSysprepCloningMaster(mRevision.getSysprepMaster());
    }

    /**
     * Loads the record by id and then, as in the other constructor, wraps its stored sysprep
     * master if it has one.
     */
    public Revision(String id) throws ServiceException {
        mRevision = PersistentRevision.getFromDB(id);
        mSysprepMaster = newSysprepCloningMaster(mRevision.getSysprepMaster());
    }

    /**
     * @return the mId
     */
    public String getId() {
        return mRevision.getId();
    }

    /**
     * Commits the master first, then the revision, and keeps the objects returned by each commit
     * so later calls work on the committed instances; returns this, cast to whatever type the
     * caller expects.
     */
    public <T> T commit() throws ServiceException {
        if (mSysprepMaster != null) {
            mSysprepMaster = (SysprepMaster) mSysprepMaster.commit();
        }
        mRevision = (PersistentRevision) mRevision.commit();
        return (T) this;
    }

    /**
     * Creates a master around a new, empty record, choosing the subclass from this revision's
     * provider; prepareForSysprep uses it.
     */
    private SysprepMaster newSysprepCloningMaster() throws ServiceException {
        if (getDesktopProvider() instanceof VBDesktopProvider) {
            return new VBSysprepMaster();
        } else if (getDesktopProvider() instanceof HVDesktopProvider) {
            return new HVSysprepMaster();
        } else {
            throw new ServiceException(SYSPREP_NOT_SUPPORTED_ERROR);
        }
    }

    /**
     * Wraps an existing master record. A null record gives null, which leaves the revision without
     * a master; a non-null record under an unsupported provider throws.
     */
    private SysprepMaster newSysprepCloningMaster(PersistentSysprepMaster master) throws ServiceException {
        if (master == null) {
            return null;
        }
        if (getDesktopProvider() instanceof VBDesktopProvider) {
            return new VBSysprepMaster(master);
        } else if (getDesktopProvider() instanceof HVDesktopProvider) {
            return new HVSysprepMaster(master);
        } else {
            throw new ServiceException(SYSPREP_NOT_SUPPORTED_ERROR);
        }
    }

    public static Startable newSysprepStartable(PersistentSysprepMaster sysprep) throws ServiceException {
        // A temporary Revision is built from the master's own revision because the master classes
        // are inner classes and need an enclosing Revision instance; the result is returned as a
        // Startable.
        return new Revision(sysprep.getRevision()).newSysprepCloningMaster(sysprep);
    }

    private void destroyImpl() throws ServiceException {
        // Teardown shared by destroy and retryDestroy: first the cloning flag is cleared, and the
        // sysprep master and its clones and volumes are removed.
        this.disableSysprepCloning();
        this.revokeSysprepCloning();

        LocallyManagedTemplate persistentTemplate = this.getTemplate();
        // Ids are compared, not objects; if this revision is the template's master, the template
        // falls back to the parent revision, which is null for an initial revision, and that
        // change is committed at once.
        if (this.getId().equals(persistentTemplate.getMasterRevision().getId())) {
            persistentTemplate.setMasterRevision(this.getParentRevision());
            PersistenceManager.retry(new CommitTemplate(persistentTemplate), "Could not commit template [id=" + persistentTemplate.getId() + "].");
        }

        // The revision volume and its snapshot 1 are captured before any volumes are deleted or
        // the template is changed.
        Volume volume = this.getRevisionVolume();
        Snapshot snapshot = volume.getSnapshot(1);
        Volume templateVolume = persistentTemplate.getVolume();
        Collection<Volume> volumes = Volume.searchVolumes(templateVolume.getName());

        // Deletes each volume found under the template volume's name except the template volume
        // itself; a failure is only logged, so the loop goes on with the rest.
        for (Volume sibling : volumes) {
            try {
                if (!sibling.equals(templateVolume)) {
                    sibling.delete(true);
                }
            } catch (ServiceException e) {
                mLogger.warning("Could not destroy volume '" + volume.getName() + "' from storage [id=" + volume.getStorage().getId() + "].");
            }
        }

        try {
            // A revision volume without a snapshot 1 is allowed; a failure deleting an existing
            // snapshot stops the teardown.
            if (snapshot != null) {
                snapshot.delete(true);
            }
        } catch (ServiceException e) {
            throw e;
        }

        // The template takes over the revision's volume as its working volume, and the revision
        // record drops its link to that vault before the caller destroys the record.
        persistentTemplate.setVolume(volume);
        mRevision.removePersistentStorageVolume(volume.getVault());

        // CommitTemplate reads the volume and master revision from the template when it is
        // constructed, so both must already be set at this point.
        PersistenceManager.retry(new CommitTemplate(persistentTemplate), "Could not commit template [id=" + persistentTemplate.getId() + "].");
    }

    public void destroy() throws ServiceException {
        // Storage and template cleanup runs before the record itself is destroyed; if destroyImpl
        // throws, the record stays in place.
        destroyImpl();
        mRevision.destroy();
    }

    public void retryDestroy(String message) throws ServiceException {
        // Same teardown as destroy, but the record is removed through its retrying destroy, with
        // the message passed along.
        destroyImpl();
        mRevision.retryDestroy(message);
    }

    public <T> T update() throws ServiceException {
        // Reloads both objects from persistence in the same order as commit, master first.
        if (mSysprepMaster != null) {
            mSysprepMaster = (SysprepMaster) mSysprepMaster.update();
        }
        mRevision = (PersistentRevision) mRevision.update();
        return (T) this;
    }

    public PersistentRevision getPersistenceObject() {
        return mRevision;
    }

    /**
     * @param name the mName to set
     */
    public void setName(String name) {
        mRevision.setName(name);
    }

    /**
     * @return the mName
     */
    public String getName() {
        return mRevision.getName();
    }

    /**
     * @param externalId
     */
    public void setExternalId(String externalId) {
        mRevision.setExternalId(externalId);
    }

    /**
     * @return the mExternalId
     */
    public String getExternalId() {
        return mRevision.getExternalId();
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mRevision.getDescription();
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        mRevision.setDescription(description);
    }

    /**
     * @param template the mTemplate to set
     */
    private void setTemplate(Template template) throws ServiceException {
        // Requires the template's persistence object to be a PersistentTemplate; the cast fails
        // otherwise.
        mRevision.setTemplate((PersistentTemplate) template.getPersistenceObject());
    }

    /**
     * @return the mTemplate
     */
    public LocallyManagedTemplate getTemplate() throws ServiceException {
        // Builds a new wrapper on each call through CoreFactory; the cast assumes a locally
        // managed template.
        return (LocallyManagedTemplate) CoreFactory.newTemplate(mRevision.getTemplate());
    }

    /**
     * @param creationDate the mCreationDate to set
     */
    public void setCreationDate(Timestamp creationDate) {
        mRevision.setCreationDate(creationDate);
    }

    /**
     * @return the mCreationDate
     */
    public Timestamp getCreationDate() {
        return mRevision.getCreationDate();
    }

    /**
     * @return the mParentRevision
     */
    public Revision getParentRevision() throws ServiceException {
        // Returns a new wrapper on each call, or null for a revision without a parent, such as one
        // made by makeInitialRevision.
        Revision revision = null;
        PersistentRevision persistentRevision = mRevision.getParentRevision();
        if (persistentRevision != null) {
            revision = new Revision(persistentRevision);
        }
        return revision;
    }

    /**
     * @param parentRevision the mParentRevision to set
     */
    public void setParentRevision(Revision parentRevision) {
        // Passing null clears the parent link on the record.
        PersistentRevision persistentRevision = null;
        if (parentRevision != null) {
            persistentRevision = parentRevision.getPersistenceObject();
        }
        mRevision.setParentRevision(persistentRevision);
    }

    /**
     * Creates a new revision based on this revision. An optional name can be provided.<br/>
     *
     * @param name
     * @return newRevision
     * @throws ServiceException
     */
    public Revision makeNewRevision(String name) throws ServiceException {

        // Three stages: commit the bare revision, swap snapshot 1 on the template volume and
        // register its parent volume with the revision, then clone the new snapshot into the
        // template's next working volume.
        LocallyManagedTemplate persistentTemplate = getTemplate();
        mLogger.info("Creating revision '" + name + "' from template '" + persistentTemplate.getName() + "'");

        Revision newRevision = new Revision();
        // Copies the template's optionals into a new Hashtable, so later puts or removes on either
        // table do not reach the other.
        newRevision.setOptionals(new Hashtable<>(persistentTemplate.getOptionals()));
        newRevision.setTemplate(persistentTemplate);
        newRevision.setParentRevision(this);
        newRevision.setCreationDate(new Timestamp(System.currentTimeMillis()));
        newRevision.setName(name);
        // The provider is taken from this revision, whereas makeInitialRevision takes it from the
        // template.
        newRevision.setDesktopProvider(this.getDesktopProvider());

        //Save a snapshot in the first volume
        Snapshot snapshot = persistentTemplate.getVolume().getSnapshot(1);

        // A random UUID serves as the new revision's external id.
        newRevision.setExternalId(UUID.randomUUID().toString());
        // First commit, before any storage change; the revision has no volume yet, so NewRevision
        // captures null and its setVolume(null) adds no association.
        PersistenceManager.retry(new NewRevision(newRevision), "Could not commit initial revision for template [id=" + persistentTemplate.getId() + "].");

        //Create a new snapshot in the first volume
        Snapshot newSnapshot;
        // The old snapshot 1 is deleted before a new one is created in the same slot; the new
        // snapshot's parent is the volume this revision will keep.
        try {
            //Destroy snapshot in template's volume
            if (snapshot != null) {
                snapshot.delete(true);
            }

            //Create a new snapshot in the template's volume
            newSnapshot = persistentTemplate.getVolume().createSnapshot(1);
        } catch (ServiceException e) {
            throw e;
        }

        //Register new volume (vault/brick) in the new revision.
        newRevision.setVolume(newSnapshot.getParent());
        // Second commit; this NewRevision is built after setVolume, so it captures and re-applies
        // the volume association.
        PersistenceManager.retry(new NewRevision(newRevision), "Could not commit initial revision for template [id=" + persistentTemplate.getId() + "].");

        //Now we create a clone of the new snapshot and continue

        Volume newVolume = null;
        // The clone becomes the template's working volume; if cloning fails, the already committed
        // revision record is destroyed before the error is rethrown.
        try {
            newVolume = (Volume) newSnapshot.createClone();
        } catch (ServiceException e) {
            //Err... we had a volume creation error.  Clean up.
            //If a revision is already commited to the db, we need to destroy it.
            //If it failed before commiting it is safe to try to call destroy.
            newRevision.getPersistenceObject().retryDestroy("Could not destroy revision [id=" + newRevision.getId() + "].");
            throw e;
        }

        // Only the template's volume changes here; its master revision is left as it was, unlike
        // in makeInitialRevision.
        persistentTemplate.setVolume(newVolume);
        PersistenceManager.retry(new CommitTemplate(persistentTemplate), "Could not commit template [id=" + persistentTemplate.getId() + "].");

        return newRevision;
    }

    /**
     * @param template the mTemplate to add the new revision to
     * @throws ServiceException
     */
    public static Revision makeInitialRevision(LocallyManagedTemplate template, String revisionName) throws ServiceException {

        //If the template has revisions you shouldn't call this
        if (template.getRevisions() != null && template.getRevisions().size() != 0) {
            // A template whose getRevisions is null or empty passes; any existing revision makes
            // this an illegal call.
            throw new IllegalArgumentException("Initial revision for template [id=" + template.getId() + "] already exists.");
        }

        Revision firstRevision = new Revision();
        firstRevision.setOptionals(new Hashtable<>(template.getOptionals()));
        firstRevision.setTemplate(template);
        firstRevision.setParentRevision(null);
        firstRevision.setCreationDate(new Timestamp(System.currentTimeMillis()));
        firstRevision.setName(revisionName);
        // The provider comes from the template, since there is no earlier revision to inherit it
        // from.
        firstRevision.setDesktopProvider(template.getDesktopProvider());

        //Save the first volume
        Snapshot snapshot = template.getVolume().getSnapshot(1);

        firstRevision.setExternalId(UUID.randomUUID().toString());
        // First commit, with no volume association yet, as in makeNewRevision.
        PersistenceManager.retry(new NewRevision(firstRevision), "Could not commit initial revision for template [id=" + template.getId() + "].");

        try {
            //The snapshot is only recreated if no desktops were cloned from the template.
            boolean doMakeClone = true;
            // Each entry is a Hashtable whose "numberOfDesktops" value is a numeric String; if any
            // entry is above zero, the existing snapshot is kept. For example, entries "0" then
            // "3" stop the loop at the second with doMakeClone false.
            for (Hashtable providerInfo : LocallyManagedDesktop.getDesktopsClonedFromTemplate(template)) {
                // A value that is not a decimal number throws NumberFormatException, which is not
                // caught here.
                long numDesktops = Long.valueOf(Long.parseLong((String) providerInfo.get("numberOfDesktops")));
                if (numDesktops > 0) {
                    doMakeClone = false;
                    break;
                }
            }

            //Now we delete and recreate the volume snapshot if doMakeClone is set.
            if (doMakeClone) {
                //Destroy snapshot in template's volume
                snapshot.delete(true);
                //Create a new snapshot in the template's volume
                snapshot = template.getVolume().createSnapshot(1);
            }

        } catch (ServiceException e) {
            throw e;
        }
        // The volume under snapshot 1 (either the kept snapshot or the new one) becomes the
        // revision's volume, and a second commit records it.
        firstRevision.setVolume(snapshot.getParent());
        PersistenceManager.retry(new NewRevision(firstRevision), "Could not commit initial revision for template [id=" + template.getId() + "].");

        Volume volume = null;
        try {
            // Cloning the snapshot gives the template a fresh working volume; on failure, the
            // revision record is destroyed and the template is reloaded before rethrowing.
            volume = (Volume) snapshot.createClone();
        } catch (ServiceException e) {
            //Err... we had a volume creation error.  Clean up.
            //If a revision is already commited to the db, we need to destroy it.
            //If it failed before commiting it is safe to try to call destroy.
            firstRevision.getPersistenceObject().retryDestroy("Could not destroy revision [id=" + firstRevision.getId() + "].");
            template.update();
            throw e;
        }
        // The clone and the new revision are set on the template before CommitTemplate is
        // constructed, because it captures both at construction.
        template.setVolume(volume);
        template.setMasterRevision(firstRevision);
        PersistenceManager.retry(new CommitTemplate(template), "Could not commit template [id=" + template.getId() + "].");

        return firstRevision;
    }

    public void prepareForSysprep(boolean overwriteExistingSysprepMaster) throws ServiceException {
        // Only the template's latest revision may get a sysprep master.
        if (this.isLastRevision() == false) {
            throw new ServiceException("You can only prepare the latest revision for syspreping.");
        }

        // An existing master is replaced only when overwriteExistingSysprepMaster is true.
        if (overwriteExistingSysprepMaster == false && this.hasSysprepCloningMaster()) {
            throw new ServiceException("Could not create sysprep master for revision [id=" + this.getId() + "].");
        }

        // When overwriting, the old master's volume is deleted if exists(false) reports it is
        // present; an error here stops the method before a new master is built.
        if (this.hasSysprepCloningMaster()) {
            try {
                Volume sysprepMasterVolume = mSysprepMaster.getVolume();
                if (sysprepMasterVolume.exists(false)) {
                    sysprepMasterVolume.delete(true);
                }
            } catch (ServiceException e) {
                throw e;
            }
        }

        DesktopProvider provider = this.getDesktopProvider();
        // Builds an empty master of the right subclass; an unsupported provider throws here.
        mSysprepMaster = newSysprepCloningMaster();

        // The master is named after the revision with a suffix; for example, "Rev 2" becomes "Rev
        // 2 [sysprep]".
        mSysprepMaster.setName(this.getName() + " [sysprep]");
        mSysprepMaster.setOptionals(this.getTemplate().getOptionals());
        mSysprepMaster.setTemplate(this.getTemplate());
        mSysprepMaster.setRevision(this);
        // getPool returns the template's pool, so the master lands in the same pool.
        mSysprepMaster.setPool(this.getPool());
        mSysprepMaster.setDesktopProvider(provider);
        // The master's disk is a clone of the revision volume's snapshot 1, the snapshot taken
        // when this revision was created.
        Volume volume = this.getRevisionVolume();
        Snapshot snapshot = volume.getSnapshot(1);
        Volume volumeClone = null;
        try {
            volumeClone = (Volume) snapshot.createClone();
            mSysprepMaster.setVolume(volumeClone);
        } catch (ServiceException e) {
            // If cloning fails, the field is cleared so hasSysprepCloningMaster reports no master;
            // nothing has been committed yet.
            mSysprepMaster = null;
            throw e;
        }

        // The master's external id is the clone volume's name.
        mSysprepMaster.setExternalId(volumeClone.getName());
        // Commits the new master with its captured associations, then commits the revision with
        // the cloning flag set to false.
        PersistenceManager.retry(new PrepareForSysprep(mSysprepMaster), "Could not commit newly created Sysprep Master for revision [id=" + this.getId() + "].");
        PersistenceManager.retry(new SetSysprepCloningValue(false), "Could not set sysprep cloning value for revision [id=" + this.getId() + "].");
    }

    public void enableSysprepCloning(boolean overwrite) throws ServiceException {
        // Requires a master from prepareForSysprep and the flag to be off.
        if (!this.hasSysprepCloningMaster()) {
            throw new ServiceException("You must prepare the revision for syspreping.");
        }

        if (this.isSysprepCloningEnabled()) {
            throw new ServiceException("Sysprep Cloning is already enabled.");
        }

        // A snapshot already on the master's volume is replaced only when overwrite is true.
        if (overwrite == false && mSysprepMaster.hasSnapshot()) {
            throw new ServiceException("Cannot enable sysprep cloning for this revision.");
        }

        if (this.isSysprepCloningEnabled()) {
            throw new ServiceException("Revision has already been prepared for syspreping.");
        }

        // Destroys each desktop cloned directly from the revision before the switch; once the flag
        // is set, getVolume serves the master's volume instead of the revision's.
        Collection<PersistentLocallyManagedDesktop> clones = mRevision.getDesktops();
        for (PersistentLocallyManagedDesktop clone : clones) {
            Desktop persistentDesktop = CoreFactory.newDesktop(clone);
            persistentDesktop.retryDestroy();
        }

        //Replace the current snapshot of the sysprep master volume with a new one.
        Volume volume = mSysprepMaster.getVolume();
        // Snapshot 1 on the master's volume is deleted, if present, and made again, so clones
        // start from the master's current disk state.
        if (mSysprepMaster.hasSnapshot()) {
            volume.getSnapshot(1).delete(true);
        }
        try {
            volume.createSnapshot(1);
        } catch (ServiceException e) {
            throw e;
        }

        // Commits the master with its volume first; only then is the flag set to true on the
        // revision.
        PersistenceManager.retry(new CommitSysprepMaster(volume), "Could not commit new volume name for SysprepMaster [id=" + mSysprepMaster.getId() + "].");
        PersistenceManager.retry(new SetSysprepCloningValue(true), "Could not set sysprep cloning value for revision [id=" + this.getId() + "].");
    }

    public void disableSysprepCloning() throws ServiceException {
        // Only clears and commits the flag; the master and its volume stay in place, so
        // prepareForSysprep's work is kept.
        PersistenceManager.retry(new SetSysprepCloningValue(false), "Could not set sysprep cloning value for revision [id=" + this.getId() + "].");
    }

    public void revokeSysprepCloning() throws ServiceException {
        // The flag is cleared even when there is no master, and then the method returns early.
        this.disableSysprepCloning();

        if (!hasSysprepCloningMaster()) {
            return;
        }
        // These are the desktops cloned from the master, not those cloned from the revision
        // itself.
        for (Desktop persistentDesktop : mSysprepMaster.getClonedDesktops()) {
            // These desktops were cloned from the master's volume; the revision's own clones are
            // left alone.
            persistentDesktop.retryDestroy();
        }

        try {
            // Deletes each volume returned by Volume.searchVolumes for the master volume's name.
            Collection<Volume> volumes = Volume.searchVolumes(mSysprepMaster.getVolume().getName());
            for (Volume volume : volumes) {
                volume.delete(true);
            }

        } catch (ServiceException e) {
            throw e;
        } finally {
            // Runs even when a volume deletion throws: the master record is destroyed, the field
            // is cleared and the flag is committed false again.
            mSysprepMaster.retryDestroy("Could not destroy sysprep master [id=" + mSysprepMaster.getId() + "].");
            mSysprepMaster = null;
            PersistenceManager.retry(new SetSysprepCloningValue(false), "Could not set sysprep cloning value for revision [id=" + this.getId() + "].");
        }

    }

    private void setSysprepCloningValue(boolean value) {
        // Changes only the in-memory optionals; callers persist it through SetSysprepCloningValue,
        // which commits the whole revision.
        setOptionalValue(SYSPREP_CLONING, value);
    }

    public boolean isSysprepCloningEnabled() {
        // A missing key, or a table that never held it, reads as disabled.
        Boolean retVal = (Boolean) this.getOptionalValue(SYSPREP_CLONING);
        return (retVal == null) ? false : retVal;
    }

    public boolean hasSysprepCloningMaster() {
        if (mSysprepMaster == null) {
            return false;
        }
        return true;
    }

    public Hashtable<String, Object> getSysprepSessionInfo(LinkedList<String> infoKeys) throws ServiceException {
        // Fails unless prepareForSysprep has created a master; otherwise returns whatever the
        // provider delegate reports for the given keys.
        if (!hasSysprepCloningMaster()) {
            throw new ServiceException("Start first a sysprep session");
        }
        return mSysprepMaster.getInfo(infoKeys);
    }

    public void startSysprepSession() throws ServiceException {
        // The session controls below refuse to run while cloning is enabled, and all of them need
        // a master to exist.
        if (isSysprepCloningEnabled()) {
            throw new ServiceException(String.format(SYSPREP_SESSION_ERROR, "start"));
        }
        mSysprepMaster.start();
    }

    public void stopSysprepSession() throws ServiceException {
        if (isSysprepCloningEnabled()) {
            throw new ServiceException(String.format(SYSPREP_SESSION_ERROR, "stop"));
        }
        mSysprepMaster.stop();

    }

    public void resetSysprepSession() throws ServiceException {
        if (isSysprepCloningEnabled()) {
            throw new ServiceException(String.format(SYSPREP_SESSION_ERROR, "reset"));
        }
        mSysprepMaster.reset();
    }

    public void shutdownSysprepSession() throws ServiceException {
        if (isSysprepCloningEnabled()) {
            throw new ServiceException(String.format(SYSPREP_SESSION_ERROR, "shutdown"));
        }
        mSysprepMaster.shutdown();
    }

    public void suspendSysprepSession() throws ServiceException {
        if (isSysprepCloningEnabled()) {
            throw new ServiceException(String.format(SYSPREP_SESSION_ERROR, "suspend"));
        }
        mSysprepMaster.suspend();

    }

    public boolean isSysprepSessionRunning() throws ServiceException {
        // These pass-throughs do not check the flag and need a master to exist.
        return mSysprepMaster.isRunning();
    }

    public boolean isSysprepSessionSuspended() throws ServiceException {
        return mSysprepMaster.isSuspended();
    }

    public String getSysprepSessionIpOrDns() throws ServiceException {
        return mSysprepMaster.getIpOrDns();
    }

    public int getSysprepSessionPort() throws ServiceException {
        return mSysprepMaster.getPort();
    }

    public void executeSysprep() throws ServiceException, InterruptedException {
        // Runs sysprep through the master's provider delegate; the master must exist.
        mSysprepMaster.executeSysprep();
    }

//<editor-fold defaultstate="collapsed" desc="REVISION DELEGATE METHODS">
    /**
     * @return the mDesktopProvider
     */
    public DesktopProvider getDesktopProvider() throws ServiceException {
        // Returns a new wrapper on each call; the sysprep master subclass is chosen by instanceof
        // on this result.
        return CoreFactory.newDesktopProvider(mRevision.getDesktopProvider());
    }

//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="REVISION DELEGATE METHODS OVERLOADED">
    /**
     * If Sysprep Cloning is enabled, it returns the Sysprep Master's volume; otherwise, it
     * returns the revision's volume. Check the getRevisionVolume() method for more information.
     *
     * @return the mVolume
     */
    public Volume getVolume() throws ServiceException {
        // The flag decides which disk is served: the master's volume when enabled, the revision's
        // own volume otherwise.
        if (this.isSysprepCloningEnabled()) {
            return mSysprepMaster.getVolume();
        }
        return getRevisionVolume();
    }

    /**
     * Retrieves the volume associated to the revision. Only one volume must be associated
     * to the revision.
     *
     * @return Volume associated to the revision.
     * @throws ServiceException
     */
    private Volume getRevisionVolume() throws ServiceException {
        // Reads the first associated volume; setVolume keeps at most one, and null means none is
        // registered yet, as after the first commit of a new revision.
        Collection<PersistentStorageVolume> volumes = mRevision.getPersistentStorageVolumes();
        if (volumes.isEmpty()) {
            return null;
        } else {
            return new Volume(volumes.iterator().next());
        }
    }

    public void setVolume(Volume volume) throws ServiceException {
        // A null volume is ignored. Otherwise the collection is fetched again on each pass and its
        // first entry removed until none remain, so exactly one association is left afterwards.
        if (volume != null) {
            //Remove all existing volume associations. Only one volume can be
            //associated to the revision (physical storage must be the same...).
            Collection<PersistentStorageVolume> volumes;
            while (!(volumes = mRevision.getPersistentStorageVolumes()).isEmpty()) {
                mRevision.removePersistentStorageVolume(volumes.iterator().next());
            }
            mRevision.addPersistentStorageVolume(volume.getVault());
        }
    }

    public long getVideoMemorySize() throws ServiceException {
        // Memory sizes and extra config are read from the template; the matching setters are
        // unsupported on a revision.
        return getTemplate().getVideoMemorySize();
    }

    public long getMemorySize() throws ServiceException {
        return getTemplate().getMemorySize();
    }

    public Hashtable<String, Object> getExtraConfig() throws ServiceException {
        return getTemplate().getExtraConfig();
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CUSTOM OVERRIDES">
    @Override
    public final boolean equals(Object obj) {

        // With no record and a null argument this falls to Object.equals, which returns false;
        // otherwise two wrappers are equal exactly when their records are equal.
        if (this.getPersistenceObject() == null && obj == null) {
            return super.equals(obj);
        }

        if (obj instanceof Revision) {
            PersistentRevision persistent = this.getPersistenceObject();
            if (persistent != null) {
                return persistent.equals(((Revision) obj).getPersistenceObject());
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Uses the record's hash whenever there is a record, so it matches equals.
        if (this.getPersistenceObject() == null) {
            return super.hashCode();
        }
        return this.getPersistenceObject().hashCode();
    }
    //</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CUSTOM METHODS">
    /**
     * Is this the master revision of this template?
     *
     * @return true if the revision is the master revision
     * @throws ServiceException
     */
    public boolean isMasterRevision() throws ServiceException {
        // Compares through equals, that is by the persistent record, so a freshly built wrapper
        // for the same record still matches.
        return this.getTemplate().getMasterRevision().equals(this);
    }

    /**
     * Is this the last revision of this template?
     *
     * @return true if the revision is the last revision
     * @throws ServiceException
     */
    public boolean isLastRevision() throws ServiceException {
        return this.getTemplate().isLastRevision(this);
    }

    /**
     * Returns a list of Desktops cloned from this revision.
     *
     * @return Clones
     * @throws ServiceException
     */
    public Collection<Desktop> getClonedDesktops() throws ServiceException {
        // Once a master exists, its clones are returned instead of the revision's own, whether or
        // not the flag is set.
        if (this.hasSysprepCloningMaster()) {
            return mSysprepMaster.getClonedDesktops();
        }
        Collection<PersistentLocallyManagedDesktop> clones = mRevision.getDesktops();
        Collection<Desktop> retVal = new LinkedList<>();
        for (PersistentLocallyManagedDesktop clone : clones) {
            retVal.add(CoreFactory.newDesktop(clone));
        }

        return retVal;
    }

    /**
     * Returns the pool of the template of this revision.<br/>
     */
    public Pool getPool() throws ServiceException {
        // The pool is that of the template; setPool is unsupported.
        return getTemplate().getPool();
    }

    /**
     * Retrieves the complete list of pools assigned to this revision (it should be the same as the pools
     * assigned to the template). <br/>
     */
    public Collection<Pool> getPoolsAssignedToRevision() {
        // Builds a new Pool wrapper for each persistent pool that the record reports as assigned
        // to the template.
        Collection<Pool> pools = new LinkedList<>();
        Collection<PersistentPool> persistentPools = mRevision.getPoolsAssignedToTemplate();
        for (PersistentPool ppool : persistentPools) {
            pools.add(new Pool(ppool));
        }
        return pools;
    }
//</editor-fold>
//------------------------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="VIRTUAL MACHINE GETTERS">
    public VirtualMachine getDelegate() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    public Object getState() {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    public void setState(Object state) {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    /**
     * Each known tag adds one entry, and unknown tags are skipped; for example, ["name", "foo"]
     * gives a table with only "name". diskSize and the storage tags go through getVolume, so they
     * describe the master's volume when cloning is enabled, and the storage tags are left out when
     * the storage is null.
     */
    public Hashtable<String, Object> getInfo(LinkedList<String> tags) throws ServiceException {
        Hashtable<String, Object> results = new Hashtable();
        for (String tag : tags) {
            if (tag.equals("id")) {
                results.put(tag, this.getId());
            } else if (tag.equals("name")) {
                results.put(tag, this.getName());
            } else if (tag.equals("externalId")) {
                results.put(tag, this.getExternalId());
            } else if (tag.equals("description")) {
                // A null description is reported as an empty string.
                results.put(tag, getStringValue(this.getDescription()));
            } else if (tag.equals("desktopType")) {
                results.put(tag, "revision");
            } else if (tag.equals("poolId")) {
                results.put(tag, this.getPool().getId());
            } else if (tag.equals("revisionCreationTimestamp")) {
                results.put(tag, this.getCreationDate().getTime());
            } else if (tag.equals("memorySize")) {
                results.put(tag, this.getMemorySize());
            } else if (tag.equals("VideoMemory")) {
                results.put(tag, this.getVideoMemorySize());
            } else if (tag.equals("diskSize")) {
                results.put(tag, this.getVolume().getSize());
            } else if (tag.equals("desktopStorageId")) {
                Storage storage = this.getVolume().getStorage();
                if (storage != null) {
                    results.put(tag, storage.getId());
                }
            } else if (tag.equals("desktopStorageName")) {
                Storage storage = this.getVolume().getStorage();
                if (storage != null) {
                    results.put(tag, storage.getIpOrDnsName());
                }
            } else if (tag.equals("desktopProviderType")) {
                results.put(tag, CoreFactory.getDesktopProviderType(this.getDesktopProvider()));
            }
        }
        return results;
    }

    /**
     * Only "name" and "description" are applied, and changes stay in memory until commit. A new
     * name must not match a sibling's; this revision is excluded, so reapplying its current name
     * passes.
     */
    public void setInfo(Hashtable<String, Object> info) throws ServiceException {
        for (String key : info.keySet()) {
            if (key.equals("name")) {
                String sibling = (String) info.get("name");
                Set<String> availableNames = getSiblingRevisionNames();
                if (availableNames.contains(sibling)) {
                    throw new ServiceException("revision_rename_exists", new Object[]{sibling});
                }
                setName(sibling);
            } else if (key.equals("description")) {
                setDescription((String) info.get(key));
            }
        }
    }

    public Set<String> getSiblingRevisionNames() throws ServiceException {
        // Collects the names of the template's other revisions, matched by id.
        Set<String> names = new HashSet();
        for (Revision sibling : getTemplate().getRevisions()) {
            if (!sibling.getId().equals(getId())) {
                names.add(sibling.getName());
            }
        }
        return names;
    }

    private String getStringValue(String string) {
        // Maps null to an empty string and passes any other value through.
        return (string == null) ? new String() : string;
    }
//</editor-fold>
//------------------------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="VIRTUAL MACHINE SETTERS">
    /**
     * @throws UnsupportedOperationException NOT SUPPORTED by Revisions.
     */
    public void setPool(Pool pool) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    public void setDesktopProvider(DesktopProvider desktopProvider) throws ServiceException {
        // Stored on the record; the sysprep master subclass is chosen later from this value.
        mRevision.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
    }

    /**
     * @throws UnsupportedOperationException NOT SUPPORTED by Revisions.
     */
    public void setDiskSize(long diskSize) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    /**
     * @throws UnsupportedOperationException NOT SUPPORTED by Revisions.
     */
    public void setStorage(Storage storage) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    /**
     * @throws UnsupportedOperationException NOT SUPPORTED by Revisions.
     */
    public void setMemorySize(long memorySize) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }

    /**
     * @throws UnsupportedOperationException NOT SUPPORTED by Revisions.
     */
    public void setExtraConfig(Hashtable extraConfig) throws ServiceException {
        throw new UnsupportedOperationException(UNSUPPORTED_OPERATION);
    }
//</editor-fold>
//------------------------------------------------------------------------------------------------

//<editor-fold defaultstate="collapsed" desc="OPTIONALS">
    @Override
    public Hashtable<String, Object> getOptionals() {
        // Returns the record's own table; setOptionalValue changes it and writes it back.
        return mRevision.getOptionals();
    }

    protected void setOptionalValue(String key, Object value) {
        Hashtable<String, Object> table = this.getOptionals();
        // A null value removes the key rather than storing null, which Hashtable does not allow.
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
        this.setOptionals(table);
    }

    protected <T> T getOptionalValue(String key) {
        return (T) this.getOptionals().get(key);
    }

    @Override
    public void setOptionals(Hashtable<String, Object> optionals) {
        mRevision.setOptionals(optionals);
    }
//</editor-fold>

    public VirtualMachine getSysprepMasterDelegate() throws ServiceException {
        // Null when there is no master; otherwise the provider VM that wraps the master's record.
        if (mSysprepMaster == null) {
            return null;
        } else {
            return mSysprepMaster.getDelegate();
        }
    }

    /**
     * Retry step for committing a new sysprep master. The fields shadow the outer ones, and
     * mRevision here is a Revision wrapper; the associations are captured at construction and
     * re-applied before each commit.
     */
    class PrepareForSysprep implements PersistenceRetryLogic {

        SysprepMaster mSysprepMaster;
        Template mTemplate;
        Revision mRevision;
        Pool mPool;
        DesktopProvider mDesktopProvider;
        Volume mVolume;

        public PrepareForSysprep(SysprepMaster newSysprepMaster) throws ServiceException {
            mSysprepMaster = newSysprepMaster;
            mTemplate = mSysprepMaster.getTemplate();
            mRevision = mSysprepMaster.getRevision();
            mPool = mSysprepMaster.getPool();
            mDesktopProvider = mSysprepMaster.getDesktopProvider();
            mVolume = mSysprepMaster.getVolume();
        }

        /**
         * Sets the captured template, revision, pool, provider and volume again before committing,
         * so a retry restores them after a refresh.
         */
        public void doAction() throws ServiceException {
            mSysprepMaster.setTemplate(mTemplate);
            mSysprepMaster.setRevision(mRevision);
            mSysprepMaster.setPool(mPool);
            mSysprepMaster.setDesktopProvider(mDesktopProvider);
            mSysprepMaster.setVolume(mVolume);
            mSysprepMaster.commit();
        }

        /**
         * Reloads the related objects from persistence.
         */
        public void refresh() throws ServiceException {
            mTemplate.update();
            mRevision.update();
            mRevision.update();
            mDesktopProvider.update();
            mVolume.update();
        }
    }

    /**
     * Retry step for committing a revision being created; it is used twice per creation, first
     * with no volume and then with one.
     */
    static class NewRevision implements PersistenceRetryLogic {

        Revision mRevision;
        Template mTemplate;
        DesktopProvider mDesktopProvider;
        Volume mVolume;

        public NewRevision(Revision newRevision) throws ServiceException {
            mRevision = newRevision;
            mTemplate = mRevision.getTemplate();
            mDesktopProvider = mRevision.getDesktopProvider();
            // Captured at construction: null on the first commit of a new revision, because no
            // volume is registered yet.
            mVolume = mRevision.getVolume();
        }

        public void doAction() throws ServiceException {
            mRevision.setTemplate(mTemplate);
            mRevision.setDesktopProvider(mDesktopProvider);
            // Revision.setVolume ignores null, so the first commit adds no association.
            mRevision.setVolume(mVolume);
            mRevision.commit();
        }

        public void refresh() throws ServiceException {
            mTemplate.update();
            mDesktopProvider.update();
            // The null check covers the first commit, which has no volume.
            if (mVolume != null) {
                mVolume.update();
            }
        }
    }

    /**
     * Inner, not static, because it writes the outer revision's flag and commits the outer
     * revision, master included.
     */
    class SetSysprepCloningValue implements PersistenceRetryLogic {

        private boolean mSysprepCloningValue;

        public SetSysprepCloningValue(boolean value) {
            mSysprepCloningValue = value;
        }

        public void doAction() throws ServiceException {
            // The flag is set again before each commit attempt; refresh reloads the revision,
            // which would otherwise drop the in-memory change.
            setSysprepCloningValue(mSysprepCloningValue);
            Revision.this.commit();
        }

        public void refresh() throws ServiceException {
            Revision.this.update();
        }
    }

    /*
     * This class is useful when the volume needs to be changed.
     */
    static class CommitTemplate implements PersistenceRetryLogic {

        /**
         * Captured from the template at construction, so callers must set the volume and master
         * revision on the template before building this.
         */
        private Volume mVolume;
        private Revision mMasterRevision;
        private LocallyManagedTemplate mTemplate;

        public CommitTemplate(LocallyManagedTemplate p) throws ServiceException {
            mTemplate = p;
            mVolume = mTemplate.getVolume();
            mMasterRevision = mTemplate.getMasterRevision();
        }

        /**
         * Re-applies the captured volume and master revision and commits, so a retry after refresh
         * does not lose them.
         */
        public void doAction() throws ServiceException {
            mTemplate.setVolume(mVolume);
            mTemplate.setMasterRevision(mMasterRevision);
            mTemplate.commit();
        }

        public void refresh() throws ServiceException {
            mTemplate.update();
            mVolume.update();
        }
    }

    class CommitSysprepMaster implements PersistenceRetryLogic {

        /**
         * Committed onto the outer revision's current master, read through the field at each call.
         */
        private Volume mVolume;

        public CommitSysprepMaster(Volume volume) {
            mVolume = volume;
        }

        public void doAction() throws ServiceException {
            mSysprepMaster.setVolume(mVolume);
            mSysprepMaster.commit();
        }

        public void refresh() throws ServiceException {
            mSysprepMaster.update();
            mVolume.update();
        }
    }

    /**
     * Base for provider-specific sysprep masters. It wraps a PersistentSysprepMaster, and the VM
     * operations go to a delegate desktop built over the same record. Optionals live on that
     * delegate; commit copies them onto the record, and both commit and update drop the delegate
     * so it is rebuilt over the new record.
     */
    private abstract class SysprepMaster implements Startable {

        /**
         * Hides the outer constant inside the master classes.
         */
        public static final String UNSUPPORTED_OPERATION = "This operation is not supported by a sysprep master.";
        /**
         * Record replaced by commit and update; the delegate is built from this same object.
         */
        private PersistentSysprepMaster mSysprepMaster = null;

        private SysprepMaster() {
            mSysprepMaster = new PersistentSysprepMaster();
        }

        private SysprepMaster(String id) {
            // Loads the master record by id.
            mSysprepMaster = PersistentSysprepMaster.getFromDB(id);
        }

        private SysprepMaster(PersistentSysprepMaster persistentSysprepMaster) {
            mSysprepMaster = persistentSysprepMaster;
        }

        public void setTemplate(Template template) throws ServiceException {
            mSysprepMaster.setTemplate((PersistentTemplate) template.getPersistenceObject());
        }

        public Template getTemplate() throws ServiceException {
            return CoreFactory.newTemplate((PersistentTemplate) mSysprepMaster.getTemplate());
        }

        public LocallyManagedTemplate getLocallyManagedTemplate() throws ServiceException {
            return (LocallyManagedTemplate) this.getTemplate();
        }

        public void setRevision(Revision revision) throws ServiceException {
            mSysprepMaster.setRevision(revision.getPersistenceObject());
        }

        public boolean hasSnapshot() throws ServiceException {
            // Tests slot 1 on the master's volume, so the master needs a volume first.
            return (getVolume().getSnapshot(1) != null);
        }

        abstract public Host getHost() throws ServiceException;

        abstract public void setHost(Host host) throws ServiceException;

        public Volume getVolume() {
            // Returns the first associated volume, or null when the record has none.
            Iterator iter = mSysprepMaster.getPersistentStorageVolumes().iterator();
            if (iter.hasNext()) {
                PersistentStorageVolume persistentVolume = (PersistentStorageVolume) iter.next();
                return new Volume(persistentVolume);
            }
            return null;
        }

        public void setVolume(Volume volume) throws ServiceException {

            //Set or delete volume.
            if (volume == null) {
                // A null volume destroys each associated vault record, logging any failure and
                // carrying on.
                for (PersistentStorageVolume vault : mSysprepMaster.getPersistentStorageVolumes()) {
                    try {
                        vault.destroy();
                    } catch (ServiceException ex) {
                        Logger.getLogger(LocallyManagedDesktop.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else {
                Collection<PersistentStorageVolume> volumes;
                // Removes associations one at a time, fetching the collection again on each pass,
                // until one is left: the given volume.
                while (!(volumes = mSysprepMaster.getPersistentStorageVolumes()).isEmpty()) {
                    mSysprepMaster.removePersistentStorageVolume(volumes.iterator().next());
                }
                mSysprepMaster.addPersistentStorageVolume(volume.getVault());
            }
        }

        public Revision getRevision() throws ServiceException {
            // Returns a new wrapper on each call; its constructor also builds a new master wrapper
            // from the stored record.
            return new Revision(mSysprepMaster.getRevision());
        }

        public String getIpOrDns() throws ServiceException {
            return mSysprepMaster.getIpOrDns();
        }

        public int getPort() throws ServiceException {
            return mSysprepMaster.getPort();
        }

        public void setName(String name) {
            mSysprepMaster.setName(name);
        }

        public String getName() {
            return mSysprepMaster.getName();
        }

        public void setDescription(String description) {
            mSysprepMaster.setDescription(description);
        }

        public String getDescription() {
            return mSysprepMaster.getDescription();
        }

        public String getExternalId() {
            return mSysprepMaster.getExternalId();
        }

        public void setExternalId(String externalId) {
            mSysprepMaster.setExternalId(externalId);
        }

        public <T> T getPersistenceObject() {
            return (T) mSysprepMaster;
        }

        public Pool getPool() throws ServiceException {
            return new Pool(mSysprepMaster.getPool());
        }

        public void setPool(Pool pool) throws ServiceException {
            mSysprepMaster.setPool(pool.getPersistentPool());
        }

        public DesktopProvider getDesktopProvider() throws ServiceException {
            return CoreFactory.newDesktopProvider(mSysprepMaster.getDesktopProvider());
        }

        public void setDesktopProvider(DesktopProvider desktopProvider) throws ServiceException {
            mSysprepMaster.setDesktopProvider(desktopProvider.getPersistentDesktopProvider());
        }

        public Hashtable<String, Object> getInfo(LinkedList<String> tags) throws ServiceException {
            // Subclasses override this with their delegate's info; the base returns an empty
            // table.
            Hashtable<String, Object> results = new Hashtable();
            //Sysprep Master needs to implement it's own getInfo
            return results;
        }

        /**
         * Ignores the info table; there is no setter logic at this level.
         */
        public void setInfo(Hashtable<String, Object> info) throws ServiceException {
        }

        public Hashtable<String, Object> getOptionals() throws ServiceException {
            // getDelegate is declared by the provider subclasses; optionals are read from and
            // written to that VM, not the master record directly.
            return getDelegate().getOptionals();
        }

        protected void setOptionalValue(String key, Object value) throws ServiceException {
            Hashtable<String, Object> table = this.getOptionals();
            // A null value removes the key, as in the revision's own setOptionalValue.
            if (value == null) {
                table.remove(key);
            } else {
                table.put(key, value);
            }
            this.setOptionals(table);
        }

        protected <T> T getOptionalValue(String key) throws ServiceException {
            return (T) this.getOptionals().get(key);
        }

        public void setOptionals(Hashtable<String, Object> optionals) throws ServiceException {
            getDelegate().setOptionals(optionals);
        }

        public String getId() {
            return mSysprepMaster.getId();
        }

        public <T> T commit() throws ServiceException {
            // The delegate's optionals are copied onto the record before committing, and the
            // delegate is dropped afterwards so the next call rebuilds it over the committed
            // record.
            mSysprepMaster.setOptionals(this.getOptionals());
            mSysprepMaster = (PersistentSysprepMaster) mSysprepMaster.commit();
            resetDelegate();
            return (T) this;
        }

        public void destroy() throws ServiceException {
            mSysprepMaster.destroy();
        }

        public void retryDestroy(String message) throws ServiceException {
            mSysprepMaster.retryDestroy(message);
        }

        public <T> T update() throws ServiceException {
            // Reloads the record, then drops the cached delegate so it wraps the reloaded object.
            mSysprepMaster = (PersistentSysprepMaster) mSysprepMaster.update();
            resetDelegate();
            return (T) this;
        }

        public Collection<Desktop> getClonedDesktops() throws ServiceException {
            // Wraps each desktop recorded as cloned from this master.
            Collection<PersistentLocallyManagedDesktop> clones = mSysprepMaster.getDesktops();
            Collection<Desktop> retVal = new LinkedList<Desktop>();
            for (PersistentLocallyManagedDesktop clone : clones) {
                retVal.add(CoreFactory.newDesktop(clone));
            }

            return retVal;
        }

        public abstract void executeSysprep() throws ServiceException, InterruptedException;

        public abstract void start() throws ServiceException;

        public abstract void stop() throws ServiceException;

        public abstract void reset() throws ServiceException;

        public abstract void shutdown() throws ServiceException;

        public abstract void suspend() throws ServiceException;

        public abstract boolean isRunning() throws ServiceException;

        public abstract boolean isSuspended() throws ServiceException;

        public abstract PowerState getPowerState() throws ServiceException;

        public abstract void resetDelegate();
    }

    /**
     * VirtualBox master: each VM operation goes to a VBDesktop built lazily over the master
     * record.
     */
    private class VBSysprepMaster extends SysprepMaster {

        /**
         * Cached delegate; null until first use and again after resetDelegate.
         */
        VBDesktop mDelegate = null;

        private VBSysprepMaster() {
            super();
        }

        private VBSysprepMaster(PersistentSysprepMaster master) {
            super(master);
        }

        public VirtualMachine getDelegate() {
            return this.getVBDelegate();
        }

        public VBDesktop getVBDelegate() {
            if (mDelegate == null) {
                // The master record is cast to PersistentLocallyManagedVM, so it must be that type
                // for the delegate to be built.
                mDelegate = new VBDesktop((PersistentLocallyManagedVM) super.getPersistenceObject());
            }
            return mDelegate;
        }

        public Hashtable<String, Object> getInfo(LinkedList<String> tags) throws ServiceException {
            return getVBDelegate().getInfo(tags);
        }

        @Override
        public void start() throws ServiceException {
            getVBDelegate().start();
        }

        @Override
        public void stop() throws ServiceException {
            getVBDelegate().stop();
        }

        @Override
        public void reset() throws ServiceException {
            getVBDelegate().reset();
        }

        @Override
        public void shutdown() throws ServiceException {
            getVBDelegate().shutdown();
        }

        @Override
        public void suspend() throws ServiceException {
            getVBDelegate().suspend();
        }

        @Override
        public boolean isRunning() throws ServiceException {
            return getVBDelegate().isRunning();
        }

        @Override
        public boolean isSuspended() throws ServiceException {
            return getVBDelegate().isSuspended();
        }

        @Override
        public PowerState getPowerState() throws ServiceException {
            return getVBDelegate().getPowerState();
        }

        public Host getHost() throws ServiceException {
            return getVBDelegate().getHost();
        }

        public void setHost(Host host) throws ServiceException {
            getVBDelegate().setHost(host);
        }

        @Override
        public void resetDelegate() {
            mDelegate = null;
        }

        @Override
        public void executeSysprep() throws ServiceException, InterruptedException{
            getVBDelegate().executeSysprep();
        }
    }

    /**
     * Hyper-V master: the same lazy delegate pattern, using HVDesktop.
     */
    private class HVSysprepMaster extends SysprepMaster {

        /**
         * Cached delegate; null until first use and again after resetDelegate.
         */
        HVDesktop mDelegate = null;

        private HVSysprepMaster() {
            super();
        }

        private HVSysprepMaster(PersistentSysprepMaster master) {
            super(master);
        }

        public VirtualMachine getDelegate() {
            return this.getHVDelegate();
        }

        public HVDesktop getHVDelegate() {
            if (mDelegate == null) {
                mDelegate = new HVDesktop((PersistentLocallyManagedVM) super.getPersistenceObject());
            }
            return mDelegate;
        }

        public Hashtable<String, Object> getInfo(LinkedList<String> tags) throws ServiceException {
            return getHVDelegate().getInfo(tags);
        }

        @Override
        public void start() throws ServiceException {
            getHVDelegate().start();
        }

        public void start(boolean forceConfig) throws ServiceException {
            // Only forceConfig false is accepted; true throws before anything is started.
            if (forceConfig) {
                throw new ServiceException("Not supported operation.");
            }
            getHVDelegate().start();
        }

        @Override
        public void stop() throws ServiceException {
            // Stop is sent only when the delegate reports the VM running, so stopping a stopped
            // master does nothing.
            if (getHVDelegate().isRunning()) {
                getHVDelegate().stop();
            }
        }

        @Override
        public void reset() throws ServiceException {
            getHVDelegate().reset();
        }

        @Override
        public void shutdown() throws ServiceException {
            getHVDelegate().shutdown();
        }

        @Override
        public void suspend() throws ServiceException {
            getHVDelegate().suspend();
        }

        @Override
        public boolean isRunning() throws ServiceException {
            return getHVDelegate().isRunning();
        }

        @Override
        public boolean isSuspended() throws ServiceException {
            return getHVDelegate().isSuspended();
        }

        @Override
        public PowerState getPowerState() throws ServiceException {
            return getHVDelegate().getPowerState();
        }

        public Host getHost() throws ServiceException {
            return getHVDelegate().getHost();
        }

        public void setHost(Host host) throws ServiceException {
            getHVDelegate().setHost(host);
        }

        @Override
        public void resetDelegate() {
            mDelegate = null;
        }

        @Override
        public void executeSysprep() throws ServiceException, InterruptedException{
            getHVDelegate().executeSysprep();
        }
    }
}
