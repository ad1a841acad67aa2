/*
 * Runs against a live VirtualCenter server whose address, port and credentials come from
 * TestConfig. One test checks that a VCConnection opens and reports itself alive with the
 * configured credentials; the other checks that an altered password raises nothing but a
 * ServiceException. Each test closes its connection in a finally block.
 */
package com.sun.vda.service.vmware;

import com.sun.vda.service.api.ServiceException;
import com.sun.vda.service.util.CustomTrustManager;
import com.sun.vda.service.util.TestConfig;
import com.sun.vda.service.util.X509CertificateFetcher;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the connections to VirtualCenter servers.
 */
public class VCConnectionTest
{
    /**
     * Time out each test in this class after 10 seconds.
     */
    private static final int TIMEOUT = 10 * 1000;


    @Test(timeout = VCConnectionTest.TIMEOUT)
    /**
     * Are we able to open a connection using valid credentials?
     */
    public void testValidCredentials()
    {
        String ipOrDnsName;
        String username;
        String password;
        VCConnection connection;
        int port;

        ipOrDnsName = TestConfig.getConfigItem("VC_SERVER");
        port = TestConfig.getIntegerItem("VC_PORT");
        try {
            // The server's certificate is fetched and registered as a temporary certificate with
            // CustomTrustManager before open is called; if fetching it throws, the test fails at
            // once.
            CustomTrustManager.addTemporaryCertificate(new X509CertificateFetcher().
                                                       getHostCertificate(ipOrDnsName, port));
        } catch (Exception e) {
            Assert.fail("Failed to get SSL certificate");
        }
        username = TestConfig.getConfigItem("VC_USER");
        password = TestConfig.getConfigItem("VC_PASSWORD");
        connection = new VCConnection(ipOrDnsName, port, username, password);
        try {
            connection.open();
            // A false isAlive fails through the assertion itself: AssertionError is not an
            // Exception, so the catch below does not replace its message.
            Assert.assertTrue(connection.isAlive());
        } catch (Exception e) {
            Assert.fail("Can not establish connection with valid credentials");
        } finally {
            connection.close();
        }
    }

    
    @Test(timeout = VCConnectionTest.TIMEOUT)
    /**
     * Are we able to open a connection using invalid credentials?
     */
    public void testInvalidCredentials()
    {
        String ipOrDnsName;
        String username;
        String password;
        VCConnection connection;
        int port;

        ipOrDnsName = TestConfig.getConfigItem("VC_SERVER");
        port = TestConfig.getIntegerItem("VC_PORT");
        username = TestConfig.getConfigItem("VC_USER");
        password = TestConfig.getConfigItem("VC_PASSWORD");
        // Appending "invalid" to the configured password gives credentials that differ from the
        // valid ones, with the same user and server.
        password += "invalid";
        connection = new VCConnection(ipOrDnsName, port, username, password);
        // A ServiceException from open is the expected outcome and is swallowed; any other
        // exception fails the test, and close runs either way.
        try {
            connection.open();
        } catch (ServiceException e) {
        } catch (Exception e) {
            Assert.fail("Unexpected exception using invalid credentials.");
        } finally {
            connection.close();
        }
    }
}
