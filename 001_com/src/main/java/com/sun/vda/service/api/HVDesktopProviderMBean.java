package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface that all DesktopProvider objects of type "HVDesktopProvider" must
 * support.
 */
public interface HVDesktopProviderMBean extends
        MultiHostDesktopProviderBaseMBean {
    /**
     * Equals HVConstants.HV_DESKTOP_PROVIDER; keep the two strings identical when changing either.
     */
    public static final String TYPE = "HVDesktopProvider";

    /**
     * Fetches list of all accessible export folders
     *
     * @param desktopProviderId
     * @param hypervisor
     * @return
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, String>> getExportFolders(
            String desktopProviderId, String hypervisor)
            throws ServiceException;
}
