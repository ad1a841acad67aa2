package com.sun.vda.service.core;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.commandstream.CommandServer;
import com.sun.cacao.rmi.ClientProvider;
import com.sun.vda.service.api.AuthUserMgrMBean;
import com.sun.vda.service.api.DatabaseStatusMBean;
import com.sun.vda.service.api.DesktopMBean;
import com.sun.vda.service.api.DesktopProviderMgrMBean;
import com.sun.vda.service.api.GlobalPropertyMBean;
import com.sun.vda.service.api.HVDesktopProviderMBean;
import com.sun.vda.service.api.JobMgrMBean;
import com.sun.vda.service.api.MBeanProxyFactory;
import com.sun.vda.service.api.ObjectNameFactory;
import com.sun.vda.service.api.PoolDesktopClientMBean;
import com.sun.vda.service.api.PoolMBean;
import com.sun.vda.service.api.PoolMgrMBean;
import com.sun.vda.service.api.ServiceConnector;
import com.sun.vda.service.api.ServiceConnectorFactory;
import com.sun.vda.service.api.TSDesktopProviderMBean;
import com.sun.vda.service.api.TemplateMBean;
import com.sun.vda.service.api.TokenMgrMBean;
import com.sun.vda.service.api.UserDirMBean;
import com.sun.vda.service.api.UserDirMgrMBean;
import com.sun.vda.service.api.VBDesktopProviderMBean;
import com.sun.vda.service.api.VCDesktopProviderMBean;
import com.sun.vda.service.client.ClientRequestMgr;
import com.sun.vda.service.persistence.PersistenceManager;
import com.sun.vda.service.persistence.PersistenceTestPreparation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Starts the service module the way the agent container (com.sun.cacao.Container) does, against
 * the database that PersistenceTestPreparation prepares, and reaches it through the container's
 * command stream and its JMX connector (cacao-rmi).
 */
public class ServiceModuleTest {

    private static final Class[] MBEANS = {
        DesktopProviderMgrMBean.class, VBDesktopProviderMBean.class, VCDesktopProviderMBean.class,
        HVDesktopProviderMBean.class, TSDesktopProviderMBean.class, PoolDesktopClientMBean.class,
        GlobalPropertyMBean.class, PoolMBean.class, JobMgrMBean.class, PoolMgrMBean.class,
        UserDirMBean.class, DesktopMBean.class, TokenMgrMBean.class, UserDirMgrMBean.class,
        AuthUserMgrMBean.class, DatabaseStatusMBean.class, TemplateMBean.class
    };

    private static final long START_TIMEOUT = 120000;

    @Test
    public void test_ServiceModule_startAndStop() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        // Emptying the tables removes the shutdown flag, which the module reads at start.
        PersistenceManager.initialize();
        GlobalProperty flag = new GlobalProperty("automatic_shutdown");
        flag.setValue("0");
        flag.commit();
        PersistenceManager.uninitialize();

        // The container's connector server and command stream, on free ports.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        int rmiPort = freePort();
        System.setProperty(ClientProvider.PORT_PROPERTY, Integer.toString(rmiPort));
        Registry registry = LocateRegistry.createRegistry(rmiPort);
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
            ClientProvider.getRmiUrl("localhost", rmiPort), null, mbs);
        connectorServer.start();
        File commandPortFile = File.createTempFile("commandstream", ".port");
        commandPortFile.deleteOnExit();
        System.setProperty(CommandServer.PORT_FILE_PROPERTY, commandPortFile.getPath());
        CommandServer.start();

        ServiceModule module = new ServiceModule(new DeploymentDescriptor(new Properties()));
        module.start();
        try {
            // The command is registered after the MBeans.
            long end = System.currentTimeMillis() + START_TIMEOUT;
            while (runCommand(commandPortFile) < 100) {
                Assert.assertTrue("The command vda was not registered in time.",
                    System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }

            ObjectNameFactory names = new ObjectNameFactory(MBeanProxyFactory.DOMAIN);
            for (Class mbean : MBEANS) {
                Assert.assertTrue(mbean.getName(), mbs.isRegistered(names.getObjectName(mbean)));
            }
            Assert.assertTrue(new File(ClientRequestMgr.PORT_FILE_LOCATION).exists());

            ServiceConnector connector = ServiceConnectorFactory.newConnector(null);
            connector.connect();
            try {
                Assert.assertEquals("0", connector.getGlobalProperty().getProperties(
                    new LinkedList<String>(Arrays.asList("automatic_shutdown"))).get("automatic_shutdown"));
            } finally {
                connector.close();
            }
        } finally {
            module.stop();
            connectorServer.stop();
            UnicastRemoteObject.unexportObject(registry, true);
        }
        Assert.assertFalse(new File(ClientRequestMgr.PORT_FILE_LOCATION).exists());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs "vda" without arguments through the command stream, as CommandClient does, and
     * returns its status: 1 while the command is unknown, 100 and above once the command ran.
     */
    private static int runCommand(File portFile) throws IOException {
        int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(ServiceModule.DOMAIN);
            out.writeUTF("vda");
            out.writeUTF("UTF-8");
            out.writeUTF("");
            out.flush();
            socket.shutdownOutput();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Frames: channel byte (0 = exit), then the status, or the length and the output.
            while (in.readByte() != 0) {
                in.readFully(new byte[in.readInt()]);
            }
            return in.readInt();
        }
    }
}
