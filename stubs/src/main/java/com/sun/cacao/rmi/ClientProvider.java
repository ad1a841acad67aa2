// Stand-in for the agent container (com.sun.cacao), which no package registry serves:
// the JMX client provider of protocol cacao-rmi. It maps service:jmx:cacao-rmi://host[:port]
// to the JDK's RMI connector at the container's registry and hands the environment (with
// any credentials) on to it.
package com.sun.cacao.rmi;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Connects cacao-rmi URLs through the RMI connector.
 */
public class ClientProvider implements JMXConnectorProvider {
    /**
     * System property with the port of the container's RMI registry.
     */
    public static final String PORT_PROPERTY = "com.sun.cacao.rmi.port";

    private static final String PROTOCOL = "cacao-rmi";

    private static final int DEFAULT_PORT = 11164;

    public static int getPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /**
     * The RMI connector address under which the container serves its MBean server.
     */
    public static JMXServiceURL getRmiUrl(String host, int port) throws MalformedURLException {
        return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment)
            throws IOException {
        if (!PROTOCOL.equals(url.getProtocol())) {
            throw new MalformedURLException("Unsupported protocol: " + url.getProtocol());
        }
        String host = url.getHost().isEmpty() ? "localhost" : url.getHost();
        int port = url.getPort() != 0 ? url.getPort() : getPort();
        return JMXConnectorFactory.newJMXConnector(getRmiUrl(host, port), environment);
    }
}
