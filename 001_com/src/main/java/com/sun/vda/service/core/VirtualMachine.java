/*
 * Declares what the core service needs from a virtual machine: its name, description and external
 * id, the pool and desktop provider it belongs to, and bulk information and optional settings
 * exchanged as string-keyed Hashtables. It extends Persistable, and getDelegate and
 * getPersistenceObject expose the underlying implementation and its persisted form.
 */
package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;

import java.util.Hashtable;
import java.util.LinkedList;

public interface VirtualMachine extends Persistable {
    public VirtualMachine getDelegate() throws ServiceException;

    public void setName(String name);

    public String getName();

    public void setDescription(String description);

    public String getDescription();

    public String getExternalId();

    public void setExternalId(String id);

    @SuppressWarnings("unchecked")
    public <T> T getPersistenceObject();

    public Pool getPool() throws ServiceException;

    public void setPool(Pool pool) throws ServiceException;

    public DesktopProvider getDesktopProvider() throws ServiceException;
    public void setDesktopProvider(DesktopProvider prov) throws ServiceException;

    public Hashtable<String, Object> getInfo(LinkedList<String> items)
                                     throws ServiceException;

    public void setInfo(Hashtable<String, Object> info) throws ServiceException;

    public Hashtable<String, Object> getOptionals() throws ServiceException;

    public void setOptionals(Hashtable<String, Object> optionals)
                                  throws ServiceException;

}
