/*
 * Declares operations specific to a VirtualBox desktop provider, on top of those inherited from
 * MultiHostDesktopProviderBaseMBean, and holds no state of its own. Calls name a host, and the
 * file listings also take a path and a version string. Every method declares ServiceException.
 */
package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface that defines the operations for inspecting and managing a
 * Virtual Box desktop provider.
 */
public interface VBDesktopProviderMBean
    extends MultiHostDesktopProviderBaseMBean {

    /**
     * TYPE equals VBConstants.VB_DESKTOP_PROVIDER, "VBDesktopProvider".
     */
    public static final String TYPE = "VBDesktopProvider";

    public LinkedList<String> getXmlFiles(String hostName, String path, 
                                          String vbSdkVer)
        throws ServiceException;

    public LinkedList<String> getVdiFiles(String hostName, String path, 
                                          String vbSdkVer)
        throws ServiceException;

    public LinkedList<Hashtable<String, String>> getHostInterfaces(String hostName) 
        throws ServiceException;

    public void disconnectRdpSession(String computerName, String rdpSessionId)
        throws ServiceException;

    public LinkedList<String> getCompatibleHosts(String storageName, String 
                                                 desktopName)
        throws ServiceException;

}
