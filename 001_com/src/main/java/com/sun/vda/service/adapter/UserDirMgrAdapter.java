package com.sun.vda.service.adapter;

import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.UserDirMgrMBean;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.core.UserDirectoryHost;
import com.sun.vda.service.ldap.UserDirConnection;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.persistence.PersistentUserDirectory;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
 * MBean adapter over the persisted single UserDirectory and its hosts. Every method maps
 * PersistenceOLException to "error_ole" and any other PersistenceException to "error_internal".
 * The OL catch is listed first so that it gets its own key.
 */
public class UserDirMgrAdapter implements UserDirMgrMBean {
    private Logger mLogger = Logger.getLogger(UserDirMgrAdapter.class.
        getName());

    /**
     * Creates a User Directory.  Will only allow a single User Directory.
     *
     * @param authType user directory auth type
     * @param url user directory info (URL)
     * @param username user directory user id
     * @param password user directory user password
     * @throws ServiceException if unable to create the User Directory (e.g.
     *                          one already exists)
     */
    public void createUserDir(String authType, String url,
        String username, char[] password)
        throws ServiceException {
        // This check is what makes a second create fail with "error_userdir_exists", as
        // test_UserDirMgrAdapater_DuplicateCreateAttempt expects.
        if (existsUserDir()) {
            throw new ServiceException("error_userdir_exists");
        }

        try {
            UserDirectory ud = new UserDirectory(url, authType, username,
                password);
            ud.commit();   // save the object to persistence store
            // This runs only after commit returns. If commit throws, no references are updated.
            ud.updateUserDirectoryReferences();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Destroys the User Directory.
     *
     * @throws ServiceException if cannot destroy the User Directory
     */
    public void destroyUserDir() throws ServiceException {
        // When there is no directory, or loading returns null, this is a no-op rather than an
        // error.
        if (existsUserDir()) {
            UserDirectory ud = UserDirectory.loadUserDirectory();
            if (ud != null) {
                try {
                    // Each host is destroyed first, then the directory is updated and destroyed.
                    for (UserDirectoryHost h:ud.getUserDirectoryHosts())
                        h.destroy();
                    ud.update();
                    ud.destroy();
                } catch (PersistenceOLException pole) {
                    throw new ServiceException("error_ole");
                } catch (PersistenceException pe) {
                    throw new ServiceException("error_internal");
                }
            }
        }
    }

    /**
     * Does the User Directory exist?
     */
    public boolean existsUserDir() throws ServiceException {
        try {
            int count = 0;
            // Existence means only that getFromDB returns non-null.
            return (PersistentUserDirectory.getFromDB() != null);
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * is the User Directory in use elsewhere?
     */
    public boolean isUserDirInUse()
        throws ServiceException {
        // Returns false when no directory exists.
        if (existsUserDir()) {
            UserDirectory ud = UserDirectory.loadUserDirectory();
            if (ud != null) {
                return ud.isInUse();
            }
        }
        return false;
    }

    /**
     * Checks the connectivity of the specified User Directory
     *
     * @param authType user directory auth type
     * @param hostList list of host information
     * @param username user directory user id
     * @param user user directory user
     * @param password user directory user password
     * @throws ServiceException if unable to connect to the User Directory
     */
    public void checkUserDirConnectivity(String authType,
        LinkedList<Hashtable<String, Object>> hostList, String username, String user,
        char[] password)
        throws ServiceException {
        // dnsURL stays null when no directory exists. Otherwise the stored directory's DNS URL is
        // passed to the connection.
        String dnsURL = null;
        if (existsUserDir()) {
            dnsURL = UserDirectory.loadUserDirectory().getDnsURL();
        }
        DirectoryService dirService = UserDirConnection.createDirService(authType,
            makeHostList(hostList), username, user, password, dnsURL, true, true);
        try {
            // The connection is opened only to prove it works. A disconnect failure is logged, not
            // thrown, so it does not fail the check.
            dirService.disconnect();
        }catch (DirectoryServiceException e) {
            mLogger.throwing("UserDirMgrAdapter", "checkUserDirConnectivity", e);
        }
    }

    /**
     * Returns a list of User Directory Hosts.
     */
    public LinkedList<String> getUserDirHosts()
        throws ServiceException {
        LinkedList<String> list = new LinkedList<String>();
        UserDirectory ud = UserDirectory.loadUserDirectory();
        if (ud != null) {
            for (UserDirectoryHost h:
                ud.getUserDirectoryHosts()) {
                list.add(h.getId());
            }
        }
        return (list);
    }

    /**
     * Retrieves information about a User Directory Host.
     *
     * @param id Host ID
     * @param attrs list of User Directory Host attributes requested
     * @return HashTable of User Directory Host (key - attributes and
     * values - attribute values)
     */
    public Hashtable<String, Object> getUserDirHostInfo(String id,
        LinkedList<String> attrs)
        throws ServiceException {
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        try {
            UserDirectoryHost udh = new UserDirectoryHost(id);
            // Unknown attribute names are ignored. Certificate and IpOrDns are left out when null,
            // because Hashtable rejects null values. Port and order are always present.
            for (String a:attrs) {
                if (a.equals("UserDirSslCertificate") &&
                    (udh.getCertificate() != null)) {
                    map.put("UserDirSslCertificate",udh.getCertificate());
                } else if (a.equals("UserDirIpOrDns") &&
                    (udh.getIpOrDns() != null)) {
                    map.put("UserDirIpOrDns", udh.getIpOrDns());
                } else if (a.equals("UserDirPort")) {
                    map.put("UserDirPort", udh.getPort());
                } else if (a.equals("UserDirHostOrder")) {
                    map.put("UserDirHostOrder", udh.getOrder());
                }
            }
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
        return (map);
    }

    /**
     * Sets information about a User Directory Host.
     *
     * @param id Host ID
     * @param map map containing the information to be set
     */
    public void setUserDirHostInfo(String id,
        Hashtable<String, Object> map)
        throws ServiceException {
        try {
            UserDirectoryHost udh = new UserDirectoryHost(id);
            // Unknown keys are ignored. Each value must have the cast type, or a
            // ClassCastException is thrown. commit runs once after the loop, even for an empty
            // map.
            for (String key:map.keySet()) {
                if (key.equals("UserDirSslCertificate")) {
                    udh.setCertificate(
                        (Certificate) map.get("UserDirSslCertificate"));
                } else if (key.equals("UserDirIpOrDns")) {
                    udh.setIpOrDns((String) map.get("UserDirIpOrDns"));
                } else if (key.equals("UserDirPort")) {
                    udh.setPort((Integer) map.get("UserDirPort"));
                } else if (key.equals("UserDirHostOrder")) {
                    udh.setOrder((Integer) map.get("UserDirHostOrder"));
                }
            }
            udh.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Resets information about a User Directory Host.
     *
     * @param id Host ID
     * @param attrs list of User Directory Host attributes to be reset
     */
    public void resetUserDirHostInfo(String id,
        LinkedList<String> attrs)
        throws ServiceException {
        try {
            UserDirectoryHost udh = new UserDirectoryHost(id);
            for (String a:attrs) {
                // Only the certificate can be reset, to null. Other names are ignored, and commit
                // still runs.
                if (a.equals("UserDirSslCertificate")) {
                    udh.setCertificate(null);
                }
            }
            udh.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Adds a User Directory Host.
     *
     * @param ipOrDns Hostname or IP address
     * @param port port of the host
     * @param cert X.509 certificate (may be null)
     * @param order order of the host
     */
    public String addUserDirHost(String ipOrDns, int port,
        X509Certificate cert,
        int order)
        throws ServiceException {
        UserDirectoryHost udh;
        UserDirectory ud;

        try {
            ud = UserDirectory.loadUserDirectory();
            udh = new UserDirectoryHost();
            // The new host is attached to the directory before it is committed. A null cert is
            // allowed.
            udh.setCertificate(cert);
            udh.setIpOrDns(ipOrDns);
            udh.setPort(port);
            udh.setOrder(order);
            ud.addUserDirectoryHost(udh);
            udh.commit();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }

        return (udh.getId());
    }

    /**
     * Removes a User Directory Host.
     *
     * @param id Host ID
     */
    public void removeUserDirHost(String id) throws ServiceException {
        UserDirectoryHost udh;
        UserDirectory ud;

        try {
            ud = UserDirectory.loadUserDirectory();
            udh = new UserDirectoryHost(id);
            // The host is detached from the directory before its own record is destroyed.
            ud.removeUserDirectoryHost(udh);
            udh.destroy();
        } catch (PersistenceOLException pole) {
            throw new ServiceException("error_ole");
        } catch (PersistenceException pe) {
            throw new ServiceException("error_internal");
        }
    }

    /**
     * Gets the SSL certificate for a User Directory Host.
     *
     * @param ipOrDns Hostname or IP address
     * @param port port of the host
     */
    public X509Certificate getCertificate(
        String ipOrDns, int port)
        throws ServiceException {
        // This host is only a transient probe and is never committed. It returns the first
        // certificate found by the "Secure" lookup, or null when none is found.
        UserDirectoryHost udh = new UserDirectoryHost();
        udh.setIpOrDns(ipOrDns);
        udh.setPort(port);
        LinkedList<UserDirectoryHost> hl = new LinkedList();
        hl.add(udh);

        LinkedList<Hashtable<String, Object>> l =
            UserDirConnection.getSSLHosts("Secure", hl, null);
        if (l.size() > 0) {
            return ((X509Certificate)
                l.get(0).get("UserDirSslCertificate"));
        } else {
            return (null);
        }
    }

    /**
     * Retrieves the SSL hosts of an LDAP server using its public key.
     *
     * @param ipOrDns Hostname or IP address
     * @return list of SSL host information
     */
    public LinkedList<Hashtable<String, Object>> getSSLHosts(
        String ipOrDns)
        throws ServiceException {
        // The "PublicKey" lookup gets no host list, only the address.
        return (UserDirConnection.getSSLHosts("PublicKey", null,
            ipOrDns));
    }

    /**
     * Turns attribute maps into unsaved hosts. A null list gives an empty list. A missing key
     * leaves that setter uncalled, so the host keeps its default. The keys match
     * getUserDirHostInfo.
     */
    private LinkedList<UserDirectoryHost> makeHostList(LinkedList<Hashtable<String, Object>> hosts) {
        LinkedList<UserDirectoryHost> hostlist = new LinkedList<UserDirectoryHost>();

        if (hosts != null) {
            for (Hashtable<String, Object> a : hosts) {
                UserDirectoryHost udh = new UserDirectoryHost();
                X509Certificate c = (X509Certificate) a.get("UserDirSslCertificate");
                if (c != null) {
                    udh.setCertificate(c);
                }
                String ipOrDns = (String) a.get("UserDirIpOrDns");
                if (ipOrDns != null) {
                    udh.setIpOrDns(ipOrDns);
                }
                Integer port = (Integer) a.get("UserDirPort");
                if (port != null) {
                    udh.setPort(port);
                }
                Integer order = (Integer) a.get("UserDirHostOrder");
                if (order != null) {
                    udh.setOrder(order);
                }
                hostlist.add(udh);
            }
        }
        return hostlist;
    }
}
