/*
 * Implements a template backed by a persistent template, forwarding host and memory size to a
 * delegate desktop while volume and revisions come from the persistent template. Revisions are
 * cached in a list built on the first read and dropped whenever this class creates a revision.
 * Reverting replaces the template's volume with a clone of the latest revision's snapshot, commits
 * under retry, then deletes the old volume. Destroying first removes every revision, newest first,
 * then destroys the delegate.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentRevision;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentTemplate;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.Volume;
import com.sun.vda.service.vbox.VBDesktop;

import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;

public abstract class LocallyManagedTemplate extends Template {

    /**
     * Filled from the persistent revisions on the first getRevisions() call and reset when this
     * class creates a revision.
     */
    private Collection<Revision> mRevisions;

    /**
     * The volume captured at construction is set again on every attempt before the commit; refresh
     * reloads both the template and that volume.
     */
    static class CommitTemplate implements PersistenceRetryLogic {

        private Volume mVolume;
        private LocallyManagedTemplate mTemplate;

        public CommitTemplate(LocallyManagedTemplate template) throws ServiceException {
            mTemplate = template;
            mVolume = mTemplate.getVolume();
        }

        public void doAction() throws ServiceException {
            mTemplate.setVolume(mVolume);
            mTemplate.commit();
        }

        public void refresh() throws ServiceException {
            mTemplate.update();
            mVolume.update();
        }
    }

    public LocallyManagedTemplate(PersistentTemplate persistentTemplate) {
        super(persistentTemplate);
    }

    public abstract boolean isSysprepable();

    public abstract LocallyManagedDesktop getDelegate();

    public abstract String getMountedISO() throws ServiceException;

    /**
     * Names the first revision after the template, so a template "Lab" gets "Lab Revision 1", and
     * clears the cache so the next getRevisions reloads.
     */
    public String createInitialRevision() throws ServiceException {
        String id = Revision.makeInitialRevision(this, getName() + " Revision 1").getId();
        mRevisions = null;
        return id;
    }

    /**
     * Checks run in order: non-empty name, powered off, then no desktop in the pool using the
     * name. A VBDesktop delegate is stopped before the new revision is built from the last one.
     */
    public String createRevision(String revisionName) throws ServiceException {
        if (revisionName == null || revisionName.length() == 0) {
            throw new ServiceException("error_revision_name");
        }
        if (getPowerState() != PowerState.poweredOff) {
            throw new ServiceException("error_create_revision_desktop_not_poweredoff");
        }

        // A revision name must not clash with a desktop name in the pool.
        if (getPool().getUsedDesktopNames().contains(revisionName)) {
            throw new ServiceException("error_desktop_name_in_use", new Object[]{getPool().getName(), revisionName});
        }

        if (getDelegate() instanceof VBDesktop) {
            stop();
        }

        String id = getLastRevision().makeNewRevision(revisionName).getId();
        mRevisions = null;
        return id;
    }

    public Collection<Revision> getRevisions() throws ServiceException {
        // Built once from the persistent revisions in the order they are returned; later calls get
        // the same cached list object until it is reset.
        if (mRevisions == null) {
            mRevisions = new LinkedList<Revision>();
            for (PersistentRevision pr :
                    getPersistentTemplate().getRevisions()) {
                mRevisions.add(new Revision(pr));
            }
        }
        return mRevisions;
    }

    private PersistentTemplate getPersistentTemplate() {
        return (PersistentTemplate) getPersistenceObject();
    }

    public void setHost(Host host) {
        getDelegate().setHost(host);
    }

    public Host getHost() {
        return getDelegate().getHost();
    }

    public Revision getLastRevision() throws ServiceException {
        // Copies into a new list and takes its last element; getLast throws NoSuchElementException
        // when there are no revisions.
        return new LinkedList<Revision>(getRevisions()).getLast();
    }

    public boolean isLastRevision(Revision latest) throws ServiceException {
        // Compares using Revision.equals.
        if (getLastRevision().equals(latest)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the template if it is suspended or running. The new volume is a clone of snapshot 1 of
     * the latest revision's volume, and the old volume is deleted only after the commit succeeds.
     * The catch blocks rethrow unchanged.
     */
    public void revertToLatestRevision() throws ServiceException {
        mLogger.info("Reverting template '" + getName() + "' to the last revision.");

        if (isSuspended() || isRunning()) {
            stop();
        }

        Revision latestRevision = getLastRevision();
        Volume volumeToDelete = getVolume();
        try {
            Volume volume = latestRevision.getVolume().getSnapshot(1).createClone();
            setVolume(volume);
        } catch (ServiceException ex) {
            throw ex;
        }

        // Persist defered objects.
        PersistenceManager.retry(new CommitTemplate(this), "Could not commit changes for template [id=" + getId() + "].");

        try {
            volumeToDelete.delete(true);
        } catch (ServiceException ex) {
            throw ex;
        }
    }

    public Revision getMasterRevision() throws ServiceException {
        // Returns null when none is set, otherwise a new Revision wrapper on each call.
        if (getPersistentTemplate().getMasterRevision() == null) {
            return null;
        }
        return new Revision(getPersistentTemplate().getMasterRevision());
    }

    public void setMasterRevision(Revision revision) {
        // Passing null clears the master revision, the same as unsetMasterRevision.
        if (revision == null) {
            getPersistentTemplate().setMasterRevision(null);
        } else {
            getPersistentTemplate().setMasterRevision(revision.getPersistenceObject());
        }
    }

    public void unsetMasterRevision() {
        getPersistentTemplate().setMasterRevision(null);
    }

    public void setMemorySize(long memorySize) {
        getDelegate().setMemorySize(memorySize);
    }

    public long getMemorySize() {
        return getDelegate().getMemorySize();
    }

    public void setVolume(Volume volume) {
        // A null volume leaves the current attachment untouched. A non-null one replaces the whole
        // set, re-fetching it after each removal.
        if (volume != null) {

            // Clear out previous volume setting.
            Collection<PersistentStorageVolume> volumes;
            while (!(volumes = getPersistentTemplate().getPersistentStorageVolumes()).isEmpty()) {
                getPersistentTemplate().removePersistentStorageVolume(volumes.iterator().next());
            }

            getPersistentTemplate().addPersistentStorageVolume(volume.getVault());
        }
    }

    public Volume getVolume() {
        Collection<PersistentStorageVolume> volumes = getPersistentTemplate().getPersistentStorageVolumes();

        // Returns null when nothing is attached; otherwise wraps the first of the volumes.
        if (volumes.size() == 0) {
            return null;
        }

        // A template should have only one volume.
        return new Volume(volumes.iterator().next());
    }

    private void doBeforeDestroy() throws ServiceException {
        // Get rid of all the revisions, newest first.
        LinkedList<Revision> revisions = new LinkedList<Revision>(getRevisions());
        // Walks the list from the last index down to 0, destroying each revision under its own
        // retry, and then reloads the template.
        for (int i = revisions.size() - 1; i >= 0; i--) {
            Revision revision = (Revision) revisions.get(i);
            revision.retryDestroy("Could not destroy revision [id=" + revision.getId() + "].");
        }

        update();
    }

    @Override
    public void destroy() throws ServiceException {
        // Revisions are removed before the delegate desktop is destroyed.
        doBeforeDestroy();

        getDelegate().destroy();
    }

    @Override
    public void retryDestroy() throws ServiceException {
        retryDestroy("Could not destroy template [id=" + getId() + "].");
    }

    // Mimic description of PersistenceManager.retry() message parameter.
    public void retryDestroy(String message) throws ServiceException {
        // The message applies only to the delegate's destroy, since each revision is destroyed
        // with its own message.
        doBeforeDestroy();

        getDelegate().retryDestroy(message);
    }

    /**
     * The master revision keys are left out while no master revision is set. The diskSize and
     * storage keys expect a volume.
     */
    @Override
    public Hashtable<java.lang.String, java.lang.Object> getInfo(LinkedList<java.lang.String> keyList) throws ServiceException {

        // Host keys go through the delegate desktop. desktopDNS is not handled here, so it keeps
        // whatever value the base class set.
        Hashtable<java.lang.String, java.lang.Object> valueList = super.getInfo(keyList);
        for (java.lang.String key : keyList) {
            // Fill in the blanks but complete safe-checking is needed
            if (key.equals("templateRevisionMasterName")) {
                if (this.getMasterRevision() != null) {
                    valueList.put(key, this.getMasterRevision().getName());
                }
            } else if (key.equals("templateRevisionMasterId")) {
                if (this.getMasterRevision() != null) {
                    valueList.put(key, this.getMasterRevision().getId());
                }
            } else if (key.equals("memorySize")) {
                valueList.put(key, this.getMemorySize());
            } else if (key.equals("diskSize")) {
                valueList.put(key, this.getVolume().getSize());
            } else if (key.equals("desktopStorageId")) {
                Storage storage = this.getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getId());
                }
            } else if (key.equals("desktopStorageName")) {
                Storage storage = this.getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getIpOrDnsName());
                }
            } else if (key.equals("zfsPoolName")) {
                Storage storage = this.getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getZfsPoolname());
                }
            } else if (key.equals("desktopHostId")) {
                if (this.getHost() != null) {
                    valueList.put(key, this.getHost().getId());
                }
            } else if (key.equals("desktopHostName")) {
                if (this.getHost() != null) {
                    valueList.put(key, this.getHost().getIpOrDnsName());
                }
            } else if (key.equals("desktopIp")) {
                if (this.getIpOrDns() != null) {
                    valueList.put(key, this.getIpOrDns());
                }
            } else if (key.equals("mountedISO")) {
                if (this.getMountedISO() != null) {
                    valueList.put("mountedISO", this.getMountedISO());
                }
            }
        }
        return valueList;
    }
}
