package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface for a virtualization provider which can accommodate multiple hosts.
 * This interface defines the hosts and storage management methods which relate
 * to this support.
 */
public interface MultiHostDesktopProviderBaseMBean
    extends DesktopProviderMBean {
    /**
     * Get the SSH public key from the host.
     * @param hostname Host to retrieve SSH key from.
     * @param port The SSH port to use when connecting to <code>hostname</code>.
     * @return SshCertificate containing the public key.
     * @throws ServiceException for service errors.
     */
    public SshCertificate getSshCertificate(String hostname,
        int port) throws ServiceException;

    /**
     * Check if a host is accessible.
     * @param hostname The name of host to check.
     * @param address The address of the host to check.
     * @param credentials Credentials to login to host.
     * @throws ServiceException for service errors.
     */
    public void checkHostIsAccessible(String hostname,
        String address, Credentials credentials) throws ServiceException;

    /**
     * Add a host to provider management.
     * @param hostname Name of host to be added.
     * @param address Address of host to be added.
     * @param credentials Credentials to login to host.
     * @return ID of the job performing the work.
     * @throws ServiceException for service errors.
     */
    public String addHost(String hostname, String address,
        Credentials credentials) throws ServiceException;

    /**
     * Remove host from the provider's management
     * @param hostname Hostname to remove.
     * @param address Address to remove.
     * @throws ServiceException for service errors.
     */
    public void removeHost(String hostname, String address)
        throws ServiceException;

    /**
     * Get configuration information regarding a host.
     * @param hostname The name of host to get information about.
     * @param address The address of the host.
     * @param attributes The attributes which are to have their values
     *  contained in the return Hashtable.
     * @return Hashtable containing the configuration information as an object
     *  which is keyed by the attribute name (as a String).
     * @throws ServiceException for service errors.
     */
    public Hashtable<String, Object> getHost(String hostname,
        String address, LinkedList<String> attributes)
        throws ServiceException;

    /**
     * Get configuration information regarding many hosts.
     * @param hostname The hosts for which configuration information is retrieved.
     * @param attributes The attributes which are to have their values
     *  contained in the result.
     * @return LinkedList containing the host configuration information.
     * @throws ServiceException for service errors.
     */
    public LinkedList<Hashtable<String, Object>> getHosts(String hostname,
        LinkedList<String> attributes) throws ServiceException;

    /**
     * Set configuration information on a host.
     *
     * @param hostname The name of host to set information on.
     * @param hostInfo Hashtable containing the configuration information
     *  with the attribute name as the key and the new value of the attribute
     *  as the object value.
     * @throws ServiceException for service errors.
     */
    public void setHostInfo(String hostname,
        Hashtable<String, Object> hostInfo)
        throws ServiceException;

    /**
     * Set configuration information on a managed storage.
     *
     * @param hostname Hostname where storage lives.
     * @param storageInfo Hashtable containing the configuration information
     *  with the attribute name as the key and the new value of the attribute
     *  as the object value.
     * @throws ServiceException for service errors.
     */
    public void setStorageInfo(String hostname,
        Hashtable<String, Object> storageInfo)
        throws ServiceException;

    /**
     * Check if these credentials are good for the provided storage connection.
     *
     * @param storageName
     * @param hostname
     * @param credentials
     * @param networkName
     * @throws ServiceException for service errors.
     */
    public void checkStorage(String storageName, String hostname,
        Credentials credentials, String networkName)
        throws ServiceException;

    /**
     * Get ZFS pool names on hostname.
     *
     * @param hostname The storage host name.
     * @param credentials
     * @throws ServiceException for service errors.
     */
    public LinkedList<String> getZfsPools(String hostname, Credentials credentials)
        throws ServiceException;

    /**
     * Adds a new storage.
     *
     * @param storageName
     * @param hostname The storage host name.
     * @param credentials Storage host credentials
     * @param networkName
     * @return ID of the job performing the work.
     * @throws ServiceException for service errors.
     */
    public String addStorage(String storageName, String hostname, Credentials credentials,
        String networkName)
        throws ServiceException;

    /**
     * Removes a storage from management.
     *
     * @param storageName
     * @param networkName
     * @throws ServiceException for service errors.
     */
    public void removeStorage(String storageName, String networkName)
        throws ServiceException;

    /**
     * Get configuration information regarding a storage.
     *
     * @param networkName
     * @param attributes The attributes which are to have their values
     *  contained in the return Hashtable.
     * @return Hashtable containing the configuration information as an object
     *  which is keyed by the attribute name (as a String).
     * @throws ServiceException for service errors.
     */
    public Hashtable<String, Object> getStorage(
        String networkName, LinkedList<String> attributes) throws ServiceException;

    /**
     * Get configuration information regarding storages.
     *
     * @param storageName The storages to return.
     * @param attributes The attributes which are to have their values
     *  contained in the result.
     * @throws ServiceException for service errors.
     * @return LinkedList containing the storage configuration information.
     */
    public LinkedList<Hashtable<String, Object>> getStorages(String storageName, LinkedList<String> attributes)
        throws ServiceException;

    /**
     * Set information on a managed storage.
     * 
     * @param storageName
     * @param networkName
     * @param credentials Storage host credentials
     * @param storageType
     * @throws ServiceException for service errors.
     */
    public void setStorageInfo(String storageName, String networkName,
        Credentials credentials, String storageType)
        throws ServiceException;

    /** 
     * Replaces an old storage with a new one. 
     *
     * @param oldStoragePath The storage as currently known to the service
     * @param newStoragePath The new storage as will be addressed by the service
     * @param networkName
     * @param credentials For user to authenticate to with
     * @param networkType
     * @throws ServiceException for service errors.
     */
    public String replaceStorage(String oldStoragePath, String newStoragePath,
        String networkName, Credentials credentials, String networkType)
        throws ServiceException;

    /** 
     * Upgrades an old storage with a new one.
     *
     * @param oldStoragePath The old storage
     * @param newStoragePath The new storage as will be addressed by the service
     * @param networkName
     * @param credentials For user to authenticate to with
     * @param networkType
     * @throws ServiceException for service errors.
     */
    public String upgradeStorage(String oldStoragePath, String newStoragePath,
        String networkName, Credentials credentials, String networkType)
        throws ServiceException;

    /**
     * Get desktop information.
     * @param poolName
     * @param hostname
     * @throws ServiceException for service errors.
     * @return Hashtable containing the desktop information.
     */
    public Hashtable<String, Object> getDesktopsInfo(String poolName, String hostname)
        throws ServiceException;

    /**
     * Get the LinkedList of desktops.
     *
     * @param poolName
     * @param hostname
     * @param desktopName
     * @param owner
     * @param overrideSslVerify
     * @param attributes Additional attributes to return.
     * @throws ServiceException for service errors.
     * @return LinkedList of Hashtables, one per desktop.
     */
    public LinkedList<Hashtable<String, Object>> getDesktops(String poolName, String hostname,
        String desktopName,
        String owner, boolean overrideSslVerify,
        LinkedList<String> attributes)
        throws ServiceException;

    /**
     * Validate that a list of names are valid and unique.
     * 
     * @param hostname
     * @param names A list of proposed names.
     * @throws ServiceException for service errors or name constraint violations
     */
    public void validateUniqueness(String hostname,
        LinkedList<String> names)
        throws ServiceException;

    /**
     * Migrates a host to a new host.
     * 
     * @param oldHostName The old hostname
     * @param newHostName The new hostname
     * @param hostname
     * @param timeout The period of time to wait for migration to complete
     * @return ID of the job performing the work
     * @throws ServiceException for service errors.
     */
    public String migrateHost(String oldHostName, String newHostName,
        String hostname,
        long timeout)
        throws ServiceException;

    /**
     * Migrates an old storage to a new one.
     * 
     * @param oldStorageName The old storage
     * @param newStorageName The new storage
     * @param hostname
     * @param timeout The period of time to wait for migration to complete
     * @return ID of the job performing the work
     * @throws ServiceException for service errors.
     */
    public String migrateStorage(String oldStorageName,
        String newStorageName,
        String hostname,
        long timeout)
        throws ServiceException;

    /**
     * Get the LinkedList of networks.
     * 
     * @param hostname The host for which networks are to be retrieved.
     * @param overrideSslVerify
     * @throws ServiceException for service errors.
     * @return LinkedList of Hashtables, one per network.
     */
    public LinkedList<Hashtable<String, Object>> getNetworks(String hostname,
        boolean overrideSslVerify) throws ServiceException;

    /**
     * Get the LinkedList of NetworkAdapters on a given host.
     *
     * @param hostname The host name for which network adapters are to be retrieved.
     * @throws ServiceException for service errors.
     * @return LinkedList of NetworkAdapter objects
     * on this host
     */
    public LinkedList<NetworkAdapter> getNetworkAdapters(String hostname)
        throws ServiceException;
    
    /**
     * Renames a network.
     * 
     * @param newName
     * @param oldName
     * @throws ServiceException for service errors.
     */
    public void renameNetwork(
        String newName, String oldName)
        throws ServiceException;

    /**
     * Get the LinkedList of iso images.
     *
     * @param storageName
     * @param hiddenHost
     * @param hostName
     * @throws ServiceException for service errors.
     */
    public LinkedList<String> getISOImages(String storageName, String hiddenHost,
        String hostName)
        throws ServiceException;

    /**  
     * Validate a path.
     * 
     * @param storageName
     * @param hostName
     * @throws ServiceException for service errors.
     */
    public void validatePath(String storageName, String hostName)
        throws ServiceException;

    /**
     * Validate that new desktop files can be created.
     * 
     * @param storageName
     * @param hostName
     * @param desktopName The name of the desktop.
     * @throws ServiceException for service errors.
     */
    public void validateNewDesktopFiles(String storageName, String hostName,
        String desktopName)
        throws ServiceException;
}
