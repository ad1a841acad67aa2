package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * MBean for handling desktop client pool.
 *
 */
public interface PoolDesktopClientMBean {
	
	/* type atribute */
	public static final String TYPE = "PoolDesktopClient";
	
	/**
	 * Lifetime of a client assignment. A temporary assignment lasts only until the desktop client
	 * starts again and must then be made again. A permanent assignment is kept in the database.
	 * The interface's own comments say assignPool is temporary and assignTokenToUser is permanent.
	 * Per its comment, assignPool also deletes all earlier assignments of that pool and assigns
	 * only claimed desktops. Any code that chooses a lifetime must keep to those rules, or
	 * assignments will either vanish after a restart or survive one when they should not.
	 */
	public static enum AssignmentType {
		temporary, // don't store assignments in database (need to assign again each time desktop client is started)
		permanent // store assignments in database
	}
	
	/**
	 * Assign clients in a desktop.
	 * 
	 * @param desktopId - id of desktop.
	 * @param clientIds - list of client ids.
	 * @return <code>true</code> - if assignment was successfull, <code>false</code> otherwise.
	 * @throws ServiceException in case of any error.
	 */
	boolean assignDesktop(String desktopId, String clientIds)
		throws ServiceException;
	
	/**
	 * Remove assigned desktop.
	 * 
	 * @param clientId - client id.
	 *                 
	 * @throws ServiceException in case of any error.
	 */
	void unassignDesktop(String clientId)
		throws ServiceException;
	
	/**
	 * Retrive a list of assigned desktops to client.
	 * 
	 * @param clientId - id of client.
	 * @return list of assigned desktops.
	 * @throws ServiceException in case of any error.
	 */
	LinkedList<Hashtable<String, Object>> getAssignedDesktops(String clientId)
		throws ServiceException;
	
	/**
	 * Assign a pool to client. The pool assignment is temporary => after 
	 * client/viewerPortal restarts the pool needs its clients assigned again.
	 * <b>All</b> existing assignments of the pool are deleted. 
	 * <b>Note:</b> Only claimed desktops are assigned!
	 * 
	 * @param clientId - client id.
	 * @param poolId - id of pool.
	 * @return <code>true</code> if succefful, <code>false</code> otherwise.
	 * @throws ServiceException in case of any error.
	 */
	boolean assignPool(String clientId, String poolId)
		throws ServiceException;
	
	/**
	 * Remove pool assignment for the specified client.
	 * 
	 * @param clientId - id of client.
	 * @param poolId - id of pool.
	 * @throws ServiceException
	 */
	void unassignPool(String clientId, String poolId)
		throws ServiceException;
	
	/**
	 * Retrive a list of assigned pools to client.
	 * 
	 * @param clientId - id of client.
	 * @return list of assigned pools.
	 * @throws ServiceException in case of any error.
	 */
	LinkedList<Hashtable<String, Object>> getAssignedPools(String clientId)
		throws ServiceException;
	
	/**
	 * Retrive a list of assigned tokens to client.
	 * 
	 * @param clientId - id of client.
	 * @return list of assigned tokens.
	 * @throws ServiceException in case of any error.
	 */
	LinkedList<Hashtable<String, Object>> getAssignedTokens(String clientId)
		throws ServiceException;
	
	/**
	 * Assign token to user.
	 * <b>Note:</b> Assignment is permanent.
	 * 
	 * @param tokenId - token id.
	 * @param userName - user name.
	 * @throws ServiceException
	 */
	void assignTokenToUser(String tokenId, String userName)
		throws ServiceException;
	
	/**
	 * Remove token assignment to user.
	 * 
	 * @param tokenId - token id.
	 * @param userName - user name.
	 * @throws ServiceException
	 */
	void unassignTokenFromUser(String tokenId, String userName)
		throws ServiceException;
	
	/**
	 * Retrive default information for the specified attributes (ex. Properties, RdpProperties, ...).
	 * 
	 * @param clientId - client id.
	 * @param attributeNames - list of attribute names.
	 * @return default information for the specified attributes.
	 * @throws ServiceException in case of any error.
	 */
	Hashtable<String,Object> getInfo(String clientId, LinkedList<String> attributeNames)
		throws ServiceException;
	
	/**
	 * Set default information for the specified attributes (ex. RdpProperties, ...). 
	 * 
	 * @param clientId - client id.
	 * @param attributes - list of attributes' values to be modified.
	 * @throws ServiceException in case of any error.
	 */
	void setInfo(String clientId, Hashtable<String,Object> attributes)
		throws ServiceException;
	
	/**
	 * Retrives a list with pool desktop groups.
	 * 
	 * @return pool desktop groups list
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getRegisteredGroups() 
		throws ServiceException;
	
	/**
	 * Setup default desktop for client. 
	 * 
	 * @param clientId - client id.
	 * @param desktopId - desktop id.
	 * @throws ServiceException
	 */
	void setDefaultDesktop(String clientId, String desktopId) 
		throws ServiceException;
	
	/**
	 * Retrieve default desktop id for specified client.
	 * 
	 * @param clientId - client id.
	 * @return desktop id.
	 * @throws ServiceException
	 */
	String getDefaultDesktop(String clientId) 
		throws ServiceException;
	
	/**
	 * Clear default desktop for specified client. 
	 * 
	 * @param clientId - client id.
	 * @throws ServiceException
	 */
	void clearDefaultDesktop(String clientId) 
		throws ServiceException;
	
	/**
	 * Retrives a list of assigned desktops that are applicable for the client.
	 * 
	 * @param clientId - client id.
	 * @return desktops list
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getApplicableAssignedDesktops(String clientId) 
		throws ServiceException;
	
	/**
	 * Make the specified desktop personal.
	 * 
	 * @param desktopId - desktop id.
	 * @throws ServiceException
	 */
	void makeDesktopPersonal(String desktopId) 
		throws ServiceException;
}
