/*
 * JUnit support class that starts the shared connection manager once before a test class runs and
 * stops it afterwards. getConnection reads the server, port and credentials from the test
 * configuration. It fetches the server's certificate and registers it with the custom trust
 * manager before opening the connection.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.CustomTrustManager;
import com.sun.vda.service.util.TestConfig;
import com.sun.vda.service.util.X509CertificateFetcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class VCTestHelper {

    @BeforeClass
    public static void oneTimeSetUp() {
        VCConnectionMgr mgr = VCConnectionMgr.getInstance();
        mgr.start(false);
    }

    @AfterClass
    public static void oneTimeTearDown() {
        VCConnectionMgr mgr = VCConnectionMgr.getInstance();
        mgr.stop();
    }

    public VCConnection getConnection() throws ServiceException {

        String host = TestConfig.getConfigItem("VC_SERVER");
        int port = TestConfig.getIntegerItem("VC_PORT");
        X509CertificateFetcher fetcher = new X509CertificateFetcher();
        // The certificate is registered before connecting, so the later connection can rely on it
        // being present.
        CustomTrustManager.addTemporaryCertificate(fetcher.getHostCertificate(host, port));
        String user = TestConfig.getConfigItem("VC_USER");
        String password = TestConfig.getConfigItem("VC_PASSWORD");

        VCConnection connection = VCConnectionMgr.getConnection(host, port, user, password);
        return connection;
    }

}
