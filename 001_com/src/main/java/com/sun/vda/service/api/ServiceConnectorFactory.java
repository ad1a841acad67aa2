package com.sun.vda.service.api;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Creates connectors but never connects them. The caller must call connect() and later close().
 */
public class ServiceConnectorFactory {
	public static final String DEFAULT_SERVICE_URL = "service:jmx:cacao-rmi://localhost";
	
	/**
	 * Create proxy connector to VDA Service.
	 * 
	 * @param serviceUrl - proxy link
	 * @return proxy connector to VDA Service.
	 * @throws IOException
	 */
	public static ServiceConnector newConnector(String serviceUrl)
		throws IOException {
		// A null environment gives the connector's default settings.
		return newConnector(serviceUrl, null);
	}
	
	/**
	 * Create proxy connector to VDA Service.
	 * 
	 * @param serviceUrl - proxy link
	 * @param environment - connector environment
	 * @return proxy connector to VDA Service.
	 * @throws IOException
	 */
	public static ServiceConnector newConnector(String serviceUrl,
												Map<String, ?> environment)
		throws IOException {
		JMXServiceURL url = null;
		
		// A null URL falls back to the local default service URL. A malformed URL throws
		// MalformedURLException, which is an IOException.
		if (serviceUrl != null) {
			url = new JMXServiceURL(serviceUrl);
		} else {
			url = new JMXServiceURL(DEFAULT_SERVICE_URL);
		}
		
		// JMXConnectorFactory.newJMXConnector returns an unconnected connector.
		JMXConnector connector = JMXConnectorFactory.newJMXConnector(url,
																	 environment);
		
		return new ServiceConnector(connector);
	}
}
