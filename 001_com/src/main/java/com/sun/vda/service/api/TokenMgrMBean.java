package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Token manager.
 *
 */
public interface TokenMgrMBean {
	
	/**
	 * Check in token.
	 * 
	 * @param userName - user name to be bound to
	 * @param reportId - id of the token to check in
	 * @return token id.
	 * @throws ServiceException in case of any error 
	 */
	abstract String registerToken(String userName, String reportId)
		throws ServiceException;
	
	/**
	 * Check out token.
	 * 
	 * @param reportId - id of the token
	 * @throws ServiceException in case of any error
	 */
	abstract void unregisterToken(String reportId)
		throws ServiceException;
	
	/** 
	 * Retrieve a list of all registered tokens.
	 * 
	 * @param userName - user name.
	 * @param showAllTokens all token types from all users.
	 * @param maxNumberOfTokens max number of tokens to be retrieved.
	 * @return list of all registered tokens.
	 * @throws ServiceException in case of any error
	 */
	abstract LinkedList<Hashtable<String, Object>> getRegisteredTokens( 
			String userName,
			boolean showAllTokens, 
			int maxNumberOfTokens )
		throws ServiceException;
}
