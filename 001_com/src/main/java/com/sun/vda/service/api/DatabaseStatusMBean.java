package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Interface to query the status of the database.
 *
 * The database configuration defines, how many database nodes existed during
 * installation. It defines if the database is running as standalone database or
 * if it is running as a set of replicated databases.
 *
 * The status of the database defines the currently active nodes of the
 * database.
 *
 */
public interface DatabaseStatusMBean {

    /**
     * Returns the configuration information about the database.
     *
     * @return configuration information
     * @throws ServiceException
     */
    public Hashtable<String, String> getConfigurationInfo()
            throws ServiceException;

    /**
     * Returns the currently active nodes.
     * <p>
     * The following attribute is returned by <code>list-parameters</code> to
     * name the parameters.
     * <ul>
     * <li>NODE_NAME
     * <li>NODE_STATUS (online, offline, active, sync, rsync, native,
     * masterslave)
     * </ul>
     *
     * @return status information as list.
     * @throws ServiceException
     */
    public LinkedList<Hashtable<String, String>> getStatus()
            throws ServiceException;
}
