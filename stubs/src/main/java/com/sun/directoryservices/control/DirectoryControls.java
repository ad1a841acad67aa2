/*
 * Stand-in for the directory client library (com.sun.directoryservices), which no package
 * registry serves: the named settings of a directory service or of one operation.
 */
package com.sun.directoryservices.control;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * Settings by key ("service.SERVICE_URLS", "auth.USER_ID_FILTER", ...), each one a possibly
 * multi-valued attribute. Keys that start with "java.naming." are handed to JNDI as they are.
 */
public class DirectoryControls {

    private Hashtable<String, Attribute> mControls = new Hashtable<String, Attribute>();

    public DirectoryControls() {
    }

    /**
     * Sets the control named by the attribute's id to the attribute's values.
     */
    public void add(Attribute attr) {
        mControls.put(attr.getID(), attr);
    }

    public void add(String key, Object value) {
        mControls.put(key, new BasicAttribute(key, value));
    }

    public void addAll(Attributes attrs) {
        NamingEnumeration<? extends Attribute> all = attrs.getAll();
        while (all.hasMoreElements()) {
            add(all.nextElement());
        }
    }

    /**
     * @return the first value of the control, or null if it is not set
     */
    public Object getValue(String key) {
        Attribute attr = mControls.get(key);
        try {
            return attr == null || attr.size() == 0 ? null : attr.get();
        } catch (NamingException e) {
            return null;
        }
    }

    /**
     * @return all values of the control as strings, or null if it is not set
     */
    public String[] getValues(String key) {
        Attribute attr = mControls.get(key);
        if (attr == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < attr.size(); i++) {
            try {
                values.add(String.valueOf(attr.get(i)));
            } catch (NamingException e) {
                // a BasicAttribute does not throw here
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * @return the keys of the controls that are set
     */
    public List<String> getKeys() {
        return new ArrayList<String>(mControls.keySet());
    }
}
