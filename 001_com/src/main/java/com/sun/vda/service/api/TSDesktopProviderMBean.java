package com.sun.vda.service.api;

import java.util.Hashtable;
import java.util.List;

/**
 * The session methods identify a desktop by id and a user by name. logoffSessions and
 * disconnectSessions act only on the session ids listed. checkHostIsUniqueAcrossProviders reports
 * a host registered in more than one farm by throwing ServiceException. checkHostIsClusterMember
 * does the same for a host outside the named cluster.
 */
public interface TSDesktopProviderMBean 
	extends MultiHostDesktopProviderBaseMBean {
	
	/**
	 * Matches TSConstants.TS_DESKTOP_PROVIDER, so change both together.
	 */
	public static final String TYPE = "TSDesktopProvider";
	
	/**
	 * For a TS farm check host is registered as member of more then one farm
	 * @param hostName the name of the host to check
	 * @throws ServiceException
	 */
	void checkHostIsUniqueAcrossProviders(String hostName)
		throws ServiceException;
	
	/**
	 * For a TS farm check host is a member of a specific cluster
	 * @param serverName The name of the host to check
	 * @param clusterHostName One of the cluster member's name used to verify if is in same cluster as the "serverName" host.
	 * @throws ServiceException
	 */
	void checkHostIsClusterMember(String serverName, String clusterHostName)
		throws ServiceException;
	
	/**
	 * For a TS cluster check an IP or DNS name as member's name
	 * 
	 * @param hostname the IP or DNS name as memeber of the cluster
	 * @param admCredentials administrator credentials
	 * @return the network name of cluster
	 * @throws ServiceException
	 */
	String queryClusterIpOrDns(String hostname, Credentials admCredentials)
		throws ServiceException;
	
	/**
	 * Retrieve TS sessions details for a desktop.
	 * @param desktopId TS desktop id.
	 * @param username name of the user.
	 * @return info on sessions
	 * @throws ServiceException
	 */
	Hashtable<String, Object> getSessionsInfo(
			String desktopId, String username) throws ServiceException;
	
	/**
	 * Logoff a list of TS sessions from a desktop.
	 * @param desktopId TS desktop id
	 * @param username name of the user
	 * @param sessionIds list of sessions on the desktop 
	 * @throws ServiceException
	 */
	void logoffSessions(String desktopId, String username, List<String> sessionIds)
		throws ServiceException;
	
	/**
	 * Disconnect a list of TS sessions from a desktop.
	 * @param desktopId TS desktop id
	 * @param username name of the user
	 * @param sessionIds list of session ids on the desktop 
	 * @throws ServiceException
	 */
	void disconnectSessions(String desktopId, String username, List<String> sessionIds)
		throws ServiceException;
}
