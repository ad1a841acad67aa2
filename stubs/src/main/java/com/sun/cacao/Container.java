// Stand-in for the agent container (com.sun.cacao), which no package registry serves: its main
// class. It reads a module descriptor, creates and starts the module, serves the module's
// commands (CommandServer) and MBeans (RMI connector, reached as cacao-rmi), and stops the
// module on shutdown or when the module reports itself FAILED or DISABLED. A JMX client's
// caller is the user named in its credentials (user and password; the password is not
// checked), or the user running the container when it gives none; each of its MBean calls is
// handed to the registered access controllers, and the container registers its access control
// MBean.
package com.sun.cacao;

import com.sun.cacao.agent.auth.AccessControl;
import com.sun.cacao.agent.auth.AccessControlForwarder;
import com.sun.cacao.agent.auth.AccessControlMBean;
import com.sun.cacao.agent.auth.UserPrincipal;
import com.sun.cacao.commandstream.CommandServer;
import com.sun.cacao.rmi.ClientProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Runs one module: Container descriptor, where descriptor is a properties file or class path
 * resource with "module" (the module class) and "param.NAME" entries (its parameters).
 */
public class Container {
    private static final String MODULE_KEY = "module";

    private static final String PARAMETER_PREFIX = "param.";

    private static final Logger sLogger = Logger.getLogger(Container.class.getName());

    private static boolean sStopped;

    private Container() {
    }

    public static void main(String[] args) throws Exception {
        Properties descriptor = new Properties();
        try (InputStream in = Files.exists(Paths.get(args[0]))
                ? new FileInputStream(args[0]) : ClassLoader.getSystemResourceAsStream(args[0])) {
            descriptor.load(in);
        }
        Properties parameters = new Properties();
        for (String key : descriptor.stringPropertyNames()) {
            if (key.startsWith(PARAMETER_PREFIX)) {
                parameters.setProperty(key.substring(PARAMETER_PREFIX.length()),
                    descriptor.getProperty(key));
            }
        }
        Module module = (Module) Class.forName(descriptor.getProperty(MODULE_KEY))
            .getConstructor(DeploymentDescriptor.class)
            .newInstance(new DeploymentDescriptor(parameters));

        startConnectorServer(module.getMbs());
        CommandServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(module)));

        module.start();
        sLogger.info("Started module " + module.getDomainName());

        module.waitForFailure();
        sLogger.severe("Module " + module.getDomainName() + " reported a failure, stopping it");
        stop(module);
        System.exit(1);
    }

    private static synchronized void stop(Module module) {
        if (!sStopped) {
            sStopped = true;
            module.stop();
            sLogger.info("Stopped module " + module.getDomainName());
        }
    }

    /**
     * Serves the MBean server over RMI on loopback: a registry on the port of ClientProvider's
     * setting, holding the connector server's stub. Registers the access control MBean; each
     * client's MBean calls go through the access controllers.
     */
    public static JMXConnectorServer startConnectorServer(MBeanServer mbs)
            throws IOException, JMException {
        ObjectName accessControlName =
            new ObjectNameFactory("com.sun.cacao").getObjectName(AccessControlMBean.class, null);
        mbs.registerMBean(new AccessControl(mbs), accessControlName);
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", "localhost");
        }
        RMIServerSocketFactory loopback =
            port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        int port = ClientProvider.getPort();
        LocateRegistry.createRegistry(port, null, loopback);
        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) Container::authenticate);
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
            ClientProvider.getRmiUrl("localhost", port), env, mbs);
        server.setMBeanServerForwarder(AccessControlForwarder.newForwarder(accessControlName));
        server.start();
        return server;
    }

    /**
     * The subject of a JMX client: the user of its credentials ({user, password}, the password
     * not checked), or the user running the container when it gives none.
     */
    private static Subject authenticate(Object credentials) {
        String user = System.getProperty("user.name");
        if (credentials != null) {
            if (!(credentials instanceof String[]) || ((String[]) credentials).length < 1) {
                throw new SecurityException("Credentials must be {user, password}");
            }
            user = ((String[]) credentials)[0];
        }
        return new Subject(true, Collections.singleton(new UserPrincipal(user)),
            Collections.emptySet(), Collections.emptySet());
    }
}
