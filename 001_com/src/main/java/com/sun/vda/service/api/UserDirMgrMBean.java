/*
 * Declares the operations for creating, removing and checking a user directory and for managing
 * its hosts; the interface holds no state of its own. Host settings are read, written and reset
 * per host id, using String name lists and Hashtable maps. Certificates travel as java.security
 * X509Certificate objects. Every method declares ServiceException.
 */
package com.sun.vda.service.api;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface that defines the operations for managing user directories.
 */
public interface UserDirMgrMBean {

    /**
     * TYPE is "UserDirMgr", which keeps it distinct from UserDirMBean's "UserDir".
     */
    public static final String TYPE = "UserDirMgr";

    /**
     * The password arrives as a char[] rather than a String, so the caller keeps an array it can
     * overwrite once the call returns.
     */
    public void createUserDir(String rootDn,
            String userDirHostName,
            String sslCertificateUrl,
            char[] passwordChars)
        throws ServiceException;

    public void destroyUserDir()
        throws ServiceException;

    public boolean existsUserDir()
        throws ServiceException;

    public boolean isUserDirInUse()
        throws ServiceException;

    /**
     * Takes a list of host maps plus credentials and a protocol version string, and returns
     * nothing, so a failed check can only surface as a ServiceException.
     */
    public void checkUserDirConnectivity(String pUserDirAuthType,
            LinkedList<Hashtable<String, Object>> newHosts,
            String username,
            String protocolVersion,
            char[] password) throws ServiceException;

    public LinkedList<String> getUserDirHosts()
        throws ServiceException;

    public Hashtable<String, Object> getUserDirHostInfo(String hostId,
            LinkedList<String> names) throws ServiceException;

    public void setUserDirHostInfo(String hostId,
            Hashtable<String, Object> info) throws ServiceException;

    public void resetUserDirHostInfo(String hostId,
            LinkedList<String> names) throws ServiceException;

    public String addUserDirHost(String ipOrDNS, int priority,
            X509Certificate sslCert, int force)
        throws ServiceException;

    public void removeUserDirHost(String userDirHostId)
        throws ServiceException;

    public X509Certificate getCertificate(String host, int port)
        throws ServiceException;

    public LinkedList<Hashtable<String, Object>> getSSLHosts(String host)
        throws ServiceException;
}
