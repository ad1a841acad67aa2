/*
 * Declares the operations for inspecting and managing a VMware desktop provider; it extends
 * DesktopProviderMBean and holds no state of its own. Most lookups are scoped by a datacenter name
 * or id. List results come back as LinkedList collections, mostly of Hashtable maps, while
 * getDesktopInfo returns a HashMap instead. Every method declares ServiceException.
 */
package com.sun.vda.service.api;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface that defines the operations for inspecting and 
 * managing a VMware desktop provider.
 */
public interface VCDesktopProviderMBean extends DesktopProviderMBean {

    /**
     * TYPE equals VCConstants.VC_DESKTOP_PROVIDER, "VCDesktopProvider".
     */
    public static final String TYPE = "VCDesktopProvider";

    public void check(String providerServer, Credentials credentials)
        throws ServiceException;

    public Hashtable<String, Object> getInfo(String datacenterName)
        throws ServiceException;

    public void setInfo(String datacenterName, Hashtable<String, Object> info)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>>
        getDatacenters(String datacenterName)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>>
        getStoragesInfo(String storageName)
        throws ServiceException;

    /**
     * A two-parameter overload of getStoragesInfo that takes a String-to-String filter map and an
     * instance id; Java chooses between the overloads by argument count.
     */
    public LinkedList<Hashtable<String, Object>>
        getStoragesInfo(HashMap<String, String> osPropFilters, 
                        String vCenterInstanceUid)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>>
        getComputeResources(String datacenterId)
        throws ServiceException;

    /**
     * The property set is passed as a single string here, whereas getContents takes the property
     * names as a String array.
     */
    public LinkedList<Hashtable<String, Object>>
        getDesktops(String datacenterId, String propertySetString,
                    String propertyPath)
        throws ServiceException;

    public HashMap<String, Object>
        getDesktopInfo(String datacenterId, String desktopExternalId)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>>
        getContents(String datacenterId, String folderMobId,
                    String propertySetString, String[] propertyNames)
        throws ServiceException;

    public LinkedList<String> getCustomizationSpecs(String searchString)
        throws ServiceException;
}
