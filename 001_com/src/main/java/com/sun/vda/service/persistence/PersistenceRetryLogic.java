package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

/**
 * Facilitates the implementations of retry logic. It provides methods that need
 * to be overridden by Persistence objects that require retry logic.
 */
public interface PersistenceRetryLogic {

    /**
     * Implement this method to run a single persistence operation with a new
     * entity manager.
     * 
     * @throws ServiceException
     */
    public abstract void doAction() throws ServiceException;

    /**
     * Implement this method to refresh the object i.e. re-read from the
     * database in order to retry.
     * @throws ServiceException 
     * 
     */
    public abstract void refresh() throws ServiceException;

}
