package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The Authorized Users Manager allows to read, initialize and change the
 * authorized users of a desktop provider.
 *
 * The list of authorized users contains the users (or groups) that are allowed
 * to authenticate with VDA by providing the one-time-password to log in to
 * boundary hosts.
 *
 */
public interface AuthUserMgrMBean {
    /**
     * Type name of this MBean. CommonConstants also declares a TYPE field, which holds an
     * attribute key instead. A class implementing both interfaces must qualify TYPE to use either
     * one.
     */
    public static final String TYPE = "AuthUserMgr";

    /**
     * Get the list of authorized users of a desktop provider.
     *
     * The result is a list of authorized users. Each authorized user consists
     * of attributes.
     *
     * @return List of authorized users.
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, Object>> getAuthorizedUsers()
            throws ServiceException;

    /**
     * Adds a user or group to a desktop provider.
     *
     * @param userName
     *            user or group (must be a valid user or group)
     * @throws ServiceException
     */
    public void addAuthorizedUser(String userName) throws ServiceException;

    /**
     * Removes a user or group from a desktop provider.
     *
     * @param userName
     *            user or group (if invalid, no error is thrown)
     * @throws ServiceException
     *             if removing the user is not allowed because it is the last
     *             user that is allowed to log in.
     */
    public void removeAuthorizedUser(String userName) throws ServiceException;
}
