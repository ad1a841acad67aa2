/*
 * Wraps a JMX connector; connect must run before any proxies are used, because only then is the
 * connector's MBean server connection handed to the proxy factory base.
 */
package com.sun.vda.service.api;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;

public class ServiceConnector extends MBeanProxyFactory {
	private JMXConnector mJmxConnector;
	
	public void connect(Map<String, ?> credentials) throws IOException {
		mJmxConnector.connect(credentials);
		setMBeanServerConnection(mJmxConnector.getMBeanServerConnection());
	}
	
	public void connect() throws IOException { connect(null); }
	
	protected ServiceConnector(JMXConnector jmxConnector) {
		mJmxConnector = jmxConnector;
	}
	
	public void close() throws IOException { mJmxConnector.close(); }
}
