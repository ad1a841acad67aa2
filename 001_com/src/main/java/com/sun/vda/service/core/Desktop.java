package com.sun.vda.service.core;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.client.RdpConnectable;
import com.sun.vda.service.persistence.PersistentPool;
import com.sun.vda.service.persistence.PersistentVM;

import java.sql.Timestamp;

/**
 * Central interface to the VDA desktop API.
 *
 */
public interface Desktop extends RdpConnectable, VirtualMachine, Startable
{        
    /**
     * Get the persisted object.
     * 
     * @return the persisted object
     */
    public PersistentVM getPersistenceObject();
    
    /**
     * Gets the external ID of the desktop in the external provider.
     * @return The external ID of the desktop.
     */
    public String getExternalId();
    
    /**
     * Sets the external ID of the desktop in the external provider.
     * @param id The external ID of the desktop.
     */
    public void setExternalId(String id);

    /**
     * Gets the name of the desktop in VDA Management.
     * @return The name of the desktop.
     */
    public String getName();
    
    /**
     * Sets the name of the desktop in VDA Management.
     * @param name The name of the desktop.
     */
    public void setName(String name);

    /**
     * Gets the name of the desktop as known by the guest.
     * 
     * @return The guest name of the desktop.
     */
    public String getGuestName();

    /**
     * Sets the name of the desktop as known by the guest.
     * 
     * @param guestName The guest name of the desktop.
     */
    public void setGuestName(String guestName);

    /**
     * Sets the description of the desktop as known by VDA.
     * @param description the description of the desktop as known by VDA
     */
    public void setDescription(String description);

    /**
     * Gets the description of the desktop as known by VDA.
     * @return The description of the desktop.
     */
    public String getDescription();


    /**
     * Gets the time when the desktop's logoff command was sent.
     * @return The logoff time.
     */
    public Timestamp getLogOffTime();

    /**
     * Gets the time when the desktop's suspend command was sent.
     * @return The suspend time.
     */
    public Timestamp getSuspendTime();

    /**
     * Sets the time when the desktop's logoff command was sent.
     * @param logOffTime The logoff time.
     */
    public void setLogOffTime(Timestamp logOffTime);

    /**
     * Sets the time when the desktop's suspend command was sent.
     * @param suspendTime The suspend time.
     */
    public void setSuspendTime(Timestamp suspendTime);
    
    
    /**
     * Converts a desktop into a template.
     *
     * @return The template.
     * @throws ServiceException if an error occurs.
     */
    public Template convertToTemplate() 
        throws ServiceException;
    
    /**
     * Converts a desktop into a template.
     *
     * @param async If the operation should be asynchronous with respect to client.
     * 
     * @return The template.
     * @throws ServiceException if an error occurs.
     */
    public Template convertToTemplate(boolean async) 
        throws ServiceException;
    
    /**
     * Part of the Desktop contract with no documented meaning beyond its name. What it returns
     * when none applies is up to each implementation.
     */
    public String getTemplateName();
    
    /**
     * Paired with getTemplateName; the two should describe the same template.
     */
    public String getTemplateId();
    
    /**
     * Returns true if the desktop is in use.
     * 
     * @return True if desktop is in use.
     */
    public boolean isInUse();
    
    /**
     * Associates the desktop with a desktop provider.
     * 
     * @param desktopProvider The desktop provider the desktop is associated with.
     */
    public void setDesktopProvider( DesktopProvider desktopProvider ); 
    
    /**
     * Gets the desktop provider offering the desktop.
     * 
     * @return The desktop provider
     */
    public DesktopProvider getDesktopProvider() throws ServiceException;
    
    /**
     * Assigns the desktop to the given desktop client.
     * 
     * @param dc The desktop client to assign.
     * @throws ServiceException if an error occurs.
     */
    public void assignDesktopClient(DesktopClient dc) throws ServiceException;
    
    /**
     * Removes the assignment of the desktop to its desktop client.
     * 
     * @throws ServiceException if an error occurs.
     */
    public void unassignDesktopClient() throws ServiceException;   
    
    /**
     * Returns a user or a group this desktop is assigned to.   If the 
     * underlying implementation supports multiple users on the same desktop
     * this call is not principal oriented.   i.e.  multiple sessions can occur.
     * 
     * @return The assigned user or group information
     * @throws ServiceException if an error occurs.
     */
    public DesktopClient getAssignedDesktopClient() throws ServiceException;
    
    /**
     * Returns the assignment type of the desktop
     *
     * @return the assignment type
     */
    public String getAssignmentType();
    
    /**
     * Sets the type of assignment 
     *
     * @param assignmentType
     */
    public void setAssignmentType(String assignmentType);  
    
    /**
     * Sets the state of the desktop.
     * 
     * @param state
     */
    public void setState(PersistentVM.State state);
    
    /**
     * Return the state of the desktop.
     * 
     * @return state
     */
    public PersistentVM.State getState();
    
    /**
     * Prepares the desktop for use.
     * 
     * @throws ServiceException if an error occurs.
     */
    public void prepareForUse() throws ServiceException;

    /**
     * Returns true if the desktop needs to be recycled.
     *
     * @param maxSnapshots The maximum number of snapshots allowed.
     */
    public boolean needsRecycling(int maxSnapshots);

    /**
     * Recycles the desktop.
     *
     * @param recyclePolicy The recycle policy to apply.
     * @param powerWhenIdle The power state the desktop is left in.
     * @throws ServiceException if an error occurs.
     */
    public void recycle(PersistentPool.RecyclePolicy recyclePolicy, PersistentPool.DesktopPowerState powerWhenIdle) 
            throws ServiceException;

    /**
     * Get the preferred owner of the desktop.
     * 
     * @return desktopClient
     * @throws ServiceException 
     */
    public DesktopClient getPreferredOwner() throws ServiceException;

    /**
     * Attempts to delete the desktop yet again.
     * 
     * @throws ServiceException if an error occurs.
     */
    public void retryDestroy() throws ServiceException;

    /**
     * Sets the setting to keep the desktop running.
     * 
     * @param availableRunning
     */
    public void setAvailableRunning(boolean availableRunning);

    /**
     * Returns true if the desktop is marked to be available running
     * 
     * @return boolean
     */
    public boolean isAvailableRunning();
    
    /**
     * Sets the stored creation date.
     * 
     * @param creationDate 
     */
    public void setCreationDate(Timestamp creationDate);
    
    /**
     * Returns the value stored through setCreationDate. It may be null if that setter was never
     * called with a value, depending on the implementation.
     */
    public Timestamp getCreationDate();
}
