package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The global property MBean is a singleton that allows to save global
 * configuration properties.
 */
public interface GlobalPropertyMBean {

    /**
     * Type name of this singleton MBean.
     */
    public static final String TYPE = "GlobalProperty";

    /**
     * Get the list of global properties. The property list must exist for the
     * global property MBean.
     *
     * See {@link GlobalConstants} for a list of global property names.
     *
     * @param propertyNames
     *            names of the requested properties
     * @return list of global properties.
     * @throws ServiceException
     */
    public Hashtable<String, String> getProperties(LinkedList<String> propertyNames)
            throws ServiceException;

    /**
     * Overload taking a table instead of a list of names. Hashtable rejects null keys and values,
     * so every entry passed or returned has both. A property cannot be cleared by setting null
     * through setProperties; resetProperties removes it or restores its default.
     */
    public Hashtable<String, String> getProperties(Hashtable<String, String> prototypeMap) throws ServiceException;

    /**
     * Set the list of global properties. Properties are created.
     *
     * See {@link GlobalConstants} for a list of global property names.
     *
     * @param properties
     *            list of global properties. The properties are added to the
     *            global property table.
     * @throws ServiceException
     *             If there is a list of default properties and the given
     *             property names do not exist in this list.
     */
    public void setProperties(Hashtable<String, String> properties) throws ServiceException;

    /**
     * Reset properties to their default values. If there is no default value,
     * the property is removed.
     *
     * See {@link GlobalConstants} for a list of global property names.
     *
     * @param propertyNames
     *            names of the global properties to be reset. If a property
     *            name does not exist in the database, the reset is ignored.
     * @throws ServiceException
     *             If there is a list of default properties and the given
     *             property names do not exist in this list.
     */
    public void resetProperties(LinkedList<String> propertyNames) throws ServiceException;
}
