package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.persistence.Persistable;
import com.sun.vda.service.persistence.PersistentResourceFilter;

public abstract class ResourceFilter implements Persistable
{
    public abstract String getId();

    public abstract Pool getPool();

    /**
     * @return the persistent representation of this filter.
     */
    public abstract PersistentResourceFilter getPersistentResourceFilter();

    /**
     * Retries destroying this filter.
     *
     * @param message cause for destruction
     * @throws ServiceException
     */
    public void retryDestroy(String message) throws ServiceException
    {
        // Acts only through the filter returned by getPersistentResourceFilter, so subclasses
        // decide which persistent record is retried.
        this.getPersistentResourceFilter().retryDestroy(message);
    }
}
