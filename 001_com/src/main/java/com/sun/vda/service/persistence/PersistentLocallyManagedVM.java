/*
 * Declares the host-link, storage-volume and template operations of a locally managed desktop, as
 * implemented by PersistentLocallyManagedDesktop. getTemplate is generic, so the caller picks the
 * returned type.
 */
package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

import java.util.Collection;

public interface PersistentLocallyManagedVM {
    public PersistentHost getRegisteredHost();
    public void registerHost(PersistentHost host);
    // used during deletion to properly unbind the desktop from the host.
    public void unregisterHost();
    public Collection<PersistentStorageVolume> getPersistentStorageVolumes();
    public void addPersistentStorageVolume(
        PersistentStorageVolume persistentStorageVolume);
    public void removePersistentStorageVolume(
        PersistentStorageVolume persistentStorageVolume);

    public <T> T getTemplate();
    public void setTemplate(PersistentTemplateBaseImpl template) throws
        ServiceException;
}
