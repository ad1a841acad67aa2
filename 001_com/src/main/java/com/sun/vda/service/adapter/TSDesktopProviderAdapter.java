package com.sun.vda.service.adapter;

import com.sun.vda.service.api.Credentials;
import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.api.TSDesktopProviderMBean;
import com.sun.vda.service.core.CoreFactory;
import com.sun.vda.service.persistence.PersistenceException;
import com.sun.vda.service.persistence.PersistenceOLException;
import com.sun.vda.service.ts.TSDesktopProvider;
import com.sun.vda.service.ts.TSHost;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Implements TSDesktopProviderMBean.
 *
 */
public class TSDesktopProviderAdapter extends MultiHostDesktopProviderBaseAdapter
	implements TSDesktopProviderMBean {

	// ========== TSDesktopProviderMBean ==========

    /**
     * Get the information relevant to a TS desktop provider.
     *
     * @param providerId The desktop provider ID.
     * @return A hashtable of the parameters.
     * @throws ServiceException if an error occurs.
     */
    public Hashtable<String, Object> getInfo(String providerId) throws ServiceException {
		Hashtable<String, Object> info = null;
		// The optimistic-lock subtype is caught first so it keeps its own code. Every other
		// persistence failure becomes error_internal.
		try {
			TSDesktopProvider provider = new TSDesktopProvider(providerId);
			info = super.getInfo(provider);
		} catch (PersistenceOLException ole) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
		return info;
    }

    /**
     * Set the desktop provider info.
     * @param providerId The desktop provider ID.
     * @param info       The new info to set.
     * @throws ServiceException if an error occurs.
     */
    public void setInfo(String providerId, Hashtable<String, Object> info) throws ServiceException {
		try {
			TSDesktopProvider provider = new TSDesktopProvider(providerId);
			super.setInfo(provider, info);
		} catch (PersistenceOLException ole) {
			throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
    }

    /**
     * Ensure that host is accessible and that we support it.
     *
     * @param providerType The desktop provider type.
     * @param hostName     The name of the host to check.
     * @param creds        The host's credentials.
     * @throws ServiceException if an error occurs.
     */
    public void checkHostIsAccessible(String providerType, String hostName, Credentials creds)
	throws ServiceException {
		// All connection parameters come from creds, so creds must be non-null.
		TSHost.checkHostIsAccessible(hostName, creds.getSSLPort(),
									 creds.getUsername(), creds.getPassword(), creds.getSSLCertificate());
    }
    
    /**
     * Is this host already managed by any desktop provider?
     *
     * @param hostName The host name.
     * @throws ServiceException if an error occurs.
     */
    public void checkHostIsUniqueAcrossProviders(String hostName) throws ServiceException {
		TSDesktopProvider.checkHostIsUniqueAcrossProviders(hostName);
    }

    /**
	 * Is the host (specified by ip or dns name) a member of the cluster?
	 *
	 * @param providerId The desktop provider id.
	 * @param hostName   The host name.
	 * @throws ServiceException if an error occurs.
	 */
    public void checkHostIsClusterMember(String providerId, String hostName) throws ServiceException {
		// The cast requires the id to name a TS provider. Any other provider type raises
		// ClassCastException.
		TSDesktopProvider dp =
			(TSDesktopProvider) CoreFactory.newDesktopProvider(providerId);
		dp.checkHostIsClusterMember(hostName);
    }

    /**
     * Query the cluster IP or DNS name of a host.
     *
     * @param host  The name of the host to query.
     * @param creds The host credentials.
     * @return Returns the cluster IP or DNS name.
     * @throws ServiceException if an error occurs.
     */
    public String queryClusterIpOrDns(String host, Credentials creds) throws ServiceException {
		return TSHost.queryClusterIpOrDns(host, creds.getSSLPort(), creds.getUsername(),
										  creds.getPassword(), creds.getSSLCertificate());
    }

    /**
     * Add a host to the desktop provider.
     *
     * @param providerId The desktop provider id.
     * @param hostName   The host name.
     * @param creds      The host credentials.
     * @return The Id of the host.
     * @throws ServiceException if an error occurs.
     */
    public String addHost(String providerId, String hostName , Credentials creds) throws ServiceException {
		try {
			// The cluster name is queried from the host first because both the membership check
			// and the new TSHost need it. A host that cannot be queried fails here.
			String clusterIpOrDns = queryClusterIpOrDns(hostName, creds);

			TSDesktopProvider ptsdp = new TSDesktopProvider(providerId);

			// check that specified host is unique across desktop providers
			TSDesktopProvider.checkHostIsUniqueAcrossProviders(hostName);

			// check that host is a member of the cluster
			ptsdp.checkHostIsClusterMember(clusterIpOrDns);

			// The host is built with the queried cluster name, not one supplied by the caller.
			TSHost ptsh = new TSHost(hostName, creds.getSSLPort(), creds.getUsername(),
								   creds.getPassword(), creds.getSSLCertificate(), clusterIpOrDns);

			// Persistence of the host and its link to the provider is left to the base adapter.
			return super.addHost(ptsdp, ptsh);
		} catch (PersistenceOLException ole) {
            throw new ServiceException("error_ole");
		} catch (PersistenceException e) {
			throw new ServiceException("error_internal");
		}
    }

    /**
     * Get managed session related info from the desktop provider or host.
     * @param resourceType resource type, i.e desktop provider or host
     * @param resourceId resource id.
     * @return a hashtable of managed session related info.
     * @throws ServiceException if an error occurs.
     */
    public Hashtable<String, Object> getSessionsInfo(String resourceType, String resourceId) throws ServiceException {
    	
    	try {
    	
	    	Hashtable<String, Object> sessionInfo = new Hashtable<String, Object>();
	    	Hashtable<String, Integer> info = null;
	    	
	    	// Only these two exact resource type strings are accepted. Anything else throws
	    	// error_retrieving_resource.
	    	if (resourceType.equals("resourceTypeDesktopProvider")) {
	    		TSDesktopProvider tsProvider = (TSDesktopProvider)CoreFactory.newDesktopProvider(resourceId);
	            info = tsProvider.getSessionCounts();
	    	} else if (resourceType.equals("resourceTypeHost")) {
	    		TSHost tsHost = (TSHost)CoreFactory.newHost(resourceId);
	            info = tsHost.getSessionCounts();
	    	} else {
	    		throw new ServiceException("error_retrieving_resource");
	    	}
	    	
	    	// Only the two session counts are copied. A missing key yields null, which
	    	// Hashtable.put rejects with a NullPointerException.
	    	sessionInfo.put("TSNumberOfSessions", info.get("TSNumberOfSessions"));
	    	sessionInfo.put("TSNumberOfDisconnectedSessions", info.get("TSNumberOfDisconnectedSessions"));
	    	
	    	return sessionInfo;
    	} catch (PersistenceOLException ole) {
    		throw new ServiceException("error_ole");
    	} catch (PersistenceException e) {
    		throw new ServiceException("error_internal");
    	}
    }
    
    /**
     * Logoff the specified session ids for the given host.
     * @param providerId provider id.
     * @param hostName host ipOrDns name.
     * @param sessionIds session ids.
     * @throws ServiceException if the host is unknown or an error occurs.
     */
    public void logoffSessions(String providerId, String hostName, List<String> sessionIds) throws ServiceException {
    	TSDesktopProvider tsProvider = (TSDesktopProvider)CoreFactory.newDesktopProvider(providerId);
    	
    	// Every host whose name matches is logged off, not just the first. The error is raised
    	// only when none match.
    	boolean hostFound = false;
    	
    	//TSHost has an active connection
    	Iterator hosts = tsProvider.getHosts();
    	while (hosts.hasNext()) {
    		TSHost tsHost = (TSHost)hosts.next();
    		
    		//This is the host we are looking for
    		if (tsHost.getIpOrDnsName().equals(hostName)) {
    			hostFound = true;
    			tsHost.getConnection().logoffSessions(sessionIds);
    		}
    	}

    	//Host not found so throw an exception
    	if (hostFound == false) {
        	throw new ServiceException("error_host_unknown");
    	}	
    }
    
    /**
     * Disconnect sessions from the given host using the host's connection.
     * @param providerId provider id.
     * @param hostName host ipOrDns name.
     * @param sessionIds session ids.
     * @throws ServiceException if an error occurs.
     */
    public void disconnectSessions(String providerId, String hostName, List<String> sessionIds) throws ServiceException {
    	TSDesktopProvider tsProvider = (TSDesktopProvider)CoreFactory.newDesktopProvider(providerId);
    	
    	//TSHost has an active connection
    	Iterator hosts = tsProvider.getHosts();
    	// Names are compared with exact, case-sensitive equals. If no host matches, nothing
    	// happens and no error is raised.
    	while (hosts.hasNext()) {
    		TSHost tsHost = (TSHost)hosts.next();
    		
    		//This is the host we are looking for
    		if (tsHost.getIpOrDnsName().equals(hostName)) {
    			tsHost.getConnection().disconnectSessions(sessionIds);
    		}
    	}  	
    }

 }
