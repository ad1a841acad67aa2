/*
 * Adapts a persisted locally managed VM into a desktop: host, volume, memory size and template
 * links are read from and written to the persistent object, and memory size is kept as a string
 * optional value. A volume set before the desktop has an ID is held in a field until commit()
 * attaches it and clears the field. State changes and the conversion to a template run through
 * PersistenceManager.retry, using inner classes whose doAction does the write and whose refresh
 * reloads the objects involved. convertToTemplate moves optionals, host, creation date and volume
 * onto the new template, then destroys this desktop's persistent object whether or not the
 * conversion succeeded. getInfo adds desktop-specific keys to the base info table.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceRetryLogic;
import com.sun.vda.service.persistence.PersistentLocallyManagedDesktop;
import com.sun.vda.service.persistence.PersistentLocallyManagedVM;
import com.sun.vda.service.persistence.PersistentStorageVolume;
import com.sun.vda.service.persistence.PersistentTemplateBaseImpl;
import com.sun.vda.service.persistence.PersistentVM;
import com.sun.vda.service.storage.Storage;
import com.sun.vda.service.storage.Volume;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract  class LocallyManagedDesktop extends DesktopBaseImpl implements Copyable {

    /**
     * Holds the volume passed to setVolume while getId() is null; getVolume returns it in the
     * meantime, and commit attaches it and then resets it to null.
     */
    private Volume mVolumeOfUncommittedDesktop;

    protected LocallyManagedDesktop(PersistentLocallyManagedVM desktop) {
        super((PersistentVM) desktop);
    }

    public PersistentLocallyManagedVM getPersistentDesktop() {
        return (PersistentLocallyManagedVM) getPersistenceObject();
    }

    public abstract void mountISO(String mountPoint, String isoFileName) throws ServiceException;
    public abstract void unmountISO() throws ServiceException;
    public abstract String getMountedISO() throws ServiceException;

    /**
     * A null host unregisters the current host; any other host has its persistent object
     * registered instead.
     */
    public void setHost(Host host) {
        if (host == null) {
            getPersistentDesktop().unregisterHost();
        } else {
            getPersistentDesktop().registerHost(host.getPersistentHost());
        }
    }

    /**
     * Returns null when no host is registered, otherwise wraps the registered persistent host
     * through CoreFactory.
     */
    public Host getHost() {
        if (getPersistentDesktop().getRegisteredHost() == null) {
            return null;
        } else {
            return (Host) CoreFactory.newHost(getPersistentDesktop().getRegisteredHost());
        }
    }

    /**
     * Without an ID the volume is only buffered. With an ID, null destroys every attached
     * persistent volume, while a non-null volume replaces the whole set, leaving exactly one
     * attached.
     */
    public void setVolume(Volume volume) {
        if (getId() == null) { // Volumes need a desktop ID.
            mVolumeOfUncommittedDesktop = volume;
            return;
        }

        if (volume == null) {
            // Rather then altering the set, destroy it.
            for (PersistentStorageVolume psv : getPersistentDesktop().getPersistentStorageVolumes()) {
                try {
                    // Destroys the persistent volume record rather than just detaching it; a
                    // failure is logged at SEVERE and the loop moves on to the next volume.
                    psv.destroy();
                } catch (ServiceException ex) {
                    Logger.getLogger(LocallyManagedDesktop.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } else {
            // Clear out previous volume setting.
            Collection<PersistentStorageVolume> volumes;
            // Re-fetches the collection on every pass because each removal changes it; the loop
            // stops only when the desktop reports no volumes.
            while (!(volumes = getPersistentDesktop().getPersistentStorageVolumes()).isEmpty()) {
                getPersistentDesktop().removePersistentStorageVolume(volumes.iterator().next());
            }
            getPersistentDesktop().addPersistentStorageVolume(volume.getVault());
        }
    }

    /**
     * Before an ID exists this returns the buffered volume; afterwards it wraps the first
     * persistent volume in a new Volume, or returns null when none is attached.
     */
    public Volume getVolume() {
        if (getId() == null) { // Volumes need a desktop ID.
            return mVolumeOfUncommittedDesktop;
        }

        // A Desktop should have only one volume.
        Collection<PersistentStorageVolume> volumes =
                getPersistentDesktop().getPersistentStorageVolumes();
        Iterator it = volumes.iterator();
        if (it.hasNext()) {
            PersistentStorageVolume root =
                    (PersistentStorageVolume) it.next();
            return new Volume(root);
        }
        // Error condition...
        return null;
    }

    /**
     * The buffered volume is attached before super.commit so it is persisted with the desktop, and
     * it is refreshed with update() before its vault is added. The field is cleared only after
     * super.commit returns, so if that throws the volume stays buffered for the next attempt.
     */
    @Override
    public <T> T commit() throws ServiceException {

        // Attach the volume that was set before the desktop had an ID.
        if (mVolumeOfUncommittedDesktop != null) {

            // Clear out previous volume setting.
            Collection<PersistentStorageVolume> volumes;
            while (!(volumes = getPersistentDesktop().getPersistentStorageVolumes()).isEmpty()) {
                getPersistentDesktop().removePersistentStorageVolume(volumes.iterator().next());
            }

            mVolumeOfUncommittedDesktop.update();

            getPersistentDesktop().addPersistentStorageVolume(mVolumeOfUncommittedDesktop.getVault());
        }

        Object cloneable = super.commit();

        mVolumeOfUncommittedDesktop = null;

        return (T) cloneable;
    }

    public void setMemorySize(long memorySize) {
        // Stored as a decimal string under the optional key "memorySize", so 2048 is kept as
        // "2048" and parsed back by getMemorySize.
        setOptionalValue("memorySize", Long.toString(memorySize));
    }

    public long getMemorySize() {
        // If the stored value is absent or not a number, Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong((String) getOptionalValue("memorySize"));
    }

    public Cloneable getTemplate() throws ServiceException {
        // This getter and the two below each read the persistent template and return null when the
        // persistent desktop has none.
        PersistentTemplateBaseImpl persistentTemplate = (PersistentTemplateBaseImpl) getPersistentDesktop().getTemplate();
        return persistentTemplate == null ? null : (Cloneable) CoreFactory.newCloneable(persistentTemplate);
    }

    public String getTemplateName() {
        PersistentTemplateBaseImpl persistentTemplate = (PersistentTemplateBaseImpl) getPersistentDesktop().getTemplate();
        return persistentTemplate == null ? null : persistentTemplate.getName();
    }

    public String getTemplateId() {
        PersistentTemplateBaseImpl persistentTemplate = (PersistentTemplateBaseImpl) getPersistentDesktop().getTemplate();
        return persistentTemplate == null ? null : persistentTemplate.getId();
    }

    /**
     * Skips the write when the current state already equals the target; otherwise SetDesktopState
     * sets and commits the state under PersistenceManager.retry.
     */
    public void commitState(PersistentVM.State state) throws ServiceException {
        if (getState() == state) {
            return;
        }

        PersistenceManager.retry(new SetDesktopState(state), "Could not write " + state + " state for desktop " + "[" + getId() + "].");
    }

    /**
     * doAction sets the state on the enclosing desktop and commits it; refresh reloads the desktop
     * so that a retry starts from current data.
     */
    class SetDesktopState implements PersistenceRetryLogic {

        PersistentVM.State mState = null;

        public SetDesktopState(PersistentVM.State state) {
            mState = state;
        }

        public void doAction() throws ServiceException {
            setState(mState);
            commit();
        }

        public void refresh() throws ServiceException {
            update();
        }
    }

    /**
     * Runs first in convertToTemplate to move the desktop into system_use and commit that state.
     */
    class SetAvailableToSystemUseState implements PersistenceRetryLogic {

        boolean mIgnoreState;

        public SetAvailableToSystemUseState(boolean ignoreState) {
            mIgnoreState = ignoreState;
        }

        public void doAction() throws ServiceException {
            PowerState powerState = getPowerState();
            // Conversion is refused unless the desktop is powered off and, when ignoreState is
            // false, also in state available. For example, a powered-off desktop in another state
            // passes only with ignoreState true, and a desktop that is not powered off never
            // passes.
            if ((LocallyManagedDesktop.this.getState() != PersistentVM.State.available && !mIgnoreState) || powerState != PowerState.poweredOff) {
                throw new ServiceException("error_desktop_convertTemplate", new Object[]{LocallyManagedDesktop.this.getName()});
            } else {
                setState(PersistentVM.State.system_use);
                commit();
            }
        }

        public void refresh() throws ServiceException {
            update();
        }
    }

    /**
     * Steps run in order: reserve the desktop in system_use, let the base class build the
     * template, copy optionals, host and creation date, then attach the volume, persist under
     * retry and create the initial revision. On any exception the template is destroyed and the
     * cause is wrapped in a ServiceException; the finally block then reloads this desktop and
     * destroys its persistent object in both cases.
     */
    @Override
    public Template convertToTemplate(boolean ignoreState) throws ServiceException {

        PersistenceManager.retry(new SetAvailableToSystemUseState(ignoreState), "Could not transition from 'Available' to 'Reserved' state for desktop " + "[" + getId() + "].");

        LocallyManagedTemplate template = (LocallyManagedTemplate) super.convertToTemplate(ignoreState, false);

        // Copies every optional value, memorySize included, onto the template.
        Hashtable optionals = getOptionals();
        for (String key : (Set<String>) optionals.keySet()) {
            template.setOptionalValue(key, optionals.get(key));
        }

        // We want to keep the host affinity
        template.setHost(getHost());

        template.setCreationDate(getCreationDate());

        try {
            // Set up the VDI:
            Volume volume = getVolume();
            template.setVolume(volume);

            // Persist defered objects.
            PersistenceManager.retry(new ConvertToTemplate(template), "Could not convert desktop [id=" + getId() + "] to template.");

            // Runs only after the template commit succeeded, so the first revision is built from a
            // persisted template that already has its volume.
            template.createInitialRevision();

        } catch (Exception ex) {
            // Rolls back the half-built template before the wrapped exception is thrown.
            template.retryDestroy("Could not destroy template [id=" + getId() + "].");
            throw new ServiceException("Could not convert desktop[id=" + getId() + "] to template.", ex);
        } finally {
            // Reloads this desktop so the destroy works on its current persistent state.
            update();
            getPersistenceObject().retryDestroy("Could not destroy desktop [id=" + getId() + "]");
        }
        return template;
    }

    /**
     * Captures pool, provider, host and volume from the template once, before any attempt, and
     * reapplies them in doAction before each commit. refresh reloads each captured object,
     * skipping a null pool, host or volume, while the provider is always updated.
     */
    class ConvertToTemplate implements PersistenceRetryLogic {

        LocallyManagedTemplate mTemplate;
        Pool mPool;
        DesktopProvider mDesktopProvider;
        Host mHost;
        Volume mVolume;

        public ConvertToTemplate(LocallyManagedTemplate template) throws ServiceException {
            mTemplate = template;
            mPool = mTemplate.getPool();
            mDesktopProvider = mTemplate.getDesktopProvider();
            mHost = mTemplate.getHost();
            mVolume = mTemplate.getVolume();
        }

        public void doAction() throws ServiceException {
            // Only the pool is guarded against null here. A null host passed to the template's
            // setHost unregisters the delegate's host, and a null volume is ignored by the
            // template's setVolume.
            if (mPool != null) {
                mTemplate.setPool(mPool);
            }

            mTemplate.setDesktopProvider(mDesktopProvider);
            mTemplate.setHost(mHost);
            mTemplate.setVolume(mVolume);
            mTemplate.commit();
        }

        public void refresh() throws ServiceException {

            if (mPool != null) {
                mPool.update();
            }

            if (mHost != null) {
                mHost.update();
            }

            if (mVolume != null) {
                mVolume.update();
            }

            mDesktopProvider.update();
        }
    }

    /**
     * Runnable only when both the storage and the host checks pass.
     */
    @Override
    public boolean isRunnable() {
        return isStorageEnabled() && isHostEnabled();
    }

    /**
     * A volume with no storage counts as enabled, and a ServiceException during the lookup makes
     * the desktop not runnable.
     */
    private boolean isStorageEnabled() {
        try {
            Volume volume = getVolume();
            Storage storage = volume.getStorage();

            if (storage == null) {
                return true;
            }

            // If the storage server is down this desktop will not be runnable.
            return storage.isEnabled();
        } catch (ServiceException ex) {
            return false;
        }
    }

    /**
     * No host counts as enabled.
     */
    private boolean isHostEnabled() {
        if (getHost() == null) {
            return true;
        }

        // If the host is suspended this desktop will not be runnable.
        return !getHost().isSuspended();
    }

    /**
     * Uses ignoreState false, so the desktop must be available and powered off.
     */
    @Override
    public Template convertToTemplate() throws ServiceException {
        return convertToTemplate(false);
    }

    /**
     * The extra-config and video-memory accessors all throw UnsupportedOperationException for this
     * desktop type.
     */
    public Hashtable<String, Object> getExtraConfig() throws ServiceException {
        throw new UnsupportedOperationException("Not supported by this desktop type.");
    }

    public void setExtraConfig(Hashtable extraConfig) {
        throw new UnsupportedOperationException("Not supported by this desktop type.");
    }

    public long getVideoMemorySize() throws ServiceException {
        throw new UnsupportedOperationException("Not supported by this desktop type.");
    }

    public void setVideoMemorySize(long videoMemorySize) {
        throw new UnsupportedOperationException("Not supported by this desktop type.");
    }

    public boolean isSysprepable() {
        return true;
    }

    /**
     * Looks up the clones by the cloneable's id; each entry is a string map produced by the
     * persistence layer.
     */
    public static Collection<Hashtable<String, String>> getDesktopsClonedFromTemplate(Cloneable cloneable) throws ServiceException {
        return PersistentLocallyManagedDesktop.getDesktopsClonedFromTemplate(cloneable.getId());
    }

    /**
     * Starts from the base class table and adds a value for each recognised key; other keys keep
     * whatever the base set. Storage keys are skipped when the volume has no storage, host keys
     * when no host is registered, and desktopDNS, desktopIp and mountedISO when their value is
     * null.
     */
    @Override
    public Hashtable<java.lang.String, java.lang.Object> getInfo(LinkedList<java.lang.String> keyList) throws ServiceException {

        // Return values
        Hashtable<java.lang.String, java.lang.Object> valueList = super.getInfo(keyList);

        // Fill in the blanks but complete safe-checking is needed
        for (String key : keyList) {
            if (key.equals("memorySize")) {
                valueList.put(key, getMemorySize());
            } else if (key.equals("diskSize")) {
                valueList.put(key, getVolume().getSize());
            } else if (key.equals("desktopStorageId")) {
                Storage storage = getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getId());
                }
            } else if (key.equals("zfsPoolName")) {
                Storage storage = getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getZfsPoolname());
                }
            } else if (key.equals("desktopStorageName")) {
                Storage storage = getVolume().getStorage();
                if (storage != null) {
                    valueList.put(key, storage.getIpOrDnsName());
                }
            } else if (key.equals("desktopHostId")) {
                if (getHost() != null) {
                    valueList.put(key, getHost().getId());
                }
            } else if (key.equals("desktopHostName")) {
                if (getHost() != null) {
                    valueList.put(key, getHost().getIpOrDnsName());
                }
            } else if (key.equals("desktopDNS")) {
                String guestName = getGuestName();
                if (guestName != null) {
                    valueList.put(key, guestName);
                }
            } else if (key.equals("desktopIp")) {
                if (getIpOrDns() != null) {
                    valueList.put(key, getIpOrDns());
                }
            } else if (key.equals("mountedISO")) {
                if (getMountedISO() != null) {
                    valueList.put("mountedISO", getMountedISO());
                }
            }
        }
        return valueList;
    }
}
