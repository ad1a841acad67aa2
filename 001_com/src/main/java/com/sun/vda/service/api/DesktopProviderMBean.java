package com.sun.vda.service.api;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * There is one desktop provider MBean for each desktop provider.
 *
 */
public interface DesktopProviderMBean {

    /**
     * Returns the SSL certificate of the given host.
     *
     * @return X.509 certificate
     * @throws ServiceException
     */
    public abstract X509Certificate getSslCertificate(String hostname,
            int port) throws ServiceException;

    /**
     * Returns the desktop provider's information name, description, etc.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop
     * configurations. The provider specific configurations depend on the
     * desktop type. See {@link VCConstants} or {@link VBConstants} for the list
     * of pre-defined configurations.
     *
     * @param desktopProviderId
     *            desktop provider
     * @return configuration
     * @throws ServiceException
     */
    public Hashtable<String, Object> getInfo(String desktopProviderId)
            throws ServiceException;

    /**
     * Sets the desktop provider's information. name, description, etc.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop
     * configurations. The provider specific configurations depend on the
     * desktop type. See {@link VCConstants} or {@link VBConstants} for the list
     * of pre-defined configurations.
     *
     * @param desktopProviderId
     *            desktop provider
     * @param configurations
     *            new desktop configurations.
     * @throws ServiceException
     */
    public void setInfo(String desktopProviderId,
            Hashtable<String, Object> configurations) throws ServiceException;

    /**
     * Returns a list of desktop pools that are defined for the desktop
     * provider.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop pool
     * attributes.
     *
     * @param desktopProviderId
     *            desktop provider
     * @return list of pools with attribute values.
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, Object>> getPools(
            String desktopProviderId) throws ServiceException;

    /**
     * Returns a list of templates that are defined for the desktop provider.
     *
     * See {@link CommonConstants} for the list of pre-defined template
     * attributes. The provider specific attributes are listed in
     * {@link VCConstants} or {@link VBConstants}.
     *
     * @param desktopProviderId
     *            desktop provider
     * @return list of templates
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, Object>> getTemplates(
            String desktopProviderId, LinkedList<String> configurationNames)
            throws ServiceException;

    /**
     * Returns the desktops of a desktop provider.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop
     * configurations. The provider specific configurations depend on the
     * desktop type. See {@link VCConstants} or {@link VBConstants} for the list
     * of pre-defined configurations.
     *
     * @param desktopProviderId
     *            desktop provider
     * @return requested desktop configuration
     * @throws ServiceException
     */
    public Hashtable<String, Object> getDesktopsInfo(String desktopProviderId)
            throws ServiceException;

    /**
     * Gets a list of unmanaged desktops for the desktop provider, which could
     * be imported VirtualBox virtual machines, or VMWare desktops/templates
     * that are not managed by any pool.
     *
     * @param desktopProviderId
     *            desktop provider
     * @return list of unmanaged desktops
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, Object>> getUnmanagedDesktops(
            String desktopProviderId) throws ServiceException;
}
