package com.sun.vda.service.persistence;

import com.sun.vda.service.api.ServiceException;

/**
 * This interface defines the operations that every persistable object must do.
 *
 */
public interface Persistable {
    
    /**
     * Returns the ID of the persistable objects. Every persistable object must
     * have an ID.
     *
     *  @return object ID
     */

    public String getId();

    /**
     * Commits the current persistable object to the database.
     *
     *  @return current value
     *
     *  @throws ServiceException user exception
     */
    public <T> T commit() throws ServiceException; 

    /**
     * Updates the current persistable object in the database.
     *
     *  @return current value
     *
     *  @throws ServiceException user exception
     */
    public <T> T update() throws ServiceException; 


    /**
     * Destroys a persistable object.
     *
     *  @throws ServiceException user exception 
     */
    public void destroy() throws ServiceException;
    
    
   // Retries a destroy operation
    public void retryDestroy( String destroyId) throws ServiceException; 
}
