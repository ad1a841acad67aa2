/*
 * Starts the service module in this JVM the way the agent container does and checks it through
 * both of the container's entry points. Class setup prepares the database, sets automatic_shutdown
 * to "0" and starts the JMX connector server and the command server on free ports. It then starts
 * the module and polls the vda command until it answers, which shows the MBeans are registered.
 * The tests check that every interface in MBEANS is registered and that the client request port
 * file exists. They also check that a JMX user outside the administrator list can read but not
 * write until root adds it. Teardown stops the module and connector and checks the port file is
 * gone.
 */
package com.sun.vda.service.core;

import com.sun.cacao.Container;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the service module the way the agent container (com.sun.cacao.Container) does, against
 * the database that PersistenceTestPreparation prepares, and reaches it through the container's
 * command stream and its JMX connector (cacao-rmi).
 */
public class ServiceModuleTest {

    /**
     * Every MBean interface whose registration the first test checks; an interface left out of
     * this array goes unchecked.
     */
    private static final Class[] MBEANS = {
        DesktopProviderMgrMBean.class, VBDesktopProviderMBean.class, VCDesktopProviderMBean.class,
        HVDesktopProviderMBean.class, TSDesktopProviderMBean.class, PoolDesktopClientMBean.class,
        GlobalPropertyMBean.class, PoolMBean.class, JobMgrMBean.class, PoolMgrMBean.class,
        UserDirMBean.class, DesktopMBean.class, TokenMgrMBean.class, UserDirMgrMBean.class,
        AuthUserMgrMBean.class, DatabaseStatusMBean.class, TemplateMBean.class
    };

    /**
     * Compared against System.currentTimeMillis, so it is a limit in milliseconds on waiting for
     * the command.
     */
    private static final long START_TIMEOUT = 120000;

    /**
     * Kept so that stopModule can stop the connector server the setup started.
     */
    private static JMXConnectorServer sConnectorServer;

    private static ServiceModule sModule;

    @BeforeClass
    public static void startModule() throws Exception {
        new PersistenceTestPreparation().prepareDatabase();
        // Emptying the tables removes the shutdown flag, which the module reads at start.
        PersistenceManager.initialize();
        // The value "0" is read back through the connector in the first test, which shows the
        // module uses this database.
        GlobalProperty flag = new GlobalProperty("automatic_shutdown");
        flag.setValue("0");
        flag.commit();
        // Persistence is closed again before the module starts.
        PersistenceManager.uninitialize();

        // The container's connector server and command stream, on free ports.
        System.setProperty(ClientProvider.PORT_PROPERTY, Integer.toString(freePort()));
        // The connector serves the platform MBean server, the same server the first test queries
        // for registrations.
        sConnectorServer = Container.startConnectorServer(ManagementFactory.getPlatformMBeanServer());
        // The command server writes its port into this file, and runCommand reads it from there.
        File commandPortFile = File.createTempFile("commandstream", ".port");
        commandPortFile.deleteOnExit();
        System.setProperty(CommandServer.PORT_FILE_PROPERTY, commandPortFile.getPath());
        CommandServer.start();

        sModule = new ServiceModule(new DeploymentDescriptor(new Properties()));
        sModule.start();
        // The command is registered after the MBeans.
        long end = System.currentTimeMillis() + START_TIMEOUT;
        // A status below 100 means vda is not known yet; the loop retries each second and fails
        // once the deadline has passed.
        while (runCommand(commandPortFile) < 100) {
            Assert.assertTrue("The command vda was not registered in time.",
                System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    @AfterClass
    public static void stopModule() throws Exception {
        // The module is stopped before the connector server; its stop must remove the client
        // request port file, checked next.
        sModule.stop();
        sConnectorServer.stop();
        Assert.assertFalse(new File(ClientRequestMgr.PORT_FILE_LOCATION).exists());
    }

    @Test
    public void test_ServiceModule_startAndStop() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        // ObjectNames are derived from each interface within the service's domain, as the module
        // registers them.
        ObjectNameFactory names = new ObjectNameFactory(MBeanProxyFactory.DOMAIN);
        for (Class mbean : MBEANS) {
            Assert.assertTrue(mbean.getName(), mbs.isRegistered(names.getObjectName(mbean)));
        }
        // The port file exists only while the module runs; stopModule checks the opposite.
        Assert.assertTrue(new File(ClientRequestMgr.PORT_FILE_LOCATION).exists());

        // A connector made with null and connected without credentials is used only to read the
        // setting.
        ServiceConnector connector = ServiceConnectorFactory.newConnector(null);
        connector.connect();
        try {
            Assert.assertEquals("0", connector.getGlobalProperty().getProperties(
                new LinkedList<String>(Arrays.asList("automatic_shutdown"))).get("automatic_shutdown"));
        } finally {
            connector.close();
        }
    }

    /**
     * A system user outside the administrator list reads but does not write, until root adds it.
     */
    @Test
    public void test_ServiceModule_administratorList() throws Exception {
        LinkedList<String> names = new LinkedList<String>(Arrays.asList("automatic_shutdown"));
        Hashtable<String, String> setting = new Hashtable<String, String>();
        // The write sets the value already stored, so it changes nothing for the other test; only
        // the permission is checked.
        setting.put("automatic_shutdown", "0");
        // Both users connect with an empty password; their access depends only on the name and the
        // administrator list.
        ServiceConnector user = connect("nobody");
        ServiceConnector root = connect("root");
        try {
            Assert.assertEquals("0", user.getGlobalProperty().getProperties(names).get("automatic_shutdown"));
            // Reading the pool list is allowed as well as reading settings.
            Assert.assertNotNull(user.getPoolMgr().getPools());
            try {
                // The write must throw SecurityException; if it returns, the next line fails the
                // test.
                user.getGlobalProperty().setProperties(setting);
                Assert.fail("A user outside the administrator list wrote a setting.");
            } catch (SecurityException e) {
                // refused
            }
            Assert.assertFalse(user.isAuthorized());

            // The same user connection then writes without reconnecting, so the administrator list
            // is checked on each call, not only at connect.
            root.getAuthUserMgr().addAuthorizedUser("nobody");
            user.getGlobalProperty().setProperties(setting);
            Assert.assertTrue(user.isAuthorized());
        } finally {
            user.close();
            root.close();
        }
    }

    private static ServiceConnector connect(String userName) throws IOException {
        ServiceConnector connector = ServiceConnectorFactory.newConnector(null);
        // JMX credentials are passed as a two-element array of user name and password.
        connector.connect(Collections.singletonMap(JMXConnector.CREDENTIALS,
            new String[] {userName, ""}));
        return connector;
    }

    private static int freePort() throws IOException {
        // Port 0 binds an ephemeral port; the socket is closed on return so the container can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs "vda" without arguments through the command stream, as CommandClient does, and
     * returns its status: 1 while the command is unknown, 100 and above once the command ran.
     */
    private static int runCommand(File portFile) throws IOException {
        // The command server wrote its port as text; trim drops a trailing newline.
        int port = Integer.parseInt(Files.readString(portFile.toPath()).trim());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The request is four UTF strings: the module's domain, the command name, the encoding
            // and an empty last field.
            out.writeUTF(ServiceModule.DOMAIN);
            out.writeUTF("vda");
            out.writeUTF("UTF-8");
            out.writeUTF("");
            out.flush();
            // Closing the output side ends the request so the server runs the command and answers.
            socket.shutdownOutput();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Frames: channel byte (0 = exit), then the status, or the length and the output.
            while (in.readByte() != 0) {
                in.readFully(new byte[in.readInt()]);
            }
            // After the exit frame's channel byte comes the command's status.
            return in.readInt();
        }
    }
}
