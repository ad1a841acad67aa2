package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Manage a desktop.
 *
 */
public interface DesktopMBean {
    /**
     * Type name of this MBean. In getInfo, an empty configurationNames list returns all
     * attributes. setInfo takes the same keys, from CommonConstants and the provider's constant
     * interface. Values go in a Hashtable, which cannot hold null keys or values.
     */
    public static final String TYPE = "Desktop";

    /**
     * Returns desktop information, such as name, description, and state. In
     * addition, configurations can be retrieved, such as IP and DNS.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop
     * configurations. The provider specific configurations depend on the
     * desktop type. See {@link VCConstants} or {@link VBConstants} for the list
     * of pre-defined configurations.
     *
     * @param desktopProviderId
     *            provider for the desktop
     * @param desktopId
     *            desktop
     * @param configurationNames
     *            list of configuration names or empty list for all configuration
     *            attributes.
     * @return attribute hashtable
     * @throws ServiceException
     */
    public Hashtable<String, Object> getInfo(String desktopProviderId,
            String desktopId, LinkedList<String> configurationNames)
            throws ServiceException;

    /**
     * Sets desktop information name, description, etc.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop
     * configurations. The provider specific configurations depend on the
     * desktop type. See {@link VCConstants} or {@link VBConstants} for the list
     * of pre-defined configurations.
     *
     * @param desktopProviderId
     *            desktop provider
     * @param desktopId
     *            desktop
     * @param configurations
     *            desktop configuration
     * @throws ServiceException
     */
    public void setInfo(String desktopProviderId, String desktopId,
            Hashtable<String, Object> configurations) throws ServiceException;

    /**
     * Mounts an ISO image as bootDVD for the specified desktop.
     *
     * @param desktopProviderId
     * @param desktopId
     * @param isoImageName
     *            name of the ISO image
     * @param shareDirectory
     *            directory that holds the ISO image
     * @throws ServiceException
     */
    public void mountISOImage(String desktopProviderId, String desktopId,
            String isoImageName, String shareDirectory) throws ServiceException;

    /**
     * Unmounts an ISO image for the specified desktop.
     *
     * @param desktopProviderId
     * @param desktopId
     * @throws ServiceException
     */
    public void unmountISOImage(String desktopProviderId, String desktopId)
            throws ServiceException;

    /**
     * Exports the desktop as base image
     *
     * @param desktopProviderId
     * @param desktopId
     * @param nfsFolder
     *            Base folder for export
     * @param imageName
     *            Name of the image
     * @param nfsPath
     *            Relative path below nfsFolder
     * @param overwrite
     *            Allow overwrite of an existing image file (otherwise error)
     * @return Status message
     * @throws ServiceException
     */
    public String export(String desktopProviderId, String desktopId,
            String nfsFolder, String imageName, String nfsPath,
            boolean overwrite) throws ServiceException;
}
