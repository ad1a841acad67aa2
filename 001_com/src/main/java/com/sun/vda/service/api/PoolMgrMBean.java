package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Pool manager. 
 *
 */
public interface PoolMgrMBean {
	/* type attribute */
	public static final String TYPE = "PoolMgr";
	
	/**
	 * Create provider pool.
	 * 
	 * @param poolName - name of pool
	 * @param providerId - provider id.
	 * @param poolType - type of pool
	 * @return new pool id.
	 * @throws ServiceException
	 */
	String createPool(String poolName, String providerId, String poolType)
		throws ServiceException;
	
	/**
	 * Remove provider pool.
	 * 
	 * @param poolId - id of pool.
	 * @param destroyDesktops - true if desktops of the pool 
	 *                  need to be destroyed 
	 * @throws ServiceException
	 */
	void destroyPool(String poolId, boolean destroyDesktops)
		throws ServiceException;	
	
	/**
	 * Retrive a list of configured pools.
	 * 
	 * @return pools list.
	 * @throws ServiceException
	 */
	LinkedList<Hashtable<String, Object>> getPools()
		throws ServiceException;
}
