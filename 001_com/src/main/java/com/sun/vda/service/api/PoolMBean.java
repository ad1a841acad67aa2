package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

public interface PoolMBean {
	
	/**
	 * Type attribute of this MBean. The other MBean interfaces each hold their own TYPE value, so
	 * keep this one distinct from theirs.
	 */
	public static final String TYPE = "Pool";
	
	/**
	 * Add desktops to pool
	 *  
	 * @param poolId the id of the pool to manage
	 * @param desktops - list of desktop definitions to add
	 * @return Id's of the added desktops
	 * @throws ServiceException in case of any error.
	 */
	LinkedList<String> addDesktops(String poolId, LinkedList<Hashtable<String, Object>> desktops)
		throws ServiceException;
	
	/**
	 * Remove desktops to provider
	 * 
	 * @param poolId the id of the pool to manage
	 * @param desktopsId - Id's of desktops to remove
	 * @param destroy if set to true, the removed desktops will be destroyed on the provider, otherwise
	 *        they will be merely removed from the pool configuration.
	 *        
	 * @throws ServiceException in case of any error.
	 */
	void removeDesktops(String poolId, LinkedList<String> desktopsId, boolean destroy)
		throws ServiceException;

	/**
	 * Create desktop(s) on provider with pool definition.
	 * 
	 * @param poolId the id of the pool to manage
	 * @param desktops - list of desktop definitions to create.
	 * @return Id's of the created desktops
	 * @throws ServiceException in case of any error.
	 */
	LinkedList<String> createDesktops(String poolId, LinkedList<Hashtable<String, Object>> desktops)
		throws ServiceException;
	
	/**
	 * Import desktop from VirtualBox.
	 * 
	 * @param poolId the id of the pool to manage
	 * @param desktop - virtual desktop id - VirtualBox name or ID
	 */
	String importVboxDesktop(String poolId, Hashtable<String,Object> desktop)
		throws ServiceException;
	
	/**
	 * Copy a VBox VDF desktop
	 * 
	 * @param poolId the id of the pool to manage
	 * @param sourceDesktopId Id of the desktop to copy 
	 * @param desktopName name of the VDF copy
	 * @throws ServiceException in case of any error.
	 */
	String copyVboxDesktop(String poolId, String sourceDesktopId, String desktopName)
		throws ServiceException;
	
	/**
	 * 
	 * Retrieve pool desktops
	 * @param poolId the id of the pool to manage
	 * @param userName name of the logged in user
	 * @param showAllDesktops if true all desktops will be returned, else only desktops the user is allowed to see
	 * @param maxDesktops max number of desktops to retrieve
	 * @param attributes: 
	 *           String "template" tells which of the template attributes will be returned. 
	 *			 String "desktop" tells the basic desktop attributes will be returned. 
	 *			 String "extended" tells the extended desktop attributes will be returned. 
	 *
	 * @return list of all desktops and desktop types for specified provider id  
	 * @throws ServiceException
	 */	
	LinkedList<Hashtable<String, Object>> getDesktops(String poolId,
                                                 	  String userName,
                                                 	  boolean showAllDesktops,
                                                 	  int maxDesktops,
                                                 	  LinkedList<String> attributes)
		throws ServiceException;	
	
	/*
	 * Get physical assigned desktops for the specified pool id and
	 * for the currently logged in user.
	 * 
	 * @param poolId - the id of the pool to manage
	 * @param attributes - list of standard or extended desktop properties.
	 *        
	 * @return all assigned dekstops for the specified pool id.
	 * @throws ServiceException in case of any error.
	 * 
	 */
	LinkedList<Hashtable<String, Object>> getDesktops(String poolId, LinkedList<String> attributes)
		throws ServiceException;	
	
	/**
	 * 
	 * Retrieve a specific pool desktop
	 * 
	 * @param poolId the id of the pool to manage
	 * @param desktopId the id of desktop
	 * @param attributes: 
	 *           String "template" tells which of the template attributes will be returned. 
	 *			 String "desktop" tells the basic desktop attributes will be returned. 
	 *			 String "extended" tells the extended desktop attributes will be returned. 
	 *
	 * @return desktop details
	 * @throws ServiceException
	 */	
	Hashtable<String, Object> getDesktop(String poolId,
			 							 String desktopId,
			 							 LinkedList<String> attributes)
		throws ServiceException;	
	/**
	 * Retrieve TS sessions details for a desktop.
	 * @param poolId the id of the pool to manage
	 * @param desktopId TS desktop id.
	 * @param maxNum maximum number of user sessions to return.
	 * @return user sessions
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getTSSessions(String poolId, String desktopId, int maxNum)
		throws ServiceException;
	
	/**
	 * Get pool attributes.
	 * 
	 * @param poolId - id of the pool.
	 * @param attributes - list of required pool attributes.
	 * @return pool attributes.
	 * @throws ServiceException
	 */
	Hashtable<String, Object> getInfo(String poolId, LinkedList<String> attributes)
		throws ServiceException;
	
	/**
	 * Set pool attributes. 
	 * 
	 * @param poolId - id of the pool.
	 * @param attributes - list of pool attributes to set and their values.
	 * @throws ServiceException
	 */
	void setInfo(String poolId, Hashtable<String, Object> attributes) 
		throws ServiceException;
	
	/**
	 * Get pool template attributes.
	 * 
	 * @param poolId - id of the pool.
	 * @param attributes - list of required pool template attributes.
	 * @return pool template attributes.
	 * @throws ServiceException
	 */
	Hashtable<String, Object> getTemplate(String poolId, LinkedList<String> attributes)
		throws ServiceException;
	
	/**
	 * Set pool template attributes. 
	 * Supported/allowed properties to set:
	 *  CpuCores, Memory, (Resolution ...) (Provider vbox)
	 *  CpuCount, MemorySize, (Controller 0 -> ide type => rename file ... ) (Provider vmware)
	 * 
	 * @param poolId - id of the pool.
	 * @param attributes - list of template attributes to set and their values.
	 * @throws ServiceException
	 */
	void setTemplate(String poolId, Hashtable<String, Object> attributes)
		throws ServiceException;
	
	/**
	 * Convert a provisioned desktop into a template, a desktop
	 * must have been saved in advance for this to work
	 *
	 * @param id the id of the desktop
	 * @return the new template id
	 * @throws ServiceException
	 */	
	String convertDesktopToTemplate(String id)
		throws ServiceException;
	
	/**
	 * Activates a defective desktop.
	 * @param desktopId the id of the desktop to activate.
	 * @throws ServiceException
	 */
	void activateDefectiveDesktop(String desktopId)
		throws ServiceException;
	
	/**
	 * Get pool clients.
	 * 
	 * @param poolId - id of pool.
	 * @return list of pool clients.
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getPoolClients(String poolId)
		throws ServiceException;
	
	/**
	 * Start desktops with powered off state
	 * @param desktopIds list of desktop ids which powered state need to be changed.
	 * @param illegalUser name of the logged user
	 * @throws ServiceException
	 */
	void startDesktops(LinkedList<String> desktopIds, String illegalUser) 
		throws ServiceException;
	
	/**
	 * Stop desktops with a request to change power state to POWERED_OFF. Unresponsive desktops will be powered off on VMWare.
	 * @param desktopIds list of desktop ids which powered state need to be changed.
	 * @param illegalUser name of the logged user
	 * @throws ServiceException
	 */
	void stopDesktops(LinkedList<String> desktopIds, String illegalUser) 
		throws ServiceException;
	
	/**
	 * Shutdown normally desktops that are in running state.
	 * @param desktopIds list of desktop ids to be shutdown
	 * @param illegalUser name of the logged user
	 * @throws ServiceException
	 */
	void shutdownDesktops(LinkedList<String> desktopIds, String illegalUser) 
		throws ServiceException;
	
	/**
	 * Reset desktops with running state.
	 * @param desktopIds list of desktop ids which powered state need to be changed.
	 * @param illegalUser name of the logged user
	 * @throws ServiceException
	 */
	void resetDesktops(LinkedList<String> desktopIds, String illegalUser) 
		throws ServiceException;
	
	/**
	 * Suspend desktops with running state. 
	 * @param desktopIds list of desktop ids which powered state need to be changed.
	 * @param illegalUser name of the logged user
	 * @throws ServiceException
	 */
	void suspendDesktops(LinkedList<String> desktopIds, String illegalUser) 
		throws ServiceException;
	
	/**
	 * Retrieve the resource pool preferences
	 *  
	 * @param poolId the id of the pool to manage 
	 * @param attributes list of required resource attributes
	 * @return list of all hosts/clusters or datastores and their info
	 * @throws ServiceException
	 */	
	LinkedList<Hashtable<String, Object>> getPreferredResources(String poolId, LinkedList<String> attributes)
		throws ServiceException;
	
	/**
	 * Set the preferred pool resources (datastores and/or hosts/clusters)
	 * @param poolId
	 * @param resources
	 * @throws ServiceException
	 */
	void setPreferredResources(String poolId, LinkedList<Hashtable<String, Object>> resources) 
		throws ServiceException;
	
	/**
	 * Get computing resources (hosts + clusters) and datastores states.
	 *  
	 * @param poolId the id of the pool to manage
	 * @return resources lists 
	 * <ul>
	 * <li>List<ComputingResourceState> available</li>
	 * <li>List<ComputingResourceState> unresposive</li>
	 * <li>List<DataStoreState> available</li>
	 * <li>List<DataStoreState> missing</li>
	 * </ul>
	 * @throws ServiceException 
	 */ 
	Hashtable<String, LinkedList<Hashtable<String, Object>>> getStatusOfResources(String poolId)
		throws ServiceException;
	
}
