package com.sun.vda.service.adapter;

import com.sun.vda.service.api.GlobalPropertyMBean;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.core.GlobalProperty;
import com.sun.vda.service.core.UserDirectory;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class implements the global property adapter.
 *
 */
public class GlobalPropertyAdapter implements GlobalPropertyMBean
{
    /**
     * GetProperties returns the values of the properties specified in
     * the propertyNames LinkedList. If the property is not yet persisted,
     * the corresponding hastable entry will contain the empty String.
     * @param propertyNames List of properties which should be returned.
     * @return A Hastable which maps property name to corresponding value.
     * @throws ServiceException
     */
    @Override
    public Hashtable<String, String> getProperties(LinkedList<String> propertyNames)
                        throws ServiceException
    {
        Hashtable<String, String> valueMap = new Hashtable<String, String>();
        for (String pn:propertyNames){
            // A property with no stored value is reported as the empty string. The value is set on
            // this object only to build the reply; nothing is committed here.
            GlobalProperty property = new GlobalProperty(pn);
            if (property.getValue() == null){
                property.setValue("");
            }
            valueMap.put(pn, property.getValue());
        }
        return valueMap;
    }

    /**
     * getProperties returns the values of the properties specified keys
     * of the given Hastable. If a property is not yet persisted, the
     * default value will be used, which is specified by the input Hastable.
     * If a default value equals null, the returned Value is null as well.
     * @param propertyNameValueMap Hastable which specifies property names
     * and default values.
     * @return Provided property hash map, which now also specifies the value of
     * each property.
     * @throws ServiceException
     */
    @Override
    public Hashtable<String, String> getProperties(Hashtable<String, String> propertyNameValueMap
                        ) throws ServiceException
    {
        // Updates the caller's Hashtable in place through its entry set and returns that same
        // instance. Entries with no stored value keep the default the caller supplied.
        Set<Map.Entry<String, String>> propertyEntrySet = propertyNameValueMap.entrySet();
        for (Map.Entry<String, String> cursor: propertyEntrySet){
            String propertyName = cursor.getKey();
            GlobalProperty property = new GlobalProperty(propertyName);
            String value = property.getValue();
            // Skipping null also matters because a Hashtable entry cannot hold a null value.
            if (value != null){
                cursor.setValue(value);
            }
        }
        return propertyNameValueMap;
    }

    /**
     * Set the values of properties specified by the given Hastable.
     * @param propertyNameValueMap The Hastable specifies the properties
     * to be updated as well as their corresponding values.
     * @throws ServiceException
     */
    @Override
    public void setProperties(Hashtable<String, String> propertyNameValueMap)
            throws ServiceException
    {
        boolean reloadLdapDataBase = false;

        for (String name : propertyNameValueMap.keySet())
        {
            try
            {
                GlobalProperty property = new GlobalProperty(name);
                // A property not yet stored has no key, so it is given the requested name and the
                // commit stores it under that name.
                if (property.getKey() == null){
                    property.setKey(name);
                }
                property.setValue(propertyNameValueMap.get(name));
                // Each property is committed on its own. If a later one fails, earlier commits are
                // not undone here and the directory connection is not reset.
                property.commit();

                // Any key starting with "ldap" sets one connection reset after the loop, not one
                // per key.
                if(property.getKey().startsWith("ldap"))
                    reloadLdapDataBase = true;
            }
            catch (PersistenceOLException e)
            {
                throw new ServiceException("error_ole");
            }
            catch (PersistenceException e)
            {
                throw new ServiceException("error_internal", e);
            }
        }
        
        // Certain ldap properties have been changed, reset the connection to load the changes
        if(reloadLdapDataBase)
            UserDirectory.loadUserDirectory().getUserDirConnection().resetConnection();
    }

    /**
     * Reset specified properties.
     * @param propertyNames List of property names which should be reset
     * @throws ServiceException
     */
    @Override
    public void resetProperties(LinkedList<String> propertyNames)
            throws ServiceException
    {
        boolean reloadLdapDataBase = false;

        try
        {
            // remove given properties
            for(String propertyName : propertyNames)
            {
                // Properties are destroyed in list order; an error_ole stops the loop and skips
                // the connection reset.
                GlobalProperty property = new GlobalProperty(propertyName);
                property.destroy();

                if(propertyName.startsWith("ldap"))
                    reloadLdapDataBase = true;
            }
        }
        catch(PersistenceOLException e)
        {
            throw new ServiceException("error_ole");
        }
        
        // Certain ldap properties have been changed, reset the connection to load the changes
        if(reloadLdapDataBase)
            UserDirectory.loadUserDirectory().getUserDirConnection().resetConnection();
    }
}
