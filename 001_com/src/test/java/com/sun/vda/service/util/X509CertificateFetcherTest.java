/*
 * Tests X509CertificateFetcher against the host named by VC_SERVER in TestConfig. A port expected
 * not to complete a handshake must raise ServiceException, also when the connection timeout is
 * shortened. The JUnit timeouts bound how long each attempt may run.
 */
package com.sun.vda.service.util;

import com.sun.vda.service.api.ServiceException;

import java.security.cert.X509Certificate;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Unit test for {@link X509CertificateFetcher} class.
 */
public class X509CertificateFetcherTest {

    /*
     * Test timeout must be greater than the socket timeout.
     */
    private static final int TIMEOUT = 6000;
    /**
     * With TOLERANCE this gives a 3000 ms JUnit limit, so the fetcher must give up soon after its
     * own 2000 ms timeout.
     */
    private static final int SHORT_TIMEOUT = 2000;
    private static final int TOLERANCE = 1000;
    /**
     * Nothing on this port is expected to complete a handshake, so both tests that use it expect
     * ServiceException.
     */
    private static final int FAULTY_PORT = 9999;


    private static final String ISSUER_DN = "EMAILADDRESS=support@vmware.com, CN=VMware, OU=\"VMware, Inc.\", " +
            "O=\"VMware, Inc.\", L=CA, ST=CA, C=US";

    public X509CertificateFetcherTest() {
    }

    @Ignore("expects the certificate of the real virtualization manager; the stand-in's listener has its own")
    @Test(timeout=TIMEOUT)
    public void testValidHostPort() throws ServiceException {
        X509CertificateFetcher fetcher = new X509CertificateFetcher();
        X509Certificate certificate =
                fetcher.getHostCertificate(TestConfig.getConfigItem(TestConfig.VC_SERVER),
                TestConfig.getIntegerItem(TestConfig.VC_PORT));
        Assert.assertNotNull(certificate);
        // Compares the whole issuer DN as getName formats it, so any change in field order or
        // quoting fails the test.
        Assert.assertEquals(ISSUER_DN, certificate.getIssuerDN().getName());
    }

    @Test(timeout=TIMEOUT, expected=ServiceException.class)
    public void testInvalidHostPort() throws ServiceException {
        X509CertificateFetcher fetcher = new X509CertificateFetcher();
        fetcher.getHostCertificate(TestConfig.getConfigItem(TestConfig.VC_SERVER),
                FAULTY_PORT);
    }

    @Test(timeout=SHORT_TIMEOUT+TOLERANCE, expected=ServiceException.class)
    public void testTimeout() throws ServiceException {
        X509CertificateFetcher fetcher = new X509CertificateFetcher();
        fetcher.setConnectionTimeout(SHORT_TIMEOUT);
        // Confirms the setter stored the value before it is relied on.
        Assert.assertEquals(SHORT_TIMEOUT, fetcher.getConnectionTimeout());

        fetcher.getHostCertificate(TestConfig.getConfigItem(TestConfig.VC_SERVER),
                FAULTY_PORT);
    }
}
