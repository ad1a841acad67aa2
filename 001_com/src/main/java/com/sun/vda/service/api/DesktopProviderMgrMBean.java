package com.sun.vda.service.api;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Allows to create and destroy desktop providers.
 *
 */
public interface DesktopProviderMgrMBean {
    /**
     * Type name of this MBean. Each provider kind has its own create and destroy pair: VMware,
     * VirtualBox, Hyper-V and Terminal Server. The id returned by a create method is the
     * desktopProviderId that the other MBeans take, such as DesktopMBean and DesktopProviderMBean.
     * For VMware, the password is passed already hashed, and one overload omits the host
     * certificate.
     */
    public static final String TYPE = "DesktopProviderMgr";

    /**
     * Creates a desktop provider for VMware.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop provider
     * attributes and {@link VCConstants} for the VMware specific attributes.
     *
     * @param host
     *            IP address or DNS name of hosting VMWare VirtualCenter
     * @param username
     *            credentials for vSphere SDK
     * @param hashedPassword
     *            hashed credentials for vSphere SDK
     * @param port
     *            hosting VirtualCenter port
     * @param displayname
     *            name uniquely identifying this desktop provider.
     * @param description
     *            description for desktop provider
     * @param x509cert
     *            X.509 certificate of hosting VirtualCenter
     * @return The id of the created desktop provider.
     * @throws ServiceException
     */
    public String createVCDesktopProvider(String host, String username,
            String hashedPassword, int port, String displayname,
            String description, X509Certificate x509cert)
            throws ServiceException;

    /**
     * Creates a desktop provider for VMware.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop provider
     * attributes and {@link VCConstants} for the VMware specific attributes.
     *
     * @param host
     *            IP address or DNS name of hosting VMWare VirtualCenter
     * @param username
     *            credentials for vSphere SDK
     * @param hashedPassword
     *            hashed credentials for vSphere SDK
     * @param port
     *            hosting VirtualCenter port
     * @param displayname
     *            name uniquely identifying this desktop provider.
     * @param description
     *            description for desktop provider
     * @return The id of the created desktop provider.
     * @throws ServiceException
     */
    public String createVCDesktopProvider(String host, String username,
            String hashedPassword, int port, String displayname,
            String description) throws ServiceException;

    /**
     * Removes a VMware desktop provider.
     *
     * @param desktopProviderId
     *            desktop provider
     * @throws ServiceException
     */
    public void destroyVCDesktopProvider(String desktopProviderId)
            throws ServiceException;

    /**
     * Creates a desktop provider for VirtualBox.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop provider
     * attributes and {@link VBConstants} for the VirtualBox specific
     * attributes.
     *
     * @param name
     *            name uniquely identifying this desktop provider.
     * @param installDir
     *            installation directory for VirtualBox
     * @return The id of the created desktop provider.
     * @throws ServiceException
     */
    public String createVBDesktopProvider(String name, String installDir)
            throws ServiceException;

    /**
     * Removes a desktop provider for VirtualBox.
     *
     * @param desktopProviderId
     *            desktop provider
     * @throws ServiceException
     */
    public void destroyVBDesktopProvider(String desktopProviderId)
            throws ServiceException;

    /**
     * Get desktop provider information, such as name, description, and logged
     * in users.
     *
     * @param providerId
     *            desktop provider
     * @return configuration
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, Object>> getDesktopProvidersInfo(
            String providerId) throws ServiceException;

    /**
     * Creates a desktop provider for Hyper-V.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop provider
     * attributes and {@link HVConstants} for the Hyper-V specific attributes.
     *
     * @param name
     *            name uniquely identifying this desktop provider.
     * @param installDir
     *            installation directory for Hyper-V
     * @return The id of the created desktop provider.
     * @throws ServiceException
     */
    public String createHVDesktopProvider(String name, String installDir)
            throws ServiceException;

    /**
     * Removes a desktop provider for Hyper-V.
     *
     * @param desktopProviderId
     *            desktop provider
     * @throws ServiceException
     */
    public void destroyHVDesktopProvider(String desktopProviderId)
            throws ServiceException;

    /**
     * Creates a desktop provider for Terminal Server.
     *
     * See {@link CommonConstants} for the list of pre-defined desktop provider
     * attributes and {@link TSConstants} for the Terminal Server specific
     * attributes.
     *
     * @param name
     *            name uniquely identifying this desktop provider.
     * @param installDir
     *            installation directory for Terminal Server
     * @return The id of the created desktop provider.
     * @throws ServiceException
     */
    public String createTSDesktopProvider(String name, String installDir)
            throws ServiceException;

    /**
     * Removes a desktop provider for Terminal Server.
     *
     * @param desktopProviderId
     *            desktop provider
     * @throws ServiceException
     */
    public void destroyTSDesktopProvider(String desktopProviderId)
            throws ServiceException;
}
